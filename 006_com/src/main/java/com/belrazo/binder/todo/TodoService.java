package com.belrazo.binder.todo;

import com.belrazo.binder.entity.Todo;
import com.belrazo.binder.entity.TodoActivity;
import com.belrazo.binder.entity.TodoReference;

import java.util.List;

public interface TodoService extends ResourceLoader {
    void openDetail(Todo item, TodoService.TodoCallback todoCallback);
    void loadItems(final ResourceLoader.LoadCallback<List<TodoActivity>> callback);
    void loadStickers(ResourceLoader.LoadCallback<List<TodoReference>> callback);
    void release();

    public interface TodoCallback {
        void onItemsLoaded(List<TodoActivity> items);
    }
}
