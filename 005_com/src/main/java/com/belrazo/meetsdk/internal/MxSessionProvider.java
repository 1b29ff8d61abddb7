/*
 * Declares the internal contract a meeting-session implementation provides to the rest of the SDK.
 * It covers joining with a config object, reporting role, conference readiness and sharing state,
 * changing host or presenter, inviting people, and exposing the meeting's binder pages and files.
 * It also registers the listeners that send session-end results, role changes and timing events
 * back to callers. Two nested classes carry the join parameters, with MxSessionConfig extending
 * SessionConfig. Two enums turn integer codes back into recording and video states, and an unknown
 * code falls back to a stopped or off state.
 */
package com.belrazo.meetsdk.internal;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;

import java.util.List;
import java.util.Map;

/**
 * The internal session provider interface.
 */
public interface MxSessionProvider {

    /**
     * Join a session API
     * @param config - A Session configurations
     * @param callback - A callback to notify if the request successful or not.
     * @param listener - A listener object to receive session events
     */
    void joinSession(MxSessionConfig config, @NonNull ApiCallback<String> callback, @NonNull MxSession.OnSessionEventListener listener);

    /**
     * Join a session API
     * @param config - A Session configurations
     * @param callback - A callback to notify if the request successful or not.
     * @param listener - A listener object to receive session events
     */
    void joinSession(SessionConfig config, @NonNull ApiCallback<String> callback, @NonNull MxSession.OnSessionEventListener listener);

    void setSessionValid(boolean bValid);

    boolean isAudioConfReady();

    boolean isVideoConfReady();

    boolean isScreenShareConfReady();

    void cleanup();

    boolean isHost();

    boolean isPresenter();

    boolean isAttendee();

    boolean isFlexible();

    SessionRoster getPresenter();

    boolean isOtherVideoStarted();

    boolean isScreenSharing();

    boolean isFilePresenting();

    MxRecordingStatus getMxRecordingStatus();

    void setHostTo(Participant target);

    void setPresenterTo(Participant target);

    void reclaimHost(ApiCallback<Void> callback);

    void IsSameUser(SessionRoster user, SessionRoster targetUser, Interactor.Callback<Void> callback);

    void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback onRequestPublicViewUrlCallback);

    BinderPage getSharingPage();

    void inviteToMeet(@Nullable List<String> userIds, @Nullable List<String> emails, @Nullable List<String> uniqueIds, @Nullable List<String> orgIds, @Nullable List<String> teamIds, @Nullable Map<String, List<String>> extraInvitees, @Nullable String message, @Nullable ApiCallback<Void> callback);

    LiveSessionInteractor getLiveSessionInteractor();

    void postServerLog(String tag, String message);

    boolean hasFilesToSave();

    List<EntityBase> getAllPages();

    List<BinderFile> getAllFiles();

    BinderObject getBinderObject();

    UserBinder getUserBinder();

    String getSessionTopic();

    void setOnLifeCycleEventListener(OnLifeCycleEventListener listener);

    void setOnRosterRoleChangedListener(OnRosterRoleChangedListener listener);

    void setMxSessionEventListener(MxSessionProvider.MxSessionEventListener listener);

    Bitmap getMonitorBitmap();

    /**
     * Join settings for a full meeting: adds account, binder, call-kind and video/mute flags to
     * the SessionConfig fields. Java chooses between the joinSession overloads at compile time, by
     * static type. An argument declared as MxSessionConfig goes to the MxSessionConfig overload. A
     * variable typed SessionConfig goes to the other overload, even when it holds an
     * MxSessionConfig.
     */
    public static class MxSessionConfig extends MxSessionProvider.SessionConfig {
        public String username;
        public String email;
        public String password;
        public String originalBinderId;
        public String meetBinderId;
        public boolean isUCCall;
        public boolean isAudioCall;
        public UserBinder personalRoom;
        public boolean isVideoDisabled;
        public boolean hostVideoOn;
        public boolean participantVideoOn;

        public boolean allVideoOn;

        public boolean hostMuteParticipantOn;
        public boolean hideRecordingCtrl;

        public boolean isRestart;

        /**
         * Leaves every field at its Java default: strings and personalRoom are null and every
         * flag, autoRecordEnabled included, is false.
         */
        public MxSessionConfig() {
        }

        /**
         * Copies only autoRecordEnabled, sessionId, password and topic from config. The account,
         * personal-room and video/mute fields keep their defaults, while the two binder ids start
         * as empty strings rather than null. A null config throws NullPointerException on the
         * first read.
         */
        public MxSessionConfig(MxSessionProvider.SessionConfig config) {
            this.autoRecordEnabled = config.autoRecordEnabled;
            this.sessionId = config.sessionId;
            this.password = config.password;
            this.topic = config.topic;

            this.originalBinderId = "";
            this.meetBinderId = "";
        }

        /**
         * Lists both the inherited and the subclass fields for logging. Password is not included,
         * and personalRoom is printed through its own toString.
         */
        @Override
        public String toString() {
            return "MxSessionConfig{" +
                    "topic='" + topic + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", autoRecordEnabled=" + autoRecordEnabled +
                    ", username='" + username + '\'' +
                    ", email='" + email + '\'' +
                    ", originalBinderId='" + originalBinderId + '\'' +
                    ", meetBinderId='" + meetBinderId + '\'' +
                    ", isUCCall=" + isUCCall +
                    ", isAudioCall=" + isAudioCall +
                    ", personalRoom=" + personalRoom +
                    ", isVideoDisabled=" + isVideoDisabled +
                    ", allVideoOn=" + allVideoOn +
                    ", hostVideoOn=" + hostVideoOn +
                    ", participantVideoOn=" + participantVideoOn +
                    ", hostMuteParticipantOn=" + hostMuteParticipantOn +
                    ", hideRecordingCtrl=" + hideRecordingCtrl +
                    ", isRestart=" + isRestart +
                    '}';
        }
    }

    /**
     * Minimal join settings, accepted directly by one joinSession overload and inherited by
     * MxSessionConfig; all fields are public and set directly by callers.
     */
    public static class SessionConfig {
        public boolean autoRecordEnabled;
        public String password;
        public String sessionId;
        public String topic;

        public SessionConfig() {}

        /**
         * Prints topic, session id and the auto-record flag only; password is left out.
         */
        @Override
        public String toString() {
            return "SessionConfig{" +
                    "topic='" + topic + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", autoRecordEnabled=" + autoRecordEnabled +
                    '}';
        }
    }

    public interface OnLifeCycleEventListener {
        /**
         * Invoked when the session is ended successfully.
         */
        void onSessionEnded();

        /**
         * Invoked when the session is failed to end.
         * @param session - the current MxSession instance.
         * @param errorCode - the reason of the error
         * @param errorMsg - the message of the error
         */
        void onSessionEndFailed(MxSession.GhostSession session, int errorCode, String errorMsg);
    }

    /**
     * Registered through setMxSessionEventListener; every callback receives an MxSession, and the
     * elapsed-time callback also gets a long counter.
     */
    public interface MxSessionEventListener {
        /**
         * MxSession is in up-to-date state
         */
        void onSessionUpToDate(MxSession session);

        /**
         * MxSession is expired
         */
        void onSessionExpired(MxSession session);

        /**
         * notifies session time elapsed
         */
        void onSessionTimeElapsed(MxSession session, long timerIng);
    }


    /**
     * Registered through setOnRosterRoleChangedListener. Neither callback carries arguments, so a
     * listener reads the new roles back through isHost, isPresenter or getPresenter.
     */
    public interface OnRosterRoleChangedListener {
        void onPresenterChanged();

        void onHostChanged();
    }

    /**
     * Recording Status
     */
    public enum MxRecordingStatus {
        /**
         * Codes step by ten from 0 to 30; valueOf(int) below maps a code back to its constant.
         */
        STOPPED(0),
        STARTED(10),
        PAUSED(20),
        RESUMED(30);

        /**
         * Package-private, so only code in the internal package reads it directly; value() exposes
         * it everywhere else.
         */
        final int value;

        private MxRecordingStatus(int value) {
            this.value = value;
        }

        /**
         * Overloads the compiler-generated valueOf(String) by parameter type. It scans values() in
         * declaration order and returns the first constant whose code matches. For example,
         * valueOf(20) gives PAUSED, while valueOf(15) matches nothing and gives STOPPED. values()
         * returns a new array on each call.
         */
        public static MxRecordingStatus valueOf(int value) {
            MxRecordingStatus[] statuses;
            MxRecordingStatus status;
            int length = (statuses = values()).length;

            for(int index = 0; index < length; ++index) {
                status = statuses[index];
                if (status.value() == value) {
                    return status;
                }
            }
            return STOPPED;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Video Status
     */
    public enum MXVideoStatus {
        /**
         * Codes are held as strings, although the lookup below takes an int.
         */
        VIDEO_ON("1"),
        VIDEO_OFF("0");

        final String value;

        private MXVideoStatus(String value) {
            this.value = value;
        }

        /**
         * Converts the int to its decimal string and compares that with each constant's code. So 1
         * gives VIDEO_ON and 0 gives VIDEO_OFF, and any other number, for example 2 or -1, also
         * falls back to VIDEO_OFF.
         */
        public static MXVideoStatus valueOf(int value) {
            MXVideoStatus[] statuses;
            MXVideoStatus status;
            int length = (statuses = values()).length;

            for (int index = 0; index < length; ++index) {
                status = statuses[index];
                if (status.value().equals(String.valueOf(value))) {
                    return status;
                }
            }
            return VIDEO_OFF;
        }

        public String value() {
            return this.value;
        }
    }
}
