package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Parcelable wrapper for EntityVO. The stream holds a presence int (-1 for null, 1 otherwise),
 * then itemId, then objectId. The read and write methods must keep this order, or the two ids
 * swap.
 */
public class EntityVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.EntityVO> {

  private com.belrazo.binder.ui.vo.EntityVO entityVO;

  public EntityVO$$Parcelable(Parcel parcel) {
    com.belrazo.binder.ui.vo.EntityVO readVO;
    // Any value other than -1 is taken as present.
    if (parcel.readInt() == -1) {
      readVO = null;
    } else {
      readVO = readEntityVO(parcel);
    }
    entityVO = readVO;
  }

  public EntityVO$$Parcelable(com.belrazo.binder.ui.vo.EntityVO entityVO) {
    this.entityVO = entityVO;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    if (entityVO == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeEntityVO(entityVO, parcel, flags);
    }
  }

  private com.belrazo.binder.ui.vo.EntityVO readEntityVO
      (Parcel parcel) {
    com.belrazo.binder.ui.vo.EntityVO vo;
    vo = new com.belrazo.binder.ui.vo.EntityVO();
    vo.setItemId(parcel.readString());
    vo.setObjectId(parcel.readString());
    return vo;
  }

  private void writeEntityVO
      (com.belrazo.binder.ui.vo.EntityVO vo, Parcel parcel, int flags) {
    parcel.writeString(vo.getItemId());
    parcel.writeString(vo.getObjectId());
  }

  @Override public com.belrazo.binder.ui.vo.EntityVO getParcel() {
    return entityVO;
  }

  public static final ParcelCreator CREATOR = new ParcelCreator();

  public static final class ParcelCreator implements Parcelable.Creator<EntityVO$$Parcelable> {
    @Override public EntityVO$$Parcelable createFromParcel(Parcel parcel) {
      return new EntityVO$$Parcelable(parcel);
    }

    @Override public EntityVO$$Parcelable[] newArray(int size) {
      return new EntityVO$$Parcelable[size];
    }
  }
}
