/*
 * Parcels a UserCategoryVO for Android. A presence marker comes first: 1 is followed by itemId and
 * objectId as strings, and -1 alone means null. The Parcel constructor reads that layout back, and
 * getParcel gives Parceler the wrapped value.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class UserCategoryVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserCategoryVO> {

  private com.belrazo.binder.ui.vo.UserCategoryVO userCategoryVO;

  public UserCategoryVO$$Parcelable(Parcel parcel) {
    com.belrazo.binder.ui.vo.UserCategoryVO readVO;
    // Only -1 yields null; any other marker is followed by the two id strings.
    if (parcel.readInt() == -1) {
      readVO = null;
    } else {
      readVO = readUserCategoryVO(parcel);
    }
    userCategoryVO = readVO;
  }

  public UserCategoryVO$$Parcelable(com.belrazo.binder.ui.vo.UserCategoryVO userCategoryVO) {
    this.userCategoryVO = userCategoryVO;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    if (userCategoryVO == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeUserCategoryVO(userCategoryVO, parcel, flags);
    }
  }

  private com.belrazo.binder.ui.vo.UserCategoryVO readUserCategoryVO
      (Parcel parcel) {
    com.belrazo.binder.ui.vo.UserCategoryVO vo;
    vo = new com.belrazo.binder.ui.vo.UserCategoryVO();
    // Reads itemId and then objectId, the order writeUserCategoryVO writes them; reordering only
    // one side swaps the ids.
    vo.setItemId(parcel.readString());
    vo.setObjectId(parcel.readString());
    return vo;
  }

  private void writeUserCategoryVO
      (com.belrazo.binder.ui.vo.UserCategoryVO vo, Parcel parcel,
          int flags) {
    parcel.writeString(vo.getItemId());
    parcel.writeString(vo.getObjectId());
  }

  @Override public com.belrazo.binder.ui.vo.UserCategoryVO getParcel() {
    return userCategoryVO;
  }

  /**
   * The framework reads this static CREATOR to rebuild wrappers from a Parcel or to make typed
   * arrays.
   */
  public static final ParcelCreator CREATOR = new ParcelCreator();

  public static final class ParcelCreator implements Parcelable.Creator<UserCategoryVO$$Parcelable> {
    @Override public UserCategoryVO$$Parcelable createFromParcel(Parcel parcel) {
      return new UserCategoryVO$$Parcelable(parcel);
    }

    @Override public UserCategoryVO$$Parcelable[] newArray(int size) {
      return new UserCategoryVO$$Parcelable[size];
    }
  }
}
