/*
 * Immutable carrier of two identity-provider name and id pairs, one internal and one client, that
 * can be passed between Android components as a Parcelable. writeToParcel and CREATOR must keep
 * the same four-field order.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

public final class SsoOption implements Parcelable {

    public final String internalIdpName;
    public final String internalIdpId;
    public final String clientIdpName;
    public final String clientIdpId;

    /**
     * Leaves every field null.
     */
    public SsoOption() {
        this(null, null, null, null);
    }

    public SsoOption(String internalIdpName, String internalIdpId, String clientIdpName, String clientIdpId) {
        this.internalIdpName = internalIdpName;
        this.internalIdpId = internalIdpId;
        this.clientIdpName = clientIdpName;
        this.clientIdpId = clientIdpId;
    }

    @Override
    public String toString() {
        // Lists the client fields first, unlike the parcel order.
        return "SsoOption{" +
                "clientIdpName='" + clientIdpName + '\'' +
                ", clientIdpId='" + clientIdpId + '\'' +
                ", internalIdpName='" + internalIdpName + '\'' +
                ", internalIdpId='" + internalIdpId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order is internal name, internal id, client name, client id. CREATOR reads in
        // exactly this order, so reordering either side swaps values between fields.
        out.writeString(internalIdpName);
        out.writeString(internalIdpId);
        out.writeString(clientIdpName);
        out.writeString(clientIdpId);
    }

    public static final Creator<SsoOption> CREATOR = new Creator<SsoOption>() {
        @Override
        public SsoOption createFromParcel(Parcel source) {
            String internalIdpName = source.readString();
            String internalIdpId = source.readString();
            String clientIdpName = source.readString();
            String clientIdpId = source.readString();
            return new SsoOption(internalIdpName, internalIdpId, clientIdpName, clientIdpId);
        }

        @Override
        public SsoOption[] newArray(int size) {
            return new SsoOption[size];
        }
    };
}
