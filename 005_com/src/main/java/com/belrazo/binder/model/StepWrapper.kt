/*
 * Pairs an optional step id with a mutable assignee and an assignee type that defaults to NORMAL.
 */
package com.belrazo.binder.model

import com.belrazo.binder.model.entity.UserObject

data class StepWrapper(
    val stepId: String? = null,
    var assignee: UserObject? = null,
    var assigneeType: AssigneeType = AssigneeType.NORMAL
)
