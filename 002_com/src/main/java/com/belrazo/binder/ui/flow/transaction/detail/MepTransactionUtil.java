/*
 * Turns a transaction's flat step list into one entry per order number, sorts that list into one
 * of four layout kinds, and builds one row view per entry inside a parent ViewGroup. Callers run
 * refactoringTransactionSteps first, pass its result to getTransStepViewType, and then call
 * addTransStepViewV3 once per entry with that kind. Each row's label, colours, avatar and group
 * progress bar come from the entry's own status first and then from the transaction's status. The
 * two private helpers style the status label, either tinting its shape background or filling it
 * with a solid colour.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.helper.MXCoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MepTransactionUtil {

    /**
     * These layout kinds come back from getTransStepViewType and go into addTransStepViewV3 as
     * stepViewType; a null or empty list yields 0, which matches none of them and takes the
     * multi-entry path with the avatar shown.
     */
    public static final int TYPE_STEP_VIEW_ONLY_ONE_ORDER_NUM = 1;
    public static final int TYPE_STEP_VIEW_ALL_GROUP_STEPS = 2;
    public static final int TYPE_STEP_VIEW_ALL_SINGLE_STEPS = 3;
    public static final int TYPE_STEP_VIEW_MIXED_STEPS = 4; //Step group and single step mixed

    /**
     * Copies stepList, which must be non-null, and groups its steps by order number; stepGroupList
     * may be null or empty. For steps numbered 1, 2, 2, 3 it returns three entries in that order,
     * and the entry for 2 holds both of its steps. Each entry is paired with the StepGroup of the
     * same order number, or with null if there is none.
     */
    public static List<DecoratedTransactionStep> refactoringTransactionSteps(List<BinderTransaction.StepGroup> stepGroupList, List<BinderTransaction.Step> stepList) {
        List<DecoratedTransactionStep> refactoringStepList = new ArrayList<>();
        List<BinderTransaction.Step> originList = new ArrayList<>();
        originList.addAll(stepList);
        // Keeps keys in the order they first appear, because HashMap iteration order is
        // unspecified and the rows must follow the input order.
        List<String> stepKeyList = new ArrayList<>();
        Map<String, List<BinderTransaction.Step>> stepMap = new HashMap<>();
        for (BinderTransaction.Step step : originList) {
            // The key is the string form of the order number, so every step with the same number
            // lands in the same bucket, and duplicates are kept in input order.
            if (stepMap.containsKey(String.valueOf(step.getOrderNumber()))) {
                List<BinderTransaction.Step> transactionSteps = stepMap.get(String.valueOf(step.getOrderNumber()));
                transactionSteps.add(step);
            } else {
                List<BinderTransaction.Step> transactionSteps = new ArrayList<>();
                transactionSteps.add(step);
                stepMap.put(String.valueOf(step.getOrderNumber()), transactionSteps);
                stepKeyList.add(String.valueOf(step.getOrderNumber()));
            }
        }

        // The group stays null when no StepGroup shares this order number, so an entry may have
        // several steps and still no group.
        for (String key : stepKeyList) {
            BinderTransaction.StepGroup group = null;
            if(stepGroupList != null && !stepGroupList.isEmpty()) {
                for (BinderTransaction.StepGroup stepGroup : stepGroupList) {
                    // Order numbers are compared as strings, and the first matching StepGroup wins
                    // if several share a number.
                    if (TextUtils.equals(String.valueOf(stepGroup.getOrderNumber()), key)) {
                        group = stepGroup;
                        break;
                    }
                }
            }
            // The key is parsed back to a number; it round-trips because it was built with
            // String.valueOf.
            DecoratedTransactionStep decoratedTransactionStep = new DecoratedTransactionStep(Integer.valueOf(key), group, stepMap.get(key));
            refactoringStepList.add(decoratedTransactionStep);
        }
        return refactoringStepList;
    }

    /**
     * Classifies by bucket size, not by whether a StepGroup was attached. One entry gives
     * ONLY_ONE_ORDER_NUM whatever its size. Sizes [1, 1] give ALL_SINGLE_STEPS, [2, 3] give
     * ALL_GROUP_STEPS, and [1, 3, 1] give MIXED_STEPS.
     */
    public static int getTransStepViewType(List<DecoratedTransactionStep> refactoringStepList){
        if(refactoringStepList == null || refactoringStepList.isEmpty()) return 0;
        if(refactoringStepList.size() == 1) return TYPE_STEP_VIEW_ONLY_ONE_ORDER_NUM;
        int singleStepCount = 0;
        int stepGroupCount = 0;
        for(DecoratedTransactionStep item : refactoringStepList) {
            if(item.getStepList().size() == 1) {
                singleStepCount ++;
            } else {
                stepGroupCount ++;
            }
        }
        if(singleStepCount == refactoringStepList.size()) return TYPE_STEP_VIEW_ALL_SINGLE_STEPS;
        if(stepGroupCount == refactoringStepList.size()) return TYPE_STEP_VIEW_ALL_GROUP_STEPS;
        return TYPE_STEP_VIEW_MIXED_STEPS;
    }

    /**
     * Inflates one row for transactionStep, fills it in and appends it to root. currentOrderNum
     * marks the entry treated as in progress, and orderNum is the number printed on the row. A
     * null root returns before any inflation.
     */
    public static void addTransStepViewV3(final Context context, ViewGroup root, final BinderTransaction binderTransaction, final DecoratedTransactionStep transactionStep, final int currentOrderNum, int orderNum, int stepGroupColor, int stepViewType) {
        if(root == null) return;
        View stepView;
        if(stepViewType == TYPE_STEP_VIEW_ONLY_ONE_ORDER_NUM) {
            // With a single entry, a step status below 20 uses the in-progress layout with its
            // index area hidden; any other status uses the plain layout with its order number
            // hidden.
            if(transactionStep.getStatus() < 20){
                stepView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_in_progress_v3, null, false);
                View layoutIndex = stepView.findViewById(R.id.layout_index);
                layoutIndex.setVisibility(View.GONE);
            }else{
                stepView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
                View orderNumberView = stepView.findViewById(R.id.tv_order_num);
                orderNumberView.setVisibility(View.GONE);
            }

        } else {
            // With several entries, only the row whose order number equals currentOrderNum gets
            // the in-progress layout.
            if(currentOrderNum == transactionStep.getOrderNumber()) {
                stepView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_in_progress_v3, null, false);
            } else {
                stepView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
            }
        }
        // Both layouts are searched for the same ids, and a view missing from the inflated layout
        // comes back null, which is why most uses below check for null.
        final TextView tvOrderNum = (TextView) stepView.findViewById(R.id.tv_order_num);
        MXCoverView avatarImageView = (MXCoverView)stepView.findViewById(R.id.iv_avatar);
        final TextView assignName = (TextView) stepView.findViewById(R.id.tv_assign_name);
        final TextView tvStatus = (TextView) stepView.findViewById(R.id.trans_step_label);
        final ImageView ivRight = (ImageView) stepView.findViewById(R.id.iv_right);
        final TextView youTxtView = (TextView)stepView.findViewById(R.id.tv_you);
        MXGroupStepsProgressView groupStepProgressV2 = (MXGroupStepsProgressView)stepView.findViewById(R.id.trans_group_step_progress);

        if(stepViewType == TYPE_STEP_VIEW_ONLY_ONE_ORDER_NUM) {
            assignName.setText(UserNameUtil.getActorFullName(transactionStep.getAssignee()));
            avatarImageView.setVisibility(View.VISIBLE);
            MXCoverViewHelper.loadAvatar(avatarImageView, transactionStep.getAssignee(), false);
            // The step's own status is checked before the transaction's. A step with status 20
            // therefore shows Completed even when the transaction status is 50.
            if(transactionStep.getStatus() == 20) {
                applyStepLabel(tvStatus, ApplicationDelegate.getString(R.string.Completed),ApplicationDelegate.getColor(R.color.mxGreen));
            } else if (transactionStep.getStatus() == 30) {
                applyStepLabelWithBackground(tvStatus, ApplicationDelegate.getString(R.string.CANCELED), ApplicationDelegate.getColor(R.color.mxGrey40), ApplicationDelegate.getColor(R.color.mxGrey08));
            } else if(binderTransaction.getStatus() == 30) {
                applyStepLabel(tvStatus, ApplicationDelegate.getString(R.string.Completed), ApplicationDelegate.getColor(R.color.mxGreen));
            } else if(binderTransaction.getStatus() == 50) {
                applyStepLabelWithBackground(tvStatus, ApplicationDelegate.getString(R.string.Expired), ApplicationDelegate.getColor(R.color.mxGrey40), ApplicationDelegate.getColor(R.color.mxGrey08));
            } else if(binderTransaction.getStatus() == 40) {
                applyStepLabelWithBackground(tvStatus, ApplicationDelegate.getString(R.string.CANCELED), ApplicationDelegate.getColor(R.color.mxGrey40), ApplicationDelegate.getColor(R.color.mxGrey08));
            } else {
                applyStepLabel(tvStatus, ApplicationDelegate.getString(R.string.In_Progress), ApplicationDelegate.getColor(R.color.mxBlue));
            }

            // The single-entry row gets no click listener, so its chevron and group progress bar
            // are hidden.
            if(ivRight != null) {
                ivRight.setVisibility(View.GONE);
            }
            if(groupStepProgressV2 != null) {
                groupStepProgressV2.setVisibility(View.GONE);
            }
        } else {
            // The avatar is hidden only when every entry holds several steps; single and mixed
            // layouts show it.
            if(stepViewType == TYPE_STEP_VIEW_ALL_GROUP_STEPS) {
                if(avatarImageView != null) {
                    avatarImageView.setVisibility(View.GONE);
                }
            } else {
                if(avatarImageView != null) {
                    avatarImageView.setVisibility(View.VISIBLE);
                }
            }
            tvOrderNum.setText(String.valueOf(orderNum));
            // Group rows show a combined cover of all assignees and the group name, and their
            // default is no label text, which the branch below uses to show the progress bar.
            if(transactionStep.isStepGroup()) {
                MXCoverViewHelper.loadCover(avatarImageView, transactionStep.getAssignees());
                assignName.setText(transactionStep.getGroupName());
                ivRight.setVisibility(View.VISIBLE);
                // Only the declined, expired and canceled cases set text; an empty statusTxt means
                // the progress bar is shown instead of a label.
                String statusTxt = "";
                int statusTxtColor = 0;
                int statusBackgroundColor = 0;
                int completedCount = transactionStep.getCompletedCount();
                if(transactionStep.isCompleted()) {
                    statusTxtColor = context.getResources().getColor(R.color.mxGreen);
                    if(groupStepProgressV2 != null) {
                        groupStepProgressV2.setState(100);
                    }
                } else if (transactionStep.isCanceled()) {
                    statusTxt = context.getString(R.string.Declined);
                    statusTxtColor = context.getResources().getColor(R.color.mxRed);
                } else if(binderTransaction.getStatus() == 30) {
                    statusTxtColor = context.getResources().getColor(R.color.mxGreen);
                    if(groupStepProgressV2 != null) {
                        groupStepProgressV2.setState(100);
                    }
                    // A transaction status of 30 fills the bar: with 2 of 3 required completed, it
                    // shows 3 of 3.
                    completedCount = transactionStep.getRequiredCount();
                } else if(binderTransaction.getStatus() == 50) {
                    statusTxt = context.getString(R.string.Expired);
                    statusTxtColor = context.getResources().getColor(R.color.color_transaction_disable);
                    statusBackgroundColor = context.getResources().getColor(R.color.mxGrey08);
                } else if(binderTransaction.getStatus() == 40) {
                    statusTxt = context.getString(R.string.Canceled);
                    statusTxtColor = context.getResources().getColor(R.color.color_transaction_disable);
                    statusBackgroundColor = context.getResources().getColor(R.color.mxGrey08);
                } else if(currentOrderNum == transactionStep.getOrderNumber()) {
                    if(groupStepProgressV2 != null) {
                        groupStepProgressV2.setState(200);
                    }
                } else {
                    statusTxtColor = context.getResources().getColor(R.color.mxGrey40);
                    statusBackgroundColor = context.getResources().getColor(R.color.mxGrey08);
                }

                // A zero background colour means the label is only tinted; a non-zero one means it
                // gets a solid fill.
                if(TextUtils.isEmpty(statusTxt)) {
                    if(groupStepProgressV2 != null) {
                        groupStepProgressV2.setVisibility(View.VISIBLE);
                        groupStepProgressV2.setProgress(completedCount, transactionStep.getRequiredCount());
                    }
                } else {
                    if(tvStatus != null) {
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(statusTxt);
                        if (statusBackgroundColor == 0) {
                            applyStepLabel(tvStatus, statusTxt, statusTxtColor);
                        } else {
                            applyStepLabelWithBackground(tvStatus, statusTxt, statusTxtColor, statusBackgroundColor);
                        }
                    }
                }

                if(transactionStep.isMyself()){
                    // Show the "You" tag unless the group step is the one in progress
                    if(groupStepProgressV2.getState() != 200) {
                        if (youTxtView != null) {
                            youTxtView.setVisibility(View.VISIBLE);
                            // Tints the tag's own background with dark yellow by multiply, at low
                            // alpha, the same way applyStepLabel tints the status label.
                            int youTagColor = context.getResources().getColor(R.color.mxDarkYellow);
                            Drawable drawable = youTxtView.getBackground();
                            drawable.setColorFilter(youTagColor, PorterDuff.Mode.MULTIPLY);
                            drawable.setAlpha(26); // 10% * 255
                        }
                    }
                }

                // Tapping a group row opens GroupStepsDetailFragment for this transaction, passing
                // this entry's order number and the current one so the detail screen can mark the
                // active group.
                stepView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIDevice.showAdaptiveUI(context, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                GroupStepsDetailFragment.class.getName(), GroupStepsDetailFragment.from(binderTransaction, transactionStep.getOrderNumber(), currentOrderNum), GroupStepsDetailFragment.class.getSimpleName());
                    }
                });
            } else {
                // A single-step row shows its one assignee's avatar and full name.
                MXCoverViewHelper.loadAvatar(avatarImageView, transactionStep.getAssignee(), false);
                assignName.setText(UserNameUtil.getActorFullName(transactionStep.getAssignee()));
                // Every branch below sets statusTxt and statusTxtColor; statusBackgroundColor
                // stays 0 unless a branch needs a solid fill.
                int statusTxtColor;
                String statusTxt;
                int statusBackgroundColor = 0;
                if(transactionStep.isCompleted()) {
                    statusTxt = context.getString(R.string.Completed);
                    statusTxtColor = context.getResources().getColor(R.color.mxGreen);
                } else if (transactionStep.isCanceled()){
                    statusTxt = context.getString(R.string.Declined);
                    statusTxtColor = context.getResources().getColor(R.color.mxRed);
                } else if(binderTransaction.getStatus() == 30) {
                    statusTxt = context.getString(R.string.Completed);
                    statusTxtColor = context.getResources().getColor(R.color.mxGreen);
                } else if(binderTransaction.getStatus() == 50) {
                    statusTxt = context.getString(R.string.Expired);
                    statusTxtColor = context.getResources().getColor(R.color.color_transaction_disable);
                    statusBackgroundColor = context.getResources().getColor(R.color.mxGrey08);
                } else if(binderTransaction.getStatus() == 40) {
                    statusTxt = context.getString(R.string.Canceled);
                    statusTxtColor = context.getResources().getColor(R.color.color_transaction_disable);
                    statusBackgroundColor = context.getResources().getColor(R.color.mxGrey08);
                } else if(currentOrderNum == transactionStep.getOrderNumber()) {
                    statusTxt = context.getString(R.string.In_Progress);
                    statusTxtColor = ApplicationDelegate.getColor(R.color.mxBlue);
                    // Only the current step darkens the assignee name; other rows keep the
                    // layout's default colour.
                    assignName.setTextColor(context.getResources().getColor(R.color.mxGrey90));
                } else {
                    statusTxt = context.getString(R.string.Waiting);
                    statusTxtColor = context.getResources().getColor(R.color.mxGrey40);
                    statusBackgroundColor = context.getResources().getColor(R.color.mxGrey08);
                }

                // When tvStatus is null the else branch still runs, but the helper returns at
                // once, so nothing is drawn.
                if(tvStatus != null && statusBackgroundColor == 0) {
                    applyStepLabel(tvStatus, statusTxt, statusTxtColor);
                } else {
                    applyStepLabelWithBackground(tvStatus, statusTxt, statusTxtColor, statusBackgroundColor);
                }

                // Single-step rows have no click listener, so the chevron is always hidden.
                ivRight.setVisibility(View.GONE);
            }
        }

        // Each row is appended after those already in root, so rows appear in the order of the
        // calls.
        root.addView(stepView);
    }

    /**
     * Sets the label's text colour, then tints its background with the same colour by multiply at
     * low alpha, giving a pale badge of the text's hue. The cast requires the label background to
     * be a GradientDrawable.
     */
    private static void applyStepLabel(TextView tvStatus, String statusTxt, @ColorInt int statusTxtColor) {
        if(tvStatus == null) return;
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(statusTxt);
        tvStatus.setTextColor(statusTxtColor);
        GradientDrawable drawable = (GradientDrawable) tvStatus.getBackground();
        drawable.setColorFilter(statusTxtColor, PorterDuff.Mode.MULTIPLY);
        drawable.setAlpha(25); // 10% * 255
    }

    /**
     * Keeps the text colour separate and sets a solid fill on the label's GradientDrawable
     * background in place of the tint; expired, canceled and waiting labels use it with a grey
     * fill.
     */
    private static void applyStepLabelWithBackground(TextView tvStatus, String statusTxt, @ColorInt int statusTxtColor, @ColorInt int statusBackgroundColor) {
        if(tvStatus == null) return;
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(statusTxt);
        tvStatus.setTextColor(statusTxtColor);
        GradientDrawable drawable = (GradientDrawable) tvStatus.getBackground();
        drawable.setColor(statusBackgroundColor);
    }

}
