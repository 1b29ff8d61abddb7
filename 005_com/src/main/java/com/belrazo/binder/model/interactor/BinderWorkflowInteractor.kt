package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.BinderWorkflow
import com.belrazo.binder.model.entity.WorkflowMilestone
import com.belrazo.binder.model.entity.WorkflowStep
import org.json.JSONArray

/**
 * Callers run init before any subscribe call. Both callbacks default to null, so a caller may pass
 * only the workflow.
 */
interface BinderWorkflowInteractor : Interactor {
    /**
     * Init the BinderWorkflowInteractor with the base flow object.
     *
     * @param workflow  The target flow.
     * @param stepCallback The step callback
     * @param milestoneCallback The Milestones callback
     */
    fun init(
        workflow: BinderWorkflow?,
        stepCallback: OnBinderWorkflowStepsCallback? = null,
        milestoneCallback: OnBinderWorkflowMilestonesCallback? = null
    )

    /**
     * Subscribe the steps content of the workflow.
     *
     * @param callback  The callback to notify the result.
     */
    fun subscribeSteps(callback: Interactor.Callback<List<WorkflowStep>>?)

    /**
     * Subscribe the milestones content of the workflow.
     *
     * @param callback  The callback to notify the result.
     */
    fun subscribeMilestones(callback: Interactor.Callback<List<WorkflowMilestone>>?)

    /**
     * Get all the cached flow steps if it has been subscribed.
     */
    fun getSteps(): List<WorkflowStep>

    /**
     * Milestone counterpart of getSteps. The list returned is never null, though its elements may
     * be.
     */
    fun getMilestones(): List<WorkflowMilestone>

    /**
     * Notify the InteractorImpl to clean up all the cached data. Should call it in onDestroy().
     */
    fun cleanup()

    /**
     * mark a flow step to skip.
     *
     * @param step The flow step to skip.
     * @param callback The callback to report the result.
     */
    fun skipFlowStep(step: WorkflowStep, callback: Interactor.Callback<Void>?)

    /**
     * cancel the current flow
     */
    fun cancelFlow(callback: Interactor.Callback<Void>?)

    /**
     * add an flow step.
     *
     * @param step The flow step to add
     * @param data The flow step data to populate
     * @param callback The callback to report the result.
     */
    fun addFlowStep(
        step: WorkflowStep,
        data: NewWorkflowStepData,
        callback: Interactor.Callback<Void>?
    )

    /**
     * remove an flow step.
     *
     * @param step The flow step to remove.
     * @param callback The callback to report the result.
     */
    fun removeFlowStep(step: WorkflowStep, callback: Interactor.Callback<Void>?)

    fun createMilestone(data: NewMilestoneData, callback: Interactor.Callback<Void>?)

    fun removeMilestone(milestone: WorkflowMilestone, callback: Interactor.Callback<Void>?)

    fun updateMilestone(
        milestone: WorkflowMilestone,
        newTitle: String?,
        newDescription: String?,
        callback: Interactor.Callback<Void>?
    )

    /**
     * The steps list is taken in the order given, with baseOrderNumber as a Float starting value.
     * Either callback may be null, and the failure code may also be null.
     */
    fun updateStepOrderNumbers(
        steps: List<WorkflowStep>,
        baseOrderNumber: Float,
        onSuccess: (() -> Unit)?,
        onFailure: ((code: Int, reason: String) -> Unit)?
    )

    /**
     * Reports through plain lambdas instead of Interactor.Callback. A failure can carry a null
     * code and reason.
     */
    fun updateFlowStatus(
        newStatus: Int,
        onSuccess: (() -> Unit)?,
        onFailure: ((code: Int, reason: String) -> Unit)?
    )

    /**
     * Pair each subscribe with an unsubscribeRoles call on the same listener instance.
     */
    fun subscribeRoles(listener: OnBinderWorkflowRolesCallback)

    fun unsubscribeRoles(listener: OnBinderWorkflowRolesCallback)

    /**
     * Takes several labels in one call. The callback defaults to null.
     */
    fun addRole(roleLabels: List<String>, callback: Interactor.Callback<Void>? = null)

    fun updateRole(roleName: String, roleLabel: String, callback: Interactor.Callback<Void>? = null)

    fun deleteRole(roleName: String, callback: Interactor.Callback<Void>? = null)

    /**
     * Keys are role names, each mapped to a string value.
     */
    fun assignRoles(
        roleName2StringValues: Map<String, String>,
        callback: Interactor.Callback<Void>? = null
    )

    /**
     * Steps may be null.
     */
    fun updateWorkflowOutgoing(steps: JSONArray?, callback: Interactor.Callback<Void>?)
}
