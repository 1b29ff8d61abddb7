/*
 * Drives the detail screen for one step group of a transaction. It collects the steps whose order
 * number equals the group's, shows the group's position and name, then works out a status from
 * counts of step statuses and pushes the steps to the view. onViewCreate must run first: it stores
 * the view and runs showGroupHeader, which fills groupSteps and requiredAssigneeCount, before
 * updateProgress reads them, and only then subscribes to transaction changes. The listener closes
 * the view when the transaction's binder is deleted. Both cleanup and onViewDestroy unsubscribe it
 * and drop the view.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.core.MXObjectsListener;
import com.belrazo.core.TransactionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class GroupStepsDetailPresenter implements GroupStepsDetailContract.Presenter {

    private final BinderTransaction transaction;

    private final int groupOrderNumber;

    /**
     * Order number of the group now in progress; a group with a higher order number is shown as
     * not started.
     */
    private final int currentOrderNumber;

    private final TransactionManager transactionManager;

    private GroupStepsDetailContract.View view;

    /**
     * The group whose order number matches; it stays null when none does, and the header then uses
     * a name based on the approver count.
     */
    private BinderTransaction.StepGroup stepGroup;

    private List<BinderTransaction.Step> groupSteps;

    /**
     * Number of approvals the group needs, never more than the group's step count.
     */
    private int requiredAssigneeCount;

    GroupStepsDetailPresenter(BinderTransaction tx, int groupOrderNum, int currentOrderNum) {
        transaction = tx;
        groupOrderNumber = groupOrderNum;
        currentOrderNumber = currentOrderNum;
        transactionManager = MEPCoreManager.getInstance().getTransactionManager();
    }

    @Override
    public void initialize(Void argument) {
    }

    @Override
    public void cleanup() {
        transactionManager.unsubscribe(transactionListener);
        view = null;
    }

    @Override
    public void onViewCreate(GroupStepsDetailContract.View view) {
        this.view = view;

        showGroupHeader();
        updateProgress();
        transactionManager.subscribe(transactionListener);
    }

    @Override
    public void onViewDestroy() {
        transactionManager.unsubscribe(transactionListener);
        view = null;
    }

    private void showGroupHeader() {
        List<BinderTransaction.StepGroup> groups = transaction.getStepGroups();
        for (BinderTransaction.StepGroup group : groups) {
            if (group.getOrderNumber() == groupOrderNumber) {
                stepGroup = group;
                break;
            }
        }

        List<BinderTransaction.Step> steps = transaction.getSteps();
        groupSteps = new ArrayList<>(steps.size());

        // calculate the index of group
        int groupIndex = 0;  // 0 based index of the group matching groupOrderNumber
        int lastMatchedIndex = 0;
        // Steps must be sorted by ascending order number, because the loop stops at the first step
        // past the group and counts each change of order number among earlier steps as one group.
        // For orders 1,1,2,3,3 and groupOrderNumber 3, groupIndex ends at 2 and two steps are
        // collected, so the header shows index 3.
        for (BinderTransaction.Step step : steps) {
            int stepOrder = step.getOrderNumber();
            if (stepOrder < groupOrderNumber) {
                // The groupIndex == 0 test counts the first earlier step even when its order
                // equals the starting lastMatchedIndex of 0.
                if (groupIndex == 0 || stepOrder != lastMatchedIndex) {
                    lastMatchedIndex = stepOrder;
                    groupIndex++;
                }
            } else if (stepOrder > groupOrderNumber) {
                // we have collected all group steps, so just break the loop
                break;
            } else { // stepOrder == groupOrderNumber
                // add it to group steps
                groupSteps.add(step);
            }
        }

        // Without a view, the header is not shown and requiredAssigneeCount is left unset.
        if (view == null) {
            return;
        }

        int approverRequired = groupSteps.size();

        String groupName;
        if (stepGroup == null) {
            groupName = ApplicationDelegate.getQuantityString(R.plurals.x_Approvers, approverRequired, approverRequired);
            requiredAssigneeCount = approverRequired;
        } else {
            groupName = stepGroup.getName();
            requiredAssigneeCount = stepGroup.getRequiredAssigneeCount();
            // A missing or out-of-range requirement means every step must approve; for example, 0
            // or 5 with three steps becomes 3.
            if (requiredAssigneeCount <= 0 || requiredAssigneeCount > approverRequired) {
                requiredAssigneeCount = approverRequired;
            }
        }

        view.showIndexAndName(groupIndex + 1, groupName, requiredAssigneeCount, groupSteps.size());
    }

    private void updateProgress() {
        // check if we need highlight the steps
        boolean highlight = false;
        int completionCount = 0;
        int declineCount = 0;
        int cancelledCount = 0;
        for (BinderTransaction.Step step : groupSteps) {
            int status = step.getStatus();
            switch (status) {
                case 20:
                    completionCount++;
                    break;
                case 30:
                    declineCount++;
                    break;
                case 40:
                    cancelledCount++;
                    break;
                default:
                    break;
            }
            // highlight becomes true when any step in the group is assigned to the current user.
            if (!highlight) {
                if (step.getAssignee().isMyself()) {
                    highlight = true;
                }
            }
        }

        if (view == null) {
            return;
        }

        // declined threshold: declined + cancelled + requiredApprovalCount > approverRequired
        // completion threshold: completed >= requiredApprovalCount

        if ((declineCount + cancelledCount + requiredAssigneeCount) > groupSteps.size() && // the group was declined
                (completionCount + declineCount + cancelledCount) >= groupSteps.size()) { // all the steps have been acted on
            // With three steps and two required, statuses 20,30,30 give 2+0+2 > 3 with all three
            // acted on, so the group shows as declined. Statuses 20,20,30 give 1+0+2 = 3, which is
            // not above 3, so they reach the finished branch instead.
            view.showDeclinedLabel(highlight);
        } else if (completionCount >= requiredAssigneeCount && // the group was completed
                (completionCount + declineCount + cancelledCount) >= groupSteps.size()) {   // all the steps have been acted on
            // Finished needs enough status-20 steps and every step counted in one of the three
            // tallies, so a group with pending steps falls through.
            view.showFinishedProgress(requiredAssigneeCount, highlight);
        } else if (transaction.isClosed()) {
            // Reached only when the group is neither declined nor finished; a closed transaction
            // then shows canceled whatever the group's order.
            view.showCanceledLabel(highlight);
        } else if (groupOrderNumber > currentOrderNumber) {
            view.showNotStartedProgress(requiredAssigneeCount, highlight);
        } else {
            view.showStartedProgress(completionCount, requiredAssigneeCount); // show in progress
        }

        // Steps are pushed on every call, after whichever label or progress was chosen.
        view.showSteps(groupSteps);
    }

    private final MXObjectsListener<UserBinderTransaction> transactionListener = new MXObjectsListener<UserBinderTransaction>() {
        @Override
        public void onCreated(Collection<UserBinderTransaction> transactions) {

        }

        @Override
        public void onUpdated(Collection<UserBinderTransaction> transactions) {

        }

        @Override
        public void onDeleted(Collection<UserBinderTransaction> transactions) {
            // Only deletions are handled; any deleted transaction with this transaction's binder
            // id closes the screen.
            if (view == null) {
                return;
            }
            for (UserBinderTransaction tx : transactions) {
                if (transaction.getBinderId().equals(tx.getBinderId())) {
                    view.close();
                }
            }
        }
    };
}
