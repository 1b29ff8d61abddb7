/*
 * Immutable holder for one optional message text, null by default.
 */
package com.belrazo.binder.model.vo

data class TextMessagePayload(
    val content: String? = null
)
