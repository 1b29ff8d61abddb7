/*
 * Draws the pending-client tip bar in a chat: a colored indicator, a status line, a detail line,
 * and a resend button that can be swapped for a progress spinner. After init wires up the views,
 * it watches the view model's info value, which holds one of the SendButtonType codes. Each change
 * repaints the whole bar from the channel status and suspension flag, then applies the button
 * state on top. Clicks on the button are passed to an OnActionListener, and setButtonType or
 * switchToInProgress push new codes back through the same info value.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.common.framework.R;

public class ChatPendingClientTipViewHolder {

    private ChatClientPendingViewModel viewModel;
    private ImageView indicatorView;
    private TextView statusTv;
    private TextView sendTimeTv;
    public TextView mResendTv;
    private ProgressBar progressBar;
    private Context context;
    private OnActionListener mListener;
    // 10 selects the "unfollowed account" wording for a closed channel
    private int tipType = 0;

    public ChatPendingClientTipViewHolder() {
    }

    /**
     * Applies the current SendButtonType code to the button and spinner. Without a view model, the
     * code is TYPE_ENABLE. A code that matches none of the three leaves the views as they were.
     */
    private void updateButtonState() {
        int state = SendButtonType.TYPE_ENABLE;
        if (viewModel != null) {
            state = viewModel.getInfo().getValue();
        }
        if (state == SendButtonType.TYPE_ENABLE) {
            mResendTv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            mResendTv.setEnabled(true);
        } else if (state == SendButtonType.TYPE_PROGRESS) {
            mResendTv.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else if (state == SendButtonType.TYPE_DISABLE) {
            mResendTv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            mResendTv.setEnabled(false);
            // This overrides the label that updateClientStatus set just before, so a disabled
            // button always reads as already sent.
            mResendTv.setText(viewModel.isSuspended() ? context.getString(R.string.Request_Sent) : context.getString(R.string.Invite_Sent));
        }
    }

    /**
     * Must run before any other method, because every view field is null until this lookup. The
     * activity must implement LifecycleOwner or the cast below throws a ClassCastException.
     */
    public void init(Activity activity, ChatClientPendingViewModel viewModel, View rootView, int tipType, OnActionListener listener) {
        this.context = activity;
        this.viewModel = viewModel;
        this.mListener = listener;
        this.tipType = tipType;
        indicatorView = (ImageView) rootView.findViewById(R.id.iv_indicator);
        statusTv = (TextView) rootView.findViewById(R.id.tv_status);
        sendTimeTv = (TextView) rootView.findViewById(R.id.tv_send_time);
        mResendTv = (TextView) rootView.findViewById(R.id.tv_resend);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mResendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // A suspended conversation asks for a request, unless the channel status is
                    // 20. For status 20, and for anything not suspended, an invitation is sent.
                    // This matches the "Send Invite" label that status 20 shows even when
                    // suspended.
                    if (ChatPendingClientTipViewHolder.this.viewModel.isSuspended()
                            && (ChatPendingClientTipViewHolder.this.viewModel.getChannelStatus() != 20)) {
                        mListener.onSendRequest(view);
                    } else {
                        mListener.onSendInvitation(view);
                    }
                }
            }


        });

        // The observer's lifetime is tied to the activity. Any new value repaints the bar, so
        // writing to info is the way to refresh it.
        this.viewModel.getInfo().observe((LifecycleOwner)activity, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                updateClientStatus();
            }
        });
    }

    /**
     * Does not touch the views directly. The observer registered in init repaints them once the
     * value is set.
     */
    public void setButtonType(int type) {
        if (viewModel != null) {
            viewModel.getInfo().setValue(type);
        }
    }

    public void switchToInProgress() {
        if (viewModel != null) {
            viewModel.getInfo().setValue(SendButtonType.TYPE_PROGRESS);
        }
    }

    /**
     * Chooses the content by priority: channel status 10 first, then status 20, then suspension.
     * If none of them applies, the status views keep their old content and only the button state
     * is refreshed.
     */
    public void updateClientStatus() {
        if (viewModel == null) {
            return;
        }

        if (viewModel.getChannelStatus() == 10) {
            if (indicatorView != null) {
                indicatorView.setColorFilter(context.getResources().getColor(R.color.color_chat_pending_client_warn));
            }
            if (statusTv != null) {
                statusTv.setText(context.getString(R.string.Waiting_for_Client_to_Join));
            }
            if (sendTimeTv != null) {
                sendTimeTv.setText(context.getString(R.string.Last_invitation_sent,
                        DateFormatUtil.formatDate(viewModel.getClientInvitedTime(), false, false)));
            }
            if (mResendTv != null) {
                mResendTv.setVisibility(View.VISIBLE);
                mResendTv.setText(context.getString(R.string.Resend_Invite));
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else if (viewModel.getChannelStatus() == 20) {
            if (indicatorView != null) {
                indicatorView.setColorFilter(context.getResources().getColor(R.color.color_chat_unfollow_client_warn));
            }
            if (statusTv != null) {
                // For status 20, tipType 10 switches both lines to the unfollowed-account wording.
                // Any other tipType uses the left-conversation wording.
                if (tipType != 10) {
                    statusTv.setText(context.getString(R.string.Client_Left_Conversation));
                } else {
                    statusTv.setText(context.getString(R.string.Client_Unfollowed_Account));
                }
            }
            if (sendTimeTv != null) {
                if (tipType != 10) {
                    sendTimeTv.setText(context.getString(
                            R.string.To_reactivate_send_an_invitation_with_a_link_to_join_the_conversation_again));
                } else {
                    sendTimeTv.setText(context.getString(R.string.asking_follow_account));
                }
            }
            if (mResendTv != null) {
                mResendTv.setVisibility(View.VISIBLE);
                mResendTv.setText(context.getString(R.string.Send_Invite));
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else if (viewModel.isSuspended()) {
            if (indicatorView != null) {
                indicatorView.setColorFilter(context.getResources().getColor(R.color.color_chat_pending_client_warn));
            }
            if (statusTv != null) {
                statusTv.setText(context.getString(R.string.Conversation_Timed_Out));
            }
            if (sendTimeTv != null) {
                sendTimeTv.setText(context.getString(R.string.Ask_the_client_to_send_a_message_to_reactivate_this_conversation));
            }
            if (mResendTv != null) {
                mResendTv.setVisibility(View.VISIBLE);
                mResendTv.setText(context.getString(R.string.Send_Request));
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        // Runs last so that a disabled or in-progress code wins over the labels and visibility set
        // above.
        updateButtonState();
    }

    /**
     * Codes stored in the view model's info value. updateButtonState picks the branch from them.
     */
    public interface SendButtonType {
        int TYPE_ENABLE = 0;
        int TYPE_PROGRESS = 100;
        int TYPE_DISABLE = 200;
    }

    /**
     * Receives the button click. Which callback fires depends on suspension and channel status.
     */
    public interface OnActionListener {
        public void onSendInvitation(View view);

        public void onSendRequest(View view);
    }
}
