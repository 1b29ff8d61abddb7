/*
 * Extends the text style fields with bubble and voice tag data and makes the result Parcelable.
 * writeToParcel and the Parcel constructor must use the same order and types: five flag bytes, two
 * ints, two colours through writeValue, five strings, then fontSize. CREATOR rebuilds instances
 * through that constructor. strokeWidth is not written, so a rebuilt instance keeps the
 * TextTagData default.
 */
package com.belrazo.binder.ui.annotation.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class BubbleTagData extends TextTagData implements Parcelable {

    public boolean isBubble;
    public boolean isVoice;

    private int resId;

    public int resIndex;

    public boolean isFlip;

    public String textString;

    public String voicePath;

    public String bubbleId;

    /**
     * All other fields keep their defaults, including the outlineColor default set in TextTagData.
     */
    public BubbleTagData(boolean isBubble) {
        this.isBubble = isBubble;
    }

    public BubbleTagData(Parcel in) {
        // Each flag is read as one byte, and any nonzero byte means true.
        isBubble = in.readByte() != 0;
        isVoice = in.readByte() != 0;
        isFlip = in.readByte() != 0;
        isFontBold = in.readByte() != 0;
        isFontItalic = in.readByte() != 0;
        resId = in.readInt();
        resIndex = in.readInt();
        // Passing a null loader is enough for Integer. A null colour written by writeValue comes
        // back as null, so unset colours survive the round trip.
        fontColor = (Integer) in.readValue(null);
        outlineColor = (Integer) in.readValue(null);
        textString = in.readString();
        voicePath = in.readString();
        bubbleId = in.readString();
        fontName = in.readString();
        align = in.readString();
        fontSize = in.readFloat();
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Any reordering here must also be made in the Parcel constructor, or fields will be read
        // into the wrong members.
        parcel.writeByte((byte) (isBubble ? 1 : 0));
        parcel.writeByte((byte) (isVoice ? 1 : 0));
        parcel.writeByte((byte) (isFlip ? 1 : 0));
        parcel.writeByte((byte) (isFontBold ? 1 : 0));
        parcel.writeByte((byte) (isFontItalic ? 1 : 0));
        parcel.writeInt(resId);
        parcel.writeInt(resIndex);
        parcel.writeValue(fontColor);
        parcel.writeValue(outlineColor);
        parcel.writeString(textString);
        parcel.writeString(voicePath);
        parcel.writeString(bubbleId);
        parcel.writeString(fontName);
        parcel.writeString(align);
        parcel.writeFloat(fontSize);
    }

    @Override
    public String toString() {
        return "BubbleTagData{" + "mIsBubble=" + isBubble + ", mIsVoice=" + isVoice + ", mResId=" + resId + ", mResIndex=" + resIndex + ", mIsFlip=" + isFlip + ", mTextString='" + textString + '\'' + ", mVoicePath='" + voicePath + '\'' + ", mId='" + bubbleId + '\'' + ", mFontName='" + fontName + '\'' + ", mAlign='" + align + '\'' + ", mIsFontBold=" + isFontBold + ", mIsFontItalic=" + isFontItalic + ", mOutlineColor=" + outlineColor + ", mFontColor=" + fontColor + ", mFontSize=" + fontSize + '}';
    }

    // the creator is kept in the CREATOR field
    public static final Parcelable.Creator<BubbleTagData> CREATOR =
        new Parcelable.Creator<BubbleTagData>() {
            @Override
            public BubbleTagData[] newArray(int size) {
                return new BubbleTagData[size];
            }

            @Override
            public BubbleTagData createFromParcel(Parcel in) {
                // Delegates to the Parcel constructor, which reads the fields in write order.
                return new BubbleTagData(in);
            }
        };
}
