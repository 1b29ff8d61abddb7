package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.puretodo.PureTodoDetailsFragment;
import com.belrazo.binder.ui.flow.todo.TodoDetailsFragment;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class TodoControllerImpl implements TodoController {
    private static final String TAG = "TodoControllerImpl";
    private final Todo todo;


    public TodoControllerImpl(Todo todo) {
        this.todo = todo;
        ActionListenerManager.getInstance().putObject(todo.getChat().getId(), "TodoController", this);
    }

    private Fragment buildBinderTodoFragment(BinderTodo binderTodo) {


        Bundle arg = new Bundle();

        BinderTodoVO binderTodoVO = new BinderTodoVO();
        binderTodoVO.copyFrom(binderTodo);

        arg.putParcelable("BinderTodoVO", Parcels.wrap(binderTodoVO));
        TodoDetailsFragment todoDetailsFragment = new TodoDetailsFragment();

        todoDetailsFragment.setArguments(arg);

        return todoDetailsFragment;
    }

    /**
     * Returns null when the flow is null or its base object type is not supported.
     */
    private Fragment buildFlowFragment(BinderFlow binderFlow) {

        Fragment targetFragment = null;

        Log.i(TAG, "navigateToFlow");

        if (binderFlow != null) {

            String todoFragment;

            int baseObjectType = binderFlow.getBaseObjectType();

            todoFragment = null;

            // Only base object types 0 and 40 map to a fragment class. Any other value logs a
            // warning and returns null at once.
            switch (baseObjectType) {
                // pure flow
                case 0:
                    todoFragment = PureTodoDetailsFragment.class.getName();
                    break;
                // todo flow
                case 40:
                    todoFragment = TodoDetailsFragment.class.getName();
                    break;
                default:
                    Log.w(TAG, "navigateToFlow: unsupported base object type {}", baseObjectType);
                    return null;
            }

            Bundle arguments = new Bundle();
            BinderFlowVO binderFlowVO = new BinderFlowVO();

            binderFlowVO.copyFrom(binderFlow);

            // The flow fragment gets the flow copy plus two flags: do not show the keyboard on
            // open, and clear focus from the edit text.
            arguments.putBoolean("arg_flow_detail_show_keyboard", false);
            arguments.putParcelable("BinderFlowVO", Parcels.wrap(binderFlowVO));
            arguments.putBoolean("extra_need_clear_focus_for_edittext", true);

            // Fragment.instantiate creates the chosen class by name with the application context
            // and attaches the arguments.
            targetFragment = Fragment.instantiate(ApplicationDelegate.getContext(), todoFragment, arguments);

        } else {
            Log.w(TAG, "navigateToFlow: no binder flow object!");
        }

        return targetFragment;
    }

    @Override
    public Fragment createTodoDetailFragment(TodoDetailActionListener actionListener) {
        Log.i(TAG, "createTodoDetailFragment() called with actionListener = {}", actionListener);
        Fragment targetFragment = null;
        if (this.todo == null) {
            return targetFragment;
        }
        AbsTodo absTodo = ((TodoImpl) this.todo).getAbsTodo();

        if (absTodo instanceof BinderTodo) {
            targetFragment = buildBinderTodoFragment((BinderTodo) absTodo);
        } else {
            targetFragment = buildFlowFragment((BinderFlow) absTodo);
        }
        // Only fragments that extend AbsFlowDetailsFragment receive the action listener. A null
        // result skips this step, because instanceof is false for null.
        if (targetFragment instanceof AbsFlowDetailsFragment) {
            ((AbsFlowDetailsFragment) targetFragment).setTodoDetailActionListener(actionListener);
        }


        return targetFragment;
    }

    @Override
    public void cleanup() {
        ActionListenerManager.getInstance().removeObject(todo.getChat().getId(), "TodoController");
    }
}
