/*
 * Lets a BinderFolderVO travel in an Android Parcel by wrapping it as both a Parcelable and a
 * Parceler ParcelWrapper. writeToParcel emits a presence marker and then the two inherited string
 * ids, itemId first. The Parcel constructor checks the marker and rebuilds a new BinderFolderVO
 * through its setters. getParcel returns the wrapped object, which is null when a null was
 * written.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderFolderVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderFolderVO> {

    private com.belrazo.binder.ui.vo.BinderFolderVO wrapped;

    /**
     * Android's Parcelable contract requires a public static field with exactly this name, so
     * renaming it would break unmarshalling.
     */
    public static final BinderFolderVO$$Parcelable.Creator CREATOR = new BinderFolderVO$$Parcelable.Creator();

    @SuppressWarnings("unused")
    public BinderFolderVO$$Parcelable(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderFolderVO vo;
        // A -1 marker means a null was written, and nothing further is read. Any other value, 1
        // from writeToParcel, means itemId and objectId follow.
        if (parcel.readInt() == -1) {
            vo = null;
        } else {
            vo = readBinderFolderVO(parcel);
        }
        wrapped = vo;
    }

    @SuppressWarnings("unused")
    public BinderFolderVO$$Parcelable(com.belrazo.binder.ui.vo.BinderFolderVO binderFolderVO) {
        // The object is held as given. If it is null, writeToParcel writes only the -1 marker.
        wrapped = binderFolderVO;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        if (wrapped == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeBinderFolderVO(wrapped, parcel, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The string order must match writeBinderFolderVO, itemId then objectId, because Parcel reads
     * are positional.
     */
    private com.belrazo.binder.ui.vo.BinderFolderVO readBinderFolderVO(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderFolderVO vo = new com.belrazo.binder.ui.vo.BinderFolderVO();
        vo.setItemId(parcel.readString());
        vo.setObjectId(parcel.readString());
        return vo;
    }

    private void writeBinderFolderVO(com.belrazo.binder.ui.vo.BinderFolderVO vo, android.os.Parcel parcel, int flags) {
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    @Override
    public com.belrazo.binder.ui.vo.BinderFolderVO getParcel() {
        return wrapped;
    }

    public static final class Creator implements android.os.Parcelable.Creator<BinderFolderVO$$Parcelable> {


        @Override
        public BinderFolderVO$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new BinderFolderVO$$Parcelable(parcel);
        }

        @Override
        public BinderFolderVO$$Parcelable[] newArray(int size) {
            return new BinderFolderVO$$Parcelable[size];
        }
    }
}
