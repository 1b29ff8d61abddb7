/*
 * Data holder with mutable, nullable fields for a flow step; the binder id and view token default
 * to empty strings, and every other field defaults to null.
 */
package com.belrazo.binder.model.vo

import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile

data class FlowStepTemplate(
    var newBinderId: String? = "",
    var newViewToken: String? = "",
    var newTransaction: BinderTransaction? = null,
    var newSignatureFile: SignatureFile? = null,
    var newTodo: BinderTodo? = null,
    var customData: String? = null,
    var actionSubtype: String? = null
)
