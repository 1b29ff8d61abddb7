package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Todo;

import java.util.List;

/**
 * The repository of the current user's todos.
 */
public interface MyTodoRepo {

    /**
     * @return The todos assigned to the current user.
     */
    List<Todo> getAssignToMeTodos();
}
