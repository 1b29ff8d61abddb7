package com.belrazo.binder.model.interactor

/**
 * Exception for request portal
 */
data class PortalException(val code: Int, override val message: String? = null) : Exception(message)
