/*
 * Adapts a SessionRoster to the MeetParticipant interface. The participant, unique and org ids are
 * copied at construction, and the roster's invited state is mapped to a MeetParticipantState by
 * position. Equality and hashing follow the wrapped roster. Parceling carries only the roster's id
 * and object id, and CREATOR rebuilds a roster from them before running the constructor again.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.sdk.meet.model.MeetParticipant;

/**
 * The MeetParticipant implementation class
 */
public class MeetParticipantImpl implements MeetParticipant {
    private final String participantId;
    private final String uniqueId;
    private final String orgId;
    private final MeetParticipant.MeetParticipantState state;

    private final SessionRoster sessionRoster;

    public MeetParticipantImpl(SessionRoster sessionRoster) {
        this.participantId = sessionRoster.getParticipantId();
        this.uniqueId = sessionRoster.getUniqueId();
        this.orgId = sessionRoster.getOrgId();
        // Maps by position: an invited state with ordinal 2 becomes
        // MeetParticipantState.valueOf(2). Reordering the constants of either enum changes which
        // state a participant gets.
        this.state =  MeetParticipant.MeetParticipantState.valueOf(sessionRoster.getInvitedState().ordinal());
        this.sessionRoster = sessionRoster;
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
    public MeetParticipant.MeetParticipantState getState() {
        return state;
    }

    public SessionRoster getSessionRoster() {
        return sessionRoster;
    }

    /**
     * Equality ignores the copied ids and state and compares only the rosters.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MeetParticipantImpl participant = (MeetParticipantImpl) o;

        return sessionRoster.equals(participant.sessionRoster);
    }

    @Override
    public int hashCode() {
        return sessionRoster.hashCode();
    }

    /**
     * Labels the output "User" and prints only the unique id and participant id.
     */
    @Override
    public String toString() {
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mParticipantId='" + participantId + '\'' +
                '}';
    }
    public int describeContents() {
        return 0;
    }


    /**
     * Writes the id and object id in the order createFromParcel reads them back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionRoster.getId());
        dest.writeString(sessionRoster.getObjectId());
    }
    public static final Parcelable.Creator<MeetParticipantImpl> CREATOR = new Parcelable.Creator<MeetParticipantImpl>() {
        @Override
        public MeetParticipantImpl createFromParcel(Parcel source) {
            String id = source.readString();
            String objectId = source.readString();
            // A roster rebuilt from a parcel has null as its first argument. The ids and state are
            // then recomputed from this new roster by the constructor.
            SessionRoster sessionRoster = new SessionRoster(null, id, objectId);
            return new MeetParticipantImpl(sessionRoster);
        }

        @Override
        public MeetParticipantImpl[] newArray(int size) {
            return new MeetParticipantImpl[size];
        }
    };
}
