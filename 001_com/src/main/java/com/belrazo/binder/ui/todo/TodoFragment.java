/*
 * Builds a binder's to-do screen from two child fragments: a list and, only when the binder is
 * writable, a creation panel. Both children receive this fragment's own arguments, which must hold
 * a parceled UserBinderVO under "UserBinderVO". After recreation both children are found again by
 * container id, and when a creation panel exists its sort control is wired to the list.
 */
package com.belrazo.binder.ui.todo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.todo.creation.TodoCreationFragment;
import com.belrazo.binder.ui.todo.list.TodoListFragment;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class TodoFragment extends MXFragment {
    private static final String TAG = TodoFragment.class.getSimpleName();
    private TodoListFragment todoListFragment;
    private TodoCreationFragment todoCreationFragment;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_todo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments or a missing parceled value would make this line or the next one fail.
        UserBinderVO vo = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        UserBinder userBinder = vo.toUserBinder();
        Log.i(TAG, "onViewCreated==" + todoListFragment);
        if (savedInstanceState == null) {
            todoListFragment = new TodoListFragment();
            Log.i(TAG, "onViewCreated,savedInstanceState is null,mTodoListFragment=" +
                    todoListFragment);
            FragmentUtil.addFragmentById(getChildFragmentManager(), todoListFragment, getArguments
                    (), R.id.todo_list_container);

            // Read-only binders get only the list; no creation panel is added.
            if (userBinder.canWrite()) {
                todoCreationFragment = new TodoCreationFragment();
                FragmentUtil.addFragmentById(getChildFragmentManager(), todoCreationFragment,
                        getArguments(), R.id.todo_creation_container);
            }
        } else {
            Log.i(TAG, "onViewCreated,savedInstanceState is not null, mTodoListFragment=" +
                    todoListFragment);
            todoListFragment = (TodoListFragment) FragmentUtil.findFragmentById(getChildFragmentManager
                    (), R.id.todo_list_container);

            // This stays null when no creation panel was added before recreation, which the null
            // check below handles.
            todoCreationFragment = (TodoCreationFragment) FragmentUtil.findFragmentById
                    (getChildFragmentManager(), R.id.todo_creation_container);
        }

        // Wired on every call because a recreated creation fragment no longer holds the earlier
        // listener.
        if (todoCreationFragment != null) {
            todoCreationFragment.setIvSortOnClickListener(todoListFragment);
        }
    }

    /**
     * Returns null until onViewCreated has run.
     */
    public TodoListFragment getTodoListFragment() {
        Log.i(TAG, "getTodoListFragment==" + todoListFragment);
        return todoListFragment;
    }
}
