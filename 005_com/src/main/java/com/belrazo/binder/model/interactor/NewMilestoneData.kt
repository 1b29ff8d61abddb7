/*
 * New milestone input: title and orderNum are required; description defaults to empty but may be
 * null.
 */
package com.belrazo.binder.model.interactor

data class NewMilestoneData(
    val title: String,
    val description: String? = "",
    val orderNum: Float
)
