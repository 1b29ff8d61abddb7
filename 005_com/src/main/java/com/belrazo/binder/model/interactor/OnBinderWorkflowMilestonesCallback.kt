/*
 * Declares a listener for milestone changes, with separate callbacks for created, updated and
 * deleted milestone lists.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.WorkflowMilestone

interface OnBinderWorkflowMilestonesCallback {
    fun onWorkflowMilestonesCreated(milestones: List<WorkflowMilestone>)
    fun onWorkflowMilestonesUpdated(milestones: List<WorkflowMilestone>)
    fun onWorkflowMilestonesDeleted(milestones: List<WorkflowMilestone>)
}
