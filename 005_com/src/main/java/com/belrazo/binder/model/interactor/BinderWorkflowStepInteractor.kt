package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.WorkflowStep

/**
 * The interactor to get the step detail information related UI
 */
interface BinderWorkflowStepInteractor : Interactor {
    /**
     * Init the BinderFlowStepInteractor with the base flow object.
     *
     * @param step     The step.
     * @param callback The callback
     */
    fun init(
        step: WorkflowStep?,
        callback: OnBinderWorkflowStepActivitiesCallback
    )

    /**
     * Subscribe the activities of the step.
     *
     * @param callback The callback
     */
    fun subscribeActivities(callback: Interactor.Callback<MutableList<BinderFeed?>?>?)

    /**
     * Notify the InteractorImpl to clean up all the cached data. Should call it in onDestroy().
     */
    fun cleanup()
}
