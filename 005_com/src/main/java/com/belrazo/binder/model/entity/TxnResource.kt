/*
 * Pairs a required client UUID and URI with an optional name.
 */
package com.belrazo.binder.model.entity

data class TxnResource(
    val name: String? = null,
    val clientUuid: String,
    val uri: String
)
