/*
 * Subclass of SvgSignFullNameElement reporting type code 160 with auto-fill on.
 */
package com.am.svg

class SvgSignUserTitleElement : SvgSignFullNameElement() {

    override fun getElementType(): Int {
        return 160
    }

    override fun isAutoFill(): Boolean {
        return true
    }
}
