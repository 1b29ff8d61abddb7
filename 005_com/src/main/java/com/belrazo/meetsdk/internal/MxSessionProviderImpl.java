/*
 * Adapts a live session interactor into the session API an app calls to start or join a meeting,
 * leave or end it, change host and presenter, and query session state. The constructor builds the
 * interactor and registers this object as its session, roster and sharing-status listener. Those
 * events are passed on to the app listeners stored by joinSession and the setters, with this
 * object as the source. Feature providers (voip, video, telephony, chat, screen share, file
 * presenting, recording) are created lazily on their first get call, share the same SDK and
 * interactor, and stay cached until clearComponents or their own stop or left callback resets
 * them. After cleanup the interactor and SDK are null, so the null-checking queries fall back to
 * false, null or an empty topic.
 */
package com.belrazo.meetsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.LiveSessionInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.Log;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.RecordingProvider;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.SessionProvider;
import com.belrazo.meetsdk.TelephonyProvider;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.meetsdk.audio.AudioProviderImpl;
import com.belrazo.meetsdk.audio.MxVoipProvider;
import com.belrazo.meetsdk.chat.ChatProviderImpl;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.fileshare.FilePresentingProviderImpl;
import com.belrazo.meetsdk.fileshare.MxFilePresentingProvider;
import com.belrazo.meetsdk.recording.RecordingProviderImpl;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareProviderImpl;
import com.belrazo.meetsdk.telephony.TelephonyProviderImpl;
import com.belrazo.meetsdk.video.MxVideoProviderImp;

import java.util.List;

/**
 * One instance serves two roles: it is the provider the app calls, and it is the listener the
 * interactor calls back. Each event it forwards passes this same instance as the source, for
 * example onSessionEnded(this).
 */
public class MxSessionProviderImpl
        implements LiveSessionInteractor.OnLiveSessionEventListener, LiveSessionInteractor.OnSessionRosterEventsListener,
        LiveSessionInteractor.OnSharingStatusListener, MxSessionProvider {
    private static final String logTag = MxSessionProviderImpl.class.getSimpleName();
    /**
     * Created once in the constructor and set to null only by cleanup. The null checks in this
     * class treat null as "no session". Each lazily created provider is handed this same instance.
     */
    private LiveSessionInteractor liveSessionInteractor;
    /**
     * Stored by joinSession even when that call is then rejected. Every forwarded session event
     * reads it, and while it is null those events are only logged.
     */
    private SessionProvider.OnSessionEventListener sessionEventListener;
    /**
     * Receives roster enter, update and left events. It is stored together with the session
     * listener, but nothing checks it for null, so a null value just drops roster events.
     */
    private SessionProvider.OnRosterEventsListener rosterEventsListener;
    /**
     * Set only through setOnLifeCycleEventListener. onSessionEnded notifies it after the session
     * listener.
     */
    private MxSessionProvider.OnLifeCycleEventListener lifeCycleEventListener;
    /**
     * Receives presenter and host change events through onPresenterChanged and onHostChanged.
     */
    private MxSessionProvider.OnRosterRoleChangedListener rosterRoleChangedListener;
    /**
     * This field and the provider fields below are null until their getter first runs. Each one is
     * set back to null by its reset method, so the next get call builds a fresh provider.
     */
    private MxVoipProvider audioProvider;
    private VideoProvider videoProvider;
    private TelephonyProvider telephonyProvider;
    private MxFilePresentingProvider filePresentingProvider;
    private MxScreenShareProvider screenShareProvider;
    private ChatProvider chatProvider;
    private RecordingProviderImpl recordingProvider;
    /**
     * Kept beside the interactor and cleared by cleanup. The getters that check it return null
     * from then on.
     */
    private MxBinderSdk binderSdk;
    private Context context;

    /**
     * The context is stored before the interactor is built, because the providers created later
     * take it from this field.
     */
    public MxSessionProviderImpl(Context context, MxBinderSdk binderSdk) {
        this.context = context;
        initLiveSession(binderSdk);
    }

    /**
     * init the live session with the Binder SDK object
     *
     * @param binderSdk
     */
    private void initLiveSession(MxBinderSdk binderSdk) {
        Log.w(logTag, "init");
        this.binderSdk = binderSdk;
        // A new interactor per instance. init receives this object for both listener arguments,
        // and the sharing-status listener is attached in a separate call afterwards.
        liveSessionInteractor = new LiveSessionInteractorImpl();
        liveSessionInteractor.init(binderSdk, this, this);
        liveSessionInteractor.setOnSharingStatusListener(this);
    }

    /**
     * call it to cleanup live session
     *
     */
    @Override
    public void cleanup() {
        Log.w(logTag, "cleanup");
        // Must run before the interactor is nulled below, because postServerLog only forwards to
        // the server while the interactor exists.
        postServerLog(logTag, "cleanup");
        if (liveSessionInteractor != null) {
            liveSessionInteractor.cleanup();
            // From here on, state queries return their defaults, and the guarded provider getters
            // return null.
            liveSessionInteractor = null;
        }
        binderSdk = null;
        // Runs after the interactor is gone, so its own server log call only writes a local error.
        // Each provider still gets its cleanup call.
        clearComponents();
    }

    /**
     * call it to join a live session
     */
    @Override
    public void joinSession(final SessionProvider.SessionConfig sessionConfig,
                            @NonNull final ApiCallback<String> callback,
                            @NonNull final SessionProvider.OnSessionEventListener sessionEventListener,
                            @NonNull final SessionProvider.OnRosterEventsListener rosterEventsListener) {
        Log.w(logTag, "joinSession with SessionConfig");
        // Wraps the plain SessionConfig in an MxSessionConfig and delegates to the full overload,
        // so both entry points share one set of checks and one start-or-join decision.
        joinSession(new MxSessionProvider.MxSessionConfig(sessionConfig), callback, sessionEventListener, rosterEventsListener);
    }

    /**
     * call it to join a live session
     */
    @Override
    public void joinSession(final MxSessionProvider.MxSessionConfig sessionConfig,
                            final ApiCallback<String> callback,
                            final SessionProvider.OnSessionEventListener sessionEventListener,
                            final SessionProvider.OnRosterEventsListener rosterEventsListener) {
        Log.w(logTag, "joinSession config=" + sessionConfig);
        postServerLog(logTag, "joinSession config=" + sessionConfig + " callback=" + callback);
        // The listeners are stored before validation, so even a rejected call replaces any
        // listeners registered earlier.
        this.sessionEventListener = sessionEventListener;
        this.rosterEventsListener = rosterEventsListener;

        // Only the session listener is required. If it is missing, the caller gets error code 1
        // through the callback, or a local error log when there is no callback, and nothing is
        // started or joined.
        if (sessionEventListener == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(1, "Invalid Listeners"));
            } else {
                Log.e(logTag, "joinSession sessionEventListener is null!");
            }
            return;
        }

        String sessionId = sessionConfig.sessionId;
        // An empty or null sessionId means a new meeting is started, and any other value joins
        // that session. Among the start variants, meetBinderId takes priority over
        // originalBinderId. For example, with both set, the first branch runs with
        // autoRecordEnabled; with only originalBinderId set, the second branch runs; with neither
        // set, a topic-only start runs.
        if (TextUtils.isEmpty(sessionId)) {
            Log.d(logTag, "joinSession(), auto start recording");
            if (!TextUtils.isEmpty(sessionConfig.meetBinderId)) {
                Log.d(logTag, "joinSession(), auto start recording");
                // This is the only start variant that passes autoRecordEnabled through, and its
                // success path also posts the session key to the server log.
                liveSessionInteractor.startMeet(sessionConfig.topic, sessionConfig.meetBinderId, sessionConfig.autoRecordEnabled, new Interactor.Callback<String>() {
                    @Override
                    public void onCompleted(String sessionKey) {
                        if (callback != null) {
                            callback.onCompleted(sessionKey);
                        }
                        postServerLog(logTag, "Session is started sessionKey=" + sessionKey);
                    }

                    @Override
                    public void onError(int errCode, String reason) {
                        if (callback != null) {
                            // The interactor's numeric code and reason are wrapped by
                            // SessionErrorImp.getError, so app callbacks receive the same error
                            // type on every path.
                            callback.onFailed(SessionErrorImp.getError(errCode, reason));
                        } else {
                            Log.e(logTag, "Session failed to start code" + errCode + " message=" + reason);
                        }
                    }
                });
            } else if (!TextUtils.isEmpty(sessionConfig.originalBinderId)) {
                // Starts the meeting against the originalBinderId without the auto-record flag. A
                // failure with no callback is silently dropped here.
                liveSessionInteractor.startMeet(sessionConfig.topic, sessionConfig.originalBinderId, new Interactor.Callback<String>() {
                    @Override
                    public void onCompleted(String sessionKey) {
                        if (callback != null) {
                            callback.onCompleted(sessionKey);
                        }
                    }

                    @Override
                    public void onError(int errCode, String reason) {
                        if (callback != null) {
                            callback.onFailed(SessionErrorImp.getError(errCode, reason));
                        }
                    }
                });
            } else {
                // Starts a meeting from the topic alone, used when neither binder ID is set.
                liveSessionInteractor.startMeet(sessionConfig.topic, new Interactor.Callback<String>() {
                    @Override
                    public void onCompleted(String sessionKey) {
                        if (callback != null) {
                            callback.onCompleted(sessionKey);
                        }
                    }

                    @Override
                    public void onError(int errCode, String reason) {
                        if (callback != null) {
                            callback.onFailed(SessionErrorImp.getError(errCode, reason));
                        }
                    }
                });
            }
        } else {
            // Joins an existing session by ID. The session key from the interactor is what the
            // callback receives.
            liveSessionInteractor.joinMeet(sessionId, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String sessionKey) {
                    if (callback != null) {
                        callback.onCompleted(sessionKey);
                    }
                    postServerLog("[SessionProvider]", "Session is joined sessionKey=" + sessionKey);
                }

                @Override
                public void onError(int errCode, String reason) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(errCode, reason));
                    } else {
                        Log.w(logTag, "joinMeet failed code=" + errCode + " message=" + reason);
                    }
                }
            });
        }
    }

    /**
     * call it to leave from a live session
     */
    @Override
    public void leaveSession(final ApiCallback<Void> callback) {
        Log.w(logTag, "leaveSession callback=" + callback);
        // Leaving does not wait for the server. leaveMeet's result is ignored, and the
        // session-ended event and callback.onCompleted(null) both fire right after the request is
        // issued, whether or not the leave succeeds. Neither the providers nor the interactor are
        // torn down here, because cleanup is a separate call.
        if (liveSessionInteractor != null) {
            postServerLog(logTag, "leaveSession callback=" + callback);
            liveSessionInteractor.leaveMeet(new Interactor.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {

                }

                @Override
                public void onError(int errCode, String reason) {

                }
            });
            // Listeners hear the session end before the caller's callback returns.
            onSessionEnded();
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            // With no interactor, the call still reports success and still fires the session-ended
            // event, in the reverse order of the branch above.
            if (callback != null) {
                callback.onCompleted(null);
            }
            Log.w(logTag, "leaveSession, session isn't in progress, don't leave session!");
            onSessionEnded();
        }
    }

    @Override
    public void endSession(final ApiCallback<Void> callback) {
        // Unlike leaving, ending waits for the server. On success the callback runs, then the
        // session-ended event. On failure only callback.onFailed runs. With no interactor, only a
        // warning is logged and the callback is not invoked.
        if (liveSessionInteractor != null) {
            postServerLog(logTag, "endSession callback=" + callback);
            liveSessionInteractor.endMeet(new Interactor.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    onSessionEnded();
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(logTag, "onSessionLeaveFailed, code=" + code + " message=" + message);
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(code, message));
                    }
                }
            });
        } else {
            Log.w(logTag, "endSession, session isn't in progress!");
        }
    }

    @Override
    public String getSessionTopic() {
        // Returns an empty string, not null, when there is no interactor, unlike getSessionId,
        // which returns null.
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getSessionTopic();
        }
        return "";
    }

    /**
     * @param listener is the life cycle event listener
     */
    @Override
    public void setOnLifeCycleEventListener(MxSessionProvider.OnLifeCycleEventListener listener) {
        this.lifeCycleEventListener = listener;
    }

    /**
     * set the listener listening on roster role changed event
     *
     * @param listener is the given listener
     */
    @Override
    public void setOnRosterRoleChangedListener(MxSessionProvider.OnRosterRoleChangedListener listener) {
        this.rosterRoleChangedListener = listener;
    }

    /**
     * @return the unique session ID
     */
    @Override
    public String getSessionId() {
        // The ID reported to the app is the interactor's session key.
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getSessionKey();
        }

        return null;
    }

    /**
     * call it to check whether current live session is ready for audio conference
     *
     * @return a boolean value if current live session is ready for audio conf
     */
    @Override
    public boolean isAudioConfReady() {
        // This readiness check and the two below return false when there is no interactor, and
        // otherwise report the interactor's flag as is.
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.isAudioConfReady();
        }

        return false;
    }

    /**
     * @return a boolean value indicating if video conference is ready or not.
     */
    @Override
    public boolean isVideoConfReady() {
        if (liveSessionInteractor == null) {
            return false;
        }

        return liveSessionInteractor.isVideoConfReady();
    }

    /**
     * @return a boolean value indicating if screen share is ready or not
     */
    @Override
    public boolean isScreenShareConfReady() {
        if (liveSessionInteractor == null) {
            return false;
        }

        return liveSessionInteractor.isScreenShareConfReady();
    }

    /**
     * @return current self roster in the live session
     */
    @Override
    public Participant getMyRoster() {
        // Returns null once cleanup has run.
        if (liveSessionInteractor == null) {
            return null;
        }

        return liveSessionInteractor.getMyRoster();
    }

    /**
     * call it to get voip provider
     *
     * @return voip provider
     */
    @Override
    public VoipProvider getVoipProvider() {
        Log.w(logTag, "getVoipProvider mAudioProvider=" + audioProvider);
        // A voip provider is created only while both the SDK and the interactor exist. Otherwise
        // the call returns null and nothing is cached.
        if (binderSdk == null || liveSessionInteractor == null) {
            Log.e(logTag, "getVoipProvider no BinderSdk");
            return null;
        }

        if (audioProvider == null) {
            postServerLog(logTag, "getVoipProvider createProvider");
            // Built from the context and then bound with initWith. The left listener below resets
            // the cached provider, so a getVoipProvider call after leaving voip builds a new one.
            audioProvider = new AudioProviderImpl(context);
            audioProvider.initWith(binderSdk, liveSessionInteractor);
            audioProvider.setOnLeftListener(new MxVoipProvider.OnVoipLeftListener() {
                @Override
                public void onVoipLeft(VoipProvider voipProvider) {
                    postServerLog(logTag, "onVoipLeft");
                    resetVoipProvider();
                }
            });
        }
        return audioProvider;
    }

    @Override
    public VideoProvider getVideoProvider() {
        Log.d(logTag, "getVideoProvider mVideoProvider=" + videoProvider);
        // Unlike the voip getter, this one does not check the SDK or the interactor before
        // creating. The only value ever assigned here is an MxVideoProviderImp, which is what
        // makes the casts in resetVideoProvider and onRosterLeft hold.
        if (videoProvider == null) {
            videoProvider = new MxVideoProviderImp(context);
            ((MxVideoProviderImp) videoProvider).initWith(binderSdk, liveSessionInteractor);
        }
        return videoProvider;
    }

    /**
     * call it to get telephony provider
     *
     * @return the telephony provider
     */
    @Override
    public TelephonyProvider getTelephonyProvider() {
        // Returns null without caching when the SDK or the interactor is missing. Once created,
        // the same instance is returned until a reset.
        if (binderSdk == null || liveSessionInteractor == null) {
            Log.e(logTag, "getTelephonyProvider invalid internal SDK or Session Object!");
            return null;
        }

        if (telephonyProvider == null) {
            telephonyProvider = new TelephonyProviderImpl(binderSdk, liveSessionInteractor);
        }

        return telephonyProvider;
    }

    /**
     * call it to get chat provider
     *
     * @return the chat provider
     */
    @Override
    public ChatProvider getChatProvider() {
        Log.w(logTag, "getChatProvider mChatProvider=" + chatProvider);
        // Created without checking the SDK or interactor. Only ChatProviderImpl is ever assigned,
        // which the cast in resetChatProvider relies on.
        if (chatProvider == null) {
            chatProvider = new ChatProviderImpl(binderSdk, liveSessionInteractor);
        }
        return chatProvider;
    }

    /**
     * call it to get screen share provider
     *
     * @return the screen share provider
     */
    @Override
    public ScreenShareProvider getScreenShareProvider() {
        Log.d(logTag, "getScreenShareProvider mSShareProvider=" + screenShareProvider);
        if (screenShareProvider == null) {
            postServerLog(logTag, "getScreenShareProvider create Provider");
            screenShareProvider = new ScreenShareProviderImpl(context, binderSdk, liveSessionInteractor);
            // The stop listener is attached before init, and it resets this field when sharing
            // stops. getMonitorBitmap reads the same field, so it returns null after a stop.
            screenShareProvider.setOnLifeCycleEventListener(new MxScreenShareProvider.OnLifeCycleEventListener() {
                @Override
                public void onScreenShareStopped() {
                    Log.w(logTag, "onScreenShareStopped");
                    postServerLog(logTag, "onScreenShareStopped");
                    resetScreenShareProvider();
                }
            });
            if (null != screenShareProvider) {
                screenShareProvider.init();
            }
        }
        return screenShareProvider;
    }

    /**
     * call it to get file presenting provider
     *
     * @return the file presenting provider
     */
    @Override
    public FilePresentingProvider getFilePresentingProvider() {
        if (filePresentingProvider == null) {
            filePresentingProvider = new FilePresentingProviderImpl(context, binderSdk, liveSessionInteractor);
            // When presenting stops, the listener resets the provider, so the next call here
            // creates and initialises a fresh one.
            filePresentingProvider.setLifecycleListener(new MxFilePresentingProvider.OnLifecycleEventListener() {
                @Override
                public void onFilePresentingStopped() {
                    Log.w(logTag, "onFilePresentingStopped");
                    resetFilePresentingProvider();
                }
            });
            if (null != filePresentingProvider) {
                filePresentingProvider.init();
            }
        }
        return filePresentingProvider;
    }

    /**
     * call it to get recording provider
     *
     * @return the Recording provider
     */
    @Override
    public RecordingProvider getRecordingProvider() {
        // Guarded the same way as the telephony getter: null and no caching while the SDK or the
        // interactor is missing.
        if (binderSdk == null || liveSessionInteractor == null) {
            Log.e(logTag, "getTelephonyProvider invalid internal SDK or Session Object!");
            return null;
        }

        if (recordingProvider == null) {
            recordingProvider = new RecordingProviderImpl(binderSdk, liveSessionInteractor);
        }

        return recordingProvider;
    }

    /**
     * @return a boolean value indicating if file presenting is on-going now
     */
    @Override
    public boolean isFilePresenting() {
        // Both sharing flags come straight from the interactor and are false once it is gone.
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.isFileShareStarted();
        }

        return false;
    }

    /**
     * @return a boolean value indicating if screen sharing is on-going now
     */
    @Override
    public boolean isScreenSharing() {
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.isScreenShareStarted();
        }

        return false;
    }

    /**
     * @return a boolean result if current meeting is being recorded now
     */
    @Override
    public boolean isSessionRecording() {
        // False with no interactor. Otherwise the interactor's integer state is mapped through
        // RecordingStatus.valueOf, and any status other than STOPPED counts as recording.
        return liveSessionInteractor != null && RecordingProvider.RecordingStatus.valueOf(liveSessionInteractor.getRecordingState()) != RecordingProvider.RecordingStatus.STOPPED;
    }

    /**
     * @return a boolean indicating if current session has files to save (after share screen/file)
     */
    @Override
    public boolean hasFilesToSave() {
        // A single screen share page alone doesn't count as a file to save.
        if (liveSessionInteractor == null) {
            // Examples: zero pages gives false; one page that is a screen share gives false; one
            // ordinary page gives true; two pages give true even if one is a screen share.
            return false;
        } else if (liveSessionInteractor.getAllPages().size() == 1) {
            // Casts the single page to BinderPage, so the list is expected to hold only BinderPage
            // entries when it has one page.
            return !((BinderPage) liveSessionInteractor.getAllPages().get(0)).isScreenShare();
        } else {
            return liveSessionInteractor.getAllPages().size() > 0;
        }
    }

    @Override
    public List<EntityBase> getAllPages() {
        // Returns null, not an empty list, when there is no interactor. Callers must check for
        // null before iterating.
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getAllPages();
        }
        return null;
    }

    @Override
    public BinderObject getBinderObject() {
        // Returns null when there is no interactor.
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getBinderObject();
        }
        return null;
    }


    // live session event listeners

    /**
     * called as live session time elapsed
     *
     * @param timeInSeconds is elapsed seconds
     */
    @Override
    public void onSessionTimeElapsed(long timeInSeconds) {
        postServerLog(logTag, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
        if (sessionEventListener != null) {
            // The elapsed seconds are passed through unchanged, with this provider as the source.
            sessionEventListener.onSessionTimeElapsed(this, timeInSeconds);
        }
    }

    /**
     * called when live session is updated.
     */
    @Override
    public void onSessionUpdated() {
        // Session updates are only logged and are not forwarded to any listener.
        postServerLog(logTag, "onSessionUpdated ");
    }

    /**
     * called as live session is ended.
     */
    @Override
    public void onSessionEnded() {
        // Reached both as an interactor callback and directly from leaveSession and endSession.
        // The session listener is told first, then the lifecycle listener. No providers are reset
        // here.
        Log.w(logTag, "onSessionEnded");
        postServerLog(logTag, "onSessionEnded ");
        if (sessionEventListener != null) {
            sessionEventListener.onSessionEnded(this);
        }

        if (lifeCycleEventListener != null) {
            lifeCycleEventListener.onSessionEnded();
        }
    }

    /**
     * called when live session is expired.
     */
    @Override
    public void onSessionExpired() {
        Log.w(logTag, "onSessionExpired");
        postServerLog(logTag, "onSessionExpired ");
        // Expiry is forwarded only to the session listener and leaves the providers in place.
        if (sessionEventListener != null) {
            sessionEventListener.onSessionExpired(this);
        }
    }

    /**
     * called when live session is disconnected.
     */
    @Override
    public void onSessionDisconnected() {
        postServerLog(logTag, "onSessionDisconnected ");
        // Providers are torn down before the listener hears of the disconnect. A getter called
        // from inside the listener's handler therefore builds a fresh provider.
        clearComponents();
        if (sessionEventListener != null) {
            sessionEventListener.onSessionDisconnected(this);
        }
    }

    /**
     * called when live session is reconnected.
     */
    @Override
    public void onSessionReconnected() {
        postServerLog(logTag, "onSessionReconnected ");
        // Reconnecting does not rebuild the providers. Each one is created again on its next
        // getter call.
        if (sessionEventListener != null) {
            sessionEventListener.onSessionReconnected(this);
        }
    }

    /**
     * Called when live session recording state changed.
     *
     * @param recordingState is the new recording state
     */
    @Override
    public void onSessionRecordStateChanged(int recordingState) {
        postServerLog(logTag, "onSessionRecordStateChanged state=" + recordingState);
        if (sessionEventListener != null) {
            // The integer state is mapped through RecordingStatus.valueOf before it reaches the
            // listener, the same mapping isSessionRecording uses.
            sessionEventListener.onSessionRecordStatusChanged(RecordingProvider.RecordingStatus.valueOf(recordingState));
        }
    }

    /**
     * Called when current presenter is changed
     */
    @Override
    public void onPresenterChanged() {
        postServerLog(logTag, "onPresenterChanged ");
        // Role changes go only to the role listener. The session and roster listeners do not
        // receive them.
        if (rosterRoleChangedListener != null) {
            rosterRoleChangedListener.onPresenterChanged();
        }
    }

    /**
     * Called when current host is changed
     */
    @Override
    public void onHostChanged() {
        postServerLog(logTag, "onPresenterChanged ");
        if (rosterRoleChangedListener != null) {
            rosterRoleChangedListener.onHostChanged();
        }
    }

    /**
     * call it to clean up components to make sure they are in initialized status
     */
    private void clearComponents() {
        Log.w(logTag, "clearComponentsBeforeFinish");
        postServerLog(logTag, "clearComponentsBeforeFinish ");
        // Each reset checks for null before calling cleanup, so running this again on
        // already-cleared fields only logs.
        resetVideoProvider();
        resetChatProvider();
        resetTelephonyProvider();
        resetVoipProvider();
        resetScreenShareProvider();
        resetFilePresentingProvider();
        resetRecordingProvider();
    }

    /**
     * Called whenever current roster enters to the session
     */
    @Override
    public void onRosterEnter(Participant roster) {
        postServerLog(logTag, "onRosterEnter participant=" + roster);
        // Forwarded only when a roster listener was supplied to joinSession.
        if (rosterEventsListener != null) {
            rosterEventsListener.onRosterEnter(roster);
        }
    }

    /**
     * Called whenever current roster update roster info in the session.
     */
    @Override
    public void onRosterUpdate(Participant roster) {
        postServerLog(logTag, "onRosterUpdate participant=" + roster);
        if (rosterEventsListener != null) {
            rosterEventsListener.onRosterUpdate(roster);
        }
    }

    /**
     * Called whenever current roster leaves from the session
     */
    @Override
    public void onRosterLeft(Participant roster) {
        postServerLog(logTag, "onRosterLeft participant=" + roster);
        if (rosterEventsListener != null) {
            rosterEventsListener.onRosterLeft(roster);
        }
        // After the app listener, the departure is also passed to the video provider, but only if
        // one has already been created.
        if (videoProvider != null) {
            // pass the left event on to the video provider
            ((MxVideoProviderImp) videoProvider).onRosterLeft(roster);
        }
    }

    @Override
    public boolean isHost() {
        // This and isPresenter return false once the interactor is gone.
        if (liveSessionInteractor == null) {
            return false;
        }
        return liveSessionInteractor.isHost();
    }

    @Override
    public boolean isPresenter() {
        if (liveSessionInteractor == null) {
            return false;
        }
        return liveSessionInteractor.isPresenter();
    }

    @Override
    public boolean isAttendee() {
        // Defined only as the opposite of isHost. A presenter who is not host counts as an
        // attendee, and with no interactor the result is true.
        return !isHost();
    }

    @Override
    public LiveSessionInteractor getLiveSessionInteractor() {
        // Exposes the live interactor. It is null after cleanup.
        return liveSessionInteractor;
    }

    @Override
    public void postServerLog(String tag, String content) {
        // Server logging only works while the interactor exists. Otherwise the message is dropped
        // and a local error is written instead.
        if (liveSessionInteractor != null) {
            liveSessionInteractor.postServerLog(tag, content);
        } else {
            Log.e(logTag, "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }
    }

    @Override
    public void setHostTo(final Participant participant) {
        postServerLog(logTag, "setHostTo participant=" + participant);
        // The result callbacks here are empty, so the caller gets no success or failure for the
        // host change.
        liveSessionInteractor.setHostTo(participant, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {

            }

            @Override
            public void onError(int errCode, String reason) {

            }
        });
    }

    @Override
    public void setPresenterTo(final Participant participant) {
        postServerLog(logTag, "setPresenterTo participant=" + participant);
        // As with setHostTo, the outcome of the presenter change is not reported back.
        liveSessionInteractor.setPresenterTo(participant, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {

            }

            @Override
            public void onError(int errCode, String reason) {

            }
        });
    }

    @Override
    public void reclaimHost(final ApiCallback<Void> callback) {
        // Without an interactor, the caller gets error code 2 through the callback, and no request
        // is sent.
        if (liveSessionInteractor == null) {
            Log.e(logTag, "reclaimHost mLiveSessionInteractor is null");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(2, "Session isn't initialized!"));
            }
            return;
        }
        postServerLog(logTag, "reclaimHost ");
        // On success the callback receives null. A failure with no callback is only logged.
        liveSessionInteractor.reclaimHost(new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(code, message));
                } else {
                    Log.e(logTag, "reclaimHost onError code=" + code + " message=" + message);
                }
            }
        });
    }

    @Override
    public void IsSameUser(SessionRoster roster, SessionRoster roster1, Interactor.Callback<Void> callback) {
        // The caller's callback goes straight to the interactor, and with no interactor it is
        // never invoked.
        if (liveSessionInteractor != null) {
            liveSessionInteractor.sameUser(roster, roster1, callback);
        }
    }

    private void resetVoipProvider() {
        Log.w(logTag, "resetVoipProvider mAudioProvider=" + audioProvider);
        // Runs from clearComponents and from the voip left listener. Calling cleanup and then
        // dropping the reference makes getVoipProvider build a fresh instance next time.
        if (audioProvider != null) {
            audioProvider.cleanup();
            audioProvider = null;
        }
    }

    private void resetChatProvider() {
        if (chatProvider != null) {
            ((ChatProviderImpl) chatProvider).cleanup();
            chatProvider = null;
        }
    }

    private void resetTelephonyProvider() {
        // Telephony has no cleanup step, so dropping the reference is the whole reset.
        if (telephonyProvider != null) {
            telephonyProvider = null;
        }
    }

    private void resetVideoProvider() {
        Log.d(logTag, "resetVideoProvider mVideoProvider=" + videoProvider);
        // The cast relies on getVideoProvider being the only place that assigns this field. The
        // field is nulled outside the check, whether or not it was already null.
        if (videoProvider != null) {
            ((MxVideoProviderImp) videoProvider).cleanup();
        }
        videoProvider = null;
    }

    private void resetScreenShareProvider() {
        Log.d(logTag, "resetScreenShareProvider mSShareProvider=" + screenShareProvider);
        // Also called from the provider's own stop listener, so the field is nulled either way.
        if (screenShareProvider != null) {
            screenShareProvider.cleanup();
        }
        screenShareProvider = null;
    }

    private void resetFilePresentingProvider() {
        Log.d(logTag, "resetFileShareProvider mFilePresentingProvider=" + filePresentingProvider);
        // Reached from clearComponents and from the presenting-stopped listener.
        if (filePresentingProvider != null) {
            filePresentingProvider.cleanup();
            filePresentingProvider = null;
        }
    }

    private void resetRecordingProvider() {
        // Cleans up any existing recording provider; getRecordingProvider then rebuilds one
        // lazily.
        if (recordingProvider != null) {
            recordingProvider.cleanup();
        }
        recordingProvider = null;
    }


    @Override
    public void onScreenShareStateChanged(ScreenShareProvider.ScreenShareStatus state) {
        Log.d(logTag, "onScreenShareStateChanged mLiveSessionInteractor=" + liveSessionInteractor);

        postServerLog(logTag, "onScreenShareStateChanged  state=" + state + " mOnSessionEventsListener=" + sessionEventListener);
        // When this user is presenter, screen share state changes are logged and not forwarded.
        if (liveSessionInteractor.isPresenter()) {
            Log.w(logTag, "onScreenShareStateChanged ");
            return;
        }
        // For everyone else, only the Started state reaches the session listener, and all other
        // states are just logged.
        if (state == ScreenShareProvider.ScreenShareStatus.Started) {
            if (sessionEventListener != null) {
                sessionEventListener.onScreenShareStarted(this);
            }
        }
    }


    @Override
    public void onFileShareStateChanged(boolean isStart) {
        Log.w(logTag, "onFileShareStateChanged isStart=" + isStart);
        postServerLog(logTag, "onFileShareStateChanged  mOnSessionEventsListener=" + sessionEventListener + " isStart=" + isStart);
        // Only start events reach the listener. Stop events are logged and dropped.
        if (sessionEventListener != null && isStart) {
            sessionEventListener.onFileShareStarted(this);
        }
    }

    @Override
    public Bitmap getMonitorBitmap() {
        // The monitor bitmap is available only while a screen share provider exists. It is null
        // before the first getScreenShareProvider call and after a stop or reset.
        if (screenShareProvider != null) {
            return screenShareProvider.getMonitorBitmap();
        } else {
            return null;
        }
    }

}
