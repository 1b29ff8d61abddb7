/*
 * Carries an id and an objectId across a Parcel. Both fields are written and read in the order id,
 * objectId, which the constructor and writeToParcel must share.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

public final class PageRef implements Parcelable {
    private String id;
    private String objectId;

    /**
     * The Parcelable mechanism finds this field by its CREATOR name to unmarshal instances.
     */
    public static final Creator<PageRef> CREATOR;

    static {
        // This Creator is kept in the CREATOR field.
        CREATOR = new Creator<PageRef>() {
            @Override
            public PageRef createFromParcel(Parcel in) {
                return new PageRef(in);
            }

            @Override
            public PageRef[] newArray(int size) {
                return new PageRef[size];
            }
        };
    }

    public PageRef() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * The read order must mirror writeToParcel.
     */
    protected PageRef(Parcel in) {
        id = in.readString();
        objectId = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(objectId);
    }
}
