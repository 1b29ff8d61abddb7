/*
 * Carries two string identifiers, an id and an object id, as an Android Parcelable; CREATOR
 * rebuilds an instance through the Parcel constructor, and either field may be null because it is
 * written with writeString.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

public class CorePageVO implements Parcelable {

    private String mId;

    private String mObjectId;

    public CorePageVO() {}

    /**
     * Reads fields in the same order writeToParcel writes them, mId then mObjectId; a mismatch
     * between the two would swap the values after unparcelling.
     */
    protected CorePageVO(Parcel in) {
        mId = in.readString();
        mObjectId = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mObjectId);
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<CorePageVO> CREATOR = new Creator<CorePageVO>() {
        @Override
        public CorePageVO createFromParcel(Parcel in) {
            return new CorePageVO(in);
        }

        @Override
        public CorePageVO[] newArray(int size) {
            return new CorePageVO[size];
        }
    };

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }
}
