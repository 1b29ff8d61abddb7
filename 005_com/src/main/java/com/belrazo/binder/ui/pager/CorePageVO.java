/*
 * Carries a page's id and objectId as a Parcelable value. Both strings go into the Parcel in a
 * fixed order, id first, and the Parcel constructor reads them back in that order, so
 * writeToParcel and that constructor must change together.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

public class CorePageVO implements Parcelable {
    /**
     * Rebuilds instances through the Parcel constructor, and typed arrays for Parcel array reads.
     */
    public static final Parcelable.Creator<CorePageVO> CREATOR = new Parcelable.Creator<CorePageVO>() {
        @Override
        public CorePageVO createFromParcel(Parcel in) {
            return new CorePageVO(in);
        }

        @Override
        public CorePageVO[] newArray(int size) {
            return new CorePageVO[size];
        }
    };
    private String id;
    private String objectId;

    public CorePageVO() {
    }

    protected CorePageVO(Parcel in) {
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
