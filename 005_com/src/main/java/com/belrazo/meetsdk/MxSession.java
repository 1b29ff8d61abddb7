/*
 * Serves as the SDK entry point: static methods set the SDK up once, wire logging, and join a
 * session in one of three ways, while the abstract instance methods form the API a joined session
 * offers. A static flag records a successful initialize, and each static join method throws until
 * it is set, then runs the manager's thread check and passes its arguments to MxSessionManager
 * with an ApiCallback typed to MxSession. Components such as chat, audio, video and co-browse are
 * then joined from the session, each arriving as its own provider through a callback.
 */
package com.belrazo.meetsdk;

import android.app.Application;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.PhoneNumberInfo;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.sdk.Logger;
import com.belrazo.util.Log;

import java.util.List;

public abstract class MxSession {

    /**
     * Set only after MxSessionManager.initialize returns without throwing; nothing in this class
     * clears it.
     */
    private static boolean initialized;

    public static void initialize(Application mApplication) throws Exception {
        // The thread check runs before the manager is touched, so if it throws, neither the
        // manager nor the flag is changed.
        MxSessionManager.assertNonMainThread();

        MxSessionManager.getInstance().initialize(mApplication);

        // Reached only when initialize did not throw; the three join methods test this flag first.
        initialized = true;
    }

    /**
     * This Log is com.belrazo.util.Log, not the MXTracer-backed one in isdk.util. A null listener
     * clears the logger; otherwise the listener is wrapped in a Logger adapter that forwards only
     * the two-argument d, i, w and e calls, while v and every overload taking a Throwable have
     * empty bodies, so those messages and their stack traces never reach the listener.
     */
    public static void setLoggerListener(LoggerListener listener) {
        if (listener == null) {
            Log.setLogger(null);
        } else {
            Log.setLogger(new Logger() {
                @Override
                public void v(String tag, String msg) {
                }

                @Override
                public void v(String tag, String msg, Throwable tr) {
                }

                @Override
                public void d(String tag, String msg) {
                    listener.d(tag, msg);
                }

                @Override
                public void d(String tag, String msg, Throwable tr) {
                }

                @Override
                public void i(String tag, String msg) {
                    listener.i(tag, msg);
                }

                @Override
                public void i(String tag, String msg, Throwable tr) {
                }

                @Override
                public void w(String tag, String msg) {
                    listener.w(tag, msg);
                }

                @Override
                public void w(String tag, String msg, Throwable tr) {
                }

                @Override
                public void e(String tag, String msg) {
                    listener.e(tag, msg);
                }

                @Override
                public void e(String tag, String msg, Throwable tr) {
                }
            });
        }

    }

    /**
     * Hands the Logger to Log.setLogger as given, with none of its methods stubbed out the way the
     * setLoggerListener adapter stubs them.
     */
    public static void setLogger(Logger logger) {
        Log.setLogger(logger);
    }

    public static void joinSessionWithUniqueId(String uniqueId, String token, String firstName, String lastName, String screenName, String emailAddress, MxSession.OnSessionEventListener listener, ApiCallback<MxSession> callback) throws Exception {
        // The flag is tested before the null checks, so an uninitialized SDK with a null listener
        // raises the initialize message, not the listener one; the string arguments are not
        // checked here.
        if (listener == null || !initialized || callback==null) {
            if (!initialized) {
                throw new Exception("MxSession.Initialize must be called firstly");
            }
            throw new Exception("listener/callback is required!");
        }

        // The thread check runs only after the flag and null checks pass.
        MxSessionManager.assertNonMainThread();

        MxSessionManager.getInstance().joinWithUniqueId(uniqueId, token, firstName, lastName, screenName, emailAddress, listener, callback);

    }

    public static void joinSessionWithAccessToken(String sessionId, String accessToken, String screenName, OnSessionEventListener listener, ApiCallback<MxSession> callback) throws Exception {
        // Same order as joinSessionWithUniqueId: the initialize flag, then listener and callback,
        // then the thread check.
        if (!initialized || listener==null || callback == null) {
            if (!initialized) {
                throw new Exception("MxSession.Initialize must be called firstly");
            }
            throw new Exception("listener/callback is required!");
        }

        MxSessionManager.assertNonMainThread();

        MxSessionManager.getInstance().joinSessionWithAccessToken(sessionId, accessToken, screenName, listener, callback);

    }

    public static void joinSessionAsAnonymousUser(String sessionId, String screenName, OnSessionEventListener listener, ApiCallback<MxSession> callback) throws Exception {
        // Same check order as the other join methods; only a session id and screen name are passed
        // on.
        if (!initialized || listener==null || callback == null) {
            if (!initialized) {
                throw new Exception("MxSession.Initialize must be called firstly");
            }
            throw new Exception("listener/callback is required!");
        }

        MxSessionManager.assertNonMainThread();

        MxSessionManager.getInstance().joinSessionAsAnonymousUser(sessionId, screenName, listener, callback);

    }

    /**
     * Holds a host flag, an enqueue time and a session id in public mutable fields; equality and
     * hashing use only the host flag and the session id.
     */
    public static class GhostSession {
        public boolean mIsHost;
        public long mEnqueueTime;
        public String mSessionId;


        public GhostSession(boolean mIsHost, long mEnqueueTime, String mSessionId) {
            this.mIsHost = mIsHost;
            this.mEnqueueTime = mEnqueueTime;
            this.mSessionId = mSessionId;
        }

        @Override
        public boolean equals(Object o) {
            // Enqueue time is ignored, so (true, 5, "s") equals (true, 9, "s").
            if (this == o)
                return true;

            // getClass is compared rather than using instanceof, so an object of any other class,
            // subclasses included, is unequal.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            GhostSession other = (GhostSession) o;

            if (mIsHost != other.mIsHost) {
                return false;
            }

            // Two null session ids count as equal; a null id never equals a non-null one.
            return mSessionId != null ? mSessionId.equals(other.mSessionId) : other.mSessionId == null;
        }

        @Override
        public int hashCode() {
            // Built from the host flag and the session id alone, as equals compares them; the
            // enqueue time takes no part.
            int result = (mIsHost ? 1 : 0);
            // Example: host true with a null id gives 31 * 1 + 0 = 31. Because the fields are
            // public and mutable, changing mIsHost or mSessionId while an instance sits in a
            // hash-based collection leaves it filed under the old hash.
            result = 31 * result + (mSessionId != null ? mSessionId.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Includes the enqueue time, so two equal instances can print differently.
            return "GhostSession{" +
                    "mIsHost=" + mIsHost +
                    ", mEnqueueTime=" + mEnqueueTime +
                    ", mSessionId='" + mSessionId + '\'' +
                    '}';
        }
    }

    /**
     * The value type of getRecordingStatus and onRecordingStatusChanged.
     */
    public static enum RecordingStatus {
        None, Started, Paused
    }


    /**
     * Names the components that isComponentStarted checks and that onComponentStarted and
     * onComponentStopped report.
     */
    public static enum ComponentType {
        Chat,
        Audio,
        Video,
        ScreenShare,
        FilePresenting,
        CoBrowse
    }

    /**
     * Each join or start method below reports its component's provider through the callback's type
     * argument and declares Exception.
     */
    public abstract void joinChat(ChatProvider.OnChatEventListener listener, ApiCallback<ChatProvider> callback) throws Exception;

    public abstract void joinAudioWithVoip(boolean speakerMode, VoipProvider.OnVoipEventListener listener, ApiCallback<VoipProvider> callback) throws Exception;

    public abstract void joinVideo(VideoProvider.OnVideoEventListener listener, ApiCallback<VideoProvider> callback) throws Exception;

    public abstract void startScreenShare(Object container, ScreenShareProvider.OnScreenShareEventListener listener, ApiCallback<ScreenShareProvider> callback) throws Exception;

    public abstract void joinScreenShare(ScreenShareProvider.OnScreenShareEventListener listener, ApiCallback<ScreenShareProvider> callback) throws Exception;

    public abstract void joinFilePresenting(FilePresentingProvider.OnFilePresentingEventListener listener, ApiCallback<FilePresentingProvider> callback) throws Exception;

    /**
     * @param config coBrowse config, see {@link CoBrowseProvider.Config#forStart(String, int, String)}
     * @param connListener CoBrowse disconnect event listener
     * @param callback startCoBrowse result
     */
    public abstract void startCoBrowse(
            @NonNull CoBrowseProvider.Config config
            , @NonNull CoBrowseProvider.OnConnectionListener connListener
            , @NonNull ApiCallback<CoBrowseProvider> callback
    ) throws Exception;

    /**
     * @param config coBrowse config, see {@link CoBrowseProvider.Config#forJoin(String, int)}
     * @param connListener CoBrowse disconnect event listener
     * @param callback joinCoBrowse result
     */
    public abstract void joinCoBrowse(
            @NonNull CoBrowseProvider.Config config
            , @NonNull CoBrowseProvider.OnConnectionListener connListener
            , @NonNull ApiCallback<CoBrowseProvider> callback)
    throws Exception;

    /**
     * The peer-control, recording and session-ending methods report only through their callback
     * and declare no checked exception, unlike the join methods above.
     */
    public abstract void mutePeers(List<Participant> list, ApiCallback<Void> resultCallback);

    public abstract void unmutePeers(List<Participant> list, ApiCallback<Void> resultCallback);

    public abstract void muteAllPeers(ApiCallback<Void> resultCallback);

    public abstract void setParticipantTag(Participant participant, int tag, ApiCallback<Void> resultCallback);

    /**
     * The only method in this group whose callback carries a String value.
     */
    public abstract void startRecording(ApiCallback<String> resultCallback);

    public abstract void pauseRecording(ApiCallback<Void> resultCallback);

    public abstract void resumeRecording(ApiCallback<Void> resultCallback);

    public abstract void quitSession(ApiCallback<Void> resultCallback);

    public abstract void forceEndSession(ApiCallback<Void> resultCallback);

    public abstract String getVersion();

    public abstract String getSessionId();

    public abstract List<Participant> getParticipants();

    public abstract Participant getMyself();

    public abstract boolean isComponentStarted(ComponentType type);

    public abstract MxSession.RecordingStatus getRecordingStatus();

    public abstract List<PhoneNumberInfo> getTelephonyCallinNumbers();

    /**
     * Every callback except onSessionLockStateChange receives the MxSession it concerns.
     */
    public interface OnSessionEventListener {
        void onSessionStartReconnecting(MxSession session);

        void onSessionReconnected(MxSession session);

        void onSessionReconnectTimeout(MxSession session);

        void onRecordingStatusChanged(MxSession session, MxSession.RecordingStatus status);

        void onComponentStarted(MxSession session, ComponentType type);

        void onComponentStopped(MxSession session, ComponentType type);

        void onParticipantJoined(MxSession session, Participant participant);

        void onParticipantUpdated(MxSession session, Participant participant);

        void onParticipantLeft(MxSession session, Participant participant);

        void onSessionEnded(MxSession session);

        void onSessionLockStateChange(boolean lockState);
    }


}
