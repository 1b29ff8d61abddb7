/*
 * String type identifiers for DDR fields: plain text, file, and form kinds for date, phone,
 * currency and country code.
 */
package com.belrazo.binder.model.entity

object MXDDRType {
    const val MX_TYPE_TEXT: String = "string"
    const val MX_TYPE_FILE: String = "file"
    const val MX_TYPE_FORM_DATE: String = "form.Date"
    const val MX_TYPE_FORM_PHONE_NUMBER: String = "form.PhoneNumber"
    const val MX_TYPE_FORM_CURRENCY: String = "form.Currency"
    const val MX_TYPE_FORM_ADDRESS_COUNTRY_CODE: String = "form.Address.countryCode"
}
