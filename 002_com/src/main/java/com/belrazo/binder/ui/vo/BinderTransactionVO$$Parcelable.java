/*
 * Lets a BinderTransactionVO travel through an Android Parcel, and getParcel, from Parceler's
 * ParcelWrapper, hands the wrapped value back. writeToParcel writes an int marker first: -1 when
 * the value is null, 1 otherwise. For a non-null value it then writes the item id and the object
 * id as strings, in that order. The parcel constructor reads the same sequence into a new VO.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderTransactionVO$$Parcelable
    implements Parcelable, ParcelWrapper<BinderTransactionVO>
{

    /**
     * Android finds this public static field by name when it rebuilds the wrapper from a parcel.
     */
    public static final Creator CREATOR = new Creator();
    private BinderTransactionVO parcelVo;

    public BinderTransactionVO$$Parcelable(android.os.Parcel parcel)
    {
        BinderTransactionVO binderTransactionvo = null;
        // Any marker other than -1 counts as present, so a null VO written as -1 comes back as
        // null.
        if (parcel.readInt() != -1)
        {
            binderTransactionvo = readVo(parcel);
        }
        parcelVo = binderTransactionvo;
    }

    public BinderTransactionVO$$Parcelable(BinderTransactionVO binderTransactionvo)
    {
        parcelVo = binderTransactionvo;
    }

    private BinderTransactionVO readVo(android.os.Parcel parcel)
    {
        BinderTransactionVO binderTransactionvo = new BinderTransactionVO();
        // The read order must match writeVo: item id first, then object id. Reversing only one
        // side would swap the two ids.
        binderTransactionvo.setItemId(parcel.readString());
        binderTransactionvo.setObjectId(parcel.readString());
        return binderTransactionvo;
    }

    private void writeVo(BinderTransactionVO binderTransactionvo, android.os.Parcel parcel, int i)
    {
        parcel.writeString(binderTransactionvo.getItemId());
        parcel.writeString(binderTransactionvo.getObjectId());
    }

    public int describeContents()
    {
        // Zero tells Android that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public BinderTransactionVO getParcel()
    {
        return parcelVo;
    }

    public void writeToParcel(android.os.Parcel parcel, int i)
    {
        if (parcelVo == null)
        {
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            writeVo(parcelVo, parcel, i);
        }
    }

    public static final class Creator
        implements android.os.Parcelable.Creator<BinderTransactionVO$$Parcelable>
    {

        @Override
        public BinderTransactionVO$$Parcelable createFromParcel(android.os.Parcel parcel)
        {
            return new BinderTransactionVO$$Parcelable(parcel);
        }

        @Override
        public BinderTransactionVO$$Parcelable[] newArray(int i)
        {
            return new BinderTransactionVO$$Parcelable[i];
        }


        public Creator()
        {
        }
    }

}
