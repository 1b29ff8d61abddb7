/*
 * Groups one or more transaction steps under a single ordered entry and derives a combined status
 * for them. updateStatus counts the steps' individual statuses against the number required. It
 * runs from the constructor and after each addStep, so status, completedCount and myself follow
 * the list as it is built through this class. getRequiredCount falls back to the list size when
 * there is no group or the group gives zero. The accessors expose the first assignee, all
 * assignees or the current user's own step.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 装饰的step,在前端对同一组的step进行聚合处理
 */
public class DecoratedTransactionStep {

    /**
     * Starts as in progress, and a null or empty step list leaves it that way because updateStatus
     * returns early.
     */
    private int status = DecoratedTransactionStepStatus.STEP_STATUS_PROGRESS;
    private int orderNumber = 0;
    private boolean myself = false;//是否包含自己的step

    private int completedCount = 0;
    private BinderTransaction.StepGroup stepGroup;
    private List<BinderTransaction.Step> steps;


    /**
     * Leaves steps null, so the status stays at its default until addStep is called.
     */
    DecoratedTransactionStep() {

    }

    public DecoratedTransactionStep(int orderNumber, BinderTransaction.StepGroup stepGroup,
                                    List<BinderTransaction.Step> steps) {
        this.orderNumber = orderNumber;
        this.stepGroup = stepGroup;
        this.steps = steps;
        updateStatus();
    }

    private void updateStatus() {
        if (steps == null || steps.isEmpty()) {
            return;
        }

        // Only completedCount is a field that needs resetting; the canceled and skipped counts are
        // locals rebuilt on each call.
        completedCount = 0;
        int countOfCanceled = 0;
        int countOfSkipped = 0;

        for (BinderTransaction.Step step : steps) {
            int stepStatus = step.getStatus();
            // The raw codes 20, 30 and 40 match COMPLETED, CANCELED and SKIPPED in the interface
            // below; any other status counts only toward the list size.
            if (stepStatus == 20) {
                completedCount++;
            } else if (stepStatus == 30) {
                countOfCanceled++;
            } else if (stepStatus == 40) {
                countOfSkipped++;
            }

            //exist my step
            if (step.getAssignee().isMyself()) {
                myself = true;
            }
        }

        // Example with three steps and two required: statuses 20, 30, 30 give 2 + 2 + 0 = 4 > 3
        // with all three finished, so CANCELED; 20, 20, 30 give 3, not above 3, and 2 >= 2 with
        // all finished, so COMPLETED; 20, 30, 10 stay PROGRESS.
        int requiredCount = getRequiredCount();
        //the remaining steps cannot reach the required count
        if (countOfCanceled + requiredCount + countOfSkipped > steps.size()) {
            // all steps are finished
            if (completedCount + countOfCanceled + countOfSkipped >= steps.size()) {
                this.status = DecoratedTransactionStepStatus.STEP_STATUS_CANCELED;
            } else {//still progress
                this.status = DecoratedTransactionStepStatus.STEP_STATUS_PROGRESS;
            }
        } else if (completedCount >= requiredCount && completedCount + countOfCanceled + countOfSkipped >= steps.size()) {
            this.status = DecoratedTransactionStepStatus.STEP_STATUS_COMPLETED;
        } else {
            this.status = DecoratedTransactionStepStatus.STEP_STATUS_PROGRESS;
        }
    }

    public int getStatus() {
        return status;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    /**
     * One step, or none, is shown as a plain step rather than a group.
     */
    public boolean isStepGroup() {
        return (steps != null && steps.size() > 1);
    }

    public String getGroupName() {
        if (stepGroup != null) {
            return stepGroup.getName();
        } else {
            // Without a named group the label is a plural resource, and the step count both picks
            // the plural form and fills the format.
            return ApplicationDelegate.getContext().getResources().getQuantityString(R.plurals.x_Approvers, steps.size(), steps.size());
        }

    }

    /**
     * Returns the first step's assignee, which is the only one when this is not a group, or null
     * when there are no steps.
     */
    public BinderMember getAssignee() {
        if (steps != null && !steps.isEmpty()) {
            BinderTransaction.Step firstStep = steps.get(0);
            return firstStep.getAssignee();
        } else {
            return null;
        }
    }

    /**
     * Builds a new list on each call, and returns null rather than an empty list when there are no
     * steps.
     */
    public List<UserObject> getAssignees() {
        if (steps != null && !steps.isEmpty()) {
            List<UserObject> list = new ArrayList<>();
            for (BinderTransaction.Step step : steps) {
                list.add(step.getAssignee());
            }
            return list;
        } else {
            return null;
        }
    }

    public boolean isCompleted() {
        return status == DecoratedTransactionStepStatus.STEP_STATUS_COMPLETED;
    }

    public boolean isCanceled() {
        return status == DecoratedTransactionStepStatus.STEP_STATUS_CANCELED;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    /**
     * A missing group, or a group requiring zero, means every step is required; for example, four
     * steps with zero required give 4.
     */
    public int getRequiredCount() {
        int required = 0;
        if (stepGroup != null) {
            required = stepGroup.getRequiredAssigneeCount();
        }
        //get from list size automatically
        if (required == 0 && steps != null) {
            required = steps.size();
        }
        return required;
    }

    public BinderTransaction.StepGroup getStepGroup() {
        return stepGroup;
    }

    /**
     * Creates the list lazily and recomputes the status so the aggregate matches each appended
     * step.
     */
    public void addStep(BinderTransaction.Step step) {
        if (steps == null) {
            steps = new ArrayList<>();
        }
        steps.add(step);
        updateStatus();
    }

    /**
     * Returns the internal list itself, so changes made through it do not rerun updateStatus.
     */
    public List<BinderTransaction.Step> getStepList() {
        return this.steps;
    }

    public boolean isMyself() {
        return myself;
    }

    /**
     * Scans on every call for the first step assigned to the current user, and returns null when
     * none matches.
     */
    public BinderTransaction.Step getMyStep() {
        if (steps == null || steps.isEmpty()) {
            return null;
        }
        for (BinderTransaction.Step step : steps) {
            if (step.getAssignee().isMyself()) {
                return step;
            }
        }
        return null;
    }

    /**
     * Codes returned by getStatus; updateStatus sets only PROGRESS, COMPLETED or CANCELED.
     */
    public interface DecoratedTransactionStepStatus {
        int STEP_STATUS_PROGRESS = 10;
        int STEP_STATUS_COMPLETED = 20;
        int STEP_STATUS_CANCELED = 30;
        int STEP_STATUS_SKIPPED = 40;
    }
}
