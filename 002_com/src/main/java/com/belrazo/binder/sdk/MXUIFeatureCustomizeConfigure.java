/*
 * Holds one lazily created, process-wide MeetFlags object of public boolean switches that callers
 * change in place, and MXUIFeatureConfig reads several of them when deciding which meeting
 * features to show. getInstance creates the singleton on its first call, and getMeetFlags always
 * returns the same MeetFlags, so a change is seen by every later reader.
 */
package com.belrazo.binder.sdk;

public class MXUIFeatureCustomizeConfigure {
    private static MXUIFeatureCustomizeConfigure instance;

    public static MXUIFeatureCustomizeConfigure getInstance() {
        if (instance == null) {
            instance = new MXUIFeatureCustomizeConfigure();
        }
        return instance;
    }

    /**
     * A plain mutable holder whose fields start at the values below and change only by direct
     * assignment. MXUIFeatureConfig reads shareScreenEnabled, shareDocumentEnabled,
     * inviteForAttendee, inviteViaSMS, meetLinkEnabled, enableAnnotateOfPartcipants and
     * participantPanelDisabled.
     */
    public static class MeetFlags {
        public boolean telephonyEnabled = true;
        public boolean voiceIPEnabled = true;
        public boolean videoEnabled = true;
        public boolean shareScreenEnabled = true;
        public boolean shareDocumentEnabled = true;
        public boolean meetRecordingEnabled = true;

        /*
        private so nobody can access it
         */
        private boolean scheduleMeetEnabled = false;

        public boolean autoJoinVOIP = false;
        public boolean autoStartVideo = false;

        public boolean inviteParticipants = true;
        public boolean inviteForAttendee = true;
        public boolean inviteViaSMS = true;
        private boolean inviteViaEmail = true;

        /**
         * MXUIFeatureConfig.hasMeetLink uses this only when no session controller is registered
         * for the current meet.
         */
        public boolean meetLinkEnabled = true;

        public boolean enableAnnotateOfPartcipants = true;
        /**
         * MXUIFeatureConfig.hasParticipantsList decides from participantPanelDisabled, not from
         * this field.
         */
        @Deprecated
        public boolean hasParticipantsList = true;
        public boolean attendeeJoinMeetMuted = false;
        public boolean hasUnmuteForAttendee = true;
        public boolean hasVideoForAttendee = true;
        public boolean unMuteAttendeeForHostEnabled = false;

        public boolean unMuteAttendeeForPresenter = false;
        public boolean supportMeetFloatMode = true;
        public boolean clipMeetScreenEnabled = true;
        public boolean saveMeetFileEnabled = true;
        public boolean chatDisabled = false;
        /**
         * This has the inverted sense: true hides the participant list in
         * MXUIFeatureConfig.hasParticipantsList, as long as the remote tag is 2 or 0.
         */
        public boolean participantPanelDisabled = false;
        public boolean ringCallEnabled = true;
        public boolean hideMeetID = false;

        @Override
        public String toString() {
            // Every field is included, the two private ones as well, in declaration order.
            return MeetFlags.class.getSimpleName() + "[" +
                    "telephonyEnabled=" + telephonyEnabled + "," +
                    "voiceIPEnabled=" + voiceIPEnabled + "," +
                    "videoEnabled=" + videoEnabled + "," +
                    "shareScreenEnabled=" + shareScreenEnabled + "," +
                    "shareDocumentEnabled=" + shareDocumentEnabled + "," +
                    "meetRecordingEnabled=" + meetRecordingEnabled + "," +
                    "scheduleMeetEnabled=" + scheduleMeetEnabled + "," +
                    "autoJoinVOIP=" + autoJoinVOIP + "," +
                    "autoStartVideo=" + autoStartVideo + "," +
                    "inviteParticipants=" + inviteParticipants + "," +
                    "inviteForAttendee=" + inviteForAttendee + "," +
                    "inviteViaSMS=" + inviteViaSMS + "," +
                    "inviteViaEmail=" + inviteViaEmail + "," +
                    "meetLinkEnabled=" + meetLinkEnabled + "," +
                    "enableAnnotateOfPartcipants=" + enableAnnotateOfPartcipants + "," +
                    "hasParticipantsList=" + hasParticipantsList + "," +
                    "attendeeJoinMeetMuted=" + attendeeJoinMeetMuted + "," +
                    "hasUnmuteForAttendee=" + hasUnmuteForAttendee + "," +
                    "hasVideoForAttendee=" + hasVideoForAttendee + "," +
                    "unMuteAttendeeForHostEnabled=" + unMuteAttendeeForHostEnabled + "," +
                    "unMuteAttendeeForPresenter=" + unMuteAttendeeForPresenter + "," +
                    "supportMeetFloatMode=" + supportMeetFloatMode + "," +
                    "clipMeetScreenEnabled=" + clipMeetScreenEnabled + "," +
                    "saveMeetFileEnabled=" + saveMeetFileEnabled + "," +
                    "chatDisabled=" + chatDisabled + "," +
                    "participantPanelDisabled=" + participantPanelDisabled + "," +
                    "ringCallEnabled=" + ringCallEnabled + "," +
                    "hideMeetID=" + hideMeetID + "," +
                    "]";
        }
    }

    /**
     * Created with the singleton and never replaced, so references obtained from getMeetFlags stay
     * current.
     */
    private MeetFlags meetFlags = new MeetFlags();


    /**
     * Returns the live object, not a copy, so assignments to its fields take effect on the next
     * MXUIFeatureConfig check.
     */
    public MeetFlags getMeetFlags() {
        return meetFlags;
    }
}
