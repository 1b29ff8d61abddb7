/*
 * Carries a file's id and objectId as a Parcelable value for passing between Android components.
 * The Parcel constructor reads the two strings in the order writeToParcel writes them, id then
 * objectId, so a new field must be written and read at the same position in both.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

public class CoreFileVO implements Parcelable {
    /**
     * Android uses CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<CoreFileVO> CREATOR = new Parcelable.Creator<CoreFileVO>() {
        @Override
        public CoreFileVO createFromParcel(Parcel in) {
            return new CoreFileVO(in);
        }

        @Override
        public CoreFileVO[] newArray(int size) {
            return new CoreFileVO[size];
        }
    };
    private String id;
    private String objectId;

    public CoreFileVO() {
    }

    protected CoreFileVO(Parcel in) {
        this.id = in.readString();
        this.objectId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.objectId);
    }

    @Override
    public int describeContents() {
        return 0;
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
}
