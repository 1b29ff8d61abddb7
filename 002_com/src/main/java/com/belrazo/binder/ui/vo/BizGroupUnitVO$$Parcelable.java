/*
 * Lets a BizGroupUnitVO be sent through an Android Parcel and recovered with getParcel. The wire
 * layout is an int null marker (-1 null, 1 present), then the item id and object id strings. The
 * parcel constructor and readVo must consume the fields in that order.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BizGroupUnitVO$$Parcelable
    implements Parcelable, ParcelWrapper<BizGroupUnitVO>
{

    /**
     * The platform looks up this public static CREATOR field to rebuild wrappers, including arrays
     * of them through newArray.
     */
    public static final Creator CREATOR = new Creator();
    private BizGroupUnitVO parcelVo;

    public BizGroupUnitVO$$Parcelable(android.os.Parcel parcel)
    {
        BizGroupUnitVO bizgroupunitvo = null;
        // A -1 marker leaves the wrapped value null, and no strings are read.
        if (parcel.readInt() != -1)
        {
            bizgroupunitvo = readVo(parcel);
        }
        parcelVo = bizgroupunitvo;
    }

    public BizGroupUnitVO$$Parcelable(BizGroupUnitVO bizgroupunitvo)
    {
        parcelVo = bizgroupunitvo;
    }

    private BizGroupUnitVO readVo(android.os.Parcel parcel)
    {
        BizGroupUnitVO bizgroupunitvo = new BizGroupUnitVO();
        bizgroupunitvo.setItemId(parcel.readString());
        bizgroupunitvo.setObjectId(parcel.readString());
        return bizgroupunitvo;
    }

    private void writeVo(BizGroupUnitVO bizgroupunitvo, android.os.Parcel parcel, int i)
    {
        // Changing this write order requires the same change in readVo, or the ids come back
        // swapped.
        parcel.writeString(bizgroupunitvo.getItemId());
        parcel.writeString(bizgroupunitvo.getObjectId());
    }

    public int describeContents()
    {
        return 0;
    }

    @Override
    public BizGroupUnitVO getParcel()
    {
        return parcelVo;
    }

    public void writeToParcel(android.os.Parcel parcel, int i)
    {
        if (parcelVo == null)
        {
            // A null VO is written as the marker alone, with no string fields after it.
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            writeVo(parcelVo, parcel, i);
        }
    }

    public static final class Creator
        implements android.os.Parcelable.Creator<BizGroupUnitVO$$Parcelable>
    {

        @Override
        public BizGroupUnitVO$$Parcelable createFromParcel(android.os.Parcel parcel)
        {
            return new BizGroupUnitVO$$Parcelable(parcel);
        }

        @Override
        public BizGroupUnitVO$$Parcelable[] newArray(int i)
        {
            return new BizGroupUnitVO$$Parcelable[i];
        }


        public Creator()
        {
        }
    }

}
