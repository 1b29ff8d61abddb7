package com.belrazo.binder.model.util;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTodo;

/**
 * Makes the to-do entity for the core's "todo_type" of a to-do: a flow to-do (FLOW_TODO,
 * PURE_FLOW_TODO) is a BinderFlow, any other (OLD_TODO, INVALID_TODO) a BinderTodo.
 */
public class TodoFactory {

    public static AbsTodo newTodo(String todoType) {
        if (AbsTodo.FLOW_TODO.equals(todoType) || AbsTodo.PURE_FLOW_TODO.equals(todoType)) {
            return new BinderFlow();
        }
        return new BinderTodo();
    }
}
