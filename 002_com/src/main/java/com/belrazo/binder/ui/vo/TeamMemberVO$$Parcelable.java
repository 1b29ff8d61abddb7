/*
 * Parcels a TeamMemberVO for Android. It writes 1 followed by itemId and objectId as strings, or
 * just -1 for null. The Parcel constructor reverses this, and getParcel returns the wrapped value
 * for Parceler.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class TeamMemberVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.TeamMemberVO> {

  public static final ParcelCreator CREATOR = new ParcelCreator();
  private com.belrazo.binder.ui.vo.TeamMemberVO teamMemberVO;

  public TeamMemberVO$$Parcelable(Parcel parcel) {
    com.belrazo.binder.ui.vo.TeamMemberVO readVO;
    // -1 stands for a null value; any other marker means two strings follow.
    if (parcel.readInt() == -1) {
      readVO = null;
    } else {
      readVO = readTeamMemberVO(parcel);
    }
    teamMemberVO = readVO;
  }

  public TeamMemberVO$$Parcelable(com.belrazo.binder.ui.vo.TeamMemberVO teamMemberVO) {
    this.teamMemberVO = teamMemberVO;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel parcel, int flags) {
    if (teamMemberVO == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeTeamMemberVO(teamMemberVO, parcel, flags);
    }
  }

  private com.belrazo.binder.ui.vo.TeamMemberVO readTeamMemberVO
      (Parcel parcel) {
    com.belrazo.binder.ui.vo.TeamMemberVO vo;
    vo = new com.belrazo.binder.ui.vo.TeamMemberVO();
    // itemId is read before objectId, the order writeTeamMemberVO uses; changing only one side
    // would swap the two ids.
    vo.setItemId(parcel.readString());
    vo.setObjectId(parcel.readString());
    return vo;
  }

  private void writeTeamMemberVO
      (com.belrazo.binder.ui.vo.TeamMemberVO vo, Parcel parcel, int flags) {
    parcel.writeString(vo.getItemId());
    parcel.writeString(vo.getObjectId());
  }

  @Override public com.belrazo.binder.ui.vo.TeamMemberVO getParcel() {
    return teamMemberVO;
  }

  /**
   * The framework finds this through the static CREATOR field and uses it to rebuild wrappers from
   * a Parcel.
   */
  public static final class ParcelCreator implements Parcelable.Creator<TeamMemberVO$$Parcelable> {
    @Override public TeamMemberVO$$Parcelable createFromParcel(Parcel parcel) {
      return new TeamMemberVO$$Parcelable(parcel);
    }

    @Override public TeamMemberVO$$Parcelable[] newArray(int size) {
      return new TeamMemberVO$$Parcelable[size];
    }
  }
}
