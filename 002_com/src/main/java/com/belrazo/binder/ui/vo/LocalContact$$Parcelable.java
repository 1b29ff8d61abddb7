/*
 * Carries a LocalContact across an Android Parcel through Parceler's wrapper interface. A leading
 * int marks presence, -1 for null and 1 otherwise, followed by name, invited as 1 or 0, phone
 * number and email. readLocalContact must consume the fields in exactly the order
 * writeLocalContact writes them, or later fields are read from the wrong position.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class LocalContact$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.LocalContact> {

    /**
     * Android looks up this static CREATOR field to rebuild instances from a parcel.
     */
    public static final LocalContactCreator CREATOR = new LocalContactCreator();

    private com.belrazo.binder.ui.vo.LocalContact localContact;

    public LocalContact$$Parcelable(Parcel parcel) {
        com.belrazo.binder.ui.vo.LocalContact contact;
        // Any marker other than -1 is treated as a present contact.
        if (parcel.readInt() == -1) {
            contact = null;
        } else {
            contact = readLocalContact(parcel);
        }
        localContact = contact;
    }

    public LocalContact$$Parcelable(com.belrazo.binder.ui.vo.LocalContact contact) {
        localContact = contact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (localContact == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeLocalContact(localContact, parcel, flags);
        }
    }

    private com.belrazo.binder.ui.vo.LocalContact readLocalContact(Parcel parcel) {
        com.belrazo.binder.ui.vo.LocalContact contact;
        contact = new com.belrazo.binder.ui.vo.LocalContact();
        contact.setName(parcel.readString());
        // Invited is read as true only for the int 1, matching the 1 or 0 written below.
        contact.setInvited(parcel.readInt() == 1);
        contact.setPhoneNum(parcel.readString());
        contact.setEmail(parcel.readString());
        return contact;
    }

    private void writeLocalContact(com.belrazo.binder.ui.vo.LocalContact contact, Parcel parcel, int flags) {
        parcel.writeString(contact.getName());
        parcel.writeInt(contact.isInvited() ? 1 : 0);
        parcel.writeString(contact.getPhoneNum());
        parcel.writeString(contact.getEmail());
    }

    @Override
    public com.belrazo.binder.ui.vo.LocalContact getParcel() {
        return localContact;
    }

    public static final class LocalContactCreator implements Parcelable.Creator<LocalContact$$Parcelable> {

        @Override
        public LocalContact$$Parcelable createFromParcel(Parcel in) {
            return new LocalContact$$Parcelable(in);
        }

        @Override
        public LocalContact$$Parcelable[] newArray(int size) {
            return new LocalContact$$Parcelable[size];
        }
    }

}
