/*
 * Builds the step rows, circular progress and action buttons of a transaction card. Data with
 * version 100 goes to setTransactionStepsForVersion1Data instead. reloadSteps groups the steps
 * through MepTransactionUtil. It then either gives every step of the first entry its own row
 * (viewType 1), or walks the entries in order to find the first one still below status 20. Finally
 * it sets the progress label, the progress view and the buttons for the current user's own step.
 * It works on state held by TransactionViewHolder, such as mBaseObject and the layouts it clears
 * and refills.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.content.Context;
import android.view.View;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.flow.transaction.TransactionViewHolder;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Binder Transaction ViewHolder for V3
 *
 */

public class TransactionV3ViewHolder extends TransactionViewHolder {

    public TransactionV3ViewHolder(Context context, View itemView, BaseFlowDetailsViewHolder.OnItemClickListener listener, TransactionViewHolder.TransactionButtonActions actions) {
        super(context, itemView, listener, actions);
    }

    @Override
    public void reloadSteps() {
        // The current user's step, picked during the layout loops; the buttons are shown only when
        // one is found.
        BinderTransaction.Step mStep = null;
        if (mBaseObject.getVersion() == 100) {
            setTransactionStepsForVersion1Data();
        } else {
            // step data
            List<BinderTransaction.Step> steps = mBaseObject.getSteps();
            // step group data
            List<DecoratedTransactionStep> mDecoratedTransactionSteps = MepTransactionUtil.refactoringTransactionSteps(
                    mBaseObject.getStepGroups(), steps);
            int viewType = MepTransactionUtil.getTransStepViewType(mDecoratedTransactionSteps);
            int progress = 0;
            TransactionProgressView.Status transStatus = TransactionProgressView.Status.PROGRESS;
            // Transaction status 30 maps to DONE, both 40 and 50 map to CANCEL, and any other
            // value keeps PROGRESS.
            int status = mBaseObject.getStatus();
            if (status == 30) {
                transStatus = TransactionProgressView.Status.DONE;
            } else if (status == 40) {
                transStatus = TransactionProgressView.Status.CANCEL;
            } else if (status == 50) {
                transStatus = TransactionProgressView.Status.CANCEL;
            }
            // Stays Integer.MIN_VALUE when every entry is at status 20 or above.
            int currentOrderNum = Integer.MIN_VALUE;
            int count =0;
            // Rows from an earlier bind are removed first, because the holder is reused.
            if (mStepsLayout != null)
                mStepsLayout.removeAllViews();
            if (mDecoratedTransactionSteps != null && !mDecoratedTransactionSteps.isEmpty()) {
                int maxNum = mDecoratedTransactionSteps.size();
                if (viewType == 1) {
                    List<DecoratedTransactionStep> m_all_steps = new ArrayList<>();  //add all steps to the list
                    // Only the first entry is expanded; each of its steps becomes a single-step
                    // entry, so it gets its own row.
                    DecoratedTransactionStep ds = mDecoratedTransactionSteps.get(0);
                    for (BinderTransaction.Step step : ds.getStepList()) {
                        DecoratedTransactionStep m_step = new DecoratedTransactionStep(ds.getOrderNumber(), null, Arrays.asList(step));
                        m_all_steps.add(m_step);
                    }

                    for (DecoratedTransactionStep decoratedTransactionStep : m_all_steps) {
                        DecoratedTransactionStep apiStep = decoratedTransactionStep;
                        MepTransactionUtil.addTransStepViewV3(mContext, mStepsLayout, mBaseObject,
                                apiStep, ds.getOrderNumber(), 0, 0, viewType);
                        // Progress counts steps at status 20 or above; for example, three steps at
                        // 20, 10 and 0 give "1 out of 3". mStep ends as the last step that belongs
                        // to the current user.
                        if (apiStep.getStatus() >= 20)
                            count = count + 1;
                        if (apiStep.isMyself()) {
                            mStep = apiStep.getMyStep();
                        }
                    }
                    progress = count; //in parallel mode, progress == count
                    maxNum = m_all_steps.size();
                } else {

                    /* update view for sequence mode */

                    int processGroup = 0;
                    int orderNum = Integer.MIN_VALUE;
                    for (DecoratedTransactionStep decoratedTransactionStep : mDecoratedTransactionSteps) {
                        DecoratedTransactionStep apiStep = decoratedTransactionStep;
                        // currentOrderNum is fixed by the first entry below status 20, because
                        // afterwards the test passes only for that same order number.
                        if (apiStep.getStatus() < 20) {
                            if (currentOrderNum == Integer.MIN_VALUE || currentOrderNum == apiStep.getOrderNumber()) {
                                currentOrderNum = apiStep.getOrderNumber();
                            }
                        }
                        // count is the 1-based group number and rises whenever the order number
                        // changes, so entries must be sorted by order. processGroup keeps the
                        // number of the ongoing group.
                        if (apiStep.getOrderNumber() != orderNum) {
                            count++;
                            orderNum = apiStep.getOrderNumber();
                        }
                        if (apiStep.getOrderNumber() == currentOrderNum) { //check which step is on-going
                            processGroup = count;
                        }
                        // The first own step is kept unless it has already reached status 20, in
                        // which case a later own step replaces it, so a pending step is preferred.
                        if (apiStep.isMyself()) {
                            if (mStep == null)
                                mStep = apiStep.getMyStep();
                            else if (mStep.getStatus() >= 20)
                                mStep = apiStep.getMyStep();
                        }
                    }

                    // processGroup - 1 is the number of groups before the ongoing one; with orders
                    // 1,2,3 and statuses 20,10,0, processGroup is 2 and progress is 1. When no
                    // entry is pending, processGroup is 0 and progress counts every entry.
                    progress = (processGroup == 0) ? mDecoratedTransactionSteps.size() : (processGroup - 1);
                    if (transStatus == TransactionProgressView.Status.DONE) {
                        progress = mDecoratedTransactionSteps.size();
                    }

                    if (mDecoratedTransactionSteps != null) {
                        // groupCount1 recomputes the same 1-based group number for each entry, so
                        // each row can be drawn against processGroup.
                        int groupCount1 = 0;
                        int m_orderNumber = Integer.MIN_VALUE;
                        for (DecoratedTransactionStep decoratedTransactionStep : mDecoratedTransactionSteps) {
                            if (decoratedTransactionStep.getOrderNumber() != m_orderNumber) {
                                groupCount1++;
                                m_orderNumber = decoratedTransactionStep.getOrderNumber();
                            }
                            MepTransactionUtil.addTransStepViewV3(mContext, mStepsLayout,
                                    mBaseObject, decoratedTransactionStep, currentOrderNum, groupCount1, processGroup, viewType);
                        }
                    }
                }

                // Canceled and Completed replace the numeric label; otherwise the label reads
                // progress out of maxNum.
                if (transStatus == TransactionProgressView.Status.CANCEL) { // canceled
                    mProgressCountTv.setText(mContext.getString(R.string.Canceled));
                    mProgressCountTv.setTextColor(mContext.getResources().getColor(R.color.transaction_rejected_border));
                } else if (transStatus == TransactionProgressView.Status.DONE) { // completed
                    mProgressCountTv.setText(mContext.getString(R.string.Completed));
                    mProgressCountTv.setTextColor(mContext.getResources().getColor(R.color.transaction_approved_border));
                } else {
                    mProgressCountTv.setTextColor(mContext.getResources().getColor(R.color.mxGrey40));
                    mProgressCountTv.setText(mContext.getString(R.string.out_of, new Object[]{
                            progress,
                            maxNum
                    }));
                }

                // This runs for both modes and sets the maximum to the number of steps in
                // parallel mode, or of decorated entries otherwise.
                mTransactionProgressView.setMaxNum(maxNum);
                mTransactionProgressView.setProgressNum(progress);
                mTransactionProgressView.setStartAngle(-90f);
                mTransactionProgressView.setStatus(transStatus);

                // Buttons stay hidden unless the current user has a step whose status allows one
                // of the branches below.
                mButtonsLayout.setVisibility(View.GONE);
                if (mBaseObject.isAssignedToMe() && mStep != null) {
                    // Passed to updateActionButtons; true when the transaction status is 10.
                    final boolean isInProgress = (status == 10);
                    BinderTransaction.Step stepItem = mStep;
                    // An own step at status 10, or one that TransactionProcessor reports as
                    // processing, shows the animated processing view, hides both buttons and sets
                    // isButtonClicked.
                    if (stepItem.getStatus() == 10 || TransactionProcessor.getInstance().isProcessing(mBaseObject, stepItem)) {
                        mButtonsLayout.setVisibility(View.VISIBLE);
                        mProcessingView.setVisibility(View.VISIBLE);
                        mProcessingView.startAnimator();
                        isButtonClicked = true;
                        mTransactionButton1.setVisibility(View.GONE);
                        mTransactionButton2.setVisibility(View.GONE);
                    } else if (stepItem.getStatus() == 0) {
                        mButtonsLayout.setVisibility(View.VISIBLE);
                        mProcessingView.setVisibility(View.GONE);
                        isButtonClicked = false;
                        mTransactionButton1.setVisibility(View.VISIBLE);
                        mTransactionButton2.setVisibility(View.VISIBLE);
                        updateActionButtons(mBaseObject, stepItem, isInProgress);
                    } else {
                        // Any other own-step status leaves the buttons hidden.
                        mButtonsLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Click handling is left to TransactionViewHolder.
        v.getId();
        super.onClick(v);
    }

}
