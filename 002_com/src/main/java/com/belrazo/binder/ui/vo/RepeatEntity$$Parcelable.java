/*
 * Wraps a RepeatEntity so it can cross Android Parcels, and implements Parceler's ParcelWrapper so
 * getParcel hands back the wrapped object. writeToParcel writes 1, or -1 for a null entity, and
 * then calls writeRepeatEntity for the fields. The Parcel constructor reads that marker and,
 * unless it is -1, calls readRepeatEntity. readRepeatEntity must read the fields in the written
 * order: endDate, endType, day count and days, freqType, interval.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.parceler.ParcelWrapper;

public class RepeatEntity$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.RepeatEntity> {

  public static final ParcelCreator CREATOR = new ParcelCreator();
  private com.belrazo.binder.ui.vo.RepeatEntity repeatEntity;

  public RepeatEntity$$Parcelable(Parcel parcel) {
    com.belrazo.binder.ui.vo.RepeatEntity readEntity;
    // -1 marks a null entity; any other value means a body follows.
    if (parcel.readInt() == -1) {
      readEntity = null;
    } else {
      readEntity = readRepeatEntity(parcel);
    }
    repeatEntity = readEntity;
  }

  public RepeatEntity$$Parcelable(com.belrazo.binder.ui.vo.RepeatEntity repeatEntity) {
    this.repeatEntity = repeatEntity;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    if (repeatEntity == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeRepeatEntity(repeatEntity, parcel, flags);
    }
  }

  private com.belrazo.binder.ui.vo.RepeatEntity readRepeatEntity
      (Parcel parcel) {
    com.belrazo.binder.ui.vo.RepeatEntity entity;
    entity = new com.belrazo.binder.ui.vo.RepeatEntity();
    entity.setEndDate((Date) parcel.readSerializable());
    entity.setEndType(parcel.readInt());
    // The count written before the days; for example, a count of 2 is followed by exactly two
    // strings.
    int size = parcel.readInt();
    List<String> selectDays;
    // a negative size marks a null list
    if (size < 0) {
      selectDays = null;
    } else {
      selectDays = new ArrayList<String>();
      for (int i = 0; i < size; i++) {
        String day;
        day = parcel.readString();
        selectDays.add(day);
      }
    }
    entity.setSelectDays(selectDays);
    entity.setFreqType(parcel.readInt());
    // On the writing side, getInterval reports 1 for a stored 0 or negative value, so such an
    // interval comes back as 1.
    entity.setInterval(parcel.readInt());
    return entity;
  }

  private void writeRepeatEntity
      (com.belrazo.binder.ui.vo.RepeatEntity entity, Parcel parcel, int flags) {
    // endDate goes through Java serialization, and Parcel carries a null date through this path as
    // null.
    parcel.writeSerializable(entity.getEndDate());
    parcel.writeInt(entity.getEndType());
    if (entity.getSelectDays() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(entity.getSelectDays().size());
      for (String day : entity.getSelectDays()) {
        parcel.writeString(day);
      }
    }
    parcel.writeInt(entity.getFreqType());
    parcel.writeInt(entity.getInterval());
  }

  @Override public com.belrazo.binder.ui.vo.RepeatEntity getParcel() {
    return repeatEntity;
  }

  public static final class ParcelCreator implements Parcelable.Creator<RepeatEntity$$Parcelable> {
    @Override public RepeatEntity$$Parcelable createFromParcel(Parcel parcel) {
      return new RepeatEntity$$Parcelable(parcel);
    }

    @Override public RepeatEntity$$Parcelable[] newArray(int size) {
      return new RepeatEntity$$Parcelable[size];
    }
  }
}
