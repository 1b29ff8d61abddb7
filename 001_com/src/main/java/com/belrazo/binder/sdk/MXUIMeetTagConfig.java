/*
 * Builds a snapshot of meeting feature flags from one of two sources, coding each flag as
 * TAG_ENABLE, TAG_DISABLE or TAG_NOT_SET. getRemoteMeetTagFlags reads the string tags of the meet
 * in progress through getMeetSettingsByTag. When no meet is in progress, it delegates to
 * getLocalMeetTagFlags, which maps booleans from the session controller's MeetSessionConfig. A
 * single lazily created instance holds the remote flags object, and each remote read refreshes
 * that object in place. cleanup drops the instance, so the next getInstance starts with no remote
 * flags.
 */
package com.belrazo.binder.sdk;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;

public class MXUIMeetTagConfig {

    /**
     * Shared instance created on first getInstance and cleared by cleanup; it owns remoteFlags.
     */
    private static MXUIMeetTagConfig instance;

    /**
     * Tag names looked up through LiveMeetManager.getTagValue; getRemoteMeetTagFlags pairs each
     * one with the flag field it fills.
     */
    public static final String HIDE_AUDIO = "MEET_WITHOUT_AUDIO";
    public static final String HIDE_INVITE = "MEET_WITHOUT_INVITE";
    public static final String HIDE_ATTENDEE_INVITE = "MEET_ATTENDEE_WITHOUT_INVITE";
    public static final String DISABLE_ATTENDEE_ANNOTATE = "MEET_ATTENDEE_WITHOUT_ANNOTATE";
    public static final String HIDE_VIDEO = "MEET_WITHOUT_VIDEO";
    public static final String HIDE_SHARING = "MEET_WITHOUT_SHARING";
    public static final String HIDE_SHARING_FILE = "MEET_WITHOUT_SHARE_FILE";
    public static final String HIDE_PARTICIPANT = "MEET_WITHOUT_PARTICIPANT";
    public static final String AUTO_JOIN_MEET = "MEET_AUTO_JOIN_AUDIO";
    public static final String MUTED_WHEN_JOIN_AUDIO = "MEET_ATTENDEE_AUDIO_MUTEONENTRY";
    public static final String HAS_UNMUTE_FOR_ATTENDEE = "MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE";
    public static final String DISABLE_VIDEO_FOR_ATTENDEE = "MEET_ATTENDEE_WITHOUT_VIDEO";
    public static final String UNMUTE_ATTENDEE_FOR_HOST = "MEET_HOST_ENABLE_UNMUTE_ALL";
    public static final String UNMUTE_ATTENDEE_FOR_PRESENTER = "MEET_PRESENTER_ENABLE_UNMUTE_ALL";
    /**
     * Values a tag's string is compared against; a tag equal to the chosen value yields
     * TAG_ENABLE.
     */
    public static final String TAG_DEFAULT_VALUE_ZERO = "0";
    public static final String TAG_DEFAULT_VALUE_ONE = "1";

    /**
     * Reused across calls to getRemoteMeetTagFlags, so a caller holding an earlier result sees
     * later calls overwrite its fields.
     */
    private MeetTagsFlags remoteFlags;

    /**
     * Inner class, so creating one needs an enclosing MXUIMeetTagConfig; every field starts as
     * TAG_NOT_SET until a source fills it.
     */
    public class MeetTagsFlags {
        public static final int TAG_ENABLE = 0;
        public static final int TAG_DISABLE = 1;
        public static final int TAG_NOT_SET = 2;
        public int hasAudio = TAG_NOT_SET;
        public int hasVideo = TAG_NOT_SET;
        public int hasSharing = TAG_NOT_SET;
        public int hasSharingFiles = TAG_NOT_SET;
        public int hasInviteParticipants = TAG_NOT_SET;
        public int hasInviteForAttendee = TAG_NOT_SET;
        public int enableAttendeeAnnotate = TAG_NOT_SET;
        public int participantPanelDisabled = TAG_NOT_SET;
        public int hasAutoJoinMeet = TAG_NOT_SET;
        public int attendeeJoinMeetMuted = TAG_NOT_SET;
        public int hasUnmuteForAttendee = TAG_NOT_SET;
        public int hasVideoForAttendee = TAG_NOT_SET;
        public int unMuteAttendeeForHost = TAG_NOT_SET;
        public int unMuteAttendeeForPresenter = TAG_NOT_SET;
    }

    public MeetTagsFlags getLocalMeetTagFlags() {
        // A new object per call, so unlike the remote path each caller gets an independent result.
        MeetTagsFlags flag = new MeetTagsFlags();
        // The controller is looked up under the current meet id; when none is registered or it has
        // no config, every field stays TAG_NOT_SET.
        MeetSessionControllerImpl controllerImpl = (MeetSessionControllerImpl) ActionListenerManager
                .getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controllerImpl != null && controllerImpl.getMeetSessionConfig() != null) {
            MeetSessionConfig sessionConfig = controllerImpl.getMeetSessionConfig();
            // Audio counts as enabled when either telephony or VoIP is on. Sharing, file sharing,
            // attendee invite, annotation, participant panel and attendee video are not set on
            // this path and stay TAG_NOT_SET.
            flag.hasAudio = (sessionConfig.isTelephonyEnabled() || sessionConfig.isVoIPEnabled()) ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags.TAG_DISABLE;
            flag.hasVideo = sessionConfig.isVideoEnabled() ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags.TAG_DISABLE;
            flag.hasInviteParticipants = sessionConfig.isInviteParticipantEnabled() ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags.TAG_DISABLE;
            flag.hasAutoJoinMeet = sessionConfig.isAutoJoinVoIPEnabled() ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags.TAG_DISABLE;
            flag.hasUnmuteForAttendee = sessionConfig.isUnmuteByAttendeeEnabled() ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags.TAG_DISABLE;
            flag.attendeeJoinMeetMuted = sessionConfig.isAttendeeJoinVoIPMutedEnabled() ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags.TAG_DISABLE;
            flag.unMuteAttendeeForHost = sessionConfig.isUnmuteByHostEnabled() ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags.TAG_DISABLE;
            flag.unMuteAttendeeForPresenter = sessionConfig.isUnmuteByPresenterEnabled() ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags.TAG_DISABLE;
        }
        return flag;
    }

    // Reads the tags of the meet in progress; falls back to the local session config otherwise
    public MeetTagsFlags getRemoteMeetTagFlags() {
        if (!LiveMeetManager.getInst().isMeetInProgress()) {
            return getLocalMeetTagFlags();
        }

        // Created once and then refilled on each call, rather than allocated per call.
        if (remoteFlags == null) {
            remoteFlags = new MeetTagsFlags();
        }

        // These reads use "0" as the active value: a tag value of "0" gives TAG_ENABLE, any other
        // non-empty value gives TAG_DISABLE, and a missing or empty tag gives TAG_NOT_SET.
        remoteFlags.hasAudio = getMeetSettingsByTag(HIDE_AUDIO);
        remoteFlags.hasVideo = getMeetSettingsByTag(HIDE_VIDEO);
        remoteFlags.hasSharing = getMeetSettingsByTag(HIDE_SHARING);
        remoteFlags.hasSharingFiles = getMeetSettingsByTag(HIDE_SHARING_FILE);
        remoteFlags.hasInviteParticipants = getMeetSettingsByTag(HIDE_INVITE);
        remoteFlags.enableAttendeeAnnotate = getMeetSettingsByTag(DISABLE_ATTENDEE_ANNOTATE);
        remoteFlags.hasInviteForAttendee = getMeetSettingsByTag(HIDE_ATTENDEE_INVITE);
        // This call and the others passing TAG_DEFAULT_VALUE_ONE treat "1" as active, so, for
        // example, an AUTO_JOIN_MEET value of "1" gives TAG_ENABLE and "0" gives TAG_DISABLE.
        remoteFlags.participantPanelDisabled =  getMeetSettingsByTag(
                HIDE_PARTICIPANT, MXUIMeetTagConfig.TAG_DEFAULT_VALUE_ONE);
        remoteFlags.hasAutoJoinMeet = getMeetSettingsByTag(
                AUTO_JOIN_MEET, MXUIMeetTagConfig.TAG_DEFAULT_VALUE_ONE);
        remoteFlags.hasUnmuteForAttendee = getMeetSettingsByTag(HAS_UNMUTE_FOR_ATTENDEE);
        remoteFlags.attendeeJoinMeetMuted = getMeetSettingsByTag(
                MUTED_WHEN_JOIN_AUDIO, MXUIMeetTagConfig.TAG_DEFAULT_VALUE_ONE);
        remoteFlags.hasVideoForAttendee = getMeetSettingsByTag(DISABLE_VIDEO_FOR_ATTENDEE);
        remoteFlags.unMuteAttendeeForHost = getMeetSettingsByTag(
                UNMUTE_ATTENDEE_FOR_HOST, MXUIMeetTagConfig.TAG_DEFAULT_VALUE_ONE);
        remoteFlags.unMuteAttendeeForPresenter = getMeetSettingsByTag(
                UNMUTE_ATTENDEE_FOR_PRESENTER, MXUIMeetTagConfig.TAG_DEFAULT_VALUE_ONE);

        return remoteFlags;
    }

    public void cleanup() {
        instance = null;
    }

    public static MXUIMeetTagConfig getInstance() {
        if (null == instance) {
            instance = new MXUIMeetTagConfig();
        }
        return instance;
    }

    /**
     * Uses "0" as the value that counts as enabled.
     */
    public int getMeetSettingsByTag(String tagName) {
        return getMeetSettingsByTag(tagName, MXUIMeetTagConfig.TAG_DEFAULT_VALUE_ZERO);
    }

    /**
     * hideAudio is the tag name to look up and active is the value that counts as enabled, so any
     * tag can be read through this method.
     */
    public int getMeetSettingsByTag(String hideAudio, String active) {
        // null is passed as the second argument; a null or empty result leaves the flag at
        // TAG_NOT_SET.
        String hasAudioTagStr = LiveMeetManager.getInst().getTagValue(hideAudio, null);
        int hasAudioFlag = MeetTagsFlags.TAG_NOT_SET;
        if (!TextUtils.isEmpty(hasAudioTagStr)) {
            // the tag is enabled when its value equals the active value
            if (active.equals(hasAudioTagStr)) {
                hasAudioFlag = MeetTagsFlags.TAG_ENABLE;
            } else {
                hasAudioFlag = MeetTagsFlags.TAG_DISABLE;
            }
        }
        return hasAudioFlag;
    }
}
