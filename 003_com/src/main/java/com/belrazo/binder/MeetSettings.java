/*
 * Holds one shared MeetSettings, created on the first getInstance call, that reports which
 * features the current meeting permits. getFlags reads them from the live session's feature checks
 * and keeps the result while the same meeting session is active. getDefaultFlags derives a set
 * from the client feature switches alone. Every MeetFlags field starts true, so a source that sets
 * nothing leaves a feature allowed.
 */
package com.belrazo.binder;

import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.MeetSession;
import com.belrazo.binder.livemeet.MeetManager;

public class MeetSettings {
    private static MeetSettings instance;
    private MeetFlags flags;
    /**
     * The meeting session the cached flags were read from; compared by identity to detect a new
     * meeting.
     */
    private LiveMeetPresenter flagsMeet;

    /**
     * Inner, non-static class, so each instance belongs to a MeetSettings object; true means
     * allowed.
     */
    public class MeetFlags {
        public boolean audio = true;
        public boolean video = true;
        public boolean sharing = true;
        public boolean shareFile = true;
        public boolean invite = true;
        public boolean attendeeInvite = true;
        public boolean attendeeAnnotate = true;
        public boolean participant = true;
    }

    public MeetFlags getDefaultFlags() {
        MeetFlags ret = new MeetFlags();
        // Audio counts as allowed when either telephony or VoIP is enabled.
        ret.audio = MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().telephonyEnabled || MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().voiceIPEnabled;
        ret.video = MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().videoEnabled;
        ret.sharing = MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().shareScreenEnabled;
        ret.shareFile = MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().shareDocumentEnabled;
        ret.invite = MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().inviteParticipants;
        ret.attendeeInvite = MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().inviteForAttendee;
        ret.attendeeAnnotate = MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().enableAnnotateOfPartcipants;
        ret.participant = MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().hasParticipantsList;
        return ret;
    }

    public MeetFlags getFlags() {
        if (!MeetManager.isMeetInProgress()) {
            // A fresh object on each call outside a meeting, so changes made to it are not kept.
            return new MeetFlags();
        }
        // Once built, the set is kept and returned on every later call while the same meeting is
        // in progress; a new meeting reads its own set.
        if (this.flags != null && this.flagsMeet == MeetManager.getMeetSession()) {
            return this.flags;
        }
        // The cache is replaced and tagged with the current session before the fields are read.
        this.flags = new MeetFlags();
        this.flagsMeet = MeetManager.getMeetSession();
        MeetSession meetSession = (MeetSession) MeetManager.getMeetSession().getLiveSession();
        // With no live session the new all-true set is still cached for this meeting, so later
        // calls do not read again.
        if (meetSession != null) {
            this.flags.audio = meetSession.isFeatureEnabled("MEET_WITHOUT_AUDIO");
            this.flags.video = meetSession.isFeatureEnabled("MEET_WITHOUT_VIDEO");
            this.flags.sharing = meetSession.isFeatureEnabled("MEET_WITHOUT_SHARING");
            this.flags.shareFile = meetSession.isFeatureEnabled("MEET_WITHOUT_SHARE_FILE");
            this.flags.invite = meetSession.isFeatureEnabled("MEET_WITHOUT_INVITE");
            this.flags.attendeeAnnotate = meetSession.isFeatureEnabled("MEET_ATTENDEE_WITHOUT_ANNOTATE");
            this.flags.attendeeInvite = meetSession.isFeatureEnabled("MEET_ATTENDEE_WITHOUT_INVITE");
            this.flags.participant = meetSession.isFeatureEnabled("MEET_WITHOUT_PARTICIPANT");
        }
        return this.flags;
    }

    public static MeetSettings getInstance() {
        if (instance == null) {
            instance = new MeetSettings();
        }
        return instance;
    }
}
