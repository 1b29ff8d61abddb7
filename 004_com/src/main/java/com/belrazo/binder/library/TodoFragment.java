package com.belrazo.binder.library;

import android.os.Bundle;

import com.belrazo.binder.fragment.EmbeddedFragment;
import com.belrazo.binder.task.MainTaskListFragment;

public class TodoFragment extends EmbeddedFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; on restore the saved child comes back by itself.
        if (savedInstanceState == null) {
            super.addContentFragment(new MainTaskListFragment());
        }
    }
}
