/*
 * Declares a listener that receives step-activity feed lists, split into separate created, updated
 * and deleted notifications.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.BinderFeed

interface OnBinderWorkflowStepActivitiesCallback {
    fun onWorkflowStepActivitiesCreated(feeds: List<BinderFeed>)
    fun onWorkflowStepActivitiesUpdated(feeds: List<BinderFeed>)
    fun onWorkflowStepActivitiesDeleted(feeds: List<BinderFeed>)
}
