/*
 * Lets a BizGroupMemberVO be written into and rebuilt from an Android Parcel through Parceler's
 * ParcelWrapper contract. A leading int marks null (-1) or present (1). When the value is present,
 * the item id string and then the object id string follow. The Creator rebuilds the wrapper by
 * passing the incoming parcel to the parcel constructor.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BizGroupMemberVO$$Parcelable
    implements Parcelable, ParcelWrapper<BizGroupMemberVO>
{

    /**
     * Android reads this exact field name to unparcel instances.
     */
    public static final Creator CREATOR = new Creator();
    private BizGroupMemberVO parcelVo;

    public BizGroupMemberVO$$Parcelable(android.os.Parcel parcel)
    {
        BizGroupMemberVO bizgroupmembervo = null;
        // Only -1 means null; every other marker value makes readVo consume the two strings that
        // follow.
        if (parcel.readInt() != -1)
        {
            bizgroupmembervo = readVo(parcel);
        }
        parcelVo = bizgroupmembervo;
    }

    public BizGroupMemberVO$$Parcelable(BizGroupMemberVO bizgroupmembervo)
    {
        parcelVo = bizgroupmembervo;
    }

    private BizGroupMemberVO readVo(android.os.Parcel parcel)
    {
        BizGroupMemberVO bizgroupmembervo = new BizGroupMemberVO();
        // The strings are read in the order writeVo wrote them, item id before object id.
        bizgroupmembervo.setItemId(parcel.readString());
        bizgroupmembervo.setObjectId(parcel.readString());
        return bizgroupmembervo;
    }

    private void writeVo(BizGroupMemberVO bizgroupmembervo, android.os.Parcel parcel, int i)
    {
        parcel.writeString(bizgroupmembervo.getItemId());
        parcel.writeString(bizgroupmembervo.getObjectId());
    }

    public int describeContents()
    {
        return 0;
    }

    @Override
    public BizGroupMemberVO getParcel()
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
            // The flags argument travels on to writeVo, which writes only the two strings.
            writeVo(parcelVo, parcel, i);
        }
    }

    public static final class Creator
        implements android.os.Parcelable.Creator<BizGroupMemberVO$$Parcelable>
    {

        @Override
        public BizGroupMemberVO$$Parcelable createFromParcel(android.os.Parcel parcel)
        {
            return new BizGroupMemberVO$$Parcelable(parcel);
        }

        @Override
        public BizGroupMemberVO$$Parcelable[] newArray(int i)
        {
            return new BizGroupMemberVO$$Parcelable[i];
        }


        public Creator()
        {
        }
    }

}
