/*
 * Pairs an email address with a verification code; both are required strings.
 */
package com.belrazo.binder.model.interactor

data class EmailVerificationCode(
    val email: String,
    val verificationCode: String,
)
