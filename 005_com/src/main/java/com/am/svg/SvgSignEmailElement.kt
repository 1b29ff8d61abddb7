/*
 * Subclass of SvgSignFullNameElement reporting type code 140 with auto-fill on.
 */
package com.am.svg

class SvgSignEmailElement : SvgSignFullNameElement() {

    override fun getElementType(): Int {
        return 140
    }

    override fun isAutoFill(): Boolean {
        return true
    }
}
