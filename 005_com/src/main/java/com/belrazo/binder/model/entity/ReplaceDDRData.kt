/*
 * Immutable record of a page id, DDR sequence and value, where ddrUUId is optional and defaults to
 * null.
 */
package com.belrazo.binder.model.entity

data class ReplaceDDRData(
    val pageId: String,
    val ddrSequence: Long,
    val ddrUUId: String? = null,
    val ddrValue: String
)
