/*
 * Turns meet feature settings into sets of three-state integer flags, taken either from the live
 * meet session's configuration or from string tag values looked up by key. getRemoteMeetTagFlags
 * uses the session configuration while no meet is in progress. During a meet it re-reads every tag
 * into one cached MeetTagsFlags object, so each caller gets that same object, overwritten on every
 * call. getMeetSettingsByTag maps each tag string to enable, disable or not-set. The class is a
 * lazily created singleton, and cleanup drops it so the next getInstance starts with no cached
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
     * Shared instance; null until the first getInstance call and again after cleanup.
     */
    private static MXUIMeetTagConfig instance;

    /**
     * Reused across calls to getRemoteMeetTagFlags; it is created only once per instance and then
     * refreshed in place.
     */
    private MeetTagsFlags remoteFlags;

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
     * Comparison value for most tags: a tag whose value equals "0" maps to TAG_ENABLE.
     */
    public static final String TAG_DEFAULT_VALUE_ZERO = "0";

    /**
     * Comparison value passed for the participant, auto-join, muted-on-entry and unmute-all tags,
     * so for those a value of "1" maps to TAG_ENABLE.
     */
    public static final String TAG_DEFAULT_VALUE_ONE = "1";

    /**
     * Creates the instance on first use, and again after cleanup has cleared it.
     */
    public static MXUIMeetTagConfig getInstance() {
        if (instance == null) {
            instance = new MXUIMeetTagConfig();
        }
        return instance;
    }

    /**
     * Finds the session controller registered under the current meet id with the key
     * "MeetSessionController". If there is none, or it has no config, every field stays
     * TAG_NOT_SET. Otherwise eight fields are filled. Sharing, file sharing, attendee invite,
     * attendee annotate, participant panel and attendee video have no counterpart read here, so
     * they stay TAG_NOT_SET.
     */
    public MeetTagsFlags getLocalMeetTagFlags() {
        MeetTagsFlags meetTagsFlags = new MeetTagsFlags();
        MeetSessionControllerImpl meetSessionController = (MeetSessionControllerImpl) ActionListenerManager
                .getInstance()
                .getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (meetSessionController != null && meetSessionController.getMeetSessionConfig() != null) {
            MeetSessionConfig meetSessionConfig = meetSessionController.getMeetSessionConfig();
            // Audio counts as enabled if either telephony or VoIP is on: `||` binds tighter than
            // `?:`, so true/false gives TAG_ENABLE (0) and false/false gives TAG_DISABLE (1).
            meetTagsFlags.hasAudio = meetSessionConfig.isTelephonyEnabled() || meetSessionConfig
                    .isVoIPEnabled() ? MeetTagsFlags.TAG_ENABLE :
                    MeetTagsFlags.TAG_DISABLE;
            meetTagsFlags.hasVideo = meetSessionConfig.isVideoEnabled() ? MeetTagsFlags
                    .TAG_ENABLE :
                    MeetTagsFlags.TAG_DISABLE;
            meetTagsFlags.hasInviteParticipants = meetSessionConfig
                    .isInviteParticipantEnabled() ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags
                    .TAG_DISABLE;
            meetTagsFlags.hasAutoJoinMeet = meetSessionConfig.isAutoJoinVoIPEnabled()
                    ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags.TAG_DISABLE;
            meetTagsFlags.hasUnmuteForAttendee = meetSessionConfig.isUnmuteByAttendeeEnabled()
                    ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags.TAG_DISABLE;
            meetTagsFlags.attendeeJoinMeetMuted = meetSessionConfig
                    .isAttendeeJoinVoIPMutedEnabled() ? MeetTagsFlags.TAG_ENABLE :
                    MeetTagsFlags.TAG_DISABLE;
            meetTagsFlags.unMuteAttendeeForHost = meetSessionConfig.isUnmuteByHostEnabled()
                    ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags.TAG_DISABLE;
            meetTagsFlags.unMuteAttendeeForPresenter = meetSessionConfig
                    .isUnmuteByPresenterEnabled() ? MeetTagsFlags.TAG_ENABLE : MeetTagsFlags
                    .TAG_DISABLE;
        }
        return meetTagsFlags;
    }

    public MeetTagsFlags getRemoteMeetTagFlags() {
        // With no meet running, the result is a new object built from the session config, and the
        // cached remoteFlags is left untouched.
        if (!LiveMeetManager.getInst().isMeetInProgress()) {
            return getLocalMeetTagFlags();
        }
        if (remoteFlags == null) {
            remoteFlags = new MeetTagsFlags();
        }
        // Each field is read with the one-argument overload, which compares against "0". Example:
        // HIDE_AUDIO with value "0" gives TAG_ENABLE (0), "1" gives TAG_DISABLE (1), and an absent
        // tag gives TAG_NOT_SET (2).
        remoteFlags.hasAudio = getMeetSettingsByTag(HIDE_AUDIO);
        remoteFlags.hasVideo = getMeetSettingsByTag(HIDE_VIDEO);
        remoteFlags.hasSharing = getMeetSettingsByTag(HIDE_SHARING);
        remoteFlags.hasSharingFiles = getMeetSettingsByTag(HIDE_SHARING_FILE);
        remoteFlags.hasInviteParticipants = getMeetSettingsByTag(HIDE_INVITE);
        remoteFlags.enableAttendeeAnnotate = getMeetSettingsByTag(DISABLE_ATTENDEE_ANNOTATE);
        remoteFlags.hasInviteForAttendee = getMeetSettingsByTag(HIDE_ATTENDEE_INVITE);
        // Compared against "1" instead: a HIDE_PARTICIPANT value of "1" gives TAG_ENABLE (0) and
        // "0" gives TAG_DISABLE (1).
        remoteFlags.participantPanelDisabled = getMeetSettingsByTag(HIDE_PARTICIPANT,
                TAG_DEFAULT_VALUE_ONE);
        remoteFlags.hasAutoJoinMeet = getMeetSettingsByTag(AUTO_JOIN_MEET, TAG_DEFAULT_VALUE_ONE);
        remoteFlags.hasUnmuteForAttendee = getMeetSettingsByTag(HAS_UNMUTE_FOR_ATTENDEE);
        remoteFlags.attendeeJoinMeetMuted = getMeetSettingsByTag(MUTED_WHEN_JOIN_AUDIO,
                TAG_DEFAULT_VALUE_ONE);
        remoteFlags.hasVideoForAttendee = getMeetSettingsByTag(DISABLE_VIDEO_FOR_ATTENDEE);
        remoteFlags.unMuteAttendeeForHost = getMeetSettingsByTag(UNMUTE_ATTENDEE_FOR_HOST,
                TAG_DEFAULT_VALUE_ONE);
        remoteFlags.unMuteAttendeeForPresenter = getMeetSettingsByTag(UNMUTE_ATTENDEE_FOR_PRESENTER,
                TAG_DEFAULT_VALUE_ONE);
        return remoteFlags;
    }

    public void cleanup() {
        // Only the static reference is cleared; callers that kept the old instance or its
        // remoteFlags still hold them.
        instance = null;
    }

    public int getMeetSettingsByTag(String key) {
        return getMeetSettingsByTag(key, TAG_DEFAULT_VALUE_ZERO);
    }

    /**
     * Reads the tag with a null fallback. Null or "" gives TAG_NOT_SET. A value equal to
     * defaultValue gives TAG_ENABLE, and any other non-empty string (for example "2" or "true")
     * gives TAG_DISABLE. defaultValue must not be null, because equals is called on it.
     */
    public int getMeetSettingsByTag(String key, String defaultValue) {
        int enabled;
        String value = LiveMeetManager.getInst().getTagValue(key, null);
        if (TextUtils.isEmpty(value)) {
            enabled = MeetTagsFlags.TAG_NOT_SET;
        } else if (defaultValue.equals(value)) {
            enabled = MeetTagsFlags.TAG_ENABLE;
        } else {
            enabled = MeetTagsFlags.TAG_DISABLE;
        }
        return enabled;
    }

    /**
     * This is an inner (non-static) class, so new instances need an enclosing MXUIMeetTagConfig.
     * Every field starts as TAG_NOT_SET until a getter assigns it.
     */
    public class MeetTagsFlags {
        /**
         * TAG_ENABLE is 0 and TAG_DISABLE is 1, so callers must compare fields against these
         * constants rather than treat a non-zero value as "on".
         */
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
}
