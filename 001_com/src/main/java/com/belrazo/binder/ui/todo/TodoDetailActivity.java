package com.belrazo.binder.ui.todo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.util.Log;

public class TodoDetailActivity extends MXActivity implements View.OnClickListener,
        TodoController.TodoDetailActionListener {
    public static final String TAG = TodoDetailActivity.class.getSimpleName();

    private ActionBarView actionBar;

    public static Intent getStartIntent(Context context, BinderTodo todo) {
        // Returns null for a null to-do, so callers must check before starting the activity.
        if (todo == null) {
            Log.i(TAG, "getStartIntent(): todo is null");
            return null;
        }
        // The target activity class is resolved through Navigator rather than named directly.
        Intent i = new Intent(context, Navigator.getActivity(Navigator.TODO_DETAIL_ACTIVITY));
        Bundle arguments = new Bundle();
        arguments.putString("binder_id", todo.getBinderId());
        arguments.putString("todo_id", todo.getId());
        arguments.putString("todo_object_id", todo.getObjectId());
        arguments.putString("TODO_name", todo.getName());
        i.putExtras(arguments);
        return i;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_todo_detail);
        actionBar = (ActionBarView) findViewById(R.id.action_bar);
        actionBar.hideLeftButton();
        actionBar.showRightButton();
        actionBar.showRightButtonAsNormal(R.string.Close);
        // onClick reacts only to the right text button id.
        actionBar.setOnClickListener(this);

        TodoDetailFragment fragment = (TodoDetailFragment) getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);

        // When a fragment already exists (after recreation) it is reused. Without intent extras
        // the screen stays empty with no title.
        if (fragment == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                return;
            }
            actionBar.setTitle(R.string.ToDo_Info);
            fragment = new TodoDetailFragment();
            // The listener is set before adding so a close from the new fragment reaches this
            // activity.
            fragment.setTodoDetailActionListener(this);

            FragmentUtil.addFragmentById(getSupportFragmentManager(), fragment, bundle,
                    R.id.content_frame);
        } else {
            // The recreated fragment has no listener yet, so this activity registers itself again.
            fragment.setTodoDetailActionListener(this);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The Close button finishes without setting a result, unlike onClose.
        if (id == R.id.btn_right_text) {
            finish();
        }
    }

    @Override
    public void onClose() {
        // RESULT_OK tells the caller the to-do was closed from inside the detail fragment.
        setResult(RESULT_OK);
        finish();
    }
}
