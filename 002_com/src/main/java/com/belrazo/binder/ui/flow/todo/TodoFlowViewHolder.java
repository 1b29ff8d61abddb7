package com.belrazo.binder.ui.flow.todo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class TodoFlowViewHolder extends BaseFlowDetailsViewHolder<BinderTodo> implements
        View.OnClickListener {
    private static final String TAG = TodoFlowViewHolder.class.getSimpleName();


    public TodoFlowViewHolder(Context context, View itemView, OnItemClickListener listener) {
        this(context, itemView, listener, false);
    }

    /**
     * The owner layout is made visible only when initTodoViews found it in this item view.
     */
    public TodoFlowViewHolder(Context context, View itemView, OnItemClickListener listener, boolean isReuseInstance) {
        super(context, itemView, listener,isReuseInstance);
        initTodoViews(itemView);
        if (mTodoOwnerLayout != null) {
            mTodoOwnerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null or empty result from DateFormatUtil becomes "", so the timestamp field is always
     * overwritten when the view exists.
     */
    private void setCreatedTime(BinderTodo binderTodo) {
        Log.i(TAG, "setCreatedTime");

        long time = binderTodo.getCreatedTime();
        String when = DateFormatUtil.formatTime(time);
        if (mTodoTimestampTv != null) {
            mTodoTimestampTv.setText(TextUtils.isEmpty(when) ? "" : when);
        }
    }

    private void setCreatorName(BinderTodo binderTodo) {
        Log.i(TAG, "setCreatorName");
        BinderMember creator = binderTodo.getCreator();
        if (creator == null) {
            if (mTodoActorNameTv != null) {
                mTodoActorNameTv.setText("");
            }
        } else {
            if (mTodoActorNameTv != null) {
                mTodoActorNameTv.setText(ApplicationDelegate.getString(R.string.by_whom, UserNameUtil.getActorFullName(creator)));
            }
        }
    }

    @Override
    protected boolean canEdit() {
        if (mCanWrite && mBaseObject != null && !mBaseObject.isCompleted()) {
            return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(int position) {
        // While the title editor has focus, row 0 is skipped entirely, so neither the base binding
        // nor updateTaskInfo touches it.
        if (mIsEditorMode && position == 0) {
            return;
        }

        super.onBindViewHolder(position);
        updateTaskInfo(mBaseObject);

    }

    @Override
    public void onItemClick(View v, int position) {

    }


    public void updateTaskInfo(BinderTodo todo) {
        if (todo == null)
            return;

        setCompleted(todo.isCompleted());

        setPriority(todo.isMarked());

        setDueDate(todo.getDueDate());

        setTaskName(todo.getName());

        setAssignedTo(todo.getAssignee());

        setRemindMe(todo.getReminderTime());

        setCreatedTime(todo);

        setCreatorName(todo);

        setDescription(todo.getNote());

        setAttachment(todo.getReferences().size());

        setClickListener();
    }

    @Override
    protected String getTaskName() {
        return mBaseObject.getName();
    }

    /**
     * Runs on both focus gain and loss, and always updates mIsEditorMode. mNeedAlert is re-armed at
     * the end, or for a blank title by EmptyTitleAlertTask once it has run.
     */
    @Override
    protected void performTodoTitleEditTextFocusChange(View v, boolean hasFocus) {
        // if lost focus, update To-Do name
        if (!hasFocus && !((Activity) mContext).isFinishing()) {
            String newTitle = ((AppCompatAutoCompleteTextView) mTaskNameEd).getText().toString();
            // A title made only of spaces counts as blank: the alert is posted to run after this
            // callback returns, editor mode ends, and mNeedAlert is not re-armed on this path.
            if (TextUtils.isEmpty(newTitle.trim())) {
                new Handler().post(new EmptyTitleAlertTask(this, v));
                mIsEditorMode = false;
                return;
            }
            // update To-Do name if title is changed
            if (!TextUtils.equals(newTitle, getTaskName()) && mActionListener != null) {
                mActionListener.onUpdateTodoName(newTitle);
            }
        }

        // Reached on focus gain, and on focus loss with either a non-blank title or a finishing
        // activity; in the finishing case no name update is sent.
        if (hasFocus) {
            mIsEditorMode = true;
        } else {
            mIsEditorMode = false;
        }
        mNeedAlert = true;
    }

    @Override
    protected long getDueDate() {
        long dueDate = super.getDueDate();
        if (dueDate == 0 && null != mBaseObject) {
            dueDate = mBaseObject.getDueDate();
        }
        return dueDate;
    }

}
