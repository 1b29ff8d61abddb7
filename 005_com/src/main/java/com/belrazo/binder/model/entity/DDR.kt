/*
 * Mutable data record pairing a required id with a value that may be omitted at construction.
 */
package com.belrazo.binder.model.entity

data class DDR(
    var id: String,
    var value: String = ""
)
