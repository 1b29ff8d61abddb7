/*
 * Binds one BinderTransaction into a flow detail row: header, attachments, expiry, title,
 * subtitle, card or rich-text content, status badge, progress ring with count text, step rows and
 * up to two action buttons. onBindViewHolder runs the update methods once mBaseObject is non-null.
 * reloadSteps reads step statuses for card transactions and otherwise delegates to
 * setTransactionStepsForVersion1Data, which reads action logs. Both find the pending order and my
 * first assigned step, and offer buttons only when these match and the transaction status is 10.
 * isButtonClicked, shared by both button listeners, gates a tap that animates into the processing
 * view and hands the action to TransactionProcessor.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.bbcode.Attachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.TransactionButton;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionProcessor;
import com.belrazo.binder.ui.util.BinderFlowUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.PostActivityUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.cards.CardsFactory;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import java.util.List;

public class TransactionViewHolder extends BaseFlowDetailsViewHolder<BinderTransaction> {
    /**
     * Shared by both button listeners; a bind sets it false when fresh buttons are offered and
     * true when my step already shows the processing view instead.
     */
    public boolean isButtonClicked = false;
    protected ViewGroup mTransactionAttachmentLayout;
    protected TextView mTransactionAttachmentCountTv;
    protected TextView mExpiryDateTv;
    protected TextView mTitleTv;
    protected TextView mSubtitleTv;
    protected TransactionStatusView2 mStatusView2;
    protected TransactionProgressView mTransactionProgressView;
    protected TextView mProgressCountTv;
    protected LinearLayout mButtonsLayout;
    protected TransactionButton mTransactionButton1;
    protected TransactionButton mTransactionButton2;
    protected ProcessingView mProcessingView;
    /**
     * Looked up on each bind from ActionListenerManager by the transaction's object id under the
     * key "ChatController".
     */
    protected ChatControllerImpl mChatController;
    protected LinearLayout mStepsLayout;
    /**
     * Holds the one view built from the transaction's card string; it is emptied and refilled on
     * each bind that has a card.
     */
    private LinearLayout cardLayout;
    /**
     * Rich-text body, shown only when the transaction has no card; configured once here and reused
     * across binds.
     */
    private final FlexibleRichTextView contentView;

    /**
     * Looks up every child view once and forwards long presses on the content to the row; the
     * buttons get their click listeners per bind in updateActionButtons.
     */
    public TransactionViewHolder(Context context, View itemView, OnItemClickListener actionListener, TransactionButtonActions btnActions) {
        super(context, itemView, actionListener);

        mTransactionAttachmentLayout = itemView.findViewById(R.id.layout_transaction_attachment);
        // Clicks on the attachment strip reach this holder's onClick, which sends them to
        // onAttachmentItemClick.
        mTransactionAttachmentLayout.setOnClickListener(this);

        mTransactionAttachmentCountTv = itemView.findViewById(R.id.tv_transaction_attachment_count);
        mExpiryDateTv = itemView.findViewById(R.id.tv_expiry_date);

        contentView = itemView.findViewById(R.id.tv_transaction_content);
        contentView.setImgClickable(true);
        contentView.setTextColor(ApplicationDelegate.getColor(R.color.flow_text_color_1));
        contentView.setButtonStyle(FlexibleRichTextView.NORMAL_STYLE);
        // Content width is the screen width less 32 dip, the dip amount converted to pixels by
        // UIDevice.dip2px.
        contentView.setContentWidth((int) UIDevice.getScreenSize(mContext).width - UIDevice.dip2px(context, 32f));
        // Only the root long press does anything, replaying it as a long click on itemView; taps
        // on images, quotes, buttons and attachments inside the content are ignored here.
        FlexibleRichTextView.OnViewClickListener clickListener = new FlexibleRichTextView.OnViewClickListener() {

            @Override
            public void onRootViewClick(View v) {

            }

            @Override
            public boolean onRootViewLongClick(View v) {
                if (itemView != null) {
                    itemView.performLongClick();
                }
                return true;
            }

            @Override
            public void onImgClick(ImageView imgView) {

            }

            @Override
            public void onQuoteButtonClick(View buttonView, boolean isExpand) {

            }

            @Override
            public void onMxButtonClick(View buttonView) {

            }

            @Override
            public void onAttClick(Attachment attachment) {

            }
        };
        contentView.setOnViewClickListener(clickListener);
        // A long press on the content view itself is forwarded the same way and consumed by
        // returning true.
        contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemView != null) {
                    itemView.performLongClick();
                }
                return true;
            }
        });

        mStepsLayout = itemView.findViewById(R.id.step_container);
        mTitleTv = itemView.findViewById(R.id.tv_title);
        mSubtitleTv = itemView.findViewById(R.id.tv_subtitle);
        mStatusView2 = itemView.findViewById(R.id.tran_status);
        mProgressCountTv = itemView.findViewById(R.id.progress_count);
        mTransactionProgressView = itemView.findViewById(R.id.transaction_progress);
        mButtonsLayout = itemView.findViewById(R.id.layout_buttons);
        mTransactionButton1 = itemView.findViewById(R.id.btn_action_1);
        mTransactionButton2 = itemView.findViewById(R.id.btn_action_2);
        cardLayout = itemView.findViewById(R.id.layout_card);
        mProcessingView = itemView.findViewById(R.id.processingView);
        // The row stays hidden until onBindViewHolder gets a non-null transaction and makes it
        // visible.
        itemView.setVisibility(View.GONE);

    }


    /**
     * A non-empty card string is turned into a view by CardsFactory; otherwise the content text
     * goes into the rich-text view. The unused presentation is hidden, so rebinding a row switches
     * cleanly between the two.
     */
    private void updateContent() {
        String card = mBaseObject.getCard();
        if (!TextUtils.isEmpty(card)) {
            contentView.setVisibility(View.GONE);
            // The branding colour is handed to CardsFactory before createDetailView so the new
            // card view is built with it.
            CardsFactory.setBrandingColor(OrgBranding.getInstance().getBrandingColor());
            // The third argument is true only when the transaction status is 10, the same status
            // that enables the action buttons.
            View view = CardsFactory.createDetailView(mContext, card, mBaseObject.getStatus() == 10, null);
            // Clearing first keeps a rebound row from stacking the previous transaction's card
            // view under the new one.
            cardLayout.removeAllViews();
            cardLayout.addView(view);
            cardLayout.setVisibility(View.VISIBLE);
        } else {
            if (contentView != null) {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(mBaseObject.getContent());
            }
            cardLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Shows the reference count as text, so three references display 3; with none the whole
     * attachment strip is hidden.
     */
    private void updateAttachmentCount() {
        List<?> attachmentList = mBaseObject.getReferences();
        if (attachmentList.size() > 0) {
            mTransactionAttachmentLayout.setVisibility(View.VISIBLE);
            mTransactionAttachmentCountTv.setText(String.valueOf(attachmentList.size()));
        } else {
            mTransactionAttachmentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the name bold before the base class fills in creator and creation time.
     */
    private void updateCreatorAndTime() {
        if (mNameAndTimeTextView != null) {
            mNameAndTimeTextView.setNameTextBold(true);
        }
        setCreatorAndTime(mBaseObject.getCreator(), mBaseObject.getCreatedTime());
    }

    /**
     * TextUtils.isEmpty treats a null or an empty subtitle alike, and either one hides the view.
     */
    private void updateSubtitle() {
        if (!TextUtils.isEmpty(mBaseObject.getSubtitle())) {
            if (mSubtitleTv != null) {
                mSubtitleTv.setText(mBaseObject.getSubtitle());
                mSubtitleTv.setVisibility(View.VISIBLE);
            }
        } else {
            if (mSubtitleTv != null) {
                mSubtitleTv.setVisibility(View.GONE);
            }
        }
    }

    private void updateTitle() {
        if (mTitleTv != null) {
            mTitleTv.setText(mBaseObject.getTitle());
        }
    }

    /**
     * Widens the clicked action button over the other one, then hides both buttons
     * and shows the processing view.
     */
    private void expandButtonToProcessing(final View view) {
        // params1 gives a button zero width, weight 1 and a 40 dip height, so buttons sharing it
        // split the row equally; params2 fixes the clicked button at its current width so the
        // animator can grow it from there.
        final int padding = UIDevice.dip2px(ApplicationDelegate.getContext(), 8f);
        final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, UIDevice.dip2px(ApplicationDelegate.getContext(), 40f), 1f);
        params1.setMargins(padding, 0, padding, 0);
        final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(view.getWidth(), UIDevice.dip2px(ApplicationDelegate.getContext(), 40f));
        params2.setMargins(padding, 0, padding, 0);
        // moveX is the clicked width plus 8 dip. With a 300 px button, and if 8 dip comes to 24
        // px, moveX is 324: the clicked button grows from 300 to 648 px while the other button
        // slides 324 px.
        final int moveX = view.getWidth() + UIDevice.dip2px(ApplicationDelegate.getContext(), 8f);

        final View otherV;
        final int translation;
        if (view.getId() == R.id.btn_action_1) {
            mTransactionButton2.setLayoutParams(params1);
            mTransactionButton1.setLayoutParams(params2);
            otherV = mTransactionButton2;
            translation = moveX;
        } else {
            mTransactionButton1.setLayoutParams(params1);
            mTransactionButton2.setLayoutParams(params2);
            otherV = mTransactionButton1;
            translation = -moveX;
        }

        ValueAnimator animator = ValueAnimator.ofInt(view.getWidth(), moveX * 2);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int width = (int) animation.getAnimatedValue();//valueAnimator.getAnimatedValue()返回的只是Object类型
                // Writes into the clicked view's current layout params, which are params2 from
                // above, and requests layout so each frame's width takes effect.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = width;
                view.requestLayout();//刷新layout
            }
        });

        // Both animators run 500 ms, so the other button slides away while the clicked one widens.
        ObjectAnimator moveAnim = ObjectAnimator.ofFloat(otherV, "translationX", 0, translation);
        moveAnim.setDuration(500).start();

        animator.start();

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Subtracting the translation from x cancels the slide and puts the other button
                // back at its laid-out place before both buttons are hidden.
                otherV.setX(otherV.getX() - translation);
                mTransactionButton2.setVisibility(View.GONE);
                mTransactionButton1.setVisibility(View.GONE);

                // Both buttons go back to the equal-share params1, so the next bind that shows
                // them lays them out evenly again.
                mTransactionButton1.setLayoutParams(params1);
                mTransactionButton2.setLayoutParams(params1);

                // The processing view stays up until a later bind decides what to show.
                mProcessingView.setVisibility(View.VISIBLE);
                mProcessingView.startAnimator();

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationPause(Animator animation) {
                super.onAnimationPause(animation);
            }

            @Override
            public void onAnimationResume(Animator animation) {
                super.onAnimationResume(animation);
            }
        });

    }

    @Override
    public void onBindViewHolder(int pos) {
        // Every update below reads mBaseObject, so they run after super.onBindViewHolder and only
        // when it is non-null; otherwise the row keeps its earlier visibility, which is hidden on
        // a first bind.
        super.onBindViewHolder(pos);
        if (mBaseObject != null) {
            mChatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(mBaseObject.getObjectId(), "ChatController");

            itemView.setVisibility(View.VISIBLE);
            updateCreatorAndTime();
            updateAttachmentCount();
            setExpiryDate();
            updateTitle();
            updateSubtitle();
            updateContent();
            updateStatus();
            reloadSteps();
        }
    }

    /**
     * An expiry time of zero or less hides the label; a positive one is formatted by
     * DateFormatUtil and placed into the Expiry_Date_ string.
     */
    protected void setExpiryDate() {
        long expiryTime = mBaseObject.getExpiryDate();
        if (mExpiryDateTv != null) {
            mExpiryDateTv.setVisibility(expiryTime > 0 ? View.VISIBLE : View.GONE);
        }
        if (expiryTime > 0 && mExpiryDateTv != null) {
            mExpiryDateTv.setText(ApplicationDelegate.getString(R.string.Expiry_Date_, DateFormatUtil.formatDateTime(expiryTime, false)));
        }
    }

    @Override
    public void onClick(View v) {
        // The attachment strip is handled here; every other click falls through to the base class.
        if (v.getId() == R.id.layout_transaction_attachment) {
            if (mActionListener != null) {
                mActionListener.onAttachmentItemClick();
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Status 50 shows the expired style whatever getDisplayStatus returns; otherwise the badge
     * appears only for a display status with non-empty text.
     */
    protected void updateStatus() {
        if (mBaseObject != null) {
            if (mBaseObject.getStatus() == 50) {
                mStatusView2.setVisibility(View.VISIBLE);
                mStatusView2.setExpiredStyle();
            } else {
                BinderTransaction.DisplayStatus status = mBaseObject.getDisplayStatus();
                if (status != null) {
                    if (TextUtils.isEmpty(status.mText)) {
                        mStatusView2.setVisibility(View.GONE);
                    } else {
                        mStatusView2.setVisibility(View.VISIBLE);
                        mStatusView2.setStatus(status);
                    }
                } else {
                    mStatusView2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds progress, buttons and step rows from step statuses: statuses 0 and 10 count as
     * pending and every other status as done. A transaction without a card takes the log-based
     * path instead and returns early.
     */
    public void reloadSteps() {
        if (TextUtils.isEmpty(mBaseObject.getCard())) {
            setTransactionStepsForVersion1Data();
            return;
        }
        List<BinderTransaction.Step> steps = mBaseObject.getSteps();
        int doneStepNum = 0;

        // Integer.MIN_VALUE means not found. currentStepOrder will be the 1-based level of the
        // pending order, and myReadyStepIndex the 1-based position of my first assigned step.
        int minPendingStepOrder = Integer.MIN_VALUE;
        int myReadyStepOrder = Integer.MIN_VALUE;
        int currentStepOrder = 0;
        int myReadyStepIndex = 0;
        boolean hasRejected = false;
        int curStepIndex = 0;
        int curStepOrder = 0;
        int prevStepOrder = Integer.MIN_VALUE;

        // 1.find out the current pending step in transaction.
        // check all the steps in the transaction and its orderNumber
        for (BinderTransaction.Step step : steps) {
            // Incremented first, so positions are 1-based and later reads use myReadyStepIndex -
            // 1.
            ++curStepIndex;
            // Current pending step in transaction.
            int status = step.getStatus();
            switch (status) {
                case 0:
                case 10:
                    // only the first pending order level is taken
                    if (minPendingStepOrder == Integer.MIN_VALUE || minPendingStepOrder == step.getOrderNumber()) {
                        minPendingStepOrder = step.getOrderNumber();
                    }
                    break;
                case 30:
                    if (!hasRejected) {
                        hasRejected = true;
                    }
                    break;
            }

            // My ready step in transaction.
            BinderMember assignee = step.getAssignee();
            if (assignee != null && assignee.isMyself() && myReadyStepOrder == Integer.MIN_VALUE) {
                myReadyStepOrder = step.getOrderNumber();
                myReadyStepIndex = curStepIndex;
            }

            // Each change of order number between neighbouring steps starts a new level. For
            // orders 5, 5, 8, 9 the levels are 1, 1, 2, 3, and if the first pending step has order
            // 8, currentStepOrder becomes 2.
            if (step.getOrderNumber() != prevStepOrder) {
                ++curStepOrder;
                prevStepOrder = step.getOrderNumber();
            }
            if (step.getOrderNumber() == minPendingStepOrder) {
                currentStepOrder = curStepOrder;
            }
        }

        // 2.count the done steps.
        for (BinderTransaction.Step step : steps) {
            // Any status other than 0 or 10 counts as done, so statuses 30, 20, 0, 10 give
            // doneStepNum 2.
            if (step.getStatus() != 0 && step.getStatus() != 10) {
                ++doneStepNum;
            } else {
                if (myReadyStepOrder != Integer.MIN_VALUE && myReadyStepOrder <= step.getOrderNumber()) {
                    step.getOrderNumber();
                }
            }
        }


        TransactionProgressView.Status pStatus;
        int tStatus = mBaseObject.getStatus();
        // Transaction status 50 or 40 shows the cancelled ring in the rejected colour, 30 the
        // completed ring, and any other status, including 10, the in-progress ring.
        if (tStatus == 50) {
            pStatus = TransactionProgressView.Status.CANCEL;
            mProgressCountTv.setTextColor(mContext.getResources().getColor(R.color.transaction_rejected_border));
        } else if (tStatus == 40) {
            pStatus = TransactionProgressView.Status.CANCEL;
            mProgressCountTv.setTextColor(mContext.getResources().getColor(R.color.transaction_rejected_border));
        } else if (tStatus == 30) {
            pStatus = TransactionProgressView.Status.DONE;
            mProgressCountTv.setTextColor(mContext.getResources().getColor(R.color.transaction_approved_border));
        } else {
            pStatus = TransactionProgressView.Status.PROGRESS;
            mProgressCountTv.setTextColor(mContext.getResources().getColor(R.color.transaction_expired_border));
        }
        // The ring's maximum is the step count and its progress the done count.
        mTransactionProgressView.setMaxNum(steps.size());
        mTransactionProgressView.setProgressNum(doneStepNum);
        mTransactionProgressView.setStartAngle(-90);
        mTransactionProgressView.setStatus(pStatus);

        //set progress count text
        if (pStatus == TransactionProgressView.Status.CANCEL) {
            mProgressCountTv.setText(mContext.getString(R.string.Canceled));
        } else if (pStatus == TransactionProgressView.Status.DONE) {
            mProgressCountTv.setText(mContext.getString(R.string.Completed));
        } else {
            // With no pending step the out_of string gets the step count twice, for example 4 and
            // 4; otherwise it gets the done count and the step count, for example 2 and 4.
            mProgressCountTv.setText(mContext.getString(R.string.out_of, minPendingStepOrder == Integer.MIN_VALUE ? steps.size() : doneStepNum, steps.size()));
        }

        //set action button layout and container layout
        //only shown when one of my steps is in the current pending order and the transaction is running
        mButtonsLayout.setVisibility(View.GONE);
        if (myReadyStepOrder != Integer.MIN_VALUE && pStatus == TransactionProgressView.Status.PROGRESS && tStatus == 10) {
            // Both branches test only my first assigned step. Status 0 there offers fresh buttons
            // and clears the click guard; status 10 shows the animated processing view in place of
            // the buttons and sets the guard, so taps do nothing.
            if (minPendingStepOrder == myReadyStepOrder && steps.get(myReadyStepIndex - 1).getStatus() == 0) {
                mButtonsLayout.setVisibility(View.VISIBLE);
                mProcessingView.setVisibility(View.GONE);
                isButtonClicked = false;
                mTransactionButton1.setVisibility(View.VISIBLE);
                mTransactionButton2.setVisibility(View.VISIBLE);
                // hasAction is true here because this branch already requires tStatus 10.
                updateActionButtons(mBaseObject, steps.get(myReadyStepIndex - 1), tStatus == 10);
            } else if (minPendingStepOrder == myReadyStepOrder && steps.get(myReadyStepIndex - 1).getStatus() == 10) {
                mButtonsLayout.setVisibility(View.VISIBLE);
                mProcessingView.setVisibility(View.VISIBLE);
                mProcessingView.startAnimator();
                isButtonClicked = true;
                mTransactionButton1.setVisibility(View.GONE);
                mTransactionButton2.setVisibility(View.GONE);

            } else {
                mButtonsLayout.setVisibility(View.GONE);
            }

        } else {
            mButtonsLayout.setVisibility(View.GONE);

        }

        //add transactions steps to the view
        if (mStepsLayout != null) {
            // Rows are rebuilt from scratch; each gets its level number, the pending order number
            // and the pending level, and false marks the status-based path.
            mStepsLayout.removeAllViews();
            if (steps != null) {
                int stepOrder = 0;
                int lastStepOrder = Integer.MIN_VALUE;
                for (BinderTransaction.Step step : steps) {
                    if (step.getOrderNumber() != lastStepOrder) {
                        lastStepOrder = step.getOrderNumber();
                        ++stepOrder;
                    }
                    BinderFlowUtil.addTransStepView(mContext, mStepsLayout, mBaseObject, step, minPendingStepOrder, stepOrder, currentStepOrder, false);
                }
            }
        }
    }

    /**
     * Maps the step's first action to button 1 and its second to button 2 and hides a button whose
     * action is absent; actions past the second get no button. Each shown button keeps its action
     * as its tag, is enabled by hasAction, and gets a new listener capturing that action and step.
     */
    public void updateActionButtons(final BinderTransaction transaction, final BinderTransaction.Step step, boolean hasAction) {
        List<BinderTransaction.StepAction> actions = step.getActions();

        if (mTransactionButton1 != null) {
            if (CollectionUtil.isEmpty(actions)) {
                mTransactionButton1.setVisibility(View.GONE);
            } else {
                mTransactionButton1.setVisibility(View.VISIBLE);
                final BinderTransaction.StepAction action = actions.get(0);
                mTransactionButton1.setUIStyle(action.mStyle);
                mTransactionButton1.setText(action.mText);
                mTransactionButton1.setTag(action);
                mTransactionButton1.setEnabled(hasAction);
                mTransactionButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isButtonClicked allows one tap per bind across both buttons. Only
                        // a bind resets it, when my step is ready again. If the transaction
                        // has status 50 at tap time, the expired dialog shows and further taps
                        // stay blocked.
                        if (isButtonClicked) {
                            return;
                        }
                        isButtonClicked = true;
                        if (transaction.getStatus() == 50) {
                            BinderFlowUtil.showExpiredDialog(mContext);
                        } else {

                            expandButtonToProcessing(mTransactionButton1);
                            // TransactionProcessor gets mBaseObject as it stands at tap time,
                            // while the status test above reads the transaction captured when this
                            // listener was set.
                            TransactionProcessor.getInstance().process(mBaseObject, step, action);
                            // The activity log is posted right after processing starts, while the
                            // expand animation is still running.
                            PostActivityUtil.postTransactionButtonClickActivityLog(transaction);
                        }
                    }
                });
            }
        }

        if (mTransactionButton2 != null) {
            // A null list, or one with fewer than two actions, hides this button.
            if (actions == null || actions.size() < 2) {
                mTransactionButton2.setVisibility(View.GONE);
            } else {
                mTransactionButton2.setVisibility(View.VISIBLE);

                final BinderTransaction.StepAction action = actions.get(1);
                mTransactionButton2.setUIStyle(action.mStyle);
                mTransactionButton2.setText(action.mText);
                mTransactionButton2.setTag(action);
                mTransactionButton2.setEnabled(hasAction);
                mTransactionButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same guard and order as button 1: expand the tapped button, process the
                        // second action, then post the log.
                        if (isButtonClicked) {
                            return;
                        }
                        isButtonClicked = true;
                        if (transaction.getStatus() == 50) {
                            BinderFlowUtil.showExpiredDialog(mContext);
                        } else {
                            expandButtonToProcessing(mTransactionButton2);
                            TransactionProcessor.getInstance().process(mBaseObject, step, action);
                            PostActivityUtil.postTransactionButtonClickActivityLog(transaction);
                        }
                    }
                });

            }
        }

    }

    /**
     * Used for transactions without a card; progress is derived from the steps' action logs.
     */
    public void setTransactionStepsForVersion1Data() {
        // A step counts as done once its action log list is non-empty; lastLog is non-null exactly
        // in that case.
        List<BinderTransaction.Step> steps = mBaseObject.getSteps();
        int doneStepNum = 0;
        // Current pending step in transaction.
        int pendingStepNum = Integer.MIN_VALUE;

        // My ready step in transaction.
        int myReadyStepOrder = Integer.MIN_VALUE;
        int myIndex = 0;
        int curIndex = 0;
        int curOrder = 0;
        int procOrder = 0;
        int prevOrder = Integer.MIN_VALUE;

        for (BinderTransaction.Step step : steps) {
            ++curIndex;
            List<BinderTransaction.ActionLog> logs = step.getActionLogs();
            BinderTransaction.ActionLog lastLog = null;
            if (!CollectionUtil.isEmpty(logs)) {
                lastLog = logs.get(logs.size() - 1);
            }
            if (lastLog != null) {
                ++doneStepNum;
            } else if (pendingStepNum == Integer.MIN_VALUE) {
                pendingStepNum = step.getOrderNumber();
                // In the same pass procOrder is overwritten with the level number below, so it
                // ends as the level of the pending order.
                procOrder = curIndex;
            }

            BinderMember m = step.getAssignee();
            if (m != null && m.isMyself() && myReadyStepOrder == Integer.MIN_VALUE) {
                myReadyStepOrder = step.getOrderNumber();
                myIndex = curIndex;
            }

            // Levels count changes of order number as in reloadSteps, so orders 5, 5, 8 give
            // levels 1, 1, 2.
            if (step.getOrderNumber() != prevOrder) {
                ++curOrder;
                prevOrder = step.getOrderNumber();
            }
            if (step.getOrderNumber() == pendingStepNum) {
                procOrder = curOrder;
            }

        }

        mTransactionProgressView.setMaxNum(steps.size());
        mTransactionProgressView.setProgressNum(doneStepNum);
        mTransactionProgressView.setStartAngle(-90);

        // Only status 50 cancels here; other statuses fall to the count-based branch. An empty
        // step list has doneStepNum equal to its size, so it shows done with 0 of 0.
        if (mBaseObject.getStatus() == 50) {
            mTransactionProgressView.setStatus(TransactionProgressView.Status.CANCEL);
            mProgressCountTv.setText(mContext.getString(R.string.Canceled));
            mProgressCountTv.setTextColor(mContext.getResources().getColor(R.color.transaction_rejected_border));
        } else {
            if (doneStepNum == steps.size()) {
                mTransactionProgressView.setStatus(TransactionProgressView.Status.DONE);
            } else {
                mTransactionProgressView.setStatus(TransactionProgressView.Status.PROGRESS);
            }

            // Unlike reloadSteps, the text always shows the done count and the step count, and the
            // colour is the same for done and in progress.
            mProgressCountTv.setText(mContext.getString(R.string.out_of, doneStepNum, steps.size()));
            mProgressCountTv.setTextColor(mContext.getResources().getColor(R.color.transaction_expired_border));
        }

        // Buttons are offered when the pending order matches my first step's order and that
        // step has no log yet.
        boolean hasReadyStep = (pendingStepNum != Integer.MIN_VALUE) && pendingStepNum == myReadyStepOrder
                && CollectionUtil.isEmpty(steps.get(myIndex - 1).getActionLogs());
        // Status 10 is required as in reloadSteps; the guard is cleared and the processing view
        // hidden, and updateActionButtons then sets each button's visibility from the step's
        // actions.
        if (hasReadyStep && mBaseObject.getStatus() == 10) {
            mButtonsLayout.setVisibility(View.VISIBLE);
            mProcessingView.setVisibility(View.GONE);
            isButtonClicked = false;
            BinderTransaction.Step myReadyStep = steps.get(myIndex - 1);
            updateActionButtons(mBaseObject, myReadyStep, mBaseObject.getStatus() == 10);
        } else {
            mButtonsLayout.setVisibility(View.GONE);
        }

        if (mStepsLayout != null) {
            mStepsLayout.removeAllViews();
            if (steps != null) {
                // i is the 1-based level of each step, and procOrder is the pending level it is
                // compared against.
                int i = 0;
                int lastOrder = Integer.MIN_VALUE;
                for (BinderTransaction.Step step : steps) {
                    if (step.getOrderNumber() != lastOrder) {
                        lastOrder = step.getOrderNumber();
                        ++i;
                    }
                    // The last argument tells addTransStepView that the steps come from the
                    // log-based path; reloadSteps passes false.
                    BinderFlowUtil.addTransStepView(mContext, mStepsLayout, mBaseObject, step, pendingStepNum, i, procOrder, true);
                }
            }
        }

    }


    /**
     * Callback that takes the tapped view, the step and a TransactionData.
     */
    public interface TransactionButtonActions {

        public void onAction(View view, BinderTransaction.Step step, TransactionData action);
    }
}
