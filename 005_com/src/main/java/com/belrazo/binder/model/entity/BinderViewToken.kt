/*
 * Reads a view token's fields from the base entity by key. Sequence is cached after its first
 * read, the other fields are reread on each access, and a missing token reads as an empty string.
 */
package com.belrazo.binder.model.entity

@Suppress("unused")
class BinderViewToken(objectId: String, itemId: String) : EntityBase(objectId, itemId) {

    val sequence: Long by lazy {
        getPropertyLongValue("sequence")
    }

    val isShareToken: Boolean
        get() = getPropertyBoolValue("is_share_token")

    val isMemberOnly: Boolean
        get() = getPropertyBoolValue("member_only")

    val token: String
        get() = getProperty("token") ?: ""
}
