/*
 * Wraps a BinderFeedVO so it can cross an Android Parcel, and serves as both an Android Parcelable
 * and a Parceler ParcelWrapper. writeToParcel first writes a presence marker int, then itemId and
 * objectId as strings. The Parcel constructor reads the marker and, unless it is -1, rebuilds the
 * value object through its setters in the same order. getParcel returns the wrapped object, which
 * is null when a null was written.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderFeedVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderFeedVO> {

    private com.belrazo.binder.ui.vo.BinderFeedVO wrapped;

    /**
     * Android's Parcelable contract requires a public static field named CREATOR, so its name and
     * modifiers must stay as they are.
     */
    public static final BinderFeedVO$$Parcelable.Creator CREATOR = new BinderFeedVO$$Parcelable.Creator();

    @SuppressWarnings("unused")
    public BinderFeedVO$$Parcelable(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderFeedVO vo;
        // A marker of -1 stands for a null object. Any other value, which writeToParcel always
        // writes as 1, means two strings follow.
        if (parcel.readInt() == -1) {
            vo = null;
        } else {
            vo = readBinderFeedVO(parcel);
        }
        wrapped = vo;
    }

    @SuppressWarnings("unused")
    public BinderFeedVO$$Parcelable(com.belrazo.binder.ui.vo.BinderFeedVO binderFeedVO) {
        wrapped = binderFeedVO;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        if (wrapped == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            // For itemId "a" and objectId "b" the parcel holds 1, "a", "b". A null wrapped object
            // leaves only -1.
            writeBinderFeedVO(wrapped, parcel, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel reads are positional, so the order here, itemId then objectId, must match
     * writeBinderFeedVO exactly.
     */
    private com.belrazo.binder.ui.vo.BinderFeedVO readBinderFeedVO(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderFeedVO vo = new com.belrazo.binder.ui.vo.BinderFeedVO();
        vo.setItemId(parcel.readString());
        vo.setObjectId(parcel.readString());
        return vo;
    }

    private void writeBinderFeedVO(com.belrazo.binder.ui.vo.BinderFeedVO vo, android.os.Parcel parcel, int flags) {
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    @Override
    public com.belrazo.binder.ui.vo.BinderFeedVO getParcel() {
        return wrapped;
    }

    public static final class Creator implements android.os.Parcelable.Creator<BinderFeedVO$$Parcelable> {


        @Override
        public BinderFeedVO$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new BinderFeedVO$$Parcelable(parcel);
        }

        @Override
        public BinderFeedVO$$Parcelable[] newArray(int size) {
            return new BinderFeedVO$$Parcelable[size];
        }
    }
}
