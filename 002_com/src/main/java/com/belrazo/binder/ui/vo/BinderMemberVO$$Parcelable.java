/*
 * Wraps a BinderMemberVO for Android Parcel transport, acting as both a Parcelable and a Parceler
 * ParcelWrapper. A presence marker int is written first, followed by itemId and objectId as
 * strings. The Parcel constructor reads the marker and, unless it is -1, restores those two
 * strings into a fresh BinderMemberVO. getParcel returns the wrapped object, which is null when
 * the marker was -1.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderMemberVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderMemberVO> {

    private com.belrazo.binder.ui.vo.BinderMemberVO wrapped;

    /**
     * Android locates this field by its required name, CREATOR, under the Parcelable contract, so
     * it must remain public static and keep that name.
     */
    public static final BinderMemberVO$$Parcelable.Creator CREATOR = new BinderMemberVO$$Parcelable.Creator();

    @SuppressWarnings("unused")
    public BinderMemberVO$$Parcelable(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderMemberVO vo;
        // -1 means the wrapped object was null. writeToParcel writes 1 for a present object, and
        // the two strings follow.
        if (parcel.readInt() == -1) {
            vo = null;
        } else {
            vo = readBinderMemberVO(parcel);
        }
        wrapped = vo;
    }

    @SuppressWarnings("unused")
    public BinderMemberVO$$Parcelable(com.belrazo.binder.ui.vo.BinderMemberVO binderMemberVO) {
        wrapped = binderMemberVO;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        if (wrapped == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            // For itemId "a" and objectId "b" the written sequence is 1, "a", "b". For null it is
            // just -1.
            writeBinderMemberVO(wrapped, parcel, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel reads are positional, so itemId must be read before objectId, matching
     * writeBinderMemberVO.
     */
    private com.belrazo.binder.ui.vo.BinderMemberVO readBinderMemberVO(android.os.Parcel parcel) {
        com.belrazo.binder.ui.vo.BinderMemberVO vo = new com.belrazo.binder.ui.vo.BinderMemberVO();
        vo.setItemId(parcel.readString());
        vo.setObjectId(parcel.readString());
        return vo;
    }

    private void writeBinderMemberVO(com.belrazo.binder.ui.vo.BinderMemberVO vo, android.os.Parcel parcel, int flags) {
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    @Override
    public com.belrazo.binder.ui.vo.BinderMemberVO getParcel() {
        return wrapped;
    }

    public static final class Creator implements android.os.Parcelable.Creator<BinderMemberVO$$Parcelable> {


        @Override
        public BinderMemberVO$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new BinderMemberVO$$Parcelable(parcel);
        }

        @Override
        public BinderMemberVO$$Parcelable[] newArray(int size) {
            return new BinderMemberVO$$Parcelable[size];
        }
    }
}
