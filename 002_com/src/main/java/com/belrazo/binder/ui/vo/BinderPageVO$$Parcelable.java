/*
 * Wraps a BinderPageVO so it can cross an Android Parcel, and acts as both a Parcelable and a
 * Parceler ParcelWrapper. writeToParcel writes a presence marker int, then itemId and objectId as
 * strings. The Parcel constructor reads the marker and rebuilds the object through setters in the
 * same order. getParcel returns the wrapped object, which is null when a null was written.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderPageVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderPageVO> {

    private com.belrazo.binder.ui.vo.BinderPageVO wrapped;

    /**
     * The Parcelable contract requires a public static field named CREATOR, and Android finds it
     * by that name.
     */
    public static final BinderPageVO$$Parcelable.Creator CREATOR = new BinderPageVO$$Parcelable.Creator();

    @SuppressWarnings("unused")
    public BinderPageVO$$Parcelable(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderPageVO vo;
        // -1 means a null object was written, and nothing follows it. writeToParcel writes 1 for
        // any non-null object.
        if (parcel.readInt() == -1) {
            vo = null;
        } else {
            vo = readBinderPageVO(parcel);
        }
        wrapped = vo;
    }

    @SuppressWarnings("unused")
    public BinderPageVO$$Parcelable(com.belrazo.binder.ui.vo.BinderPageVO binderPageVO) {
        wrapped = binderPageVO;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        if (wrapped == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            // For itemId "a" and objectId "b" the parcel holds 1, "a", "b". A null object leaves
            // only -1.
            writeBinderPageVO(wrapped, parcel, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This read order, itemId then objectId, must match writeBinderPageVO, since Parcel data is
     * read positionally.
     */
    private com.belrazo.binder.ui.vo.BinderPageVO readBinderPageVO(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderPageVO vo = new com.belrazo.binder.ui.vo.BinderPageVO();
        vo.setItemId(parcel.readString());
        vo.setObjectId(parcel.readString());
        return vo;
    }

    private void writeBinderPageVO(com.belrazo.binder.ui.vo.BinderPageVO vo, android.os.Parcel parcel, int flags) {
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    @Override
    public com.belrazo.binder.ui.vo.BinderPageVO getParcel() {
        return wrapped;
    }

    public static final class Creator implements android.os.Parcelable.Creator<BinderPageVO$$Parcelable> {


        @Override
        public BinderPageVO$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new BinderPageVO$$Parcelable(parcel);
        }

        @Override
        public BinderPageVO$$Parcelable[] newArray(int size) {
            return new BinderPageVO$$Parcelable[size];
        }
    }
}
