/*
 * Holds a named, labelled, typed variable with its string value, a resolved flag, custom data, a
 * reference and an optional source step.
 */
package com.belrazo.binder.model.interactor

data class Variables(
    val name: String,
    val label: String,
    val type: String,
    var string_value: String = "",
    var resolved: Boolean = false,
    var custom_data: String = "",
    var refer_to: String = "",
    val source_name: String = "",
    val source_step_id: String? = null
)
