/*
 * Wraps one meeting participant's server-side property set and turns its string, boolean and
 * integer properties into the Participant interface's statuses and names. Audio state has two
 * sources. The first is a locally pushed override set through updateAudioComponentStatus, which
 * getVoipStatus and isInVoipChannel consult first. The second is the roster properties themselves.
 * Speaking, active-speaker and RSVP flags live only in fields that callers set, and the team
 * wrapper is cached between calls.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

public class SessionRoster extends UserObject implements Participant {
	/**
	 * Local audio override. Null means there is none, so status falls back to the roster
	 * properties; any non-null value wins over the properties in getVoipStatus and
	 * isInVoipChannel.
	 */
	private Participant.VoipStatus audioComponentStatus = null;
    /**
     * Reused by getTeam for as long as the team id property is unchanged.
     */
    private UserTeam cachedTeam;
	/**
	 * This flag and the two below are held only in this instance and change only through their
	 * setters; they are never read from or written to the roster properties.
	 */
	private boolean activeSpeaker;
	private boolean speaking;
	private int rsvpStatus =0;

    public enum InviteState{
        WAIT_FOR_RESPONSE(0), // default when no state matches
        NO_RESPONSE(1),
        JOINED(2),
        LEFT(3);
        int state;
        InviteState(int state) {
           this.state=state;
        }

        /**
         * Maps a stored integer to its constant by comparing getState: 2 gives JOINED, while 7 or
         * -1 match nothing and fall back. This overloads the built-in name-based valueOf(String).
         */
        public static InviteState valueOf(int val) {
            for (InviteState status : InviteState.values()) {
                if (status.getState() == val)
                    return status;
            }
            return WAIT_FOR_RESPONSE;
        }

        public int getState() {
            return state;
        }
    }

	public SessionRoster(MxBinderSdk binderSdk, String id, String objectId) {
		super(id, objectId);
	}

    /**
     * Which kind of change the latest update carried, decoded from the update_types bit mask by
     * getUpdatedType.
     */
    public static enum UpdatedType {
        None,
        Voip,
        Telephony,
        Video,
        Tag,
    }

    /**
     * True only when the decoded type is Voip or Telephony. Because getUpdatedType reports just
     * the lowest set bit, a mask of 0x5 counts as Voip (true) while 0xC counts as Video (false).
     */
    public boolean isAudioStateChanged() {
        UpdatedType updatedType = getUpdatedType();
        if (updatedType == UpdatedType.Voip || updatedType == UpdatedType.Telephony)
            return true;
        return false;
    }

	/**
	 * Reads the id sub-value of the given property of item id through the SDK, and returns null
	 * when any of the three arguments is null.
	 */
	public static String itemId2ParticipantId(MxBinderSdk binderSdk, String id, String property) {
		String rosterId = null;
		if(binderSdk != null && id != null && property != null) {
			rosterId = binderSdk.getPropertyStringValue(id, property, "id");
		}
		return rosterId;
	}

	/**
	 * Whether the participant shares from a web client. Neither the roster's properties nor its
	 * participant id tell the client kind here, so no participant counts as one.
	 */
	public static boolean isWebClient(String participantId) {
		return false;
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
	public String getOrgId() {
		return getProperty("org_id");
	}

	@Override
	public int getTag() {
		int ret = 0;
		String strTag = getProperty("roster_tag");
		try {
			// parseInt does not trim, so "7" gives 7 but " 7" lands in the catch and leaves 0.
			ret = Integer.parseInt(strTag);
		} catch (NumberFormatException e) {
			// unparsable or missing tag counts as 0
		}

		return ret;
	}

	@Override
    public boolean isPureCallinUser() {
        return getPropertyBoolValue("is_pure_telephony_roster");
    }

	@Override
    public VoipStatus getVoipStatus() {
		// A pushed override, None included, wins over every other rule.
		if (audioComponentStatus != null)
			return audioComponentStatus;
		// Without an override, the local user reports None whatever is_voip_muted says.
		if (isMyself()) {
			return VoipStatus.None;
		}
		return getPropertyBoolValue("is_voip_muted") ? VoipStatus.Mute : VoipStatus.Unmute;
	}

	@Override
	public CallInStatus getCallInStatus() {
		// Someone outside the telephony channel reports None even if is_telephone_muted is set.
		if(!isInTelephonyChannel())
			return CallInStatus.None;

		return  isTelephonyMuted() ? CallInStatus.Mute : CallInStatus.Unmute;
	}

	/**
	 * Passing null clears the override, so getVoipStatus, isVoipMuted and isInVoipChannel read the
	 * properties again.
	 */
	public void updateAudioComponentStatus(final Participant.VoipStatus status) {
		audioComponentStatus = status;
        Log.d("SessionRoster", "updateAudioComponentStatus mAudioComponentStatus=" + audioComponentStatus);
	}

	@Override
	public VideoStatus getVideoStatus() {
		// Broadcast state matters only inside the video channel; outside it the result is NotIn
		// whatever is_broadcast says.
		if (isInVideoChannel())
			return isVideoBroadcasting() ? VideoStatus.InCameraOn : VideoStatus.InCameraOff;
		else
			return VideoStatus.NotIn;
	}

    public UpdatedType getUpdatedType() {
        // Bits are tested lowest first and the first match wins. 0x6 gives Telephony because bit
        // 0x1 is clear, while 0x10 sets none of the four bits and ends as None.
        int ret = getPropertyIntValue("update_types");
        if (ret == 0)
            return UpdatedType.None;
        if ((ret & 0x1) == 0x1)
            return UpdatedType.Voip;
        if ((ret & 0x2) == 0x2)
            return UpdatedType.Telephony;
        if ((ret & 0x4) == 0x4)
            return UpdatedType.Video;
        if ((ret & 0x8) == 0x8)
            return UpdatedType.Tag;

        return UpdatedType.None;
    }

	@Override
	public String toString() {
		// It calls isInVoipChannel, which writes its own log lines, so each call to toString also
		// logs.
		return "[RosterId=" + getParticipantId() + ", identityId=" + getIdentifyId()
        + ", email=" + getEmail()+ ", isPresenter=" + isPresenter()+ ", isHost=" + isHost()
        + ", inviteState=" + getInvitedState() + ", orgId=" + getOrgId()
        + ", ssrc=" + getSsrc()
        + ",isInVoip=" + isInVoipChannel()+", audioStatus=" + getVoipStatus()+"]";
	}

	@Override
	   public boolean equals(Object obj) {
		   if (this == obj)
		         return true;
		     if (obj == null)
		         return false;
		     // Requires an exact class match, so an instance of a subclass never equals a
		     // SessionRoster.
		     if (getClass() != obj.getClass())
		         return false;
		     SessionRoster roster = (SessionRoster) obj;
		     // Identity is the participant id alone, so two rosters whose ids are both null count
		     // as equal.
		     return StringUtils.equals(roster.getParticipantId(), getParticipantId());
	   }

	@Override
	public String getIdentifyId() {
		return getProperty("unique_id");
	}

	public boolean isInVoipChannel() {
		// With an override present, another participant who is in the telephony channel counts as
		// outside VoIP, and everyone else is in VoIP unless the override is None. For example,
		// Mute for a remote dial-in participant gives false, and Mute for the local user gives
		// true.
		if (this.audioComponentStatus != null) {
            Log.d("SessionRoster", "isInVoipChannel: isInTelephonyChannel() = "+ isInTelephonyChannel() + " isMyself() = " + isMyself());
            if (!isMyself() && isInTelephonyChannel())
                return false;

            return (audioComponentStatus != Participant.VoipStatus.None);
        }

		// Without an override, the property is used only for others; the local user counts as
		// outside VoIP until an override is pushed.
		if (!isMyself()) {
			boolean ret =  getPropertyBoolValue("is_in_voip_session");
			Log.i("SessionRoster", "isInVoipChannel is_in_voip_session: "+ret);
            return ret;
		} else {
            Log.i("SessionRoster", "isInVoipChannel: false");
            return false;
        }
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
		// Goes through getVoipStatus, so the pushed override and the local-user rule apply here
		// too.
		return getVoipStatus() == VoipStatus.Mute;
	}

	public boolean isInVideoChannel() {
		return getPropertyBoolValue("is_in_video_session");
	}

	public boolean isVideoBroadcasting() {
		return getPropertyBoolValue("is_broadcast");
	}

	@Override
	public boolean isOnline() {
		return getPropertyBoolValue("isonline");
	}



	public boolean isPresenter() {
		return getPropertyBoolValue("is_presenter");
	}

	@Override
	public boolean isHost() {
		return getPropertyBoolValue("is_host");
	}

	public boolean isRosterOnline() {
		// Reads the same isonline property as isOnline.
		return getPropertyBoolValue("isonline");
	}

	public boolean isRosterDeleted() {
		return getPropertyBoolValue("is_deleted");
	}

	public boolean isTeamRoster() {
		return getPropertyBoolValue("is_team");
	}

	public UserTeam getTeam() {
        // The cached wrapper is rebuilt only when the team id changes, so repeated calls return
        // the same instance; an empty or missing id clears the cache and returns null.
        String id = super.getProperty("team");
        if (TextUtils.isEmpty(id)) {
            cachedTeam = null;
        } else {
            if (cachedTeam == null || !id.equals(cachedTeam.getId())) {
                cachedTeam = new UserTeam();
                cachedTeam.setId(id);
                // The team is scoped to the current SDK user id, not to this roster's object id.
                cachedTeam.setObjectId(mBinderSdk.getUserId());
            }
        }
        return cachedTeam;
	}

    @Override
    public String getFirstName() {
        return this.getProperty("first_name");
    }

    @Override
    public String getLastName() {
        return this.getProperty("last_name");
    }

	@Override
	public String getRawName() {
		return this.getProperty("name");
	}

    @Override
    public String getName() {
        String firstName = getFirstName();
        String lastName = getLastName();
        String email = getEmail();
        String phoneNum = getPhoneNum();
        // The raw name is passed only when this roster has an item id; otherwise an empty string
        // goes to the name builder along with the first name, last name, email and phone.
        String name = android.text.TextUtils.isEmpty(mId) ? "" : getRawName();
		return CoreStringUtil.getFullNameForSessionRoster(firstName, lastName, email, phoneNum, name);
    }

	@Override
	public String getPhoneNum() {
		return getProperty("phone_number");
	}

	@Override
	public String getDisplayPhoneNum(){
		String phoneNumber = getPhoneNum();
		// Falls back to display_phone_number only when phone_number is null or empty.
		if(!TextUtils.isEmpty(phoneNumber)) {
			return phoneNumber;
		}
		return getProperty("display_phone_number");
	}

	@Override
	public String getEmail() {
		return this.getProperty("email");
	}

	@Override
	public String getDisplayEmail(){
		String email = getEmail();
		// Falls back to display_email only when email is null or empty.
		if(!TextUtils.isEmpty(email)) {
			return email;
		}
		return getProperty("display_email");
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

    public InviteState getInvitedState() {
        // Codes outside 0 to 3 become WAIT_FOR_RESPONSE through InviteState.valueOf.
        return InviteState.valueOf(getPropertyIntValue("invite_response"));
    }

	public long getParticipantNum() {
		return  super.getPropertyLongValue("participant_number");
	}

	public long getSsrc() {
		return getPropertyLongValue("ssrc");
	}

	public Constants.WaitingStatus getWaitingStatus() {
		return Constants.WaitingStatus.valueOf(super.getPropertyIntValue("waiting_room_status"));
	}
    public boolean isAnonymous() {
        // A null or empty user id marks the participant as anonymous.
        if (android.text.TextUtils.isEmpty(getUserId())) {
            return true;
        }
    return false;
    }

	public boolean isActiveSpeaker() {
		return activeSpeaker;
	}

	public void setActiveSpeaker(boolean activeSpeaker) {
		this.activeSpeaker = activeSpeaker;
	}

	public boolean isSpeaking() {
		return speaking;
	}

	public void setSpeaking(boolean speaking) {
		this.speaking = speaking;
	}

	public int getRsvpStatus() {
		return rsvpStatus;
	}

	public void setRsvpStatus(int rsvpStatus) {
		this.rsvpStatus = rsvpStatus;
	}

}
