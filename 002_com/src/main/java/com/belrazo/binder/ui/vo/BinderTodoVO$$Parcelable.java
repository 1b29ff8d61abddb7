/*
 * Wraps a BinderTodoVO for Android Parcel transport, acting as both a Parcelable and a Parceler
 * ParcelWrapper. A presence marker int precedes the two inherited string ids, itemId then
 * objectId. The Parcel constructor reads the marker and rebuilds the object through its setters in
 * that order. getParcel returns the wrapped object, which is null when a null was written.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderTodoVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderTodoVO> {

    private com.belrazo.binder.ui.vo.BinderTodoVO wrapped;

    /**
     * Under the Parcelable contract this public static field must be named CREATOR, so Android can
     * find it when unmarshalling.
     */
    public static final BinderTodoVO$$Parcelable.Creator CREATOR = new BinderTodoVO$$Parcelable.Creator();

    @SuppressWarnings("unused")
    public BinderTodoVO$$Parcelable(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderTodoVO vo;
        // A marker of -1 stands for null, and no strings follow. writeToParcel writes 1 for a
        // present object.
        if (parcel.readInt() == -1) {
            vo = null;
        } else {
            vo = readBinderTodoVO(parcel);
        }
        wrapped = vo;
    }

    @SuppressWarnings("unused")
    public BinderTodoVO$$Parcelable(com.belrazo.binder.ui.vo.BinderTodoVO binderTodoVO) {
        wrapped = binderTodoVO;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        if (wrapped == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            // For itemId "a" and objectId "b" the written data is 1, "a", "b". For null it is only
            // -1.
            writeBinderTodoVO(wrapped, parcel, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel reads are positional, so itemId must come before objectId, exactly as
     * writeBinderTodoVO writes them.
     */
    private com.belrazo.binder.ui.vo.BinderTodoVO readBinderTodoVO(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderTodoVO vo = new com.belrazo.binder.ui.vo.BinderTodoVO();
        vo.setItemId(parcel.readString());
        vo.setObjectId(parcel.readString());
        return vo;
    }

    private void writeBinderTodoVO(com.belrazo.binder.ui.vo.BinderTodoVO vo, android.os.Parcel parcel, int flags) {
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    @Override
    public com.belrazo.binder.ui.vo.BinderTodoVO getParcel() {
        return wrapped;
    }

    public static final class Creator implements android.os.Parcelable.Creator<BinderTodoVO$$Parcelable> {


        @Override
        public BinderTodoVO$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new BinderTodoVO$$Parcelable(parcel);
        }

        @Override
        public BinderTodoVO$$Parcelable[] newArray(int size) {
            return new BinderTodoVO$$Parcelable[size];
        }
    }
}
