/*
 * Wraps a BinderFlowVO so it can be written to and read from an Android Parcel, acting as both a
 * Parcelable and a Parceler ParcelWrapper. An int marker comes first, then itemId and objectId as
 * strings. The Parcel constructor reverses this through the value object's setters. getParcel
 * returns the wrapped object, which is null when the marker was -1.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderFlowVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderFlowVO> {

    private com.belrazo.binder.ui.vo.BinderFlowVO wrapped;

    /**
     * This public static field must keep the name CREATOR, because the Parcelable contract
     * requires Android to find it by that name.
     */
    public static final BinderFlowVO$$Parcelable.Creator CREATOR = new BinderFlowVO$$Parcelable.Creator();

    @SuppressWarnings("unused")
    public BinderFlowVO$$Parcelable(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderFlowVO vo;
        // -1 marks a null object, and no strings follow it. writeToParcel uses 1 for a present
        // object.
        if (parcel.readInt() == -1) {
            vo = null;
        } else {
            vo = readBinderFlowVO(parcel);
        }
        wrapped = vo;
    }

    @SuppressWarnings("unused")
    public BinderFlowVO$$Parcelable(com.belrazo.binder.ui.vo.BinderFlowVO binderFlowVO) {
        wrapped = binderFlowVO;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        if (wrapped == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            // For itemId "a" and objectId "b" the parcel holds 1, "a", "b". For null it holds only
            // -1.
            writeBinderFlowVO(wrapped, parcel, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads must follow the write order in writeBinderFlowVO, itemId then objectId, since Parcel
     * offers positional access only.
     */
    private com.belrazo.binder.ui.vo.BinderFlowVO readBinderFlowVO(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderFlowVO vo = new com.belrazo.binder.ui.vo.BinderFlowVO();
        vo.setItemId(parcel.readString());
        vo.setObjectId(parcel.readString());
        return vo;
    }

    private void writeBinderFlowVO(com.belrazo.binder.ui.vo.BinderFlowVO vo, android.os.Parcel parcel, int flags) {
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    @Override
    public com.belrazo.binder.ui.vo.BinderFlowVO getParcel() {
        return wrapped;
    }

    public static final class Creator implements android.os.Parcelable.Creator<BinderFlowVO$$Parcelable> {


        @Override
        public BinderFlowVO$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new BinderFlowVO$$Parcelable(parcel);
        }

        @Override
        public BinderFlowVO$$Parcelable[] newArray(int size) {
            return new BinderFlowVO$$Parcelable[size];
        }
    }
}
