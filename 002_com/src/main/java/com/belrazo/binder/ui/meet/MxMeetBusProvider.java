/*
 * Provides one process-wide Otto bus for meet events, along with the event classes posted on it.
 * Callers register subscriber objects, post event instances, and unregister when done. A static
 * list tracks which objects are registered, so repeated register or unregister calls for the same
 * object never reach the bus. Each event class carries an integer id from its own block of hex
 * constants, plus a free tag. Otto delivers by event class, so a subscriber picks a class and then
 * switches on getId.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.SessionRoster;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;

public final class MxMeetBusProvider {
    /**
     * ThreadEnforcer.ANY lets events be posted and objects registered from any thread; Otto calls
     * the handlers on the posting thread.
     */
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

    /**
     * Records which objects are currently on the bus. Lookups use equals, so two equal objects
     * count as one listener.
     */
    private static ArrayList<Object> listeners = new ArrayList<Object>();

    private static Bus getBus() {
        return bus;
    }

    public static void post(Object event) {
        getBus().post(event);
    }

    /**
     * Skips objects already in the list, so calling register twice is a no-op instead of adding
     * the object's handlers to the bus again.
     */
    public static void register(Object object) {
        if (listeners.indexOf(object) == -1) {
            getBus().register(object);
            listeners.add(object);
        }
    }

    /**
     * Only unregisters objects the list holds, because Otto's unregister throws
     * IllegalArgumentException for an object it does not hold. For example, a second unregister of
     * the same subscriber does nothing.
     */
    public static void unregister(Object object) {
        if (listeners.indexOf(object) != -1) {
            getBus().unregister(object);
            listeners.remove(object);
        }
    }

    private MxMeetBusProvider() {
        // No instances.
    }

    /**
     * Shared base for the meet events. It holds an id fixed at construction and a tag that stays
     * null until setTag is called. The id is meant to be one of the subclass's constants, but the
     * constructor accepts any int.
     */
    private static class MeetEventBase {
        private int eventId;
        private Object tag;

        protected MeetEventBase(int eventId) {
            this.eventId = eventId;
        }

        /**
         * Attaches any extra object to the event; nothing in this class reads it.
         */
        public void setTag(Object tag) {
            this.tag = tag;
        }

        public Object getTag() {
            return tag;
        }

        public int getId() {
            return eventId;
        }
    }

    /**
     * Ids for the meet session itself are in the 0x101 block. The types of param1 and param2
     * depend on the id.
     */
    public static class MeetSelfEvent extends MeetEventBase {

        public static final int Callback_onMeetEnded = 0x101;
        public static final int Callback_onMeetJoined = 0x102;
        public static final int Callback_onMeetStarted = 0x103;
        public static final int Callback_onSetMeetInfo = 0x104;
        public static final int Callback_onSaveMeetBinder = 0x105;
        public static final int Callback_onMeetStartedFailed = 0x106;
        public static final int Callback_onMeetReconnectFailed = 0x107;
        public static final int Callback_onMeetReconnected = 0x108; // meet session reconnect success
        public static final int Callback_onMeetReconnecting = 0x109; // meet session reconnecting
        public static final int Callback_onMeetReconnectTimeout = 0x10A; // reconnect timeout
        public static final int Callback_onLockeStateChanged = 0x10B;// meet lock state changed

        public Object param1;
        public Object param2;

        public MeetSelfEvent(int eventId) {
            super(eventId);
        }
    }

    /**
     * Roster ids run from 0x401 to 0x40c. Besides the untyped param1, this event has a typed
     * roster field holding a SessionRoster.
     */
    public static class MeetRosterEvent extends MeetEventBase {
        public static final int Callback_onUserRosterEnter = 0x401;
        public static final int Callback_onUserRosterUpdated = 0x402;
        public static final int Callback_onUserRosterLeft = 0x403;
        public static final int Callback_onPresenterChanged = 0x404;
        public static final int Callback_onSetMyAudioIcon = 0x405;
        public static final int Callback_onRequireToJoinVideo = 0x406;
        public static final int Callback_onRequireToLeaveVideo = 0x407;
        public static final int Callback_onMyVideoStatus = 0x408;
        public static final int Callback_onVideoJoinStatus = 0x409;
        public static final int Callback_onHostChanged = 0x40a;
        public static final int Callback_onReclaimHostSuccess = 0x40b;
        public static final int Callback_onReclaimHostFailed = 0x40c;

        public Object param1;
        public SessionRoster roster;

        public MeetRosterEvent(int eventId) {
            super(eventId);
        }
    }

    /**
     * Share ids run from 0x201 to 0x20f. This event has four untyped params, more than any other
     * event here.
     */
    public static class MeetShareEvent extends MeetEventBase {
        public static final int Callback_onAutoStartDesktopShare = 0x201;

        public static final int Callback_onPageSwitched = 0x202;
        public static final int Callback_onLaserPointerMoved = 0x203;
        public static final int Callback_onLaserPointerCleared = 0x204;

        public static final int Callback_onFileShareStarted = 0x205;
        public static final int Callback_onFileShareStopped = 0x206;
        public static final int Callback_onScreenShareStarted = 0x207;
        public static final int Callback_onScreenShareStopped = 0x208;

        public static final int Callback_onFileSharePickImage = 0x209;
        public static final int Callback_onFileShareEditSignature = 0x20a;
        public static final int Callback_onFileShareShowContextMenu = 0x20b;
        public static final int Callback_onFileShareHideContextMenu = 0x20c;

        public static final int Callback_onCreateBubble = 0x20d;
        public static final int Callback_onEditBubble = 0x20e;
        public static final int Callback_onShowBubbleIndicator = 0x20f;

        public Object param1;
        public Object param2;
        public Object param3;
        public Object param4;

        public MeetShareEvent(int eventId) {
            super(eventId);
        }
    }

    /**
     * Board Meet Event
     */
    public static class MeetBoardEvent extends MeetEventBase {

        /**
         * Board ids span 0x301 to 0x313; subscribers read param1 and param2 according to the id.
         */
        public static final int Callback_boardPageCreated = 0x301;
        public static final int Callback_boardPageUpdated = 0x302;
        public static final int Callback_boardPageDeleted = 0x303;
        public static final int Callback_boardPageOrderUpdated = 0x304;
        public static final int Callback_onBoardRequestSuccess = 0x305;
        public static final int Callback_onBoardRequestFailed = 0x306;
        public static final int Callback_onBoardPageCopyRequestSuccess = 0x307;
        public static final int Callback_onBoardPageCopyRequestFailed = 0x308;
        public static final int Callback_onResourceUploadExceedMonthlyLimitation = 0x309;
        public static final int Callback_onBoardCommentCreate = 0x30A;
        public static final int Callback_onBoardCommentUpdate = 0x30B;
        public static final int Callback_onBoardCommentDelete = 0x30C;
        public static final int Callback_onConvertUploadFailed = 0x30D;
        public static final int Callback_onConvertSuccess = 0x30E;
        public static final int Callback_onConvertFailed = 0x30F;
        public static final int Callback_onConvertUploadProgress = 0x310;
        public static final int Callback_onConvertUploadCompleted = 0x311;
        public static final int Callback_onConvertProgress = 0x312;
        public static final int Callback_boardPageUpdatedWithPageGroup = 0x313;

        public Object param1;
        public Object param2;

        public MeetBoardEvent(int eventId) {
            super(eventId);
        }
    }

    /**
     * Meet Annotation Event
     */
    public static class MeetAnnotationEvent extends MeetEventBase {
        /**
         * Annotation ids are in the 0x901 block.
         */
        public static final int Callback_onToolChanged = 0x901;
        public static final int Callback_onUndoRedoChanged = 0x902;

        /**
         * The constructor is protected, so unlike its siblings this event can only be created from
         * this package or a subclass.
         */
        protected MeetAnnotationEvent(int eventId) {
            super(eventId);
        }

        public Object param1;
        public Object param2;
    }

    /**
     * Meet Chat Event
     */
    public static class MeetChatEvent extends MeetEventBase {
        /**
         * Chat ids run from 0x80A to 0x80C, inside the 0x800 block.
         */
        public static final int Callback_onMessagesCreated = 0x80A;
        public static final int Callback_onMessagesUpdated = 0x80B;
        public static final int Callback_onMessagesDeleted = 0x80C;

        public MeetChatEvent(int eventId) {
            super(eventId);
        }

        public Object param1;
        public Object param2;
    }


    /**
     * Meet Record Event
     */
    public static class MeetRecordEvent extends MeetEventBase {
        /**
         * This event has no param fields; only the id and the inherited tag are available.
         */
        public static final int Callback_onRecordingStatusUpdated = 0x501;

        public MeetRecordEvent(int eventId) {
            super(eventId);
        }
    }

    /**
     * Session Event
     */
    public static class SDKSessionEvent extends MeetEventBase {

        /**
         * Session ids are in the 0x601 block. Like the record and participant events, this event
         * carries only the id and the tag.
         */
        public static final int onLiveShareLeft = 0x601;
        public static final int onSessionEnded = 0x602;// Session is ended
        public static final int onLiveShareLeaveFailed = 0x603;

        public SDKSessionEvent(int eventId) {
            super(eventId);
        }
    }

    /**
     * Audio Event
     */
    public static class AudioEvent extends MeetEventBase {
        /**
         * Audio ids run from 0x701 to 0x709, and the event has one untyped param.
         */
        public static final int onAudioRouteChanged = 0x701;
        public static final int onAudioJoined = 0x702;// local user's audio is joined
        public static final int onAudioLeft = 0x703; // local user's audio is left
        public static final int onTelephonyConfStatusOnlined = 0x704; // local user's telephony conference status is online
        public static final int onAudioQualityUpdated = 0x705;// local user's audio quality is changed
        public static final int onAudioEnabled = 0x706;// local user's audio is enabled
        public static final int onAudioDisabled = 0x707;// local user's audio is disabled
        public static final int onAudioReconnecting = 0x708; // local user's audio is reconnecting
        public static final int onAudioError = 0x709;// local user's audio error occurs

        public Object param1;

        public AudioEvent(int eventId) {
            super(eventId);
        }
    }

    /**
     * Participant Event
     */
    public static class ParticipantEvent extends MeetEventBase {
        /**
         * Participant ids use a 0x1001 block, outside the three-hex-digit pattern the other
         * classes follow.
         */
        public static final int onCallUsingVoIP = 0x1001;// local user call using VoIP
        public static final int onDialIn = 0x1002; // local user is dail in

        public ParticipantEvent(int eventId) {
            super(eventId);
        }
    }
}
