/*
 * Carries an organization's domain and id plus sign-in and brand settings, and flattens them to
 * and from an Android Parcel. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so any added field must change in both places in step.
 */
package com.belrazo.binder.model.entity

import android.os.Parcel
import android.os.Parcelable

data class OrgConfig(
    val domain: String,
    val orgId: String
) : Parcelable {

    /* Login with Google*/
    var isGoogleSignInEnabled: Boolean = false

    /* Login with Apple*/
    var isAppleSignInEnabled: Boolean = false

    /* Brand Name*/
    var brandName: String? = null

    /**
     * Both strings must be present in the parcel; a null read throws at the non-null assertion.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!) {
        // Flags travel as single bytes, and any nonzero byte reads back as true.
        isGoogleSignInEnabled = parcel.readByte() != 0.toByte()
        isAppleSignInEnabled = parcel.readByte() != 0.toByte()
        brandName = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(domain)
        parcel.writeString(orgId)
        parcel.writeByte(if (isGoogleSignInEnabled) 1 else 0)
        parcel.writeByte(if (isAppleSignInEnabled) 1 else 0)
        parcel.writeString(brandName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrgConfig> {
        override fun createFromParcel(parcel: Parcel): OrgConfig {
            return OrgConfig(parcel)
        }

        override fun newArray(size: Int): Array<OrgConfig?> {
            return arrayOfNulls(size)
        }
    }
}
