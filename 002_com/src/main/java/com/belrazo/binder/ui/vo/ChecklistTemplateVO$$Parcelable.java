/*
 * Wraps a ChecklistTemplateVO so Android can write it to a Parcel and read it back, with getParcel
 * returning the wrapped value. writeToParcel first writes an int marker, -1 for null and 1
 * otherwise. For a non-null value it then writes the item id string and the object id string. The
 * parcel constructor reads the marker, and readVo rebuilds the VO from the strings in the same
 * order.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class ChecklistTemplateVO$$Parcelable
    implements Parcelable, ParcelWrapper<ChecklistTemplateVO>
{

    /**
     * Android requires a public static field named CREATOR to unparcel this type.
     */
    public static final Creator CREATOR = new Creator();
    private ChecklistTemplateVO parcelVo;

    public ChecklistTemplateVO$$Parcelable(android.os.Parcel parcel)
    {
        ChecklistTemplateVO checklisttemplatevo = null;
        // Only the exact value -1 means null; 1 or any other marker leads to reading the two
        // strings.
        if (parcel.readInt() != -1)
        {
            checklisttemplatevo = readVo(parcel);
        }
        parcelVo = checklisttemplatevo;
    }

    public ChecklistTemplateVO$$Parcelable(ChecklistTemplateVO checklisttemplatevo)
    {
        parcelVo = checklisttemplatevo;
    }

    private ChecklistTemplateVO readVo(android.os.Parcel parcel)
    {
        ChecklistTemplateVO checklisttemplatevo = new ChecklistTemplateVO();
        // The item id is read first because writeVo writes it first.
        checklisttemplatevo.setItemId(parcel.readString());
        checklisttemplatevo.setObjectId(parcel.readString());
        return checklisttemplatevo;
    }

    private void writeVo(ChecklistTemplateVO checklisttemplatevo, android.os.Parcel parcel, int i)
    {
        parcel.writeString(checklisttemplatevo.getItemId());
        parcel.writeString(checklisttemplatevo.getObjectId());
    }

    public int describeContents()
    {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public ChecklistTemplateVO getParcel()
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
        implements android.os.Parcelable.Creator<ChecklistTemplateVO$$Parcelable>
    {

        @Override
        public ChecklistTemplateVO$$Parcelable createFromParcel(android.os.Parcel parcel)
        {
            return new ChecklistTemplateVO$$Parcelable(parcel);
        }

        @Override
        public ChecklistTemplateVO$$Parcelable[] newArray(int i)
        {
            return new ChecklistTemplateVO$$Parcelable[i];
        }


        public Creator()
        {
        }
    }

}
