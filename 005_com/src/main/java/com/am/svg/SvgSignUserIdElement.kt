/*
 * Subclass of SvgSignFullNameElement reporting type code 130, with auto-fill on and auto-save
 * support off.
 */
package com.am.svg

class SvgSignUserIdElement : SvgSignFullNameElement() {

    override fun getElementType(): Int {
        return 130
    }

    override fun isAutoFill(): Boolean {
        return true
    }

    override fun isSupportAutoSave(): Boolean {
        return false
    }
}
