package com.belrazo.binder.ui.todo.detail;

import android.os.Bundle;

import icepick.Injector;

public class TodoDetailFragment$$Icepick<T extends com.belrazo.binder.ui.todo.detail.TodoDetailFragment> extends Injector.Object<T> {
    private static final Injector.Helper H = new Injector.Helper("com.belrazo.binder.ui.todo.detail.TodoDetailFragment$$Icepick.");
    public void restore(T target, Bundle state) {
        // A null Bundle means there is no saved state. The fields then keep their values and the
        // superclass restore is skipped.
        if (state == null) {
            return;
        }
        target.mTodoId = H.getString(state, "mTodoId");
        target.mTodoObjectId = H.getString(state, "mTodoObjectId");
        target.mBinderId = H.getString(state, "mBinderId");
        super.restore(target, state);
    }

    public void save(T target, Bundle state) {
        super.save(target, state);
        // Each field is stored under its own name, the same names restore reads back.
        H.putString(state, "mTodoId", target.mTodoId);
        H.putString(state, "mTodoObjectId", target.mTodoObjectId);
        H.putString(state, "mBinderId", target.mBinderId);
    }
}
