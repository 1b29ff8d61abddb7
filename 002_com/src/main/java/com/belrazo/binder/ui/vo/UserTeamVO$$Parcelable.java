/*
 * Carries a UserTeamVO through an Android Parcel. writeToParcel puts a presence int (-1 when the
 * value is null, 1 otherwise) and then the item id and object id. The Parcel constructor, which
 * CREATOR calls, reads that int and then the strings in the same sequence. Both sides must list
 * the same fields in the same order, or every later read is shifted. getParcel gives back the
 * wrapped value, possibly null.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class UserTeamVO$$Parcelable implements Parcelable, ParcelWrapper<UserTeamVO> {

  private UserTeamVO value;

  public UserTeamVO$$Parcelable(UserTeamVO value) {
    this.value = value;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<UserTeamVO$$Parcelable> CREATOR = new Parcelable.Creator<UserTeamVO$$Parcelable>() {
    @Override
    public UserTeamVO$$Parcelable createFromParcel(Parcel parcel) {
      return new UserTeamVO$$Parcelable(parcel);
    }

    @Override
    public UserTeamVO$$Parcelable[] newArray(int size) {
      return new UserTeamVO$$Parcelable[size];
    }
  };

  @SuppressWarnings("unused")
  public UserTeamVO$$Parcelable(Parcel parcel) {
    // -1 marks a null value
    if (parcel.readInt() == -1) {
      this.value = null;
    } else {
      // Only -1 means null; any other marker means the two strings follow.
      this.value = ((com.belrazo.binder.ui.vo.UserTeamVO) readFields(parcel));
    }
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    if (value == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeFields(value, parcel, flags);
    }
  }

  private void writeFields(com.belrazo.binder.ui.vo.UserTeamVO value, Parcel parcel, int flags) {
    parcel.writeString(value.getItemId());
    parcel.writeString(value.getObjectId());
  }

  @SuppressWarnings("unused")
  private com.belrazo.binder.ui.vo.UserTeamVO readFields(Parcel parcel) {
    // The value is rebuilt through the empty constructor and setters, in the order writeFields
    // used.
    com.belrazo.binder.ui.vo.UserTeamVO userTeamVO = new com.belrazo.binder.ui.vo.UserTeamVO();
    userTeamVO.setItemId(parcel.readString());
    userTeamVO.setObjectId(parcel.readString());
    return userTeamVO;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public UserTeamVO getParcel() {
    return value;
  }
}
