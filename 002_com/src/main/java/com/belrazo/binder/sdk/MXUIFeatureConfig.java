/*
 * Answers yes/no questions about which meeting, file and chat features the UI may offer. Each
 * static check is computed fresh on every call by ANDing several sources: branding, user and
 * meet-owner capabilities, a global flag service, remote meet tag flags, the customize configure
 * flags and the session config of the live meet's controller. The controller is looked up in
 * ActionListenerManager by the current meet id and the key "MeetSessionController", and when none
 * is registered each method falls back to its own default. Several checks build on others; for
 * example, auto-join VoIP requires hasVOIP and SMS invites require hasInviteParticipant and
 * hasMeetLink. User presence and add-file entry options are held in static fields that any caller
 * can set.
 */
package com.belrazo.binder.sdk;

import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.data.AddFileEntryOptions;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;

public class MXUIFeatureConfig {

    public static boolean hasAddFileMore() {
        return true;
    }

    public static boolean isVoiceMessageEnabled() {
        return true;
    }

    /**
     * Returns the live session's add-file setting, and defaults to true when no controller is
     * registered for the current meet id.
     */
    public static boolean isAddFilesEnable() {
        boolean allowAddFiles;
        // The stored object is cast directly, so anything other than a MeetSessionControllerImpl
        // under this key throws ClassCastException, while null passes through the cast.
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controller != null) {
            allowAddFiles = controller.getMeetSessionConfig().isAddFileEnabled();
        } else {
            allowAddFiles = true;// defaultly true
        }
        return allowAddFiles;
    }

    /**
     * Combines, in order: the global flag service, the user capability, branding, the session
     * telephony setting when a controller exists, and finally the remote tag audio flag.
     */
    public static boolean hasTelephony() {

        // disable globally, ignore all
        if(Flaggr.getInstance().isEnabled(R.bool.disable_telephony)) {
            return false;
        }

        boolean brandingTelephonyEnable = Branding.getInstance().hasMeetTelephony();
        int remoteTagAudioFlag = MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().hasAudio;
        boolean allowTelephony = UserCapUtil.getAllowMeetTelephony();
        // The owner's capability is consulted only while a meet is in progress; before that, the
        // user's own capability alone decides.
        if (LiveMeetManager.isMeetInProgress()) {
            allowTelephony = allowTelephony && UserCapUtil.getMeetOwnerAllowMeetTelephony();
        }
        boolean allowCanJoinTelephony = allowTelephony && brandingTelephonyEnable;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controller != null) {
            allowCanJoinTelephony = allowCanJoinTelephony && controller.getMeetSessionConfig().isTelephonyEnabled();
        }
        // Example: the user capability and branding are true and the session config disables
        // telephony. A tag of 2 returns false. A tag of 0 also returns false, because the
        // session config is read in both branches. A tag of 1 returns false.
        if (remoteTagAudioFlag == 2) {//remote tag
            return allowCanJoinTelephony;
        } else {
            return allowCanJoinTelephony && (remoteTagAudioFlag == 0);
        }
    }
    /**
     * Uses the same chain as hasTelephony without the global flag service check: user capability
     * (narrowed by the owner's while a meet is in progress), branding, the session VoIP setting,
     * then the remote tag.
     */
    public static boolean hasVOIP() {
        boolean brandingVoipEnable = Branding.getInstance().hasMeetVoIP();
        int remoteTagAudioFlag = MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().hasAudio;
        boolean allowVOIP = UserCapUtil.getAllowMeetVOIP();
        if (LiveMeetManager.isMeetInProgress()) {
            allowVOIP =  allowVOIP && UserCapUtil.getMeetOwnerAllowMeetVOIP();
        }
        boolean allowCanJoinVOIP = allowVOIP && brandingVoipEnable;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controller != null) {
            allowCanJoinVOIP = allowCanJoinVOIP && controller.getMeetSessionConfig().isVoIPEnabled();
        }
        // This tag rule is shared by most checks here: 2 and 0 both return the combined local
        // result, and any other value returns false. For example, with a local result of true, tag
        // 1 returns false and tag 0 returns true.
        if (remoteTagAudioFlag == 2) {//remote tag
            return allowCanJoinVOIP;
        } else {
            return allowCanJoinVOIP && (remoteTagAudioFlag == 0);
        }
    }
    /**
     * Video has no user-capability check: branding alone, narrowed by the session's video setting
     * when a controller exists, then the remote hasVideo tag under the usual rule.
     */
    public static boolean hasVideo() {
        boolean brandingVideoCallEnable = Branding.getInstance().hasMeetVideo();
        int remoteTagVideoFlag = MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().hasVideo;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        boolean allowVideoCall = brandingVideoCallEnable;
        if (controller != null) {
            allowVideoCall = brandingVideoCallEnable && controller.getMeetSessionConfig().isVideoEnabled();
        }
        if (remoteTagVideoFlag == 2) {//remote tag
            return allowVideoCall;
        } else {
            return allowVideoCall && (remoteTagVideoFlag == 0);
        }
    }
    /**
     * Needs branding and the customize configure shareScreenEnabled flag, and the remote
     * hasSharing tag must be 2 or 0; no session config is consulted.
     */
    public static boolean hasShareScreen() {
        boolean brandingScreenShareEnable = Branding.getInstance().hasScreenShare();
        int remoteTagSharingFlag = MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().hasSharing;
        if (remoteTagSharingFlag == 2) {
            return brandingScreenShareEnable && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().shareScreenEnabled;
        } else {
            return brandingScreenShareEnable && (remoteTagSharingFlag == 0) && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().shareScreenEnabled;
        }
    }
    /**
     * Document sharing also requires isAddFilesEnable, so a session that disables adding files
     * hides it; with no controller, that part is true.
     */
    public static boolean hasShareDocument() {
        int remoteTagSharingFilesFlag = MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().hasSharingFiles;
        if (remoteTagSharingFilesFlag == 2) {
            return true && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().shareDocumentEnabled &&isAddFilesEnable();
        } else {
            return (remoteTagSharingFilesFlag == 0) && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().shareDocumentEnabled && isAddFilesEnable();
        }
    }
    /**
     * Recording has no remote tag check: it combines the user capability, the owner capability
     * during a meet, then the session recording setting when a controller exists.
     */
    public static boolean hasMeetRecording() {
        boolean allowMeetRecording = UserCapUtil.getAllowMeetRecording();
        if (LiveMeetManager.isMeetInProgress()) {
            allowMeetRecording = allowMeetRecording && UserCapUtil.getMeetOwnerAllowMeetRecording();
        }
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controller != null) {
            allowMeetRecording = allowMeetRecording && controller.getMeetSessionConfig().isRecordingEnabled();
        }
        return allowMeetRecording;
    }
    public static boolean hasInviteParticipant() {
        int remoteTagInviteFlag = MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().hasInviteParticipants;
        // Starts from true so that, without a controller, only the remote hasInviteParticipants
        // tag can deny invites.
        boolean allowInvite = true;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controller != null) {
            allowInvite = controller.getMeetSessionConfig().isInviteParticipantEnabled();
        }
        if (remoteTagInviteFlag == 2) {
            return allowInvite;
        } else {
            return allowInvite && (remoteTagInviteFlag == 0);
        }
    }
    /**
     * Both the hasInviteParticipants tag (through hasInviteParticipant) and the
     * hasInviteForAttendee tag must be 2 or 0, along with the customize configure
     * inviteForAttendee flag.
     */
    public static boolean hasInviteForAttendee() {
        int remoteTagInviteForAttendeeFlag = MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().hasInviteForAttendee;
        if (remoteTagInviteForAttendeeFlag == 2) {
            return hasInviteParticipant() && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().inviteForAttendee;
        } else {
            return hasInviteParticipant() && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().inviteForAttendee && (remoteTagInviteForAttendeeFlag == 0);
        }
    }
    /**
     * Returns false at once unless VoIP itself is available. Branding's disableAutoJoinMeetAudio
     * is inverted, the session auto-join setting applies when a controller exists, and then the
     * remote hasAutoJoinMeet tag decides.
     */
    public static boolean hasAutoJoinVOIP() {
        if (!hasVOIP()) {
            return false;
        }
        boolean brandingJoinVoipEnable = !Branding.getInstance().disableAutoJoinMeetAudio();
        int remoteTagJoinMeetFlag = MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().hasAutoJoinMeet;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        boolean allowAutoJoinVoip =  brandingJoinVoipEnable;
        if (controller != null) {
            allowAutoJoinVoip = brandingJoinVoipEnable && controller.getMeetSessionConfig().isAutoJoinVoIPEnabled();
        }
        if (remoteTagJoinMeetFlag == 2) {
            return allowAutoJoinVoip;
        } else {
            return allowAutoJoinVoip && (remoteTagJoinMeetFlag == 0);
        }
    }
    /**
     * Unlike most checks here, a missing controller yields false, so video auto-start needs a
     * registered session that enables it.
     */
    public static boolean hasAutoStartVideo() {
        if (!hasVideo()) {
            return false;
        }
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controller != null) {
            return controller.getMeetSessionConfig().isAutoStartVideoEnabled();
        }
        return false;
    }
    public static boolean hasAutoStartDS() {
        if (!hasShareScreen()) {
            return false;
        }
        return false;
    }
    public static boolean hasAutoShareFile() {
        return false;
    }
    public static boolean hasAutoShareWhiteboard() {
        return false;
    }
    /**
     * Once hasMeetRecording passes, returns the session recording setting, or true when no
     * controller exists.
     */
    public static boolean hasAutoRecording() {
        if (!hasMeetRecording()) {
            return false;
        }
        boolean isEnabled = true;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controller != null) {
            isEnabled = controller.getMeetSessionConfig().isRecordingEnabled();
        }
        return isEnabled;
    }

    /**
     * Reads the session's auto-recording setting, a different flag from the one hasAutoRecording
     * reads, and defaults to false with no controller.
     */
    public static boolean isAutoRecordingEnabled() {
        if (!hasMeetRecording()) {
            return false;
        }
        boolean isEnabled = false;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controller != null) {
            isEnabled = controller.getMeetSessionConfig().isAutoRecordingEnabled();
        }
        return isEnabled;

    }

    /**
     * SMS invites need invites to be allowed, the meet link to be available and the customize
     * configure inviteViaSMS flag to be set.
     */
    public static boolean hasInviteViaSMS() {
        if (!hasInviteParticipant()) {
            return false;
        }
        return hasMeetLink() && MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().inviteViaSMS;
    }

    /**
     * The session setting takes precedence; the customize configure meetLinkEnabled flag is used
     * only when no controller is registered.
     */
    public static boolean hasMeetLink() {
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controller != null) {
            return controller.getMeetSessionConfig().isMeetLinkEnabled();
        } else {
            return MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().meetLinkEnabled;
        }
    }

    /**
     * Defaults to true when no controller is registered.
     */
    public static boolean hasMeetID() {
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controller != null) {
            return controller.getMeetSessionConfig().isMeetIDEnabled();
        } else {
            return true;
        }
    }

    /**
     * No session config is read here: the customize configure flag decides, provided the remote
     * enableAttendeeAnnotate tag is 2 or 0.
     */
    public static boolean hasAnnotateOfParticipants() {
        int remoteTagEnableAnnotateFlag = MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().enableAttendeeAnnotate;
        boolean UIConfigEnable = MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().enableAnnotateOfPartcipants;
        if (remoteTagEnableAnnotateFlag == 2) {
            return UIConfigEnable;
        } else {
            return UIConfigEnable && (remoteTagEnableAnnotateFlag == 0);
        }
    }
    /**
     * Tag values 2 and 0 both defer to the local participantPanelDisabled flag, and any other
     * value hides the list. For example, tag 0 with a local false returns true, while tag 1
     * returns false regardless.
     */
    public static boolean hasParticipantsList() {
        int remoteParticipantPanelDisabledFlag = MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().participantPanelDisabled;
        boolean UIConfigParticipantPanelDisabled = MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().participantPanelDisabled;
        if (remoteParticipantPanelDisabledFlag == 2) {
            return !UIConfigParticipantPanelDisabled;
        } else {
            return (remoteParticipantPanelDisabledFlag == 0) && !UIConfigParticipantPanelDisabled;
        }
    }


    public static boolean hasDownload() {
        return true;
    }
    public static boolean hasBinderDuplicationOption() {
        return true;
    }

    public static boolean hasOnLineIndicator() {
        return Branding.getInstance().hasOnLineIndicator();
    }

    public static boolean hasEmailAddressOption() {
        return Branding.getInstance().hasBinderEmailAddress();
    }

    /**
     * Unlike the tag checks above, only a tag value of 1 denies here; 0, 2 or any other value
     * allows, subject to the session setting when a controller exists.
     */
    public static boolean hasUnmuteForAttendee() {
        boolean remoteHasNotUnmuteForAttendeeFlag =  MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().hasUnmuteForAttendee != 1;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        boolean unMuteAllowed = remoteHasNotUnmuteForAttendeeFlag;
        if (controller != null) {
            unMuteAllowed = remoteHasNotUnmuteForAttendeeFlag && controller.getMeetSessionConfig().isUnmuteByAttendeeEnabled();
        }
        return unMuteAllowed;
    }

    /**
     * Only a tag value of 0 permits joining muted; any other value returns false whatever the
     * session says. With no controller, tag 0 alone gives true.
     */
    public static boolean joinMeetWithMuted() {
        boolean remoteJoinMeetMutedFlag =  MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().attendeeJoinMeetMuted == 0;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        boolean joinMuted = remoteJoinMeetMutedFlag;
        if (controller != null) {
            joinMuted = remoteJoinMeetMutedFlag  && controller.getMeetSessionConfig().isAttendeeJoinVoIPMutedEnabled();
        }
        return joinMuted;
    }

    /**
     * Requires hasVideo first. Then, as in hasUnmuteForAttendee, only a tag value of 1 denies, and
     * the session's camera-by-attendee setting applies when a controller exists.
     */
    public static boolean hasVideoForAttendee() {
        if (!hasVideo()) {
            return false;
        }
        boolean remoteNotVideoForAttendeeFlag =  MXUIMeetTagConfig.getInstance().getRemoteMeetTagFlags().hasVideoForAttendee != 1;
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        boolean videoForAttendee = remoteNotVideoForAttendeeFlag;
        if (controller != null) {
            videoForAttendee = remoteNotVideoForAttendeeFlag && controller.getMeetSessionConfig().isActivateCameraByAttendeeEnabled();
        }
        return videoForAttendee;
    }

    public static boolean hasUnMuteAttendeeForPresenter() {
        return  false;
    }

    public static boolean hasUnMuteAttendeeForHost() {
        return  false;
    }

    /**
     * Defaults to true when no controller is registered.
     */
    public static boolean hasClipMeetScreen() {
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl)ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        boolean hasClipMeetScreen = true;
        if (controller != null) {
            hasClipMeetScreen = controller.getMeetSessionConfig().isClipMeetScreenEnabled();
        }
        return hasClipMeetScreen;
    }

    public static boolean hasSaveMeetFile() {
        return  false;
    }

    /**
     * Branding must allow copy or move to another binder, and the chat config can only narrow
     * that; a null controller or a null config leaves branding alone to decide.
     */
    public static boolean hasImportFromAnotherBinder(ChatControllerImpl chatController) {
        final boolean allowImportFromOtherChat = Branding.getInstance().hasCopyMoveToAnotherBinder();
        boolean allowChatControllerSetting = true;
        if (chatController != null && null != chatController.getChatConfig()) {
            allowChatControllerSetting = chatController.getChatConfig().isImportFromOtherChatEnabled();
        }
        return allowImportFromOtherChat && allowChatControllerSetting;
    }


    /*
    keep a global var, we can set at anywhere
     */
    private static boolean userPresenceEnabled = true;
    /**
     * Returns the process-wide presence setting, which is true until setUserPresenceEnabled
     * changes it.
     */
    public static boolean isUserPresenceEnabled() {
        return userPresenceEnabled;
    }

    /**
     * Because the value is static, the change affects every later caller of isUserPresenceEnabled.
     */
    public static void setUserPresenceEnabled(boolean uiPresenceEnabled) {
        MXUIFeatureConfig.userPresenceEnabled = uiPresenceEnabled;
    }

    /**
     * Stays null until it is first read or set; getFileEntryOptions fills it lazily.
     */
    private static AddFileEntryOptions fileEntryOptions;

    /**
     * This method is to get the add file entry options
     *
     * @return The FileEntryOptions {@link AddFileEntryOptions}
     */
    public static AddFileEntryOptions getFileEntryOptions() {
        // After setFileEntryOptions(null), the next read creates fresh default options instead of
        // returning null.
        if (fileEntryOptions == null) {
            fileEntryOptions = new AddFileEntryOptions();
        }
        return fileEntryOptions;
    }

    /**
     * This method is to set the add file entry options
     *
     * @param options File entry options which are needed when add files
     *                The FileEntryOptions {@link AddFileEntryOptions}
     */
    public static void setFileEntryOptions(AddFileEntryOptions options) {
        fileEntryOptions = options;
    }

}
