/*
 * Describes one new workflow step to be created, bundled as a single value object.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserObject
import org.json.JSONObject

/**
 * Only type, name and assignees have no defaults; the three nullable text fields marked var
 * default to empty text rather than null, and every var field can be reassigned after
 * construction.
 */
data class NewWorkflowStepData(val type: Int,
                               val subType: String? = null,
                               val name: String, val insertAfterStepId: String? = null,
                               val assignees: List<UserObject>,
                               var tempBinderId: String? = "", // binder id
                               var viewToken: String? = "",
                               var actionObj: EntityBase? = null,
                               var customData: String? = "",
                               val parallelWithPrevStep: Boolean? = null,
                               var outgoings: JSONObject? = null)
