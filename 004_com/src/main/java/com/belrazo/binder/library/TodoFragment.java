/*
 * Hosts the main task list as the first page of a stack dialog fragment, pushing it only on fresh
 * creation, not when recreated from saved state.
 */
package com.belrazo.binder.library;

import android.os.Bundle;

import com.belrazo.binder.browser2.StackDialogFragment;
import com.belrazo.binder.task.MainTaskListFragment;

public class TodoFragment extends StackDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            super.pushFragment(new MainTaskListFragment());
        }
    }
}
