/*
 * Wraps a BinderFileVO for transport in an Android Parcel, as both a Parcelable and a Parceler
 * ParcelWrapper. After a presence marker int, writeToParcel writes the signFile flag as an int,
 * then itemId and objectId as strings. readBinderFileVO reads them back in that same order.
 * getParcel exposes the wrapped object, which is null when a null was written.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderFileVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderFileVO> {

    private com.belrazo.binder.ui.vo.BinderFileVO wrapped;

    /**
     * The Parcelable contract requires this public static field to be named CREATOR, and Android
     * looks it up by that name when unmarshalling.
     */
    public static final BinderFileVO$$Parcelable.Creator CREATOR = new BinderFileVO$$Parcelable.Creator();

    @SuppressWarnings("unused")
    public BinderFileVO$$Parcelable(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderFileVO vo;
        // -1 means null was written, and nothing more is read. writeToParcel otherwise writes 1,
        // and the field data follows.
        if (parcel.readInt() == -1) {
            vo = null;
        } else {
            vo = readBinderFileVO(parcel);
        }
        wrapped = vo;
    }

    @SuppressWarnings("unused")
    public BinderFileVO$$Parcelable(com.belrazo.binder.ui.vo.BinderFileVO binderFileVO) {
        wrapped = binderFileVO;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        if (wrapped == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeBinderFileVO(wrapped, parcel, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private com.belrazo.binder.ui.vo.BinderFileVO readBinderFileVO(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderFileVO vo = new com.belrazo.binder.ui.vo.BinderFileVO();
        // The flag travels as an int, and only 1 reads back as true. A written 0, or any other
        // value, yields false.
        vo.setSignFile(parcel.readInt() == 1);
        vo.setItemId(parcel.readString());
        vo.setObjectId(parcel.readString());
        return vo;
    }

    private void writeBinderFileVO(com.belrazo.binder.ui.vo.BinderFileVO vo, android.os.Parcel parcel, int flags) {
        // The order is signFile, itemId, objectId, and it must mirror readBinderFileVO because
        // Parcel reads are positional. For example, true, "a", "b" becomes 1, "a", "b".
        parcel.writeInt(vo.isSignFile() ? 1 : 0);
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    @Override
    public com.belrazo.binder.ui.vo.BinderFileVO getParcel() {
        return wrapped;
    }

    public static final class Creator implements android.os.Parcelable.Creator<BinderFileVO$$Parcelable> {


        @Override
        public BinderFileVO$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new BinderFileVO$$Parcelable(parcel);
        }

        @Override
        public BinderFileVO$$Parcelable[] newArray(int size) {
            return new BinderFileVO$$Parcelable[size];
        }
    }
}
