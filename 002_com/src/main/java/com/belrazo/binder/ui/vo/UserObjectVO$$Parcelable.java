/*
 * Parcels a UserObjectVO for Android. It writes 1 and then itemId and objectId as strings, or -1
 * alone for null. The Parcel constructor reverses this layout, and getParcel hands the wrapped
 * value to Parceler.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class UserObjectVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserObjectVO> {

  public static final ParcelCreator CREATOR = new ParcelCreator();
  private com.belrazo.binder.ui.vo.UserObjectVO userObjectVO;

  public UserObjectVO$$Parcelable(Parcel parcel) {
    com.belrazo.binder.ui.vo.UserObjectVO readVO;
    // A -1 marker means null and nothing more is read; otherwise two id strings follow.
    if (parcel.readInt() == -1) {
      readVO = null;
    } else {
      readVO = readUserObjectVO(parcel);
    }
    userObjectVO = readVO;
  }

  public UserObjectVO$$Parcelable(com.belrazo.binder.ui.vo.UserObjectVO userObjectVO) {
    this.userObjectVO = userObjectVO;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    if (userObjectVO == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeUserObjectVO(userObjectVO, parcel, flags);
    }
  }

  private com.belrazo.binder.ui.vo.UserObjectVO readUserObjectVO
      (Parcel parcel) {
    com.belrazo.binder.ui.vo.UserObjectVO vo;
    vo = new com.belrazo.binder.ui.vo.UserObjectVO();
    // itemId comes before objectId here and in writeUserObjectVO; both sides must keep that order
    // or the ids trade places.
    vo.setItemId(parcel.readString());
    vo.setObjectId(parcel.readString());
    return vo;
  }

  private void writeUserObjectVO
      (com.belrazo.binder.ui.vo.UserObjectVO vo, Parcel parcel, int flags) {
    parcel.writeString(vo.getItemId());
    parcel.writeString(vo.getObjectId());
  }

  @Override public com.belrazo.binder.ui.vo.UserObjectVO getParcel() {
    return userObjectVO;
  }

  /**
   * Reached through the static CREATOR so the framework can rebuild wrappers from a Parcel or make
   * typed arrays.
   */
  public static final class ParcelCreator implements Parcelable.Creator<UserObjectVO$$Parcelable> {
    @Override public UserObjectVO$$Parcelable createFromParcel(Parcel parcel) {
      return new UserObjectVO$$Parcelable(parcel);
    }

    @Override public UserObjectVO$$Parcelable[] newArray(int size) {
      return new UserObjectVO$$Parcelable[size];
    }
  }
}
