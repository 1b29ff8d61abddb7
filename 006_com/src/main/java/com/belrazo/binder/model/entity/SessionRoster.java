/*
 * Adapts a meeting roster entry to the Participant interface. Nearly every method reads one
 * property through the base class, and a few combine them. Identify type depends on whether
 * unique_id is empty. Audio status comes from the local self status, then the telephony channel,
 * then the VoIP channel, in that order. Video status comes from the video channel and broadcast
 * flags. The team wrapper is cached and rebuilt only when the team id changes, and InviteState
 * maps the integer invite_response property to an enum.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.Participant;

import org.apache.commons.lang3.StringUtils;

public class SessionRoster extends EntityBase implements Participant {

    private final int RosterUpdateNone = 0;
    private final int RosterUpdateVoip = 1;
    private final int RosterUpdateTelephony = 1 << 1;
    private final int RosterUpdateVideo = 1 << 2;
    private final int RosterUpdateTag = 1 << 3;


    private UserTeam mTeam;
    /**
     * The local user's audio state is held here rather than read from the store. It is set through
     * setSelfAudioStatus and returned by getAudioStatus for the current user.
     */
    private Participant.AudioStatus mSelfAudioStatus = Participant.AudioStatus.None;

    public SessionRoster(MxBinderSdk client, String objectId, String id) {
        super(client, objectId, id);
    }

    /**
     * Looks up the id property of a roster item without building a SessionRoster. Returns null if
     * any argument is null.
     */
    public static String itemId2ParticipantId(MxBinderSdk client, String objectId, String id) {

        if (client == null || objectId == null || id == null) {
            return null;
        }

        return client.getPropertyStringValue(objectId, id, "id");
    }

    @Override
    public String getParticipantId() {
        return getProperty("id");
    }

    @Override
    public boolean isMyself() {
        return getPropertyBoolValue("is_myself");
    }

    @Override
    public IdentifyType getIdentifyType() {
        // An empty or missing unique_id means the participant is identified by email.
        if (TextUtils.isEmpty(getIdentifyId())) {
            return IdentifyType.Email;
        } else {
            return IdentifyType.UniqueId;
        }
    }

    @Override
    public String getIdentifyId() {
        return getProperty("unique_id");
    }

    @Override
    public String getOrgId() {
        return getProperty("org_id");
    }

    /**
     * Parses roster_tag as an integer. A null or non-numeric value makes Integer.valueOf throw
     * NumberFormatException, which is caught, so the result stays 0.
     */
    @Override
    public int getTag() {
        String tag = getProperty("roster_tag");
        int iRet = 0;
        try {
            iRet = Integer.valueOf(tag);
        } catch (NumberFormatException e) {
        }
        return iRet;
    }

    @Override
    public boolean isPureCallinUser() {
        return getPropertyBoolValue("is_pure_telephony_roster");
    }

    /**
     * Order matters: a user in both the telephony and VoIP channels reports the telephony mute
     * state. A user in neither channel gets None.
     */
    public AudioStatus getAudioStatus() {
        if (isMyself()) {
            return mSelfAudioStatus;
        } else if (isInTelephonyChannel()) {
            return isTelephonyMuted() ? AudioStatus.Mute : AudioStatus.Unmute;
        } else if (isInVoipChannel()) {
            return isVoipMuted() ? AudioStatus.Mute : AudioStatus.Unmute;
        }

        return AudioStatus.None;
    }

    public void setSelfAudioStatus(final AudioStatus status) {
        mSelfAudioStatus = status;
    }

    @Override
    public VideoStatus getVideoStatus() {
        // In the video channel with broadcast on gives InCameraOn; in it without broadcast gives
        // InCameraOff; otherwise NotIn.
        if (isInVideoChannel()) {
            if (isVideoBroadcasting()) {
                return VideoStatus.InCameraOn;
            } else {
                return VideoStatus.InCameraOff;
            }
        } else {
            return Participant.VideoStatus.NotIn;
        }
    }

    @Override
    public String toString() {
        // Participants with a unique id print their identity id and org id. Email-identified
        // participants print their email and self flag instead.
        if (getIdentifyType() == IdentifyType.UniqueId) {
            return "[RosterId=" + getParticipantId() + " identityId=" + getIdentifyId() +
                    " type=" + getIdentifyType() +
                    " isPresenter=" + isPresenter() +
                    " isHost=" + isHost() + "orgId=" + getOrgId() +
                    " ssrc=" + getSsrc() +
                    "]";
        } else {
            return "[RosterId=" + getParticipantId() + " email=" + getEmail() +
                    " isSelf=" + isMyself() +
                    " isPresenter=" + isPresenter() +
                    " isHost=" + isHost() +
                    " ssrc=" + getSsrc() +
                    "] ";
        }
    }

    public boolean isInVoipChannel() {
        return getPropertyBoolValue("is_in_voip_session");
    }

    public String getTimeZone() {
        return getProperty("time_zone");
    }

    public boolean isInTelephonyChannel() {
        return getPropertyBoolValue("is_in_telephony_Session");
    }

    public boolean isTelephonyMuted() {
        return getPropertyBoolValue("is_telephone_muted");
    }

    public boolean isVoipMuted() {
        return getPropertyBoolValue("is_voip_muted");
    }

    public boolean isInVideoChannel() {
        return getPropertyBoolValue("is_in_video_session");
    }

    public boolean isVideoBroadcasting() {
        return getPropertyBoolValue("is_broadcast");
    }

    public boolean isOnline() {
        return getPropertyBoolValue("isonline");
    }

    public boolean isPresenter() {
        return getPropertyBoolValue("is_presenter");
    }

    public boolean isHost() {
        return getPropertyBoolValue("is_host");
    }

    public boolean isRosterOnline() {
        return getPropertyBoolValue("isonline");
    }

    public boolean isRosterDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    public boolean isTeamRoster() {
        return getPropertyBoolValue("is_team");
    }

    /**
     * Reuses the cached UserTeam while the team id is unchanged, builds a new one when the id
     * differs, and drops it when the property is empty. The team's object id is the current user's
     * id from the SDK, not this roster's object id.
     */
    public UserTeam getTeam() {
        final String teamId = super.getProperty("team");
        if (StringUtils.isNotEmpty(teamId)) {
            if (mTeam == null || !StringUtils.equals(mTeam.getId(), teamId)) {
                mTeam = new UserTeam();
                mTeam.setId(teamId);
                mTeam.setObjectId(mBinderSdk.getUserId());
            }

        } else {
            mTeam = null;
        }
        return mTeam;
    }


    public String getFirstName() {
        return getProperty("first_name");
    }

    public String getLastName() {
        return getProperty("last_name");
    }

    public String getName() {
        return getProperty("name");
    }

    public String getEmail() {
        return getProperty("email");
    }

    public String getAvatar4x() {
        return getProperty("picture4x");
    }

    public String getAvatar2x() {

        return getProperty("picture2x");
    }

    public String getAvatar() {
        return getProperty("picture");
    }

    /**
     * Unknown integers fall back to WAIT_FOR_RESPONSE.
     */
    public InviteState getInvitedState() {
        int state = getPropertyIntValue("invite_response");
        return InviteState.valueOf(state);
    }

    public long getParticipantNum() {
        return super.getPropertyLongValue("participant_number");
    }

    public long getSsrc() {
        return getPropertyLongValue("ssrc");
    }

    public enum InviteState {
        WAIT_FOR_RESPONSE(0),
        NO_RESPONSE(1),
        JOINED(2);

        int state = 0;

        InviteState(int nstate) {
            state = nstate;
        }

        public int getState() {
            return state;
        }

        /**
         * Overloads the generated valueOf(String) with an int lookup that scans all constants. For
         * example, 2 yields JOINED and 7 yields WAIT_FOR_RESPONSE.
         */
        public static InviteState valueOf(int state) {
            for (InviteState s : InviteState.values()) {
                if (s.getState() == state) {
                    return s;
                }
            }
            return WAIT_FOR_RESPONSE;
        }
    }
}
