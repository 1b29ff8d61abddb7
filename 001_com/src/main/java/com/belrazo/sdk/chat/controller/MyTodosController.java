package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;

/**
 * This is the my todos controller, it can create the fragment of the current user's todos on UI of
 * caller APP.
 */
public interface MyTodosController extends BaseController {

    /**
     * @return Type of the fragment is android.support.v4.app.Fragment.
     */
    Fragment createMyTodosFragment();

    /**
     * Set the listener for the action which wants to open a todo.
     * @param openTodoActionListener The controller will notify when open the todo.
     */
    void setOpenTodoActionListener(ActionListener<Todo> openTodoActionListener);
}
