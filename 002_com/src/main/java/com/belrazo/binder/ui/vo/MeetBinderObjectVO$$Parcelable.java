/*
 * Flattens a MeetBinderObjectVO into an Android Parcel and rebuilds it. Instances are tracked in
 * Parceler's IdentityCollection, so one object reached twice in the same write is stored once and
 * afterwards only referenced by its key. writeToParcel and CREATOR each start a fresh collection,
 * so keys are valid only inside one parcel.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MeetBinderObjectVO$$Parcelable implements Parcelable, ParcelWrapper<MeetBinderObjectVO> {

  private MeetBinderObjectVO meetBinderObjectVO;

  public MeetBinderObjectVO$$Parcelable(MeetBinderObjectVO wrapped) {
    meetBinderObjectVO = wrapped;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(meetBinderObjectVO, parcel, flags, new IdentityCollection());
  }

  /**
   * The record is an identity int, the itemId string and the objectId string. read takes the
   * strings in that order, so changing the order on one side alone swaps the two ids.
   */
  public static void write(MeetBinderObjectVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
    // -1 means this instance has not yet been written in this pass.
    int identity = identityMap.getKey(vo);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      parcel.writeInt(identityMap.put(vo));
      parcel.writeString(vo.getItemId());
      parcel.writeString(vo.getObjectId());
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public MeetBinderObjectVO getParcel() {
    return meetBinderObjectVO;
  }

  public static final Parcelable.Creator<MeetBinderObjectVO$$Parcelable> CREATOR = new Parcelable.Creator<MeetBinderObjectVO$$Parcelable>() {
    @Override
    public MeetBinderObjectVO$$Parcelable createFromParcel(Parcel parcel) {
      return new MeetBinderObjectVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public MeetBinderObjectVO$$Parcelable[] newArray(int size) {
      return new MeetBinderObjectVO$$Parcelable[size];
    }
  };

  public static MeetBinderObjectVO read(Parcel parcel, IdentityCollection identityMap) {
    int identity = parcel.readInt();
    // A known key returns the stored instance. A key that is merely reserved marks an object still
    // under construction and raises the loop exception.
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (MeetBinderObjectVO) identityMap.get(identity);
    }
    // Because the key is reserved first, a read that meets this same key while the object is being
    // built sees it as reserved instead of starting a second copy.
    int reservedKey = identityMap.reserve();
    MeetBinderObjectVO vo = new MeetBinderObjectVO();
    identityMap.put(reservedKey, vo);
    vo.setItemId(parcel.readString());
    vo.setObjectId(parcel.readString());
    identityMap.put(identity, vo);
    return vo;
  }

}
