/*
 * Wraps a UserRelationVO so it can be passed through an Android Parcel. writeToParcel writes a
 * marker int (-1 for a null value, 1 otherwise) and then the item id and object id strings. The
 * Parcel constructor, reached through CREATOR, reads the marker and then the two strings in that
 * same order. The write and read sides must stay in step: a field added to one side only shifts
 * every later read. getParcel returns the wrapped value, which can be null.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class UserRelationVO$$Parcelable implements Parcelable, ParcelWrapper<UserRelationVO> {

  private UserRelationVO value;

  public UserRelationVO$$Parcelable(UserRelationVO value) {
    this.value = value;
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<UserRelationVO$$Parcelable> CREATOR = new Parcelable.Creator<UserRelationVO$$Parcelable>() {
    @Override
    public UserRelationVO$$Parcelable createFromParcel(Parcel parcel) {
      return new UserRelationVO$$Parcelable(parcel);
    }

    @Override
    public UserRelationVO$$Parcelable[] newArray(int size) {
      return new UserRelationVO$$Parcelable[size];
    }
  };

  @SuppressWarnings("unused")
  public UserRelationVO$$Parcelable(Parcel parcel) {
    // -1 marks a null value
    if (parcel.readInt() == -1) {
      this.value = null;
    } else {
      // Any marker other than -1 counts as present, so the two strings are read next.
      this.value = ((com.belrazo.binder.ui.vo.UserRelationVO) readFields(parcel));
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

  private void writeFields(com.belrazo.binder.ui.vo.UserRelationVO value, Parcel parcel, int flags) {
    parcel.writeString(value.getItemId());
    parcel.writeString(value.getObjectId());
  }

  @SuppressWarnings("unused")
  private com.belrazo.binder.ui.vo.UserRelationVO readFields(Parcel parcel) {
    // The object is rebuilt with the no-argument constructor and setters, reading item id first
    // and then object id, as writeFields wrote them.
    com.belrazo.binder.ui.vo.UserRelationVO userRelationVO = new com.belrazo.binder.ui.vo.UserRelationVO();
    userRelationVO.setItemId(parcel.readString());
    userRelationVO.setObjectId(parcel.readString());
    return userRelationVO;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public UserRelationVO getParcel() {
    return value;
  }
}
