package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.common.BaseController;

/**
 * This is the todo controller, it can create the detail fragment of one todo on UI of caller APP.
 */
public interface TodoController extends BaseController {

    /**
     * Create the detail fragment of the todo.
     * @param actionListener Notified of the actions taken in the detail fragment.
     * @return Type of the fragment is android.support.v4.app.Fragment.
     */
    Fragment createTodoDetailFragment(TodoDetailActionListener actionListener);

    /**
     * The actions of a todo detail fragment.
     */
    interface TodoDetailActionListener {
        /**
         * The user closed the todo detail.
         */
        void onClose();
    }
}
