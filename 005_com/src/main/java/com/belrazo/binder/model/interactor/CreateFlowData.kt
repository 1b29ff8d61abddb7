/*
 * Holds the inputs for creating a flow. Only templateId and topic are required, and every other
 * field has a default. The var fields (existingFlowSequence, the two copy flags, isTemp and
 * timeForArchiveAfterCompleted) can be changed after construction.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.UserObject
import com.belrazo.binder.model.vo.InviteesVO

/**
 * As a data class, its equals, hashCode and copy cover all constructor properties, including the
 * mutable ones.
 */
data class CreateFlowData(
    val templateId: String,
    val topic: String,
    val welcomeMessage: String = "",
    val assignedRoles: Map<String, UserObject> = emptyMap(),
    val variables: Map<String, String> = emptyMap(),
    val addedViewers: InviteesVO? = null,         // maybe null
    val templateViewToken: String? = null,        // maybe null
    val noOwner: Boolean = false,
    val variables2: List<Variables>? = null,      // maybe null
    val description: String? = null,              // maybe null
    val blankWorkspaceId: String? = null,         // maybe null
    var existingFlowSequence: Long = 0,
    var copyBoardThumbnail: Boolean = true,
    var copyBoardBanner: Boolean = true,
    var isTemp: Boolean = false,
    val automationRoleEmailVariables: List<Variables>? = null,
    var timeForArchiveAfterCompleted: Long = 0,
)
