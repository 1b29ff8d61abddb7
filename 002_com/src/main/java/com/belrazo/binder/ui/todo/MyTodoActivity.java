package com.belrazo.binder.ui.todo;

import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The user's to-dos across all conversations, as a screen of its own: a stack whose first
 * fragment is MyTodoFragment.
 */
public class MyTodoActivity extends MXStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra(EXTRA_PRIMARY_FRAGMENT_CLAZZ)) {
            getIntent().putExtra(EXTRA_PRIMARY_FRAGMENT_CLAZZ, MyTodoFragment.class.getName());
        }
        super.onCreate(savedInstanceState);
    }
}
