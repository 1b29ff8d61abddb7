package com.belrazo.binder.model.interactor

/**
 * Workflow change listener; no data is passed, so implementers must re-read workflow state
 * themselves.
 */
interface OnBinderWorkflowCallback {
    /**
     * Called when the binder workflow updated.
     */
    fun onWorkflowUpdated()

    /**
     * Called when the binder workflow deleted.
     */
    fun onWorkflowDeleted()
}
