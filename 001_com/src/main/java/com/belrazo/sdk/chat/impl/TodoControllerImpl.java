package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

/**
 * Todo controller implementation
 */
public class TodoControllerImpl implements TodoController {
    private static final String LOG_TAG = TodoControllerImpl.class.getSimpleName();

    private final Todo todo;

    /**
     * Constructor
     * @param todo the todo this controller works on
     */
    public TodoControllerImpl(Todo todo) {
        this.todo = todo;
        // The entry is keyed by the chat id string. getChat builds a new ChatImpl on each call, so
        // the later removal relies on the id matching, not on object identity.
        ActionListenerManager.getInstance().putObject(todo.getChat().getId(),
                "TodoController", this);
    }

    @Override
    public Fragment createTodoDetailFragment(TodoDetailActionListener actionListener) {
        Log.i(LOG_TAG, "createTodoDetailFragment() called with actionListener = {}", actionListener);

        Fragment todoDetailFragment = new TodoDetailFragment();
        Bundle args = new Bundle();
        BinderTodo binderTodo = ((TodoImpl)todo).getBinderTodo();
        args.putString("binder_id", todo.getChat().getId());
        args.putString("todo_id", binderTodo.getId());
        args.putString("todo_object_id", binderTodo.getObjectId());
        todoDetailFragment.setArguments(args);
        ((TodoDetailFragment)todoDetailFragment).setTodoDetailActionListener(actionListener);
        Log.i(LOG_TAG, "createTodoDetailFragment() returned: " + todoDetailFragment);
        return todoDetailFragment;
    }

    /**
     * Clean up resource. DO NOT use it anymore
     */
    @Override
    public void cleanup() {
        // Removes the registration that the constructor made, using the same chat id and key.
        ActionListenerManager.getInstance().removeObject(todo.getChat().getId(),
                "TodoController");
    }
}
