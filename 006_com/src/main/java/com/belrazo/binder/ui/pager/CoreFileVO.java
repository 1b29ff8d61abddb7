/*
 * Carries two string identifiers, an id and an object id, as an Android Parcelable; CREATOR
 * rebuilds an instance through the Parcel constructor, and either field may be null because it is
 * written with writeString.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

public class CoreFileVO implements Parcelable {

    private String mId;

    private String mObjectId;

    public CoreFileVO() {}

    /**
     * Reads mId and then mObjectId, the same order writeToParcel writes them; changing the order
     * on one side only would swap the two values on the receiving end.
     */
    protected CoreFileVO(Parcel in) {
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

    public static final Creator<CoreFileVO> CREATOR = new Creator<CoreFileVO>() {
        @Override
        public CoreFileVO createFromParcel(Parcel in) {
            return new CoreFileVO(in);
        }

        @Override
        public CoreFileVO[] newArray(int size) {
            return new CoreFileVO[size];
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
