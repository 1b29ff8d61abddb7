/*
 * Parcels a UserBinderVO for Android as a 1-or-minus-1 presence marker followed, when present, by
 * itemId and then objectId as strings. The Parcel constructor reads the same layout back, and
 * getParcel exposes the wrapped value to Parceler.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class UserBinderVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserBinderVO> {

  private com.belrazo.binder.ui.vo.UserBinderVO userBinderVO;

  public UserBinderVO$$Parcelable(Parcel parcel) {
    com.belrazo.binder.ui.vo.UserBinderVO readVO;
    // A -1 marker gives a null value without reading further; any other marker leads to two string
    // reads.
    if (parcel.readInt() == -1) {
      readVO = null;
    } else {
      readVO = readUserBinderVO(parcel);
    }
    userBinderVO = readVO;
  }

  public UserBinderVO$$Parcelable(com.belrazo.binder.ui.vo.UserBinderVO userBinderVO) {
    this.userBinderVO = userBinderVO;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    if (userBinderVO == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeUserBinderVO(userBinderVO, parcel, flags);
    }
  }

  private com.belrazo.binder.ui.vo.UserBinderVO readUserBinderVO
      (Parcel parcel) {
    com.belrazo.binder.ui.vo.UserBinderVO vo;
    vo = new com.belrazo.binder.ui.vo.UserBinderVO();
    // Must match writeUserBinderVO's order, itemId then objectId, or the two ids come back
    // swapped.
    vo.setItemId(parcel.readString());
    vo.setObjectId(parcel.readString());
    return vo;
  }

  private void writeUserBinderVO
      (com.belrazo.binder.ui.vo.UserBinderVO vo, Parcel parcel, int flags) {
    parcel.writeString(vo.getItemId());
    parcel.writeString(vo.getObjectId());
  }

  @Override public com.belrazo.binder.ui.vo.UserBinderVO getParcel() {
    return userBinderVO;
  }

  /**
   * The static CREATOR the framework looks up to turn a Parcel back into a wrapper or to make
   * typed arrays.
   */
  public static final ParcelCreator CREATOR = new ParcelCreator();

  public static final class ParcelCreator implements Parcelable.Creator<UserBinderVO$$Parcelable> {
    @Override public UserBinderVO$$Parcelable createFromParcel(Parcel parcel) {
      return new UserBinderVO$$Parcelable(parcel);
    }

    @Override public UserBinderVO$$Parcelable[] newArray(int size) {
      return new UserBinderVO$$Parcelable[size];
    }
  }
}
