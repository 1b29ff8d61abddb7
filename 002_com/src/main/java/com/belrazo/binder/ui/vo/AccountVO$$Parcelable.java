/*
 * Writes an AccountVO to an Android Parcel and reads it back. It uses Parceler's
 * IdentityCollection so that an instance met twice in one pass is written once and afterwards
 * referred to only by its integer key.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class AccountVO$$Parcelable implements Parcelable, ParcelWrapper<AccountVO> {

  private AccountVO accountVO;

  public AccountVO$$Parcelable(AccountVO wrapped) {
    accountVO = wrapped;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(accountVO, parcel, flags, new IdentityCollection());
  }

  /**
   * Each instance is laid out as an int identity key, then itemId, then objectId, and read must
   * take them in this same order.
   */
  public static void write(AccountVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
    int identity = identityMap.getKey(vo);
    // getKey returns -1 for an instance not yet seen; an instance already seen is written as its
    // key alone.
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
  public AccountVO getParcel() {
    return accountVO;
  }

  public static final Parcelable.Creator<AccountVO$$Parcelable> CREATOR = new Parcelable.Creator<AccountVO$$Parcelable>() {
    @Override
    public AccountVO$$Parcelable createFromParcel(Parcel parcel) {
      return new AccountVO$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public AccountVO$$Parcelable[] newArray(int size) {
      return new AccountVO$$Parcelable[size];
    }
  };

  public static AccountVO read(Parcel parcel, IdentityCollection identityMap) {
    int identity = parcel.readInt();
    // A key already in the map returns the instance built earlier. A key that is only reserved
    // belongs to an instance still being built, so the read throws instead of looping.
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (AccountVO) identityMap.get(identity);
    }
    int reservedKey = identityMap.reserve();
    AccountVO vo = new AccountVO();
    // The new object is registered under a reserved key before its fields are read, and it is
    // stored under the key from the parcel once it is filled.
    identityMap.put(reservedKey, vo);
    vo.setItemId(parcel.readString());
    vo.setObjectId(parcel.readString());
    identityMap.put(identity, vo);
    return vo;
  }

}
