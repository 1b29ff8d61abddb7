package com.belrazo.binder.model.interactor

/**
 * Interface definition for a callback to be invoked when the workflow roles are updated.
 */
interface OnBinderWorkflowRolesCallback {
    /**
     * Passes no data, so the updated roles must be read elsewhere.
     */
    fun onWorkflowRolesUpdated()
}
