/*
 * Wraps a BinderObjectVO for transport in an Android Parcel, as both a Parcelable and a Parceler
 * ParcelWrapper. After a presence marker int it writes three strings: innerObjectId, itemId and
 * objectId. readBinderObjectVO reads them back in that same order. getParcel returns the wrapped
 * object, which is null when the marker was -1.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderObjectVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderObjectVO> {

    private com.belrazo.binder.ui.vo.BinderObjectVO wrapped;

    /**
     * The Parcelable contract requires this public static field to be named CREATOR, and Android
     * uses it to rebuild instances.
     */
    public static final BinderObjectVO$$Parcelable.Creator CREATOR = new BinderObjectVO$$Parcelable.Creator();

    @SuppressWarnings("unused")
    public BinderObjectVO$$Parcelable(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderObjectVO vo;
        // -1 marks a null object, and no strings are read after it. writeToParcel otherwise writes
        // 1, and three strings follow.
        if (parcel.readInt() == -1) {
            vo = null;
        } else {
            vo = readBinderObjectVO(parcel);
        }
        wrapped = vo;
    }

    @SuppressWarnings("unused")
    public BinderObjectVO$$Parcelable(com.belrazo.binder.ui.vo.BinderObjectVO binderObjectVO) {
        wrapped = binderObjectVO;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        if (wrapped == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            // For innerObjectId "x", itemId "a" and objectId "b", the parcel holds 1, "x", "a",
            // "b".
            writeBinderObjectVO(wrapped, parcel, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * There are three positional reads here, unlike the two-string wrappers in this package. Their
     * order must stay exactly as writeBinderObjectVO writes them.
     */
    private com.belrazo.binder.ui.vo.BinderObjectVO readBinderObjectVO(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderObjectVO vo = new com.belrazo.binder.ui.vo.BinderObjectVO();
        vo.setInnerObjectId(parcel.readString());
        vo.setItemId(parcel.readString());
        vo.setObjectId(parcel.readString());
        return vo;
    }

    private void writeBinderObjectVO(com.belrazo.binder.ui.vo.BinderObjectVO vo, android.os.Parcel parcel, int flags) {
        parcel.writeString(vo.getInnerObjectId());
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    @Override
    public com.belrazo.binder.ui.vo.BinderObjectVO getParcel() {
        return wrapped;
    }

    public static final class Creator implements android.os.Parcelable.Creator<BinderObjectVO$$Parcelable> {


        @Override
        public BinderObjectVO$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new BinderObjectVO$$Parcelable(parcel);
        }

        @Override
        public BinderObjectVO$$Parcelable[] newArray(int size) {
            return new BinderObjectVO$$Parcelable[size];
        }
    }
}
