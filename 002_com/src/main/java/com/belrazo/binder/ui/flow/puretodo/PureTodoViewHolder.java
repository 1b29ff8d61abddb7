/*
 * Fills the header of the to-do details screen and handles edits to its title. On bind, it shows
 * the detail and owner sections and writes the creation time and a "by" line with the creator's
 * name. When the title field loses focus, an empty title triggers an alert that sends focus back
 * to the field. A non-empty title is reported to the action listener when the flag is missing or
 * the text differs from the stored name. The mIsEditorMode flag follows that focus, and mNeedAlert
 * controls whether the posted alert appears.
 */
package com.belrazo.binder.ui.flow.puretodo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class PureTodoViewHolder extends BaseFlowDetailsViewHolder<BinderTodo> implements View.OnClickListener {
    private static final String TAG = PureTodoViewHolder.class.getSimpleName();

    public PureTodoViewHolder(Context context, View itemView, OnItemClickListener actionListener) {
        // Defaults isRssTodo to false.
        this(context, itemView, actionListener, false);
    }

    public PureTodoViewHolder(Context context, View itemView, OnItemClickListener actionListener, boolean isRssTodo) {
        // Passes isRssTodo and its negation as the last two base arguments.
        super(context, itemView, actionListener, isRssTodo, !isRssTodo);
    }

    private void setCreatedTime(BinderFlow flow) {
        Log.i(TAG, "setCreatedTime");
        long time = flow.getCreatedTime();
        String createdTimeStr = DateFormatUtil.formatTime(time);
        if (mTodoTimestampTv != null) {
            // An empty or null formatted time is shown as an empty string.
            mTodoTimestampTv.setText(TextUtils.isEmpty(createdTimeStr) ? "" : createdTimeStr);
        }
    }

    private void setCreatorName(BinderFlow flow) {
        Log.i(TAG, "setCreatorName");
        BinderMember actor = flow.getCreator();
        // With no creator, the field is cleared so an earlier binding's name does not remain.
        if (actor == null) {
            if (mTodoActorNameTv != null) {
                mTodoActorNameTv.setText("");
            }
            return;
        }
        if (mTodoActorNameTv != null) {
            String userName = UserNameUtil.getActorFullName(actor);
            String byWhom = ApplicationDelegate.getString(R.string.by_whom, userName);
            mTodoActorNameTv.setText(byWhom);
        }
    }

    @Override
    public void onBindViewHolder(int position) {
        // While the title is being edited, binding for position 0 is skipped entirely, so none of
        // the steps below run for it.
        if (mIsEditorMode && position == 0) {
            return;
        }

        super.onBindViewHolder(position);

        if (mFlowTodoDetailLayout != null) {
            mFlowTodoDetailLayout.setVisibility(View.VISIBLE);
        }

        if (mTodoOwnerLayout != null) {
            mTodoOwnerLayout.setVisibility(View.VISIBLE);
        }

        if (mFlow != null) {
            setCreatedTime(mFlow);
            setCreatorName(mFlow);
        }
    }

    @Override
    protected boolean canEdit() {
        // Mirrors the fragment's rule: write access and an uncompleted flow are both required.
        return mCanWrite && mFlow != null && !mFlow.isCompleted();
    }

    @Override
    public void onItemClick(View v, int position) {

    }

    @Override
    protected void performTodoTitleEditTextFocusChange(View v, boolean hasFocus) {
        // mContext must be an Activity, or this cast fails. Nothing runs on blur while that
        // Activity is finishing.
        if (!hasFocus && !((Activity) mContext).isFinishing()) {
            String title = mTaskNameEd.getText().toString();
            if (TextUtils.isEmpty(title)) {
                // Posting puts the alert after the current focus change. The runnable then checks
                // mNeedAlert before showing it.
                new Handler().post(new TitleRequiredAlertRunnable(this, v));
                return;
            }

            // Update to-do's title
            if (!mFlow.hasTodoFlag() || !TextUtils.equals(title, getTaskName())) {
                if (mActionListener != null) {
                    mActionListener.onUpdateTodoName(title);
                }
            }
        }

        if (hasFocus) {
            mIsEditorMode = true;
        } else {
            mIsEditorMode = false;
        }

        // Re-armed on every focus change, so the next empty-title blur can alert again.
        mNeedAlert = true;

    }

    private static class TitleRequiredAlertRunnable implements Runnable {
        final PureTodoViewHolder holder;
        final View view;

        TitleRequiredAlertRunnable(PureTodoViewHolder holder, View view) {
            this.holder = holder;
            this.view = view;
        }

        @Override
        public void run() {
            // The alert shows only if mNeedAlert is still true when the posted task runs. The flag
            // is re-armed afterwards either way.
            if (holder.mNeedAlert) {
                MXAlertDialog.showAlert(view.getContext(),
                        ApplicationDelegate.getString(R.string.To_Do_title_is_required), R.string.OK, new TitleAlertCancelListener(this));
            }
            holder.mNeedAlert = true;

        }

        /**
         * Runs when the alert is cancelled. It does not clear the title or send any update.
         */
        private static class TitleAlertCancelListener implements MXAlertDialog.OnAlertDialogListener {
            final TitleRequiredAlertRunnable runnable;

            TitleAlertCancelListener(TitleRequiredAlertRunnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public void onCancelled() {
                // Focus returns to the title field with the keyboard open, so a title can be
                // entered. The next loss of focus checks it again.
                runnable.holder.mTaskNameEd.requestFocus();
                AndroidUtils.showSoftKeyboard(runnable.view.getContext(), runnable.view);
            }
        }
    }
}
