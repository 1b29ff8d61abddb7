package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Parcelable wrapper for GoogleContact. The read and write sequences must stay in the same order:
 * name, invited, email.
 */
public class GoogleContact$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.GoogleContact> {

    public static final GoogleContactCreator CREATOR = new GoogleContactCreator();

    private com.belrazo.binder.ui.vo.GoogleContact googleContact;

    public GoogleContact$$Parcelable(Parcel parcel) {
        com.belrazo.binder.ui.vo.GoogleContact contact;
        // A leading -1 marks a null contact; writeToParcel emits 1 before a real one.
        if (parcel.readInt() == -1) {
            contact = null;
        } else {
            contact = readGoogleContact(parcel);
        }
        googleContact = contact;
    }

    public GoogleContact$$Parcelable(com.belrazo.binder.ui.vo.GoogleContact contact) {
        googleContact = contact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (googleContact == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeGoogleContact(googleContact, parcel, flags);
        }
    }

    private com.belrazo.binder.ui.vo.GoogleContact readGoogleContact(Parcel parcel) {
        com.belrazo.binder.ui.vo.GoogleContact contact;
        contact = new com.belrazo.binder.ui.vo.GoogleContact();
        contact.setName(parcel.readString());
        // invited travels as an int, 1 for true; any other value reads as false.
        contact.setInvited(parcel.readInt() == 1);
        contact.setEmail(parcel.readString());
        return contact;
    }

    private void writeGoogleContact(com.belrazo.binder.ui.vo.GoogleContact contact, Parcel parcel, int flags) {
        parcel.writeString(contact.getName());
        parcel.writeInt(contact.isInvited() ? 1 : 0);
        parcel.writeString(contact.getEmail());
    }

    @Override
    public com.belrazo.binder.ui.vo.GoogleContact getParcel() {
        return googleContact;
    }

    public static final class GoogleContactCreator implements Parcelable.Creator<GoogleContact$$Parcelable> {

        @Override
        public GoogleContact$$Parcelable createFromParcel(Parcel in) {
            return new GoogleContact$$Parcelable(in);
        }

        @Override
        public GoogleContact$$Parcelable[] newArray(int size) {
            return new GoogleContact$$Parcelable[size];
        }
    }

}
