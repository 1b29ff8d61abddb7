/*
 * A page's DDR record, an id plus a string value that defaults to empty.
 */
package com.belrazo.binder.model.entity

/**
 * Entity class for ddr record for a page
 */
data class PageDDR(
        var id: String,
        var value: String = ""
) {

    /**
     * Combines id and value with the usual 31 multiplier, matching equals, which compares the same
     * two fields.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is PageDDR) return false

        val that: PageDDR = other
        if (this.id != that.id) return false
        if (this.value != that.value) return false
        return true
    }
}
