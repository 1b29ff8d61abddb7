/*
 * Holds registration results; every field is nullable and defaults to null.
 */
package com.belrazo.binder.model.interactor

data class RegisterResponse(val userId: String? = null,
                            val orgId: String? = null,
                            val accessToken: String? = null)
