/*
 * Shows one transaction's details in a header view holder and turns button presses on its steps
 * into presenter callbacks. Once flow data is ready, the fragment subscribes to transaction and
 * step changes and reloads the steps on each change. A pressed step is tracked in selectedStep and
 * guarded by a Handler timer. The timer changes the processing text at half the step timeout and,
 * at the full timeout, unlocks the buttons if the step is still unanswered. Success, failure and
 * network errors all cancel that timer and post message 3, which unlocks the buttons and refreshes
 * the view. Attachment downloads go through a permission check and then the listener and callback
 * classes to the presenter, and the resulting URL comes back to onRequestDownloadUrlSuccess.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

public class TransactionDetailsFragment
        extends AbsFlowDetailsFragment<TransactionContract.PresenterImpl, BinderTransaction, TransactionViewHolder>
        implements TransactionContract.View, TransactionViewHolder.TransactionButtonActions {

    public static final String TAG = TransactionDetailsFragment.class.getSimpleName();
    /**
     * Stays null until createHeaderViewHolder runs, which is why the handler and the notify
     * methods check it before use.
     */
    public TransactionViewHolder mViewHolder;

    /**
     * Step whose button was last pressed in onAction. Case 2 reads it to decide whether the wait
     * has timed out, and every reset path sets it back to null.
     */
    private BinderTransaction.Step selectedStep = null;

    // 1: first half of step timeout elapsed, 2: second half elapsed, 3: stop processing
    private Handler stepTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                if (mViewHolder != null) {
                    mViewHolder.mProcessingView.setText(
                            getString(R.string.Please_wait_we_re_working_on_it));
                }
                // Message 2 is scheduled another half timeout later, so it fires one full timeout
                // after startTimer: with a step timeout of 10000, the text changes at 5000 and the
                // check runs at 10000.
                stepTimeoutHandler.sendEmptyMessageDelayed(
                        2,
                        mBaseObject.getStepTimeout() / 2);
                Log.i(TAG, "UPDATE_TRANSACTION_STEP_TIMEOUT_1");
                break;
            case 2:
                if (selectedStep != null) {
                    // Only a step whose status is still 0 counts as unanswered, and any other
                    // status leaves the buttons as they are.
                    if (selectedStep.getStatus() == 0) {
                        mViewHolder.isButtonClicked = false;
                        selectedStep = null;
                        if (mViewHolder != null) {
                            notifyTransactionUpdated();
                            mViewHolder.reloadSteps();
                        }
                    }
                }
                Log.i(TAG, "UPDATE_TRANSACTION_STEP_TIMEOUT_2");
                break;
            case 3:
                mViewHolder.isButtonClicked = false;
                selectedStep = null;
                if (mViewHolder != null) {
                    notifyTransactionUpdated();
                    mViewHolder.reloadSteps();
                }
                // Removing the pending messages 1 and 2 keeps a timer left from this press from
                // firing after the reset.
                if (stepTimeoutHandler != null) {
                    selectedStep = null;
                    stepTimeoutHandler.removeMessages(1);
                    stepTimeoutHandler.removeMessages(2);
                }
                Log.i(TAG, "STOP_TRANSACTION_PROCESSING");
                break;
            }
        }
    };

    /**
     * Left empty, so the transaction itself adds no context menu items.
     */
    @Override
    protected void onCreateBaseObjectContextMenu(
            ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    protected TransactionContract.PresenterImpl getPresenter() {
        // Builds a new presenter on each call, and the base class decides when to call this.
        return new TransactionContract.PresenterImpl();
    }

    @Override
    protected TransactionViewHolder createHeaderViewHolder() {
        // Inflated without a parent, and the result is kept in mViewHolder so the timer and notify
        // methods can reach it.
        View headerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.layout_transaction_details_2, null, false);
        TransactionViewHolder headerViewHolder = new TransactionViewHolder(
                getContext(), headerView, this, this
        );
        mViewHolder = headerViewHolder;
        return headerViewHolder;
    }

    @Override
    protected void updateTitle() {
        if (mBaseObject == null) {
            Log.w(TAG, "updateTitle: base object not initialized!");
            return;
        }
        // A title is set only when it is non-empty, so an empty title leaves whatever the action
        // bar already shows.
        if (mActionBarView != null && !TextUtils.isEmpty(mBaseObject.getTitle())) {
            mActionBarView.setTitle(mBaseObject.getTitle());
        }
    }

    @Override
    public void onFlowDataReady(BinderFlow flowObj) {
        super.onFlowDataReady(flowObj);
        // Subscriptions start only after the flow data is ready. The step events then reach the
        // three notifySteps methods, and each of them reloads the whole step list whatever the
        // list holds.
        if (mPresenter != null) {
            mPresenter.subscribeTransList();
            mPresenter.subscribeStepList();
        }
    }

    @Override
    public void notifyStepsCreated(List<BinderTransaction.Step> list) {
        if (mViewHolder != null) {
            mViewHolder.reloadSteps();
        }
    }

    @Override
    public void notifyStepsUpdated(List<BinderTransaction.Step> list) {
        if (mViewHolder != null) {
            mViewHolder.reloadSteps();
        }
    }

    @Override
    public void notifyStepsDeleted(List<BinderTransaction.Step> list) {
        if (mViewHolder != null) {
            mViewHolder.reloadSteps();
        }
    }

    @Override
    public void notifyTransactionUpdated() {
        FragmentActivity activity = getActivity();
        // A fragment with no activity skips the status update.
        if (activity == null) {
            return;
        }
        if (mViewHolder != null) {
            mViewHolder.updateStatus();
        }
    }

    @Override
    public void preDownloadAttachment(EntityBase attachment) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Both branches use the same request code and differ only in the listener they pass, and
        // attachments of any other type are ignored.
        if (attachment instanceof BinderFile) {
            mPermissionHelper.checkAndRequestPermissions(activity,
                    20160,
                    new FileDownloadPermissionListener(this, attachment));
        } else if (attachment instanceof BinderPage) {
            mPermissionHelper.checkAndRequestPermissions(activity,
                    20160,
                    new PageDownloadPermissionListener(this, attachment));
        }
    }

    @Override
    public void onRequestDownloadUrlSuccess(String url, String path) {
        // The reported URL is handed to DownloadUtils to fetch into the given path.
        DownloadUtils.download(getActivity(), Uri.parse(url), path);
    }

    @Override
    public void onRequestDownloadUrlFailed(int requestId, String errorMessage) {
    }

    @Override
    public void onAttachmentItemClick() {
        TransactionAttachmentsFragment targetFragment = new TransactionAttachmentsFragment();
        // The transaction is copied into a BinderTransactionVO and wrapped with Parceler under
        // "arg_binder_transaction", and request code 256 ties the pushed fragment back to this one
        // as its target.
        targetFragment.setTargetFragment(this, 256);
        Bundle bundle = new Bundle();
        BinderTransactionVO binderFlowVO = new BinderTransactionVO();
        binderFlowVO.copyFrom(mBaseObject);
        bundle.putParcelable("arg_binder_transaction", Parcels.wrap(binderFlowVO));
        UIDevice.pushFragment(getActivity(), targetFragment, bundle,
                R.anim.zoom_in_center, R.anim.zoom_out_center, TransactionAttachmentsFragment.TAG);
    }

    @Override
    public void onAction(View view, BinderTransaction.Step step, TransactionData bot) {
        // The step is stored before the presenter is called, so the timeout handler can later
        // check that step's status.
        selectedStep = step;
        if (mPresenter != null) {
            mPresenter.onTransactionsButtonsCallback(bot);
        }
    }

    private void showAlert(String messageString) {
        // Uses the application context, and both listener methods are empty, so the dialog only
        // informs the user.
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                messageString, R.string.OK, new MXAlertDialog.OnConfirmDialogListener() {
            @Override
            public void onConfirmed() {
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    @Override
    public void startTimer() {
        Log.i(TAG, "startTimer");
        // The first message fires after half the step timeout, and case 1 then schedules the
        // second half.
        stepTimeoutHandler.sendEmptyMessageDelayed(
                1, mBaseObject.getStepTimeout() / 2
                );
    }

    @Override
    public void onTransactionCallbackSuccess() {
        Log.i(TAG, "onTransactionCallbackSuccess");
        // Pending messages 1 and 2 are cleared before message 3 is posted, so a late case 2 cannot
        // act on this step in between.
        if (stepTimeoutHandler != null) {
            selectedStep = null;
            stepTimeoutHandler.removeMessages(1);
            stepTimeoutHandler.removeMessages(2);
        }
        stepTimeoutHandler.sendEmptyMessage(3);
    }

    @Override
    public void onTransactionCallbackFailed(String errorMessage) {
        showAlert(errorMessage);
        // Failure and network errors alert the user and then post message 3, the same reset that
        // success uses.
        stepTimeoutHandler.sendEmptyMessage(3);
    }

    @Override
    public void onNetWorkError() {
        String message = getString(
                R.string.We_were_unable_to_process_your_response_Please_try_again);
        showAlert(message);
        stepTimeoutHandler.sendEmptyMessage(3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending timer messages 1 and 2 are removed on destroy so they do not run against this
        // fragment's views afterwards.
        if (stepTimeoutHandler != null) {
            selectedStep = null;
            stepTimeoutHandler.removeMessages(1);
            stepTimeoutHandler.removeMessages(2);
        }
    }
}
