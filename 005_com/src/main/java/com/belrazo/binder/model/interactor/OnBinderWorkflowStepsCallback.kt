/*
 * Declares a listener that receives workflow step lists through separate created, updated and
 * deleted methods.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.WorkflowStep

interface OnBinderWorkflowStepsCallback {
    fun onWorkflowStepsCreated(steps: List<WorkflowStep>)
    fun onWorkflowStepsUpdated(steps: List<WorkflowStep>)
    fun onWorkflowStepsDeleted(steps: List<WorkflowStep>)
}
