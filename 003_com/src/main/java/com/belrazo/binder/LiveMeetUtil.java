/*
 * Answers whether each live meeting feature may be offered by requiring every source that applies
 * to allow it. The sources are the per-meeting flags from MeetSettings, the client feature
 * switches in MXUIFeatureCustomizeConfigure, and, for file adding and video, also FeatureFlags.
 * Outside a meeting MeetSettings hands back an all-true set, so the other sources alone decide.
 * Some checks build on others, such as attendee invites on participant invites and SMS invites on
 * meeting links.
 */
package com.belrazo.binder;

/**
 * Live meet settings helper class
 */
public class LiveMeetUtil {

    public static boolean canAddFile() {
        return FeatureFlags.getInstance().isShowAddFile()
                && MXUIFeatureCustomizeConfigure.getInstance().getAddFileFlags().addFileEnabled;
    }

    public static boolean canUseTelephony() {
        return MeetSettings.getInstance().getFlags().audio
                && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().telephonyEnabled;
    }

    /**
     * Needs audio allowed in the meeting; shares that audio flag with canUseTelephony, so turning
     * it off hides both.
     */
    public static boolean canUseVoiceIP() {
        return MeetSettings.getInstance().getFlags().audio
                && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().voiceIPEnabled;
    }

    /**
     * Internet audio is the only way to join the audio: VoIP allowed, telephony not.
     */
    public static boolean isVoipOnly() {
        return canUseVoiceIP() && !canUseTelephony();
    }

    public static boolean canUseVideo() {
        return FeatureFlags.getInstance().isShowMeetVideo() && MeetSettings.getInstance().getFlags().video
                && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().videoEnabled;
    }

    /**
     * True in two cases: sharing allowed with local settings active and auto-start of screen
     * sharing on, which skips shareScreenEnabled; or sharing allowed with shareScreenEnabled on.
     * Example: sharing true, isLocalFlagSetting true, autoStartDS true, shareScreenEnabled false
     * gives true.
     */
    public static boolean canShareScreen() {
        boolean sharing = MeetSettings.getInstance().getFlags().sharing;
        if (sharing && MXUIFeatureCustomizeConfigure.getInstance().getMeetLocalFlags().isLocalFlagSetting
                && MXUIFeatureCustomizeConfigure.getInstance().getMeetLocalFlags().autoStartDS) {
            return true;
        }
        return sharing && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().shareScreenEnabled;
    }

    public static boolean canShareDocument() {
        return MeetSettings.getInstance().getFlags().shareFile
                && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().shareDocumentEnabled;
    }

    /**
     * Depends only on the client switch; no per-meeting flag is checked.
     */
    public static boolean canRecordMeeting() {
        return MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().meetRecordingEnabled;
    }

    public static boolean canInviteParticipants() {
        return MeetSettings.getInstance().getFlags().invite
                && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().inviteParticipants;
    }

    /**
     * Needs both invite and attendeeInvite from the meeting, plus both client invite switches.
     */
    public static boolean canInviteAttendee() {
        return canInviteParticipants() && MeetSettings.getInstance().getFlags().attendeeInvite
                && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().inviteForAttendee;
    }

    public static boolean shouldAutoJoinAudio() {
        // When VoIP is not usable the answer is false even if local settings ask for auto-start
        // audio.
        if (!canUseVoiceIP()) {
            return false;
        }
        // Local settings take precedence over the server-side auto-join flag
        if (MXUIFeatureCustomizeConfigure.getInstance().getMeetLocalFlags().isLocalFlagSetting) {
            return MXUIFeatureCustomizeConfigure.getInstance().getMeetLocalFlags().autoStartAudio;
        }
        return MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().autoJoinVOIP;
    }

    public static boolean canInviteViaSms() {
        // SMS invites are offered only where meeting links are enabled.
        return canUseMeetLink() && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().inviteViaSMS;
    }

    public static boolean canUseMeetLink() {
        return MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().meetLinkEnabled;
    }

    public static boolean canAnnotateParticipants() {
        return MeetSettings.getInstance().getFlags().attendeeAnnotate
                && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().enableAnnotateOfPartcipants;
    }

    public static boolean canShowParticipantsList() {
        return MeetSettings.getInstance().getFlags().participant
                && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().hasParticipantsList;
    }
}
