package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;

import java.util.List;

/**
 * The todo repository of one chat.
 */
public interface TodoRepo extends BaseRepo<Todo> {

    void fetchTodos(ApiCallback<List<Todo>> callback);
}
