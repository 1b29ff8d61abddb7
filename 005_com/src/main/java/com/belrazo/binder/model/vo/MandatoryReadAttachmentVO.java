/*
 * Parcelable copy of a mandatory-read attachment's settings: copy fills it from a
 * BinderTransaction.MandatoryReadAttachment, and writeToParcel with the protected constructor
 * carry it across a Parcel.
 */
package com.belrazo.binder.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.BinderTransaction;

public class MandatoryReadAttachmentVO implements Parcelable {

    public static final String NAME = "MandatoryReadAttachmentVO.KEY";

    public String mReadButtonLabel;
    public String mReadDisclaimer;
    public boolean mReadUntilLastPage;
    /**
     * Starts true and is not touched by copy, so it keeps its value unless set directly.
     */
    public boolean mShowInfo = true;
    public String mBinderReferenceId;

    public MandatoryReadAttachmentVO() {
    }

    /**
     * Reads in the same order writeToParcel writes: three strings, then the two flags as bytes,
     * where any nonzero byte means true.
     */
    protected MandatoryReadAttachmentVO(Parcel in) {
        mReadButtonLabel = in.readString();
        mReadDisclaimer = in.readString();
        mBinderReferenceId = in.readString();
        mReadUntilLastPage = in.readByte() != 0;
        mShowInfo = in.readByte() != 0;
    }

    public static final Creator<MandatoryReadAttachmentVO> CREATOR = new Creator<MandatoryReadAttachmentVO>() {
        @Override
        public MandatoryReadAttachmentVO createFromParcel(Parcel in) {
            return new MandatoryReadAttachmentVO(in);
        }

        @Override
        public MandatoryReadAttachmentVO[] newArray(int size) {
            return new MandatoryReadAttachmentVO[size];
        }
    };

    /**
     * Keeps only the reference's ID, not the reference itself; a null attachment or a null
     * mBinderReference throws NullPointerException.
     */
    public void copy(BinderTransaction.MandatoryReadAttachment attachment){
        mReadButtonLabel = attachment.mReadButtonLabel;
        mReadDisclaimer = attachment.mReadDisclaimer;
        mReadUntilLastPage = attachment.mReadUntilLastPage;
        mBinderReferenceId = attachment.mBinderReference.getId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mReadButtonLabel);
        dest.writeString(mReadDisclaimer);
        dest.writeString(mBinderReferenceId);
        // Booleans are written as bytes 1 or 0 because the constructor reads them back with
        // readByte.
        dest.writeByte((byte) (mReadUntilLastPage ? 1 : 0));
        dest.writeByte((byte) (mShowInfo ? 1 : 0));
    }
}
