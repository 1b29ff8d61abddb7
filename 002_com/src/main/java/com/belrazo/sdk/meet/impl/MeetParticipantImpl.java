/*
 * Adapts a roster entry from the meeting session to the public participant model. The three ID
 * strings are copied out when the object is built. State, audio, video and telephony flags are
 * read from the wrapped roster on every call, so they follow later roster changes. Parcelling
 * carries only the roster's id and object id, and unparcelling rebuilds a roster from those two
 * strings before running the normal constructor. Equality and hashing both defer to the wrapped
 * roster.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.meetsdk.Participant;
import com.belrazo.sdk.meet.model.MeetParticipant;

public class MeetParticipantImpl implements MeetParticipant {

    private final SessionRoster sessionRoster;
    private final String participantId;
    private final String uniqueId;
    private final String orgId;

    /**
     * Reads the two strings in the same order writeToParcel writes them; swapping either side
     * would swap id and object id in the rebuilt roster.
     */
    public static final Parcelable.Creator<MeetParticipantImpl> CREATOR =
            new Creator<MeetParticipantImpl>() {
                @Override
                public MeetParticipantImpl createFromParcel(Parcel source) {
                    String id = source.readString();
                    String objectId = source.readString();
                    SessionRoster roster = new SessionRoster(null, id, objectId);
                    return new MeetParticipantImpl(roster);
                }

                @Override
                public MeetParticipantImpl[] newArray(int size) {
                    return new MeetParticipantImpl[size];
                }
            };

    /**
     * The roster must be non-null; its IDs are captured here and are not refreshed afterwards.
     */
    public MeetParticipantImpl(SessionRoster sessionRoster) {
        participantId = sessionRoster.getParticipantId();
        uniqueId = sessionRoster.getUniqueId();
        orgId = sessionRoster.getOrgId();

        MeetParticipant.MeetParticipantState.valueOf(sessionRoster.getInvitedState().ordinal());
        this.sessionRoster = sessionRoster;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionRoster.getId());
        dest.writeString(sessionRoster.getObjectId());
    }

    @Override
    public String getParticipantId() {
        return participantId;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public MeetParticipantState getState() {
        // Maps by the ordinal of the roster's invited state, so both enums must keep the same
        // constant order; an ordinal with no matching state becomes INVITED.
        return MeetParticipant.MeetParticipantState
                .valueOf(sessionRoster.getInvitedState().ordinal());
    }

    @Override
    public boolean isInVoIP() {
        return sessionRoster.isInVoipChannel();
    }

    @Override
    public boolean isVoipMuted() {
        return sessionRoster.isVoipMuted();
    }

    @Override
    public boolean isInVideo() {
        return sessionRoster.isInVideoChannel();
    }

    @Override
    public boolean isCameraOn() {
        // Only the InCameraOn video status counts as on; every other status returns false.
        return sessionRoster.getVideoStatus() == Participant.VideoStatus.InCameraOn;
    }

    @Override
    public boolean isInTelephony() {
        return sessionRoster.isInTelephonyChannel();
    }

    @Override
    public boolean isPureTelephony() {
        return sessionRoster.isPureCallinUser();
    }

    @Override
    public boolean isTelephonyMuted() {
        return sessionRoster.isTelephonyMuted();
    }

    @Override
    public MeetParticipantUpdateType getUpdateType() {
        // The roster type's ordinal is matched against each constant's declared value, not its
        // ordinal, so ordinal 2 gives TELEPHONY and any ordinal above 3 gives NONE.
        return MeetParticipantUpdateType.valueOf(sessionRoster.getUpdatedType().ordinal());
    }

    public SessionRoster getSessionRoster() {
        return sessionRoster;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires the exact class, so a subclass instance is never equal to this one, even with
        // the same roster.
        if (o == null || MeetParticipantImpl.class != o.getClass())
            return false;
        MeetParticipantImpl that = (MeetParticipantImpl) o;
        return sessionRoster.equals(that.sessionRoster);
    }

    @Override
    public int hashCode() {
        return sessionRoster.hashCode();
    }

    @Override
    public String toString() {
        // Only the unique ID and participant ID appear; org ID and state are left out.
        return "User{" + "mUniqueID='" + uniqueId + '\'' + ", mParticipantId='" + participantId
                + '\'' + '}';
    }
}
