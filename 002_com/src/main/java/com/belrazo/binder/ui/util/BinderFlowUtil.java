/*
 * Turns binder feed events into localized display text and builds the rows that show each step of
 * a transaction. getOperationInfo and getTransFeedContent map numeric feed type codes to strings
 * through ApplicationDelegate.getString, filling in actor and other names taken from the feed. The
 * first returns null when no text applies; the second returns an empty string. showExpiredDialog
 * shows a fixed alert, and addTransStepView inflates one step row, styles it from the step and
 * transaction status codes, and appends it to a parent. All methods are static and share no state,
 * so they can be called in any order.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

import java.util.List;

import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * A Util class to help check Binder-Todo-Flow related function.
 */
public class BinderFlowUtil {
    /**
     * Generate the feed info to show for a flow operation
     * for example
     * add an annotation
     * delete a file
     * change the due date to ...
     *
     * @param feed the binder feed to generate info
     * @return the info string, or null if the feed type has no info
     */
    public static String getOperationInfo(BinderFeed feed) {
        // Stays null for any type not listed below, and in some signature sub-cases, so callers
        // must handle a null result.
        String content = null;
        // The actor name is resolved once for every feed, even for types whose string takes no
        // actor argument (804, 610, sign status 20).
        String actorName = UserNameUtil.getActorFullNameFromFeed(feed);
        int type = feed.getType();
        switch (type) {
            // Both type codes produce the same deleted-message text.
            case 104:
            case 262:
                // message deleted
                content = ApplicationDelegate.getString(R.string.deleted_a_message_, actorName);
                break;
            case 230:
                // annotation added
                content = ApplicationDelegate.getString(R.string.added_an_annotation, actorName);
                break;
            case 240:
                // note updated
                content = ApplicationDelegate.getString(R.string.updated_the_note, actorName);
                break;
            case 270:
                // flow renamed
                content = ApplicationDelegate.getString(R.string.Msg_Flow_Rename_File, actorName);
                break;
            case 805:
                content = ApplicationDelegate.getString(R.string.canceled_the_meet, actorName);
                break;
            // Types 801 to 806 each choose their own string. Only 804 omits the actor, so its text
            // is the same whoever triggered it.
            case 801:
                content = ApplicationDelegate.getString(R.string.Msg_Reschedule_in_Flow, actorName);
                break;
            case 806:
                content = ApplicationDelegate.getString(R.string.Msg_Rename_Meet, actorName);
                break;
            case 802:
                content = ApplicationDelegate.getString(R.string.started_the_meet, actorName);
                break;
            case 803:
                content = ApplicationDelegate.getString(R.string.ended_the_meet, actorName);
                break;
            case 804:
                content = ApplicationDelegate.getString(R.string.Msg_Recording_Ready_in_Flow);
                break;
            case 1201:
                content = ApplicationDelegate.getString(R.string.deleted_a_file, actorName);
                break;
            // Shares the rename string used by type 270.
            case 1202:
                content = ApplicationDelegate.getString(R.string.Msg_Flow_Rename_File, actorName);
                break;
            case 1200: {
                // signature file: text depends on its sign status
                int signStatus = feed.getSignatureFile().getSignStatus();
                // Sign statuses other than 0, 20, 30 and 40 leave content null.
                switch (signStatus) {
                    case 0:
                        // Status 0 produces text only once the signee has completed. Before that
                        // the result is null, so nothing is shown for the feed.
                        content = (feed.getSignee().isCompleted()) ?
                                ApplicationDelegate.getString(R.string.signed_a_file, actorName) : null;
                        break;
                    case 20:
                        content = ApplicationDelegate.getString(R.string.Created_a_document_to_sign);
                        break;
                    case 30:
                        // Status 30 gives actor-attributed signing text for a self-signed feed,
                        // and otherwise a generic completion message with no name.
                        if (feed.isSelfSigned()) {
                            content = ApplicationDelegate.getString(R.string.signed_a_file, actorName);
                        } else {
                            content = ApplicationDelegate.getString(R.string.Signature_of_this_document_completed);
                        }
                        break;
                    case 40:
                        content = ApplicationDelegate.getString(R.string.decline_to_sign, actorName);
                        break;
                }

                break;
            }
            case 608:
                content = ApplicationDelegate.getString(R.string.Msg_Completed_Todo, actorName);
                break;
            case 609:
                content = ApplicationDelegate.getString(R.string.Msg_Reopened_Todo, actorName);
                break;
            case 610:
                // The due-today text takes no actor, because it does not depend on who acted.
                content = ApplicationDelegate
                        .getString(R.string.flow_activity_due_today);
                break;
            case 604: {
                // assignee changed; an empty assignee means it was removed
                BinderMember assignee = feed.getEffectedUser();
                // assignName is used only in the branch where the assignee is someone other than
                // the current user.
                String assignName = UserNameUtil.getEffectedActorFullNameFromFeed(feed);
                // A missing assignee or an empty assignee name both count as removal. For example,
                // an effected user whose name is "" yields the removed-assignee text.
                if (assignee == null || StringUtils.isEmpty(assignee.getName())) {
                    content = ApplicationDelegate.getString(R.string.x_removed_the_assignee, actorName);
                } else {
                    // For the current user only the actor name is passed. For anyone else, both
                    // the actor and the assignee names fill the string.
                    content = assignee.isMyself() ? ApplicationDelegate.getString(
                            R.string.Msg_Assigned_To_You, actorName) : ApplicationDelegate.getString(
                            R.string.Msg_Assigned_To_Someone, actorName, assignName);
                }
                break;
            }
            case 602:
                content = ApplicationDelegate.getString(R.string.Feed_Todo_Updated, actorName);
                break;
            case 607: {
                long dueDate = 0;
                if (type == 607) {
                    BinderTodo todo = feed.getActivityTodo();
                    if (todo != null) {
                        dueDate = todo.getDueDate();
                    }
                } else {
                    dueDate = feed.getActivityFlow().getDueDate();
                }
                if (dueDate == 0) {
                    content = ApplicationDelegate.getString(R.string.removed_the_due_date, actorName);
                } else {
                    content = ApplicationDelegate.getString(R.string.set_a_due_date_x, actorName, AndroidUtils.formatDueDate(dueDate));
                }
                break;
            }
            case 606: {
                String attachmentName = BinderReferenceUtil.getFileName(feed.getTodoReference());
                content = ApplicationDelegate.getString(R.string.Msg_Delete_Attachment, actorName, attachmentName);
                break;
            }
            default:
                break;
        }
        return content;
    }

    /**
     * Returns an empty string rather than null when the type is not handled or no status text is
     * available, so callers can use the result directly as text.
     */
    public static String getTransFeedContent(BinderFeed feed) {
        switch (feed.getType()) {
            case 1225:
                // Submitted-transaction text is produced entirely by BinderFeedUtil.
                return BinderFeedUtil.getSubmittedFeedMsg(feed);
            case 1222:
                if (feed.getTransaction() != null) {
                    List steps = feed.getSteps();
                    // a status-only update that carries steps is not shown as a transaction update
                    if (!feed.isOnlyTransactionStatusUpdated() || steps == null) {
                        JSONObject transactionStatus = feed.getTransactionDisplayStatus();
                        if (transactionStatus != null) {
                            // optString returns an empty string when the JSON has no "text" key,
                            // so the message is still built, with an empty placeholder.
                            return ApplicationDelegate.getString(R.string.Transaction_Updated, transactionStatus.optString("text"));
                        }
                    }
                }
                // Reached when there is no transaction or no display status, and falls through to
                // the empty-string return.
                break;
            case 1227:
                // The expired text does not depend on any feed field.
                return ApplicationDelegate.getString(R.string.Transaction_expired);
        }
        return "";
    }

    public static void showExpiredDialog(Context context) {
        // Shows a title, a message and a single Dismiss button. The listener's onCancelled is
        // empty, so dismissing the dialog triggers nothing further.
        MXAlertDialog.showAlert(context,
                context.getString(R.string.The_transaction_has_expired),
                context.getString(R.string.No_action_can_be_performed),
                R.string.Dismiss,
                new MXAlertDialog.OnAlertDialogListener(){
                    @Override
                    public void onCancelled() {

                    }
                });
    }

    /**
     * Builds one row per call. order is the number shown in the row, nextStep is compared with the
     * step's own order number, and totalAssign is compared with order minus one. showActionLogs
     * switches between status from action logs and status from step status.
     */
    public static void addTransStepView(final Context context, ViewGroup parent,
                                         BinderTransaction transaction, BinderTransaction.Step binderTransactionAssign,
                                         int nextStep, int order, int totalAssign, boolean showActionLogs) {
        // Inflated with no root, so the layout parameters from the row's XML root are not applied
        // until addView is called at the end.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_transaction_assignee_item_2, null, false);
        MXAvatarImageView avatar = view.findViewById(R.id.iv_avatar);
        ImageView ivStatus = view.findViewById(R.id.iv_status);
        TextView tvStatus = view.findViewById(R.id.tv_status);
        TextView tvOrder = (TextView) view.findViewById(R.id.tv_order_num);
        TextView name = view.findViewById(R.id.tv_assign_name);

        tvOrder.setText(String.valueOf(order));

        BinderMember assignee = binderTransactionAssign.getAssignee();
        // Avatar and name are filled only when the step has an assignee. Otherwise the layout
        // defaults remain.
        if (assignee != null) {
            avatar.setAvatarPicture(UserAvatarUtil.getCachedAvatar(assignee), UserNameUtil.getInitials(assignee));
            avatar.setEnabled(true);
            name.setText(UserNameUtil.getActorFullName(assignee));
        }

        if (binderTransactionAssign != null) {
            // In action-log mode the status icon is always hidden, and the presence of logs, not
            // the step status, decides the text.
            if (showActionLogs) {
                ivStatus.setVisibility(View.GONE);
                List actionLogs = binderTransactionAssign.getActionLogs();
                // Without logs, the transaction status decides: 50 gives expired and 40 gives
                // canceled, both in the disabled style, and anything else gives Waiting in the
                // default style.
                if (actionLogs == null || actionLogs.isEmpty()) {
                    // transaction status 50: expired, 40: canceled
                    if (transaction.getStatus() == 50) {
                        tvStatus.setText(context.getString(R.string.Transaction_expired_));
                        ivStatus.setVisibility(View.GONE);
                        // The disabled style has four parts: the avatar is disabled and the
                        // status, name and order texts are recolored with
                        // color_transaction_disable.
                        avatar.setEnabled(false);
                        tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                        name.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                        tvOrder.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    } else if (transaction.getStatus() == 40) {
                        tvStatus.setText(context.getString(R.string.Transaction_canceled));
                        ivStatus.setVisibility(View.GONE);
                        avatar.setEnabled(false);
                        tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                        name.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                        tvOrder.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    } else
                        tvStatus.setText(context.getString(R.string.Waiting_));
                } else {
                    // Any non-empty action log list marks the step completed in the disabled
                    // style.
                    tvStatus.setText(context.getString(R.string.Completed));
                    avatar.setEnabled(false);
                    tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    name.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvOrder.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                }
            } else {
                // step status 20: completed, 30: declined
                int stepStatus = binderTransactionAssign.getStatus();
                // Completed and declined steps show an icon and the disabled style, whatever the
                // transaction status.
                if (stepStatus == 20) {
                    ivStatus.setVisibility(View.VISIBLE);
                    ivStatus.setImageResource(R.drawable.ic_progress_done);
                    tvStatus.setText(context.getString(R.string.Completed));
                    avatar.setEnabled(false);
                    tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    name.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvOrder.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                } else if (stepStatus == 30) {
                    ivStatus.setVisibility(View.VISIBLE);
                    ivStatus.setImageResource(R.drawable.ic_progress_cancel);
                    tvStatus.setText(context.getString(R.string.Declined));
                    avatar.setEnabled(false);
                    tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    name.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    tvOrder.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                } else {
                    tvStatus.setVisibility(View.VISIBLE);
                    // For a step that is neither completed nor declined, the transaction status is
                    // checked first: 30 gives no action required, 50 expired, 40 canceled. Only
                    // after those does the step's position matter.
                    if (transaction.getStatus() == 30) {
                        tvStatus.setText(context.getString(R.string.No_action_required));
                        ivStatus.setVisibility(View.GONE);
                        avatar.setEnabled(false);
                        tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                        name.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                        tvOrder.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    } else if (transaction.getStatus() == 50) {
                        tvStatus.setText(context.getString(R.string.Transaction_expired_));
                        ivStatus.setVisibility(View.GONE);
                        avatar.setEnabled(false);
                        tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                        name.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                        tvOrder.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    } else if (transaction.getStatus() == 40) {
                        tvStatus.setText(context.getString(R.string.Transaction_canceled));
                        ivStatus.setVisibility(View.GONE);
                        avatar.setEnabled(false);
                        tvStatus.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                        name.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                        tvOrder.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    } else if (nextStep == binderTransactionAssign.getOrderNumber()) {
                        tvStatus.setText(context.getString(R.string.In_progress_));
                    } else if (totalAssign == order - 1) {
                        tvStatus.setText(context.getString(R.string.Up_Next));
                    } else {
                        tvStatus.setText(context.getString(R.string.Waiting_));
                    }
                }
            }
        }

        // With a null parent the row is built but not attached, and the method returns nothing.
        if (parent != null) {
            parent.addView(view);
        }
    }

}
