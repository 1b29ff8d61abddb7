/*
 * Subclass of SvgSignFullNameElement reporting type code 150 with auto-fill on.
 */
package com.am.svg

class SvgSignPhoneNumberElement : SvgSignFullNameElement() {

    override fun getElementType(): Int {
        return 150
    }

    override fun isAutoFill(): Boolean {
        return true
    }
}
