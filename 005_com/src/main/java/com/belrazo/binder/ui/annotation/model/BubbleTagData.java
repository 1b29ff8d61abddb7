/*
 * Holds the data of a text tag, voice tag or audio bubble on an annotation page, adding resource,
 * flip, text and voice fields to the font settings inherited from TextTagData. It is passed
 * between Android components as a Parcelable, with its fields written and read in one fixed order.
 * genNewID packs the kind, resource index and flip state into mId, and parseID restores those
 * fields from it.
 */
package com.belrazo.binder.ui.annotation.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class BubbleTagData extends TextTagData implements Parcelable {
    /**
     * The four change flags start true, so an instance never compared with old data reports every
     * part as changed. They are not parcelled, so an unparcelled copy also starts with all four
     * true.
     */
    private boolean mResChanged   = true;
    private boolean mFlipChanged  = true;
    private boolean mTextChanged  = true;
    private boolean mVoiceChanged = true;
    public static final String NAME = "BubbleTagData";
    public boolean mIsBubble;
    public boolean mIsVoice;
    public int     mResId;
    public int     mResIndex;
    public boolean mIsFlip;
    public String mTextString;
    public String mVoicePath;
    public String mId;

    public boolean isResChanged() {
        return mResChanged;
    }

    public boolean isFlipChanged() {
        return mFlipChanged;
    }

    public boolean isTextChanged() {
        return mTextChanged;
    }

    public boolean isVoiceChanged() {
        return mVoiceChanged;
    }

    public BubbleTagData(boolean isBubble) {
        mIsBubble = isBubble;
    }

    /**
     * Voice is compared first because the bubble case of the resource check reuses its result. A
     * null argument returns at once and leaves the flags as they were. Example: old and new both
     * have resource index 2 and voice paths "a" and "b"; voice changed is true, and resource
     * changed is true for a bubble but false otherwise.
     */
    public void checkDataChangedWithOldData(BubbleTagData oldData) {
        if (oldData == null) {
            return;
        }
        if (oldData.mVoicePath != null) {
            mVoiceChanged = !oldData.mVoicePath.equals(this.mVoicePath);
        } else {
            if (this.mVoicePath != null) {
                mVoiceChanged = true;
            } else {
                mVoiceChanged = false;
            }
        }
        if (oldData.mResIndex != this.mResIndex) {
            mResChanged = true;
        } else {
            if (mIsBubble) {
                mResChanged = mVoiceChanged;
            } else {
                mResChanged = false;
            }
        }
        if (oldData.mTextString != null) {
            mTextChanged = !oldData.mTextString.equals(this.mTextString);
        } else {
            if (this.mTextString != null) {
                mTextChanged = true;
            } else {
                mTextChanged = false;
            }
        }
        mFlipChanged = oldData.mIsFlip != this.mIsFlip ? true : false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one side must be
     * matched on the other. mStrokeWidth is not in the parcel, so it keeps its default of 5.
     */
    public BubbleTagData(Parcel in) {
        mIsBubble = in.readByte() != 0;
        mIsVoice = in.readByte() != 0;
        mIsFlip = in.readByte() != 0;
        mIsFontBold = in.readByte() != 0;
        mIsFontItalic = in.readByte() != 0;
        mResId = in.readInt();
        mResIndex = in.readInt();
        // The colors are Integer objects and may be null, so they use readValue and writeValue
        // rather than readInt.
        mFontColor = (Integer) in.readValue(null);
        mOutlineColor = (Integer) in.readValue(null);
        mTextString = in.readString();
        mVoicePath = in.readString();
        mId = in.readString();
        mFontName = in.readString();
        mAlign = in.readString();
        mFontSize = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mIsBubble ? 1 : 0));
        dest.writeByte((byte) (mIsVoice ? 1 : 0));
        dest.writeByte((byte) (mIsFlip ? 1 : 0));
        dest.writeByte((byte) (mIsFontBold ? 1 : 0));
        dest.writeByte((byte) (mIsFontItalic ? 1 : 0));
        dest.writeInt(mResId);
        dest.writeInt(mResIndex);
        dest.writeValue(mFontColor);
        dest.writeValue(mOutlineColor);
        dest.writeString(mTextString);
        dest.writeString(mVoicePath);
        dest.writeString(mId);
        dest.writeString(mFontName);
        dest.writeString(mAlign);
        dest.writeFloat(mFontSize);
    }

    public static final Parcelable.Creator<BubbleTagData> CREATOR = new Parcelable.Creator<BubbleTagData>() {
        @Override
        public BubbleTagData createFromParcel(Parcel source) {
            return new BubbleTagData(source);
        }

        @Override
        public BubbleTagData[] newArray(int size) {
            return new BubbleTagData[size];
        }
    };

    @Override
    public String toString() {
        return "BubbleTagData{" +
                "mIsBubble=" + mIsBubble +
                ", mIsVoice=" + mIsVoice +
                ", mResId=" + mResId +
                ", mResIndex=" + mResIndex +
                ", mIsFlip=" + mIsFlip +
                ", mTextString='" + mTextString + '\'' +
                ", mVoicePath='" + mVoicePath + '\'' +
                ", mId='" + mId + '\'' +
                ", mFontName='" + mFontName + '\'' +
                ", mAlign='" + mAlign + '\'' +
                ", mIsFontBold=" + mIsFontBold +
                ", mIsFontItalic=" + mIsFontItalic +
                ", mOutlineColor=" + mOutlineColor +
                ", mFontColor=" + mFontColor +
                ", mFontSize=" + mFontSize +
                '}';
    }

    /**
     * Example: a flipped text tag with resource index 3 gets "textTag_3_1_" followed by a random
     * UUID. Audio bubbles always write 0 in the flip slot, so parseID yields mIsFlip false for
     * them.
     */
    public void genNewID() {
        if (!mIsBubble) {
            String name = "textTag";
            if (mIsVoice) {
                name = "audioTag";
            }
            mId = String.format("%s_%d_%d_%s", name, mResIndex, mIsFlip ? 1 : 0, UUID.randomUUID());
        } else {
            mId = String.format("%s_%d_%d_%s", "audioBubble", mResIndex, 0, UUID.randomUUID());
        }
    }

    /**
     * Expects the underscore-separated layout from genNewID. The UUID has hyphens and no
     * underscores, so it stays whole as the last part. Parsing "textTag_3_1_..." sets mIsBubble
     * and mIsVoice false, mResIndex 3 and mIsFlip true. A null id leaves every field unchanged.
     */
    public void parseID() {
        if (mId != null) {
            String[] parts = mId.split("_");
            mIsBubble = parts[0].equals("audioBubble");
            mIsVoice = parts[0].equals("audioTag");
            mResIndex = Integer.parseInt(parts[1]);
            mIsFlip = parts[2].equals("1");
        }
    }

}
