/*
 * Immutable start-link settings; the defaults are disabled with every value null.
 */
package com.belrazo.binder.model.interactor

data class StartLinkConfig(
    val enable: Boolean = false,
    val shortUrlId: String? = null,
    val workspaceOwner: String? = null,
    val initializerRole: String? = null,
)
