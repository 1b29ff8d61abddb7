/*
 * Wraps a milestone as an anonymous WorkflowStep with the same object and item ids. It forwards
 * the order number and created time, and reports isMilestone as true.
 */
@file:JvmName("WorkflowMilestoneKt")

package com.belrazo.binder.model.entity

fun WorkflowMilestone.toStep() = object : WorkflowStep(this@toStep.objectId, this@toStep.id) {
    override val orderNumber: Float
        get() = this@toStep.orderNumber
    override val createdTime: Long
        get() = this@toStep.createdTime
    override val isMilestone: Boolean
        get() = true
}
