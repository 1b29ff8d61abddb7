/*
 * A read-only view of one step outgoing, created by WorkflowStep.outgoings from an id and the
 * step's object id. Each getter reads one stored property on demand.
 */
package com.belrazo.binder.model.entity

class WorkflowStepOutgoing : EntityBase{

    constructor(objectId: String?, itemId: String?) : super(objectId, itemId)

    constructor(): super("", "")

    val sequence: Long
        get() = super.getPropertyLongValue("sequence")

    val name: String
        get() = super.getProperty("name")

    val payload: String
        get() = super.getProperty("payload")

    val integrations: String
        get() = super.getProperty("integrations")

}
