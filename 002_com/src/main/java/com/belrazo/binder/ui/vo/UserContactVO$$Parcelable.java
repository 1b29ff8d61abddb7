package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Parcelable wrapper for UserContactVO. The stream holds a presence int (-1 for null, 1 otherwise),
 * then itemId, then objectId. The read and write methods must keep this order, or the two ids
 * swap.
 */
public class UserContactVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserContactVO> {

  private com.belrazo.binder.ui.vo.UserContactVO userContactVO;

  public UserContactVO$$Parcelable(Parcel parcel) {
    com.belrazo.binder.ui.vo.UserContactVO readVO;
    // Any value other than -1 is taken as present.
    if (parcel.readInt() == -1) {
      readVO = null;
    } else {
      readVO = readUserContactVO(parcel);
    }
    userContactVO = readVO;
  }

  public UserContactVO$$Parcelable(com.belrazo.binder.ui.vo.UserContactVO userContactVO) {
    this.userContactVO = userContactVO;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    if (userContactVO == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeUserContactVO(userContactVO, parcel, flags);
    }
  }

  private com.belrazo.binder.ui.vo.UserContactVO readUserContactVO
      (Parcel parcel) {
    com.belrazo.binder.ui.vo.UserContactVO vo;
    vo = new com.belrazo.binder.ui.vo.UserContactVO();
    vo.setItemId(parcel.readString());
    vo.setObjectId(parcel.readString());
    return vo;
  }

  private void writeUserContactVO
      (com.belrazo.binder.ui.vo.UserContactVO vo, Parcel parcel, int flags) {
    parcel.writeString(vo.getItemId());
    parcel.writeString(vo.getObjectId());
  }

  @Override public com.belrazo.binder.ui.vo.UserContactVO getParcel() {
    return userContactVO;
  }

  public static final ParcelCreator CREATOR = new ParcelCreator();

  public static final class ParcelCreator implements Parcelable.Creator<UserContactVO$$Parcelable> {
    @Override public UserContactVO$$Parcelable createFromParcel(Parcel parcel) {
      return new UserContactVO$$Parcelable(parcel);
    }

    @Override public UserContactVO$$Parcelable[] newArray(int size) {
      return new UserContactVO$$Parcelable[size];
    }
  }
}
