/*
 * Runs one live meeting over the SDK's JSON request channel. startMeet sends START_MEET directly,
 * while joinMeet first looks up the user's binder for the meet key and hands the prepared
 * JOIN_MEET request to QueryMeetCallback. On a successful answer, parseSession stores the binder
 * id and meet key, and subscribeAll then attaches session-event and chat subscriptions;
 * subscribeRosters and retrievePages add long-lived roster and file/page subscriptions whose
 * pushes keep participantsById, filesById, pagesById and allPages current and feed the roster,
 * file/page and component listeners. Most status queries read binder properties from the SDK by
 * binder id, and diagnostic text goes to the server through postServerLog, gated by
 * ServerLogPolicy. init must come first because it supplies the SDK and registers with the default
 * EventBus, and cleanup undoes the subscriptions, listeners and that registration.
 */
package com.belrazo.binder.model.interactor;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LiveSessionInteractor for one meeting at a time: binderId, meetKey and every cache
 * are plain fields that each successful start or join overwrites. The fields are not reset between
 * meetings; cleanup only drops subscriptions and listeners.
 */
public class LiveSessionInteractorImpl implements LiveSessionInteractor {

    static final String logTag = "LiveSessionInteractorImpl";

    private MxBinderSdk             binderSdk;       /* SDK object */
    /**
     * Created lazily by subscribeSessionEvents, which also attaches every event callback to it,
     * and released and set to null by cleanup; null therefore means session events are not
     * subscribed.
     */
    private LiveSessionEvents       sessionEvents;   /* Session events object */

    /**
     * Both caller listeners are package-visible and are set to null by cleanup, so every use in
     * this class checks for null before calling them.
     */
    OnLiveSessionEventListener      sessionEventListener;    /* Caller session event listener */
    OnSessionRosterEventsListener   rosterEventsListener;    /* Caller roster event listener */

    /**
     * Filled by parseSession from a start or join response. leaveMeet and endMeet send their
     * requests only when it is non-empty, and ServerLogPolicy uses it when telling the server
     * whether to collect this client's logs.
     */
    String               meetKey;             /* Session (meet) key */
    private String       binderId;         /* Binder ID */
    /**
     * Each id is the request id of a live long-request subscription and is needed to unregister
     * it; null means no subscription of that kind is active.
     */
    private String       rostersSubscribeId; /* Subscribe ID for rosters subscription */
    private String       pagesSubscribeId; /* Subscribe ID for pages subscription */

    /**
     * Cache of the last getMyRoster result; getMyRoster recomputes it on every call from the
     * binder properties.
     */
    private SessionRoster       myRoster;
    /**
     * Reused by getPresenter while the presenter roster id stays the same, so callers get the same
     * object between calls.
     */
    private Participant         presenterRoster;
    /**
     * Participants keyed by participant id, which SessionRoster.itemId2ParticipantId derives from
     * a roster item id. It is filled from the roster snapshot, ADD pushes and getMyRoster, and
     * entries leave it only through DELETE pushes.
     */
    private HashMap<String, Participant> participantsById = new HashMap<>();
    /**
     * Shared by postServerLog, which asks it whether to post, and by updateServerLogPolicy, which
     * feeds it this client's role and join position.
     */
    final ServerLogPolicy serverLogPolicy = new ServerLogPolicy();

    /**
     * Decides whether this client's logs go to the server. Host or presenter status turns logging
     * on; otherwise the client's join position must be below MAX_LOG_MEMBER_INDEX. Once on,
     * logging stays on. Before any decision, logging counts as enabled.
     */
    class ServerLogPolicy {
        private boolean isHost = false;
        private boolean isPresenter = false;
        /**
         * Holds only the first join position seen; later roster snapshots cannot change it.
         */
        private Integer rosterIndex = null; // if not null, index will start from zero

        // true, enable server log; false, disable server log; null, not sure
        private Boolean serverLogEnabled = null;

        /**
         * Sends RESET_MEET_LOG_SEND_STATUS only on the first decision or on a real change, with
         * is_stop as the negation of enabled. The response is only logged locally, so the local
         * flag changes even if the server rejects the request.
         */
        private void setServerLogEnabled(boolean enabled) {
            if(serverLogEnabled == null || serverLogEnabled.booleanValue() != enabled) {
                Log.i(logTag, "ServerLogPolicy, set server log " + (enabled ? "ON" : "OFF"));
                JsonRequest request = new JsonRequest("RESET_MEET_LOG_SEND_STATUS");
                request.setRequestId(UUID.randomUUID().toString());
                request.addDataItem(MEET_KEY, meetKey);
                request.addDataItem("is_stop", !enabled);
                Log.d(logTag, "ServerLogPolicy, request={}", request);
                binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String s) {
                        Log.d(logTag, "ServerLogPolicy, response={}", response);
                    }
                });
            }
            // Recorded after the check, so a repeated call with the same value sends nothing and
            // changes nothing.
            serverLogEnabled = enabled;
        }

        /**
         * Re-evaluates only when the role actually changes, so repeated roster snapshots with the
         * same role send no extra requests.
         */
        void setHost(boolean host) {
            if(isHost != host) {
                isHost = host;
                Log.d(logTag, "ServerLogPolicy, isHost " + host);
                updatePolicy();
            }
        }

        void setPresenter(boolean presenter) {
            if(isPresenter != presenter) {
                isPresenter = presenter;
                Log.d(logTag, "ServerLogPolicy, isPresenter " + presenter);
                updatePolicy();
            }
        }

        /**
         * Only the first index is stored, because rosterIndex is set only while null. Example: the
         * first snapshot shows three JOINED rosters, so updateServerLogPolicy passes 2, which is
         * below 50 and turns logging on.
         */
        void setRosterIndex(int index) {
            if(rosterIndex == null) {
                rosterIndex = index;
                Log.d(logTag, "ServerLogPolicy, roster index is " + index + ", max index is " + MAX_LOG_MEMBER_INDEX);
                updatePolicy();
            }
        }

        /**
         * Example: a member at index 60 who is neither host nor presenter gets logging off. If
         * that member later becomes presenter, setPresenter calls this again and turns logging on,
         * and after that the early return keeps it on whatever happens to the roles.
         */
        void updatePolicy() {
            if(serverLogEnabled != null && serverLogEnabled) {
                // once enabled, the server log stays enabled
                return;
            }
            if(isHost || isPresenter) {
                setServerLogEnabled(true);
            } else {
                // Without a join position and without the host or presenter role, the decision
                // stays open, so isServerLogEnabled keeps returning true.
                if(rosterIndex != null) {
                    setServerLogEnabled(rosterIndex.intValue() < MAX_LOG_MEMBER_INDEX);
                }
            }
        }

        /**
         * Undecided (null) counts as enabled, so messages posted before the first roster snapshot
         * still reach the server.
         */
        boolean isServerLogEnabled() {
            return serverLogEnabled == null || serverLogEnabled.booleanValue();
        }
    }

    /**
     * Built by parseSession around the current binder id and returned by getBinderObject.
     */
    private BinderObject binderObject;

    /**
     * filesById is a LinkedHashMap, so getAllFiles and deleteAllFiles see files in the order they
     * were first stored; pagesById has no defined order.
     */
    public LiveSessionInteractorImpl() {
        Log.w(logTag, "LiveSessionInteractorImpl constructor");
        filesById = new LinkedHashMap<>();
        pagesById = new HashMap<>();
    }

    /**
     * Must run before any other method: it supplies the SDK that every request uses, fixes the
     * chat subscription id for this init, and registers this object with the default EventBus so
     * onSubscribeEvent receives CoreEvents. cleanup reverses the bus registration.
     */
    @Override
    public void init(MxBinderSdk sdk,
                     OnLiveSessionEventListener sessionEventListener,
                     OnSessionRosterEventsListener rosterEvents) {
        Log.w(logTag, "init");
        this.binderSdk = sdk;
        this.sessionEventListener = sessionEventListener;
        this.rosterEventsListener = rosterEvents;
        // The chat subscription id is created here, not in subscribeChatMessages, so cleanup can
        // always unregister it through unsubscribeChatMessages.
        commentsSubscribeId = UUID.randomUUID().toString();

        EventBus.getDefault().register(this);
    }

    /**
     * Stops session events and the chat, roster and page subscriptions, and drops the session,
     * roster, component and save-files listeners and the handler. The file/page listener list,
     * meetKey, binderId and the participant, file and page caches are left as they are.
     */
    @Override
    public void cleanup() {
        Log.w(logTag, "cleanup");
        if (sessionEvents != null) {
            sessionEvents.cleanup();
            sessionEvents = null;
        }

        unsubscribeChatMessages();
        unsubscribeRosters();
        unsubscribePages();

        rosterEventsListener = null;
        sessionEventListener = null;
        componentStatusListener = null;
        presenterRoster = null;
        saveMeetFilesListener = null;
        saveMeetFilesHandler = null;

        // Pairs with the register call in init; without it the bus would keep delivering events to
        // this object.
        EventBus.getDefault().unregister(this);
    }

    /**
     * return that current meet will be ended passively or not.
     */
    @Override
    public boolean isMeetEndPassively() {
        // True only while both the save-files listener and the handler are non-null; cleanup
        // clears both, so after cleanup this always reports false.
        boolean ret = false;
        if(saveMeetFilesListener != null && saveMeetFilesHandler != null) {
            ret = true;
        }
        Log.i(logTag, "isMeetEndPassively: ret={}", ret);
        return ret;
    }

    /**
     * set the listener for saving files onto video conference.
     */
    @Override
    public void setSaveMeetFilesListener(OnSaveMeetFilesListener listener) {
        Log.i(logTag, "setSaveMeetFilesListener: listener={}", listener);
        this.saveMeetFilesListener = listener;
    }

    /**
     * notify the video conference that the saving files had done onto video conference.
     * @param result:  saving files was ok or not.
     *            true: ok.  false: failed.
     */
    @Override
    public void notifySaveMeetFilesHandler(boolean result) {
        // The handler is called only when a listener is also set; with no listener, or with a
        // listener but no handler, the result is dropped.
        Log.i(logTag, "notifySaveMeetFilesHandler: result={}", result);
        if(saveMeetFilesListener == null) {
            Log.w(logTag, "notifySaveMeetFilesHandler: listener is empty!");
            return;
        }
        if(saveMeetFilesHandler != null) {
            saveMeetFilesHandler.handle(result);
        }
    }

    /**
     * Called only after a start or join succeeds and parseSession has set binderId, because both
     * subscriptions are addressed to that binder.
     */
    private void subscribeAll() {
        subscribeSessionEvents();
        subscribeChatMessages();
    }

    /**
     * The events object and all its callbacks are built only on the first call; later calls reuse
     * them and only run subscribeEvents again.
     */
    private void subscribeSessionEvents() {
        Log.w(logTag, "subscribeEvents");

        if (sessionEvents == null) {
            sessionEvents = new LiveSessionEvents(binderSdk, binderId);
            sessionEvents.setOnSessionEventCallback(new SessionEventsListener(this));
            sessionEvents.setOnConnectionEventCallback(new LiveSessionEvents.OnConnectionEventListener() {
                // Remembers whether a disconnect was seen, so onReconnected forwards a
                // reconnection only after a disconnect. The flag is never reset, so after the
                // first disconnect every later reconnect is forwarded.
                boolean disconnected = false;
                @Override
                public void onDisconnected() {
                    Log.d(logTag, "onDisconnected ");
                    postServerLog(logTag, "onDisconnected");
                    if(sessionEventListener != null) {
                        sessionEventListener.onSessionDisconnected();
                    }
                    disconnected = true;
                }

                @Override
                public void onReconnected() {
                    Log.d(logTag, "onReconnected ");
                    postServerLog(logTag, "onReconnected isDisconnected=" + disconnected);
                    if (sessionEventListener != null) {
                        if(disconnected) {
                            sessionEventListener.onSessionReconnected();
                        }
                    }
                }

                @Override
                public void onReconnectingTimeout() {
                    Log.d(logTag, "onReconnectingTimeout");
                    postServerLog(logTag, "onReconnectingTimeout");
                    if(sessionEventListener != null) {
                        sessionEventListener.onSessionReconnectingTimeout();
                    }
                }
            });
            // The audio, video and screen-share conference callbacks only log and set the ready
            // flags read by isAudioConfReady, isVideoConfReady and isScreenShareConfReady: started
            // or updated sets the flag, ended clears it, and the mute callbacks only log.
            sessionEvents.setOnVoiceEventCallback(new LiveSessionEvents.OnVoiceEventListener() {
                @Override
                public void onAudioConfStarted() {
                    postServerLog(logTag, "onAudioConfStarted");
                    audioConfReady = true;
                }

                @Override
                public void onAudioConfUpdated() {
                    postServerLog(logTag, "onAudioConfUpdated");
                    audioConfReady = true;
                }

                @Override
                public void onAudioConfEnded() {
                    postServerLog(logTag, "onAudioConfEnded");
                    audioConfReady = false;
                }

                @Override
                public void onAudioMutedByHost() {
                    postServerLog(logTag, "onAudioMutedByHost");
                }

                @Override
                public void onAudioUnmutedByHost() {
                    postServerLog(logTag, "onAudioUnmutedByHost");
                }
            });
            sessionEvents.setOnVideoEventCallback(new LiveSessionEvents.OnVideoEventListener() {
                @Override
                public void onVideoConfStarted() {
                    postServerLog(logTag, "onVideoConfStarted");
                    videoConfReady = true;
                }

                @Override
                public void onVideoConfUpdated() {
                    postServerLog(logTag, "onVideoConfUpdated");
                    videoConfReady = true;
                }

                @Override
                public void onVideoConfEnded() {
                    postServerLog(logTag, "onVideoConfEnded");
                    videoConfReady = false;
                }
            });
            sessionEvents.setOnScreenShareEventCallback(new LiveSessionEvents.OnScreenShareEventListener() {
                @Override
                public void onScreenShareConfStarted() {
                    postServerLog(logTag, "onScreenShareConfStarted");
                    screenShareConfReady = true;
                }

                @Override
                public void onScreenShareConfUpdated() {
                    postServerLog(logTag, "onScreenShareConfUpdated");
                    screenShareConfReady = true;
                }

                @Override
                public void onScreenShareConfEnded() {
                    postServerLog(logTag, "onScreenShareConfEnded");
                    screenShareConfReady = false;
                }

                // The live co-browsing property decides which component type is reported. For
                // co-browse the page item id is kept so that the matching stop event can be told
                // apart from a plain screen-share stop.
                @Override
                public void onScreenShareStarted(String pageItemId) {
                    if (isCoBrowsing()) {
                        Log.d(logTag, "onCoBrowseStarted");
                        postServerLog(logTag, "onCoBrowseStarted pageItemId=" + pageItemId);
                        coBrowsePageItemId = pageItemId;
                        if (componentStatusListener != null) {
                            componentStatusListener.onComponentStarted(MxSession.ComponentType.CoBrowse);
                        }
                    } else {
                        Log.d(logTag, "onScreenShareStarted");
                        postServerLog(logTag, "onScreenShareStarted pageItemId=" + pageItemId);
                        if (componentStatusListener != null) {
                            componentStatusListener.onComponentStarted(MxSession.ComponentType.ScreenShare);
                        }
                    }
                }

                @Override
                public void onScreenSharePaused() {
                    postServerLog(logTag, "onScreenSharePaused");
                }

                @Override
                public void onScreenShareResumed() {
                    postServerLog(logTag, "onScreenShareResumed");
                }

                // A stop whose page item id equals the stored co-browse id ends co-browse and
                // clears the id. Any other id, including every stop while no co-browse is running,
                // is reported as a screen-share stop.
                @Override
                public void onScreenShareStopped(String pageItemId) {
                    if (coBrowsePageItemId != null && coBrowsePageItemId.equals(pageItemId)) {
                        Log.d(logTag, "onCoBrowseStopped");
                        postServerLog(logTag, "onCoBrowseStopped pageItemId=" + pageItemId);
                        coBrowsePageItemId = null;
                        if (componentStatusListener != null) {
                            componentStatusListener.onComponentStopped(MxSession.ComponentType.CoBrowse);
                        }
                    } else {
                        Log.d(logTag, "onScreenShareStopped");
                        postServerLog(logTag, "onScreenShareStopped pageItemId=" + pageItemId);
                        if (componentStatusListener != null) {
                            componentStatusListener.onComponentStopped(MxSession.ComponentType.ScreenShare);
                        }
                    }
                }
            });
            sessionEvents.setOnDocumentShareEventCallback(new LiveSessionEvents.OnDocumentShareEventListener() {
                // Reports FilePresenting as started only when isFileShareStarted confirms that a
                // page is shared which is neither screen share nor co-browse; that check also
                // records the page as lastSharedPage.
                @Override
                public void onPageSharingSwitched() {
                    if(isFileShareStarted()) {
                        Log.d(logTag, "onPageSharingSwitched fileShareStarted");
                        postServerLog(logTag, "onPageSharingSwitched fileShareStarted");
                        if (componentStatusListener != null) {
                            componentStatusListener.onComponentStarted(MxSession.ComponentType.FilePresenting);
                        }
                    } else {
                        postServerLog(logTag, "onPageSharingSwitched there isn't sharing Page");
                        Log.i(logTag,  "onPageSharingSwitched there isn't sharing page!!!");
                    }
                }
                // Re-checks isFileShareStarted before reporting a stop, because another page may
                // still be shared; with no component listener nothing is checked or reported.
                @Override
                public void onPageSharingStopped() {
                    postServerLog(logTag, "onPageSharingStopped");
                    if (componentStatusListener != null) {
                        //There may be other page sharing
                        if (!isFileShareStarted()) {
                            componentStatusListener.onComponentStopped(MxSession.ComponentType.FilePresenting);
                        }
                    }
                }
                @Override
                public void onLaserPointerMoved(String aSessionId, long dsPageObjectId, long cursorId) {
                }
                @Override
                public void onLaserPointerCleared(String aSessionId) {
                }
                @Override
                public void onVideoStatusUpdate(String page, int status, long dealtTime) {
                }
            });
            // The raw recording state integer is forwarded unchanged; getRecordingState reads the
            // same information back from the recording_status property.
            sessionEvents.setOnRecordEventListener(new LiveSessionEvents.OnRecordEventListener() {
                @Override
                public void onRecordStateChanged(int state) {
                    Log.d(logTag, "onRecordStateChanged state=" + state);
                    postServerLog(logTag, "onRecordStateChanged state=" + state);
                    if (sessionEventListener != null) {
                        sessionEventListener.onSessionRecordStateChanged(state);
                    }
                }
            });
        }

        // Runs on every call, including when the events object and callbacks already existed.
        sessionEvents.subscribeEvents();
    }

    /**
     * Long-lived RETRIEVE_LIST subscription on the binder's comments. The first answer (onExecute)
     * and later pushes (onResponse) both go to handleChatMessages; failed responses are only
     * logged.
     */
    private void subscribeChatMessages() {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(commentsSubscribeId);
        req.setObjectId(getBinderId());
        req.setSubscribe(true);
        req.addDataItem("property", "comments");

        binderSdk.registerSubscribeListener(commentsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                if (response.isRequestSuccess()) {
                    handleChatMessages(response.getDatas());
                } else {
                    Log.w(logTag, "subscribeChatMessages " + "onExecute error!");
                }
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.isRequestSuccess()) {
                    handleChatMessages(response.getDatas());
                } else {
                    Log.w(logTag, "subscribeChatMessages " + "onResponse invalid response!");
                }
            }
        });
        binderSdk.sendLongRequest(req);
    }

    /**
     * Set once by handleChatMessages and never cleared; isChatStarted returns it.
     */
    private boolean chatStarted;
    /**
     * Reports the Chat component once, when the first non-empty comments list arrives. Later
     * messages and empty lists change nothing, and a missing component listener still marks chat
     * as started.
     */
    private void handleChatMessages(JsonResponseData data) {
        ArrayList<JsonResponseData> messageList = data.datasWithKey("comments");
        if(!chatStarted && messageList != null && messageList.size() != 0) {
            if (componentStatusListener != null) {
                componentStatusListener.onComponentStarted(MxSession.ComponentType.Chat);
            }

            chatStarted = true;
        }
    }

    /**
     * Drops any earlier roster subscription first, then opens a new one under a fresh id. The
     * first answer is a full snapshot handled by handleRostersResponse, and later pushes are
     * per-roster operations handled by handleRostersUpdated; failed responses are ignored.
     */
    final void subscribeRosters() {
        logMessage("subscribeRosterList");

        unsubscribeRosters();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        rostersSubscribeId = UUID.randomUUID().toString();
        req.setRequestId(rostersSubscribeId);
        req.setObjectId(getBinderId());
        req.addDataItem("property", "rosters");
        req.setSubscribe(true);
        binderSdk.registerSubscribeListener(rostersSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                if (response.isRequestSuccess()) {
                    handleRostersResponse(response.getDatas());
                }
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.isRequestSuccess()) {
                    handleRostersUpdated(response.getDatas());
                }
            }
        });

        binderSdk.sendLongRequest(req);
    }

    /**
     * Read from the SDK's binder properties on every call rather than from a field, so the
     * screen-share callbacks and the started queries all see the current value.
     */
    private boolean isCoBrowsing() {
        return this.binderSdk.getPropertyBoolValue(this.binderId, null, "desktop_share__is_cobrowsing");
    }

    /**
     * Adds each snapshot roster not yet known, keyed by the participant id derived from its item
     * id, and skips entries without an id. Known entries are kept, and rosters missing from the
     * snapshot are not removed. Each new roster triggers checkVideoAudioStatus, then the log
     * policy is recomputed once for the whole snapshot.
     */
    private void handleRostersResponse(JsonResponseData data) {
        ArrayList<JsonResponseData> rosters = data.datasWithKey("rosters");
        for (JsonResponseData item : rosters) {
            String rosterId = item.stringValueWithKey("id");
            if (TextUtils.isEmpty(rosterId)) {
                Log.e(logTag, "handleRostersResponse, invalid RosterId");
                continue;
            }

            String participantId = SessionRoster.itemId2ParticipantId(binderSdk, binderId, rosterId);
            Participant participant = participantsById.get(participantId);
            if (participant == null) {
                participant = new SessionRoster(binderSdk, binderId, rosterId);
                participantsById.put(participant.getParticipantId(), participant);
                checkVideoAudioStatus();
            }
        }

        updateServerLogPolicy();
    }

    /**
     * Counts JOINED rosters and passes that count minus one as the join position. Example: 51
     * joined rosters give index 50, which is not below MAX_LOG_MEMBER_INDEX, so unless this client
     * is host or presenter logging turns off. With no joined roster, no index is set. The cast
     * requires every participant to be a SessionRoster.
     */
    private void updateServerLogPolicy() {
        int rosterIndex = 0;
        for(Participant roster : participantsById.values()) {
            if(((SessionRoster)roster).getInvitedState() == SessionRoster.InviteState.JOINED) {
                rosterIndex++;
            }
        }
        if(rosterIndex > 0) {
            serverLogPolicy.setRosterIndex(rosterIndex - 1);
        }
        serverLogPolicy.setHost(this.isHost());
        serverLogPolicy.setPresenter(this.isPresenter());
    }

    /**
     * Dispatches each pushed roster by its operation field: ADD, DELETE or UPDATE. Entries without
     * an id are skipped, and other operation names fall through the switch without effect.
     */
    private void handleRostersUpdated(JsonResponseData data) {
        ArrayList<JsonResponseData> rosters = data.datasWithKey("rosters");
        for (JsonResponseData item : rosters) {
            String rosterId = item.stringValueWithKey("id");
            if(TextUtils.isEmpty(rosterId)) {
                Log.e(logTag, "handleRostersUpdated, invalid RosterId");
                continue;
            }
            String operation = item.stringValueWithKey("operation");
            Log.d(logTag, "handleRostersUpdated rosterId=" + rosterId + " operation=" + operation);
            switch (operation) {
                case "ADD":
                    onRosterEnter(rosterId);
                    break;
                case "DELETE":
                    onRosterLeft(rosterId);
                    break;
                case "UPDATE":
                    onRosterUpdated(rosterId);
                    break;
            }
        }
    }

    /**
     * Component flags from the previous checkVideoAudioStatus scan, used to report only
     * transitions.
     */
    private boolean audioComponentStarted;
    private boolean videoComponentStarted;
    /**
     * Scans participants other than this client: camera-on video means video, and any VoIP or
     * dial-in status other than None means audio. Each component is reported only on the change
     * from absent to present. The flags follow the latest scan, so if every other participant
     * stops and later starts again, the component is reported again.
     */
    private void checkVideoAudioStatus() {
        postServerLog(logTag, "checkVideoAudioStatus");

        boolean videoStarted = false;
        boolean audioStarted = false;
        for(Participant participant : participantsById.values()) {
            Participant roster = participant;
            if(!roster.isMyself()) {
                if (roster.getVideoStatus() == Participant.VideoStatus.InCameraOn) {
                    videoStarted = true;
                }
                if(roster.getVoipStatus() != Participant.VoipStatus.None
                        || roster.getCallInStatus() != Participant.CallInStatus.None) {
                    audioStarted = true;
                }
            }
        }

        if(!videoComponentStarted && videoStarted) {
            postServerLog(logTag, "checkVideoAudioStatus video component started");
            if(componentStatusListener != null) {
                componentStatusListener.onComponentStarted(MxSession.ComponentType.Video);
            }
        }
        videoComponentStarted = videoStarted;

        if(!audioComponentStarted && audioStarted) {
            postServerLog(logTag, "checkVideoAudioStatus audio component started");
            if(componentStatusListener != null) {
                componentStatusListener.onComponentStarted(MxSession.ComponentType.Audio);
            }
        }
        audioComponentStarted = audioStarted;
    }

    /**
     * An ADD for a participant that is already known, for example one first seen in the initial
     * snapshot, is ignored, so the roster listener never hears the same entry twice. Otherwise the
     * participant is stored, media status is re-checked and the listener is told.
     */
    private void onRosterEnter(String rosterId) {
        Log.d(logTag, "onRosterEnter rosterId= " + rosterId);

        String participantId = SessionRoster.itemId2ParticipantId(binderSdk, binderId, rosterId);
        Participant participant = participantsById.get(participantId);
        if (participant != null) {
            //Do nothing. It has been there.
            return;
        }

        participant = new SessionRoster(binderSdk, binderId, rosterId);
        participantsById.put(participant.getParticipantId(), participant);
        checkVideoAudioStatus();

        if(rosterEventsListener != null) {
            rosterEventsListener.onRosterEnter(participant);
        }

        postServerLog(logTag, "onRosterEnter participant=" + participant + " rosterId=" + rosterId
                + " participant count=" + participantsById.size());
    }

    /**
     * An unknown roster is wrapped in a new SessionRoster for the listener but is not stored, so
     * the next update for it again finds nothing. The getMyRoster call below also stores this
     * client's own roster in participantsById if it is missing.
     */
    private void onRosterUpdated(String rosterId) {
        Log.d(logTag, "onRosterUpdated rosterId= " + rosterId);

        String participantId = SessionRoster.itemId2ParticipantId(binderSdk, binderId, rosterId);
        Participant participant = participantsById.get(participantId);
        if (participant != null) {
            Log.d(logTag, "onRosterUpdate, find the roster!!!");
        } else {
            Log.e(logTag, "onRosterUpdated can't find participant with Id=" + rosterId);
            participant = new SessionRoster(binderSdk, binderId, rosterId);
        }

        Log.d(logTag, "onRosterUpdated myRosterId=" + getMyRoster().getParticipantId());

        checkVideoAudioStatus();

        if (rosterEventsListener != null) {
            rosterEventsListener.onRosterUpdate(participant);
        }

        postServerLog(logTag, "onRosterUpdated participant=" + participant + " participant count=" + participantsById.size());
    }

    /**
     * Removes the participant and notifies the roster listener. A DELETE for an unknown roster is
     * only posted to the server log.
     */
    private void onRosterLeft(String rosterItemId) {
        String participantId = SessionRoster.itemId2ParticipantId(binderSdk, binderId, rosterItemId);
        Participant roster = participantsById.get(participantId);
        postServerLog(logTag, "onRosterLeft participant=" + roster + " rosterItemId=" + rosterItemId
                + " participant count=" + participantsById.size() + " participantId=" + participantId);
        if(roster != null) {
            participantsById.remove(roster.getParticipantId());
            if (rosterEventsListener != null) {
                rosterEventsListener.onRosterLeft(roster);
            }
        }
    }

    /**
     * Keys shared by the start, join, query, leave, end and log-status requests and by
     * parseSession.
     */
    private final static String MEET_KEY = "meet_key";
    private final static String BOARD_ID = "board_id";
    /**
     * Join positions 0 to 49 turn server logging on for members who are neither host nor
     * presenter; position 50 and above turn it off.
     */
    private final static int MAX_LOG_MEMBER_INDEX = 50;

    /**
     * Reads the binder id and the meet key from a start or join response.
     */
    private void parseSession(JsonResponseData data) {
        // A new BinderObject is built on every parse, so getBinderObject refers to the binder of
        // the latest start or join.
        this.binderId = data.stringValueWithKey(BOARD_ID);
        this.binderObject = new BinderObject();
        this.binderObject.setObjectId(binderId);

        meetKey = data.stringValueWithKey(MEET_KEY);
        Log.w(logTag, "parseAndSubscribeSession mBinderId=" + binderId + " mSessionId=" + meetKey);
    }

    /**
     * Keeps the id after unregistering, unlike the roster and page variants, because the id is
     * created once per init.
     */
    private void unsubscribeChatMessages() {
        if (this.commentsSubscribeId != null) {
            this.binderSdk.unregisterSubscribeListener(this.commentsSubscribeId);
        }
    }

    /**
     * Clearing the id makes a second call a no-op, and subscribeRosters relies on this to replace
     * an earlier subscription.
     */
    private void unsubscribeRosters() {
        if (this.rostersSubscribeId != null) {
            this.binderSdk.unregisterSubscribeListener(this.rostersSubscribeId);
            this.rostersSubscribeId = null;
        }
    }

    private void unsubscribePages() {
        if(!StringUtils.isEmpty(pagesSubscribeId)) {
            this.binderSdk.unregisterSubscribeListener(pagesSubscribeId);
            pagesSubscribeId = null;
        }
    }

    /**
     * Conference readiness flags set only by the session-event callbacks; all start false.
     */
    private boolean audioConfReady;
    private boolean videoConfReady;
    private boolean screenShareConfReady;

    /**
     * Both must be non-null for isMeetEndPassively to report true and for
     * notifySaveMeetFilesHandler to reach the handler.
     */
    OnSaveMeetFilesListener saveMeetFilesListener;
    SaveMeetFilesHandler saveMeetFilesHandler;

    private String commentsSubscribeId;
    /**
     * Page item id of the running co-browse, or null when none is running; onScreenShareStopped
     * compares against it.
     */
    private String coBrowsePageItemId;

    /**
     * Pages in arrival order. getAllPages returns this list object itself, so callers see later
     * additions and removals.
     */
    private final List<EntityBase> allPages = new ArrayList<EntityBase>(); // pages
    private Map<String, BinderFile> filesById; // files, id -> file
    private Map<String, BinderPage> pagesById; // pages, id -> page
    /**
     * Last page that isFileShareStarted confirmed as shared; getLastSharedPage returns it only
     * while allPages still contains it.
     */
    private BinderPage lastSharedPage = null;

    /**
     * Plain list: the same listener added twice is notified twice, and removal drops one
     * occurrence.
     */
    private List<OnFilePageEventListener> filePageEventListeners = new ArrayList<OnFilePageEventListener>();

    private ComponentStatusListener componentStatusListener;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object;
     * postServerLog queues work on it when called from any other thread than the main one.
     */
    private Handler mainHandler = new Handler();

    /**
     * Wraps one message in a one-element JSON array tagged with the platform and sends it as
     * POST_LOG for the current binder. A JSON error leaves the array empty, and the request is
     * still sent. Failures are only logged locally, so logging never reaches the caller.
     */
    private void postLog(String tag, String message) {
        final JsonRequest req = new JsonRequest("POST_LOG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        JSONArray logs = new JSONArray();
        try {
            JSONObject log = new JSONObject();
            log.put("platform", "Android");
            log.put("message", new ServerLogObject(tag, message).toString());

            logs.put(log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        req.addDataItem("log", logs);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess() == false) {
                    Log.e(logTag, "postServerLog->onResponse error=" + response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Post a server log.
     *
     */
    @MainThread
    @Override
    synchronized public void postServerLog(final String tag, final String message) {
        // Without an SDK or a binder id there is no target, so messages before a session is parsed
        // are dropped without posting.
        if (binderSdk == null || TextUtils.isEmpty(binderId)) {
            Log.e(logTag, "postServerLog isdk is invalid!");
            return;
        }
        if(!serverLogPolicy.isServerLogEnabled()) {
            return;
        }

        // Calls postLog directly on the main thread; from any other thread the call is queued on
        // mainHandler with the same tag and message.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            postLog(tag, message);
        } else {
            mainHandler.post(new Runnable() {
                public void run() {
                    postLog(tag, message);
                }
            });
        }
    }

    /**
     * Sends START_MEET built from the config, adding optional fields only when non-empty and
     * passing feature switches as tags with string values. On success the session is parsed, the
     * callback receives the meet key and only then are events and chat subscribed, so the callback
     * runs before those subscriptions exist.
     */
    @Override
    public void startMeet(MxSessionProvider.MxSessionConfig config, final Interactor.Callback<String> callback) {
        Log.d(logTag, "startMeet topic=" + config.topic + " meetBinderId=" + config.meetBinderId
                + " originalBinderId=" + config.originalBinderId);
        JsonRequest req = new JsonRequest("START_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(config.topic)) {
            req.addDataItem("topic", config.topic);
        }
        if (!TextUtils.isEmpty(config.originalBinderId)) {
            req.addDataItem("original_board_id", config.originalBinderId);
        }
        if (!TextUtils.isEmpty(config.meetBinderId)) {
            req.addDataItem(BOARD_ID, config.meetBinderId);
        }
        req.addDataItem("auto_recording", config.autoRecordEnabled);
        req.addDataItem("is_flexible", Boolean.TRUE);

        List<JSONObject> tags = new ArrayList<>();
        try {
            // Audio and UC calls share one tag whose value is the string true; isUCMeet looks for
            // the same key and value.
            if (config.isAudioCall || config.isUCCall) {
                Log.d(logTag, "startMeet: call enabled");
                JSONObject tag = new JSONObject();
                tag.put("key", "API_MXCallFlag");
                tag.put("value", Boolean.TRUE.toString());
                tags.add(tag);
            }
            if (config.allVideoOn) {
                JSONObject tag = new JSONObject();
                tag.put("key", "API_all_video_on");
                tag.put("value", "1");
                tags.add(tag);
            }
            if (config.hostVideoOn) {
                JSONObject tag = new JSONObject();
                tag.put("key", "API_host_video_on");
                tag.put("value", "1");
                tags.add(tag);
            }
            if (config.participantVideoOn) {
                JSONObject tag = new JSONObject();
                tag.put("key", "API_participant_video_on");
                tag.put("value", "1");
                tags.add(tag);
            }
            if (config.hostMuteParticipantOn) {
                JSONObject tag = new JSONObject();
                tag.put("key", "API_mute_participants_upon_entry");
                tag.put("value", "1");
                tags.add(tag);
            }
            // The video-disabled tag is added only when no meeting binder id is given, that is,
            // when a new meeting binder is requested.
            if (config.isVideoDisabled && TextUtils.isEmpty(config.meetBinderId)) {
                Log.d(logTag, "startMeet: video disabled");
                JSONObject tag = new JSONObject();
                tag.put("key", "API_disable_video");
                tag.put("value", "1");
                tags.add(tag);
            }
            Log.d(logTag, "startMeet: set recording control");
            // The recording-control tag is always added with 1 or 0, so unless a JSON error
            // interrupts the block the tags list is non-empty and is sent.
            JSONObject recordingTag = new JSONObject();
            recordingTag.put("key", "API_sdk_hide_recording_ctrl");
            recordingTag.put("value", config.hideRecordingCtrl ? "1" : "0");
            tags.add(recordingTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(logTag, "startMeet: tags={}", tags);
        if (!tags.isEmpty()) {
            req.addDataItem("tags", tags);
        }
        UserBinder personalRoom = config.personalRoom;
        // A personal room supplies its session key as meet_key.
        if (personalRoom != null) {
            req.addDataItem(MEET_KEY, personalRoom.getSessionKey());
        }
        req.addDataItem("iscall", config.isUCCall);
        req.addDataItem("is_restart", config.isRestart);
        Log.d(logTag, "startMeet(), request=" + req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                // Three outcomes: success parses the session and subscribes; a finished failure
                // passes the error code and description to the callback; anything else is pending
                // and is only logged, leaving the callback uncalled for that response.
                if (response.isRequestSuccess()) {
                    parseSession(response.getDatas());
                    if (callback != null) {
                        callback.onCompleted(meetKey);
                    }
                    subscribeAll();
                } else if (response.isRequestDone()) {
                    int errorCode = response.getErrorCode();
                    String errorDescription = response.getErrorDescription();
                    Log.e(logTag, "startMeet, OnResponse = " + errorCode + " desc=" + errorDescription);
                    if (callback != null) {
                        callback.onError(errorCode, errorDescription);
                    }
                } else {
                    Log.e(logTag, "startMeet, OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }

    /**
     * Adds only the non-empty fields, then looks up the user's binder for this meet key and hands
     * the JOIN_MEET request and the caller's callback to QueryMeetCallback. An empty session id
     * makes queryMeet return without sending, so in that case the callback is never called.
     */
    @Override
    public void joinMeet(String sessionId, String rosterName, String rosterEmail, @Nullable String password,
                         Interactor.Callback<String> callback) {
        Log.d(logTag, "joinMeet sessionId=" + sessionId);
        JsonRequest req = new JsonRequest("JOIN_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(sessionId)) {
            req.addDataItem(MEET_KEY, sessionId);
        }
        if (!TextUtils.isEmpty(rosterName)) {
            req.addDataItem("my_roster_name", rosterName);
        }
        if (!TextUtils.isEmpty(rosterEmail)) {
            req.addDataItem("my_roster_email", rosterEmail);
        }
        if (!TextUtils.isEmpty(password)) {
            req.addDataItem("password", password);
        }
        queryMeet(sessionId, new QueryMeetCallback(this, req, callback));
    }

    /**
     * Sends a prepared JOIN_MEET request and finishes the same way as startMeet: parse, callback
     * with the meet key, then subscribe events and chat; pending responses are only logged.
     */
    public void joinMeet(JsonRequest req, final Interactor.Callback<String> callback) {
        Log.d(logTag, "request==" + req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    parseSession(response.getDatas());
                    if (callback != null) {
                        callback.onCompleted(meetKey);
                    }
                    subscribeAll();
                } else if (response.isRequestDone()) {
                    int errorCode = response.getErrorCode();
                    String errorDescription = response.getErrorDescription();
                    Log.e(logTag, "joinMeet OnResponse = " + errorCode + " desc=" + errorDescription);
                    if (callback != null) {
                        callback.onError(errorCode, errorDescription);
                    }
                } else {
                    Log.e(logTag, "joinMeet OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }

    /**
     * Any response that is a success or still pending completes the callback with true, so
     * completion can come before the server finishes; only a finished failure reports an error.
     * With no meet key the callback completes at once without a request.
     */
    @Override
    public void leaveMeet(final Interactor.Callback<Boolean> callback) {
        postServerLog(logTag, "leaveMeet mSessionId=" + meetKey);
        if (!TextUtils.isEmpty(meetKey)) {
            JsonRequest req = new JsonRequest("LEAVE_MEET");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem(MEET_KEY, meetKey);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String s) {
                    if (!response.isRequestSuccess() && !response.isRequestPending()) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    } else {
                        callback.onCompleted(Boolean.TRUE);
                    }
                }
            });
        } else if (callback != null) {
            callback.onCompleted(Boolean.TRUE);
        } else {
            Log.w(logTag, "leaveMeet mSessionId is null!");
        }
    }

    /**
     * Intermediate responses are skipped and only the final one is reported. With no meet key
     * nothing is sent and the callback is never called.
     */
    @Override
    public void endMeet(final Interactor.Callback<Boolean> callback) {
        if (!TextUtils.isEmpty(meetKey)) {
            JsonRequest req = new JsonRequest("END_MEET");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem(MEET_KEY, meetKey);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String s) {
                    if (!response.isRequestDone()) {
                        return;
                    }
                    if (response.isRequestSuccess()) {
                        callback.onCompleted(Boolean.TRUE);
                    } else {
                        Log.w(logTag, "endMeet response=" + response.toString());
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            });
        }
    }

    /**
     * Returns without calling the callback when no binder id is known. Only the SUCCESS code type
     * counts as success; any other answer, pending ones included, reaches onError.
     */
    @Override
    public void switchToMeet(final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(binderId)) {
            Log.w(logTag, "switchToMeet: no binder id!");
            return;
        }
        logMessage("switchToMeet()");
        JsonRequest req = new JsonRequest("UPDATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("iscall", Boolean.FALSE);
        Log.d(logTag, "switchToMeet(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    logMessage("switchToMeet() success!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logMessage("switchToMeet() failed!");
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Failures are also posted to the server log with the page id and error description before the
     * callback's onError.
     */
    @Override
    public void switchToPage(final String pageId, final Interactor.Callback<Void> callback) {
        logMessage("switchToPage pageId=" + pageId);
        JsonRequest req = new JsonRequest("SWITCH_PAGE");
        req.setObjectId(binderId);
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("page_id", pageId);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    Log.e(logTag, "switchToPage to " + pageId + " failed");
                    logMessage("switchToPage failed pageId=" + pageId + " error=" + response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The participant must be a SessionRoster, since its roster id from getId is what the request
     * carries. Unlike most methods here, the callback is called without a null check.
     */
    @Override
    public void setPresenterTo(final Participant participant, final Interactor.Callback<Boolean> callback) {
        logMessage("setPresenterTo participant=" + participant);
        JsonRequest req = new JsonRequest("SET_PRESENTER");
        req.setObjectId(binderId);
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("roster_id", ((SessionRoster) participant).getId());
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(Boolean.TRUE);
                } else {
                    Log.e(logTag, "setPresenterTo failed to set presenter to " + ((SessionRoster) participant).getEmail());
                    logMessage("setPresenterTo error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * With grabOnIdle the GRAB_ON_IDLE flag is added. It depends on getMyRoster, so a session must
     * already be parsed.
     */
    @Override
    public void setPresenterToSelf(boolean grabOnIdle, final Interactor.Callback<Boolean> callback) {
        logMessage("setPresenterTo participant=" + getMyRoster());
        JsonRequest req = new JsonRequest("SET_PRESENTER");
        req.setObjectId(binderId);
        req.setRequestId(UUID.randomUUID().toString());
        if (grabOnIdle) {
            req.addDataItem("GRAB_ON_IDLE", Boolean.TRUE);
        }
        req.addDataItem("roster_id", ((SessionRoster) getMyRoster()).getId());
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(Boolean.TRUE);
                } else {
                    Log.e(logTag, "setPresenterTo failed to set presenter to "
                            + ((SessionRoster) getMyRoster()).getEmail());
                    logMessage("setPresenterTo error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Same pattern as setPresenterTo, with SET_HOST; the participant must be a SessionRoster and
     * the callback is called without a null check.
     */
    @Override
    public void setHostTo(final Participant participant, final Interactor.Callback<Boolean> callback) {
        logMessage("setHostTo participant=" + participant);
        JsonRequest req = new JsonRequest("SET_HOST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("roster_id", ((SessionRoster) participant).getId());
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(Boolean.TRUE);
                } else {
                    Log.e(logTag, "setHostTo failed to set host to " + ((SessionRoster) participant).getEmail());
                    logMessage("setHostTo failed error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * RECLAIM_HOST carries no roster id; only the binder is named.
     */
    @Override
    public void reclaimHost(final Interactor.Callback<Boolean> callback) {
        logMessage("reclaimHost ");
        JsonRequest req = new JsonRequest("RECLAIM_HOST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(Boolean.TRUE);
                } else {
                    Log.e(logTag, "reclaimHost: failed with error=" + response.getErrorDescription());
                    logMessage("reclaimHost failed with error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * The first roster becomes the request's item id and the second goes in roster_id. If either
     * is null, nothing is sent and the callback gets error code 0 with a null message.
     */
    @Override
    public void sameUser(SessionRoster roster, SessionRoster otherRoster, final Interactor.Callback<Void> callback) {
        if (roster != null && otherRoster != null) {
            JsonRequest req = new JsonRequest("MATCH_ROSTER");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderId);
            req.setItemId(roster.getId());
            req.addDataItem("roster_id", otherRoster.getId());
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String s) {
                    if (response.isRequestSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
            return;
        }
        if (callback != null) {
            callback.onError(0, null);
        }
    }

    /**
     * Reflects the latest audio-conference callback: false until started, false again after ended.
     */
    @Override
    public boolean isAudioConfReady() {
        return audioConfReady;
    }

    @Override
    public boolean isVideoConfReady() {
        return videoConfReady;
    }

    @Override
    public boolean isScreenShareConfReady() {
        return screenShareConfReady;
    }

    /**
     * Read from the binder's is_presenter property on every call; false when no SDK has been
     * supplied. updateServerLogPolicy and onSubscribeEvent both depend on it.
     */
    @Override
    public boolean isPresenter() {
        if (this.binderSdk == null) {
            return false;
        }
        boolean eIsPresenter = this.binderSdk.getPropertyBoolValue(this.binderId,
                null,
                "is_presenter");
        Log.d(logTag, "isPresenter() isPresenter=" + eIsPresenter);
        return eIsPresenter;
    }

    /**
     * Read from the binder's is_host property; false when no SDK has been supplied.
     */
    @Override
    public boolean isHost() {
        if (this.binderSdk == null) {
            return false;
        }
        boolean eIsPresenter = this.binderSdk.getPropertyBoolValue(this.binderId,
                null,
                "is_host");

        return eIsPresenter;
    }

    @Override
    public boolean isFlexible() {
        if (this.binderSdk == null) {
            return false;
        }

        return this.binderSdk.getPropertyBoolValue(this.binderId,
                null,
                "is_flexible");
    }

    /**
     * Requests the binder's tags and sets the result when a tag named API_MXCallFlag has the value
     * true, the tag startMeet adds for audio and UC calls. The value is read from the
     * AtomicBoolean as soon as sendRequest returns.
     */
    @Override
    public boolean isUCMeet() {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("property", "tags");

        final AtomicBoolean result = new AtomicBoolean(false);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqID) {
                if (response.isRequestSuccess()) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        ArrayList<JsonResponseData> tags = data.datasWithKey("tags");
                        if (tags != null) {
                            for(JsonResponseData tag : tags) {
                                BinderTag binderTag = new BinderTag();
                                binderTag.setId(tag.stringValueWithKey("id"));
                                binderTag.setObjectId(binderId);
                                if("API_MXCallFlag".equals(binderTag.getName()) &&
                                        Boolean.valueOf(Boolean.TRUE).toString().equals(binderTag.getValue())) {
                                    result.set(true);
                                }
                            }
                        }
                    }
                }
            }
        });

        return result.get();
    }

    /**
     * Reuses the cached presenter object while its participant id equals the presenter_roster
     * property; otherwise it builds a new SessionRoster from that value, without adding it to
     * participantsById.
     */
    @Override
    public Participant getPresenter() {
        if (this.binderSdk == null) {
            return null;
        }
        String presenterRosterId = binderSdk.getPropertyStringValue(binderId, null,
                "presenter_roster");

        if (presenterRoster == null || !StringUtils.equals(presenterRoster.getParticipantId(), presenterRosterId)) {
            presenterRoster = new SessionRoster(binderSdk, binderId, presenterRosterId);
        }
        return presenterRoster;
    }

    /**
     * Linear search that returns the first participant whose SSRC matches, or null; each
     * participant must be a SessionRoster for the cast.
     */
    @Override
    public Participant getParticipantBySSRC(long SSRC) {
        Participant roster;
        for(Participant participant : participantsById.values()) {
            roster = participant;
            if(((SessionRoster) roster).getSsrc() == SSRC) {
                return roster;
            }
        }
        return null;
    }

    /**
     * The argument is used directly as a participantsById key, and that map is keyed by
     * participant id.
     */
    @Override
    public Participant getParticipantByRosterId(String rosterId) {
        return participantsById.get(rosterId);
    }

    /**
     * Returns the recorded page only while allPages still contains an equal page, so a deleted or
     * pruned shared page yields null.
     */
    @Override
    public BinderPage getLastSharedPage() {
        if (lastSharedPage == null) {
            // do nothing
        } else {
            for (EntityBase page : allPages) {
                if (lastSharedPage.equals(page)) {
                    return lastSharedPage;
                }
            }
        }
        return null;
    }

    /**
     * Reads page_share_sharing_page and returns the cached page for it. An unknown id gets a bare
     * BinderPage that is cached in pagesById, but not in allPages, so repeated calls share one
     * object.
     */
    @Override
    public BinderPage getSharingPage() {
        if(binderSdk == null || binderId == null) {
            return null;
        }

        String sharedPageId =  binderSdk.getPropertyStringValue(binderId, null,
                "page_share_sharing_page");

        if(StringUtils.isNotEmpty(sharedPageId)) {
            BinderPage sharedPage = pagesById.get(sharedPageId);
            if(sharedPage == null) {
                sharedPage = new BinderPage();
                sharedPage.setObjectId(binderId);
                sharedPage.setId(sharedPageId);
                pagesById.put(sharedPageId, sharedPage);
            }
            return sharedPage;
        } else {
            return null;
        }
    }

    /**
     * Null id gives null; otherwise only pages already in pagesById are found.
     */
    @Override
    public BinderPage getPageById(String pageId) {
        if(pageId == null) {
            return null;
        }
        return pagesById.get(pageId);
    }

    /**
     * 0 when no SDK has been supplied, otherwise the binder's recording_status property.
     */
    @Override
    public int getRecordingState() {
        if(this.binderSdk == null) {
            return 0;
        }

        return binderSdk.getPropertyIntValue(binderId, null, "recording_status");
    }

    /**
     * Completes with the url field of the response, or with null when the response has no data;
     * failures are also posted to the server log.
     */
    @Override
    public void fetchRecordingUrl(final Interactor.Callback<String> callback) {
        logMessage("fetchRecordingUrl");
        final JsonRequest req = new JsonRequest("GET_MEET_RECORDING_PUBLIC_URL");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addOptionItem("supress_feed", true);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    String recordUrl = null;
                    JsonResponseData dataResp = response.getDatas();
                    if (dataResp != null) {
                        recordUrl = dataResp.stringValueWithKey("url");
                    }
                    if (callback != null) {
                        callback.onCompleted(recordUrl);
                    }
                } else {
                    logMessage("fetchRecordingUrl failed with error=" + response.getErrorDescription());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Resolves the myself_roster item id, then that item's id property, and looks the result up in
     * participantsById. If it is missing, a SessionRoster is built from the item id and stored
     * under the participant id, so later roster pushes for this client find it.
     */
    @Override
    public Participant getMyRoster() {
        if (binderId == null) {
            Log.e(logTag, "getMyRoster, Meet isn't initialized!");
            return null;
        }

        String rosterItemId = binderSdk.getPropertyStringValue(binderId, "",
                "myself_roster");

        String participantId = binderSdk.getPropertyStringValue(binderId, rosterItemId, "id");
        myRoster = (SessionRoster) participantsById.get(participantId);
        if (myRoster == null) {
            Log.w(logTag, "getMyRoster, don't find the roster, create new one!");
            myRoster = new SessionRoster(binderSdk, binderId, rosterItemId);
            participantsById.put(participantId, myRoster);
        }

        return myRoster;
    }

    /**
     * Null before a session is parsed; otherwise the page_share_actor_id property as stored by the
     * SDK.
     */
    @Override
    public String getMeetShareActionRosterId() {
        if (binderId == null) {
            Log.e(logTag, "getMeetShareActionRoster, Meet isn't initialized!");
            return null;
        }

        String rosterId = binderSdk.getPropertyStringValue(binderId, "", "page_share_actor_id");
        return rosterId;
    }

    /**
     * Works like getMyRoster, but returns null when no host is set, and a host missing from
     * participantsById is created without being stored.
     */
    @Override
    public Participant getHostRoster() {
        if (binderId == null) {
            Log.e(logTag, "getHostRoster, Meet isn't initialized!");
            return null;
        }

        String hostRosterId = binderSdk.getPropertyStringValue(binderId, "",
                "host_roster");

        if (TextUtils.isEmpty(hostRosterId)) {
            return null;
        }

        String participantId = binderSdk.getPropertyStringValue(binderId, hostRosterId, "id");
        Participant host = participantsById.get(participantId);
        if (host == null) {
            Log.w(logTag, "getHostRoster, don't find the roster, create new one!");
            host = new SessionRoster(binderSdk, binderId, hostRosterId);
        }
        return host;
    }

    /**
     * Returns a new list, so changes to it do not touch participantsById.
     */
    @Override
    public List<Participant> getParticipants() {
        return new ArrayList<>(participantsById.values());
    }

    /**
     * Empty string, not null, when no SDK or binder id is known.
     */
    @Override
    public String getSessionTopic() {
        String topic = "";
        if (binderSdk != null && !TextUtils.isEmpty(binderId)) {
            topic = binderSdk.getPropertyStringValue(binderId, "",
                    "topic");
        }
        return topic;
    }

    @Override
    public String getSessionKey() {
        return meetKey;
    }

    @Override
    public String getBinderId() {
        return binderId;
    }

    /**
     * Builds a UserBinder from the user_board property, owned by the current user id; null when
     * the property is empty.
     */
    @Override
    public UserBinder getUserBinder() {
        UserBinder userBinder = null;
        String userBoardId = binderSdk.getPropertyStringValue(binderId, "",
                "user_board");
        if (!StringUtils.isEmpty(userBoardId)) {
            userBinder = new UserBinder();
            userBinder.setId(userBoardId);
            userBinder.setObjectId(binderSdk.getUserId());
        }
        return userBinder;
    }

    /**
     * True as soon as any cached page has the desktop-share page type; only pages in pagesById are
     * checked.
     */
    @Override
    public boolean hasDSPage() {
        boolean hasDS = false;
        for (BinderPage page : pagesById.values()) {
            if (page.getType() == Constants.BinderPageType.PAGE_TYPE_DESKTOPSHARE) {
                hasDS = true;
                break;
            }
        }
        return hasDS;
    }

    /**
     * Without an SDK it completes at once and sends nothing. Failures are posted to the server log
     * with code and description before the callback's onError.
     */
    @Override
    public void stopPageSharing(final Interactor.Callback<Void> callback) {
        logMessage("stopPageSharing mSdk=" + binderSdk);

        if (binderSdk == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        final JsonRequest req = new JsonRequest("STOP_PAGE_SHARING");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logMessage("stopPageSharing failed with error=" + response.getErrorDescription() +
                    " errorCode=" + response.getErrorCode());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * True only when page sharing is on, a sharing page exists, that page is not screen share and
     * co-browsing is off. The success case also records the page as lastSharedPage, so this query
     * changes state.
     */
    @Override
    public boolean isFileShareStarted() {
        if(!isPageSwitched()) {
            return false;
        }
        BinderPage currentPage = getSharingPage();
        if(currentPage == null) {
            return false;
        } else if(currentPage.isScreenShare()) {
            return false;
        }

        if(isCoBrowsing()){
            return false;
        }

        lastSharedPage = currentPage;
        return true;
    }

    /**
     * Compares the session_video_status property with 10; every other value counts as not started.
     */
    @Override
    public boolean isVideoStarted() {
        long status = this.binderSdk.getPropertyLongValue(binderId, null, "session_video_status");
        Log.d(logTag, "isOtherVideoStarted, binderId={}, status={}",binderId, status);

        return status == 10L;
    }

    /**
     * Unlike checkVideoAudioStatus, this includes this client's own roster, so its own VoIP or
     * dial-in status alone makes the answer true.
     */
    @Override
    public boolean isAudioStarted() {
        boolean audioStarted = false;
        for(Participant participant : participantsById.values()) {
            if(participant.getVoipStatus() != Participant.VoipStatus.None ||
                    participant.getCallInStatus() != Participant.CallInStatus.None) {
                audioStarted = true;
                break;
            }
        }
        return audioStarted;
    }

    /**
     * True after the first non-empty comments list arrived; never reset.
     */
    @Override
    public boolean isChatStarted() {
        return chatStarted;
    }

    /**
     * This and isCoBrowseStarted split a shared screen-share page by the co-browsing property, so
     * while such a page is shared exactly one of the two is true.
     */
    @Override
    public boolean isScreenShareStarted() {
        if(!isPageSwitched()) {
            return false;
        }
        BinderPage currentPage = getSharingPage();
        if(currentPage == null) {
            return false;
        }

        return currentPage.isScreenShare() && !isCoBrowsing();
    }

    @Override
    public boolean isCoBrowseStarted() {
        if(!isPageSwitched()) {
            return false;
        }
        BinderPage currentPage = getSharingPage();
        if(currentPage == null) {
            return false;
        }

        return currentPage.isScreenShare() && isCoBrowsing();
    }

    /**
     *
     * @return true: switched, false not switched, there isn't sharing page
     */
    @Override
    public boolean isPageSwitched() {
        // Without an SDK or a binder id there is no sharing state, so the answer is false;
        // isFileShareStarted, isScreenShareStarted and isCoBrowseStarted all check this first.
        if (binderSdk == null || TextUtils.isEmpty(binderId)) {
            return false;
        }

        boolean isPageSwitched= this.binderSdk.getPropertyBoolValue(this.binderId, null, "page_share_is_started");
        Log.d(logTag, "isPageSwitched switched=" + isPageSwitched);
        return isPageSwitched;
    }

    /**
     * Reads the is_locked property; the SDK must already be set, since there is no null check.
     */
    @Override
    public boolean isMeetLocked() {
        return binderSdk.getPropertyBoolValue(binderId, "", "is_locked");
    }

    /**
     * Adds each list only when non-empty. Cross-org ids become one map per org with org_id and
     * unique_ids; example: {orgA: [u1, u2]} becomes [{org_id: orgA, unique_ids: [u1, u2]}].
     */
    @Override
    public void inviteToMeet(@Nullable List<String> phoneNums, List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> teamIds, Map<String, List<String>> crossOrgUniqueIds, String version, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("MEET_INVITE_IN_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        if (!CollectionUtil.isEmpty(phoneNums)) {
            req.addDataItem("phone_nums", phoneNums);
        }

        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }

        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            Iterator<String> iterator = crossOrgUniqueIds.keySet().iterator();
            List<Map<String, Object>> crossOrgUniqueIdList = new ArrayList<>();
            while (iterator.hasNext()) {
                String orgId = iterator.next();
                Map<String, Object> unique = new HashMap<>();
                unique.put("org_id", orgId);
                unique.put("unique_ids", crossOrgUniqueIds.get(orgId));
                crossOrgUniqueIdList.add(unique);
            }

            // Below KitKat the cross-org list is sent as a JSON string produced by JsonHelper,
            // otherwise as a structured list.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                req.addDataItem("cross_org_unique_ids", JsonHelper.stringify(crossOrgUniqueIdList));
            } else {
                req.addDataItem("cross_org_unique_ids", crossOrgUniqueIdList);
            }
        }

        logMessage("inviteToMeet(), req = " + req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    logMessage("inviteToMeet(), success");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    logMessage("inviteToMeet(), failed with error=" + response.getErrorDescription() +
                    " errorCode=" + response.getErrorCode());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Needs a shared screen-share page and returns without calling the callback when there is
     * none. It sends that page's id and the status's numeric value. Pending responses are ignored,
     * and a finished failure with no callback is only logged.
     */
    @Override
    public void setDesktopShareStatus(MxScreenShareProvider.ScreenShareStatus status, final Interactor.Callback<Void> callback) {
        Log.w(logTag, "setDesktopShareStatus state=" + status);
        logMessage("setDesktopShareStatus state=" + status);

        BinderPage sharingPage = getSharingPage();
        if (sharingPage == null || !sharingPage.isScreenShare()) {
            Log.e(logTag, "setDesktopShareStatus mDSPage is null!");
            logMessage("setDesktopShareStatus there isn't screenshare page");
            return;
        }

        JsonRequest req = new JsonRequest("SET_DESKTOP_SHARING_STATE");
        req.setObjectId(getBinderId());
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("page_id", sharingPage.getId());
        req.addDataItem("state", status.getValue());

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (response.isRequestDone()) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    } else {
                        logMessage("setDesktopShareStatus fail to set state=" + response);
                        Log.e(logTag, "setDesktopShareStatus fail to set state=" + response);
                    }
                }
            }
        });
    }

    /**
     * When nothing screen-shared is being shown, it completes at once. Otherwise it sets the
     * desktop share state to Stopped and relays that outcome; setDesktopShareStatus looks up the
     * sharing page again.
     */
    @Override
    public void stopScreenSharing(final Interactor.Callback<Void> callback) {
        Log.w(logTag, "stopScreenSharing isPresetner=" + isPresenter());
        postServerLog(logTag, "stopScreenSharing isPresetner=" + isPresenter());
        BinderPage sharingPage = getSharingPage();
        if (sharingPage == null || !sharingPage.isScreenShare()) {
            if(callback != null) {
                callback.onCompleted(null);
            }
            postServerLog(logTag, "stopScreenSharing not sharing page");
            return;
        }

        setDesktopShareStatus(MxScreenShareProvider.ScreenShareStatus.Stopped, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void unused) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errCode, errorMsg);
                }
            }
        });
    }

    /**
     * Handles the files subscription snapshot. A null response returns without calling the
     * callback; otherwise all three caches are cleared first, even for an error response, and then
     * rebuilt. The result list holds, per file in order, each of its pages, or the file itself
     * when it has none.
     */
    private void handlePagesResponse(JsonResponse response, Interactor.Callback<List<EntityBase>> callback){
        Log.w(logTag, "handlePagesResponse response=" + response);
        logMessage("handlePagesResponse response=" + response);
        if (response == null) {
            Log.w(logTag, "handlePagesResponse()" + ", no response content!");
            return;
        }

        allPages.clear();
        pagesById.clear();
        filesById.clear();
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<EntityBase> pages = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if(data != null) {
                ArrayList<JsonResponseData> bfs = data.datasWithKey("files");
                if (bfs == null) {
                    // do nothing
                } else {
                    for (JsonResponseData bf : bfs) {
                        String fileId = bf.stringValueWithKey("id");
                        BinderFile binderFile = filesById.get(fileId);
                        if (binderFile == null) {
                            binderFile = new BinderFile();
                            binderFile.setId(fileId);
                            binderFile.setObjectId(binderId);
                            filesById.put(fileId, binderFile);
                        }
                        ArrayList<JsonResponseData> pgs = bf.datasWithKey("pages");
                        if (pgs == null || pgs.isEmpty()) {
                            // A file without pages stands in for itself, so the list handed to the
                            // callback mixes BinderFile and BinderPage entries.
                            pages.add(binderFile);
                            continue;
                        }
                        for (JsonResponseData pg : pgs) {
                            String pageId = pg.stringValueWithKey("id");
                            BinderPage binderPage = pagesById.get(pageId);
                            if (binderPage == null) {
                                binderPage = new BinderPage();
                                binderPage.setId(pageId);
                                binderPage.setObjectId(binderId);
                                pagesById.put(pageId, binderPage);
                                allPages.add(binderPage);
                            }
                            pages.add(binderPage);
                        }
                    }
                    // Runs after every page is cached so that only the newest screen-share page
                    // stays in the caches and in the result list.
                    removeOverduePages(pages);
                }
            }
            if (callback != null) {
                callback.onCompleted(pages);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sorts each pushed file entry by operation into created, updated or deleted files and pages,
     * then applies and announces each non-empty group in a fixed order: file creations, file
     * updates, file deletions, page creations, page deletions. Non-success responses are ignored.
     */
    private void handlePagesUpdate(JsonResponse response) {
        Log.d(logTag, "handlePagesUpdate response=" + response);
        if (response == null) {
            Log.w(logTag, "handlePagesResponse()" + ", no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFile> createdFiles = new ArrayList<>();
            List<BinderFile> updatedFiles = new ArrayList<>();
            List<BinderFile> deletedFiles = new ArrayList<>();
            List<BinderPage> createdPages = new ArrayList<>();
            List<BinderPage> updatedPages = new ArrayList<>();
            List<BinderPage> deletedPages = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if(data != null) {
                ArrayList<JsonResponseData> bfs = data.datasWithKey("files");
                if (bfs == null) {
                    // do nothing
                } else {
                    for (JsonResponseData bf : bfs) {
                        String fileId = bf.stringValueWithKey("id");
                        String operation = bf.stringValueWithKey("operation");
                        JsonResponseData event = bf.dataWithKey("event");

                        BinderFile binderFile;
                        // ADD reuses a cached file if present; storing it is left to
                        // onFilesCreated.
                        if("ADD".equals(operation)) {
                            binderFile = filesById.get(fileId);
                            if (binderFile == null) {
                                binderFile = new BinderFile();
                                binderFile.setId(fileId);
                                binderFile.setObjectId(binderId);
                            }
                            createdFiles.add(binderFile);
                        } else if("UPDATE".equals(operation)) {
                            binderFile = filesById.get(fileId);
                            if (binderFile != null) {
                                if(event != null) {
                                    String eventName = event.stringValueWithKey("name");
                                    if("FILE_UPLOAD".equals(eventName)) {
                                        String status = event.stringValueWithKey("upload_status");
                                        if("UPLOADING".equals(status)) {
                                            // The progress value arrives as a double and is stored
                                            // as a float.
                                            float progress = (float) event.doubleValueWithKey("progress");
                                            binderFile.setConvertStatus(10);
                                            binderFile.setFileUploadProgress(progress);
                                        } else if("DONE".equals(status)) {
                                            binderFile.setConvertStatus(30);
                                            binderFile.setFileUploadProgress(100);
                                        } else if("ERROR".equals(status)) {
                                            binderFile.setConvertStatus(40);
                                        } else if("CONVERT_FAILED".equals(status)) {
                                            // skip this
                                        } else if("CONVERT_INVALID_PASSWORD".equals(status)) {
                                        }
                                    } else if("FILE_CONVERT_STATUS_CHANGED".equals(eventName)) {
                                        int fileConvertStatus = event.intValueWithKey("file_convert_status");
                                        if(fileConvertStatus >= Constants.BinderResourceStatus.BOARD_RESOURCE_STATUS_CONVERT_FAILED) {
                                            notifyFileConvertFailed(binderFile);
                                        }
                                    }
                                }
                                updatedFiles.add(binderFile);
                            }
                        } else if("DELETE".equals(operation)) {
                            // DELETE removes the file from the cache at once, so onFilesDeleted's
                            // own removal later finds nothing.
                            binderFile = filesById.remove(fileId);
                            if (binderFile != null) {
                                deletedFiles.add(binderFile);
                            }
                        } else if("PAGE_CREATE".equals(operation)) {
                            // A PAGE_CREATE for a page already cached is ignored, so a repeated
                            // push produces no duplicate entry.
                            String pageId = bf.stringValueWithKey("page_id");
                            BinderPage binderPage = pagesById.get(pageId);
                            if (binderPage == null) {
                                binderPage = new BinderPage();
                                binderPage.setId(pageId);
                                binderPage.setObjectId(binderId);
                                createdPages.add(binderPage);
                            }
                        } else if("PAGE_UPDATE".equals(operation)) {
                            String pageId = bf.stringValueWithKey("page_id");
                            BinderPage binderPage = pagesById.get(pageId);
                            if (binderPage != null) {
                                updatedPages.add(binderPage);
                            }
                        } else if("PAGE_DELETE".equals(operation)) {
                            String pageId = bf.stringValueWithKey("page_id");
                            BinderPage binderPage = pagesById.get(pageId);
                            if (binderPage != null) {
                                deletedPages.add(binderPage);
                            }
                        }
                    }
                }
            }

            if(!createdFiles.isEmpty()){
                onFilesCreated(createdFiles);
            }

            if(!updatedFiles.isEmpty()){
                onFilesUpdated(updatedFiles);
            }

            if(!deletedFiles.isEmpty()){
                onFilesDeleted(deletedFiles);
            }

            if(!createdPages.isEmpty()){
                onPagesCreated(createdPages);
            }

            if(!deletedPages.isEmpty()){
                onPagesDeleted(deletedPages);
            }
        }
    }

    /**
     * Sets the file to the same convert status as the ERROR upload branch and tells every
     * file/page listener, even when the file is null.
     */
    private void notifyFileConvertFailed(BinderFile file) {
        Log.d(logTag, "notifyFileConvertFailed, file={}", file);
        if(file != null) {
            file.setConvertStatus(40);
        }

        for(OnFilePageEventListener listener : filePageEventListeners) {
            listener.onFileConvertFailed(file);
        }
    }

    /**
     * Replaces any earlier files subscription. The listener is registered before the request is
     * sent, so it is in place when the first answer arrives. The snapshot goes to
     * handlePagesResponse with the caller's callback, and every later push goes to
     * handlePagesUpdate.
     */
    @Override
    public void retrievePages(final Interactor.Callback<List<EntityBase>> callback) {
        postServerLog(logTag, "retrievePages");
        unsubscribePages();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        pagesSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(pagesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String s) {
                handlePagesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String s) {
                handlePagesUpdate(response);
            }
        });

        req.setRequestId(pagesSubscribeId);
        req.setObjectId(binderId);
        req.setSubscribe(true);
        req.addFilter("is_load_pages");
        req.addDataItem("property", "files");
        Log.d(logTag, "retrievePages(), req=" + req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Sends one DELETE_FILE for all given ids, silent when the binder has notifications off; an
     * empty list returns without calling the callback. This method does not touch filesById;
     * removal happens when a DELETE push reaches handlePagesUpdate.
     */
    @Override
    public void deleteFiles(@NonNull List<BinderFile> files, final Interactor.Callback<Void> callback) {
        if (files == null || files.isEmpty()) {
            Log.w(logTag, "deleteFiles(), <files> cannot be empty");
            return;
        }

        postServerLog(logTag, "deleteFiles files=" + files);
        JsonRequest req = new JsonRequest("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        if (binderSdk.isSendNotificationOff(binderId)) {
            req.setSilent(true);
        }
        List<String> fileIds = new ArrayList<>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }

        req.addDataItem("files", fileIds);
        Log.d(logTag, "deleteFiles(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    postServerLog(logTag, "deleteFiles with error=" + response);
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Logs before the null check, so even rejected calls appear in the server log; a null page
     * returns without calling the callback.
     */
    public void deletePage(BinderPage page, final Interactor.Callback<Void> callback) {
        postServerLog(logTag, "deletePage page=" + page);
        if (page == null) {
            Log.w(logTag, "deletePage(), <page> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_DELETE_PAEG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        req.addDataItem("pages", Arrays.asList(page.getId()));
        if (binderSdk.isSendNotificationOff(binderId)) {
            req.setSilent(true);
        }
        Log.d(logTag, "deletePage(), req=" + req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    postServerLog(logTag, "deletePage with error=" + response);
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Returns the live list, not a copy.
     */
    @Override
    public List<EntityBase> getAllPages() {
        return allPages;
    }

    /**
     * A copy, in first-stored order because filesById is a LinkedHashMap.
     */
    @Override
    public List<BinderFile> getAllFiles() {
        return new ArrayList<>(filesById.values());
    }

    /**
     * Completes at once when no file is cached; otherwise every cached file goes into one
     * DELETE_FILE request, silent when notifications are off.
     */
    @Override
    public void deleteAllFiles(final Interactor.Callback<Void> callback) {
        List<BinderFile> allFiles = getAllFiles();
        if (allFiles == null || allFiles.size() == 0) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        if (binderSdk.isSendNotificationOff(binderId)) {
            req.setSilent(true);
        }
        List<String> fileIds = new ArrayList<>();
        for (BinderFile file : allFiles) {
            fileIds.add(file.getId());
        }

        req.addDataItem("files", fileIds);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void addOnFilePageEventListener(OnFilePageEventListener listener) {
        filePageEventListeners.add(listener);
    }

    @Override
    public void removeOnFilePageEventListener(OnFilePageEventListener listener) {
        filePageEventListeners.remove(listener);
    }

    /**
     * Each file is stored before its listeners are told, so a listener calling getAllFiles already
     * sees it.
     */
    private void onFilesCreated(List<BinderFile> createdFiles) {
        for (BinderFile bf : createdFiles) {
            filesById.put(bf.getId(), bf);
            for (OnFilePageEventListener listener : filePageEventListeners) {
                listener.onFileCreated(bf);
            }
        }
    }

    /**
     * Stores the file again under its id, then notifies; the stored object is the same one already
     * cached.
     */
    private void onFilesUpdated(List<BinderFile> updatedFiles) {
        for (BinderFile bf : updatedFiles) {
            filesById.put(bf.getId(), bf);
            for (OnFilePageEventListener listener : filePageEventListeners) {
                listener.onFileUpdated(bf);
            }
        }
    }

    private void onFilesDeleted(List<BinderFile> deletedFiles) {
        for (BinderFile bf : deletedFiles) {
            filesById.remove(bf.getId());
            for (OnFilePageEventListener listener : filePageEventListeners) {
                listener.onFileDeleted(bf);
            }
        }
    }

    /**
     * Adds the pages to both caches, prunes older screen-share pages from the caches and from this
     * list, and notifies only if pages remain. Example: screen-share page A created at 100 is
     * cached and B created at 200 arrives; A is removed and listeners get [B]. If B were the older
     * one, B would be removed and no one would be notified.
     */
    private void onPagesCreated(List<BinderPage> pages) {
        int pageCount = pages.size();
        Log.i(logTag, "onBinderPagesCreated pages=" + pageCount);
        postServerLog(logTag, "onBinderPagesCreated pages=" + pageCount);
        BinderPage bp;
        for (EntityBase page : pages) {
            Log.d(logTag, "onBinderPagesCreated page=" + page);
            bp = (BinderPage) page;
            pagesById.put(bp.getId(), bp);
            allPages.add(bp);
        }

        removeOverduePages(pages);

        if(!pages.isEmpty()){
            for (OnFilePageEventListener listener : filePageEventListeners) {
                listener.onPageCreated(pages);
            }
        }
    }

    /**
     * Copies the listener list before changing the caches, so listeners that add or remove
     * themselves during onPageDeleted do not affect this loop.
     */
    private void onPagesDeleted(List<BinderPage> pages) {
        int pageCount = pages.size();
        Log.i(logTag, "onBinderPagesDeleted pages=" + pageCount);
        postServerLog(logTag, "onBinderPagesDeleted pages=" + pageCount);
        List<OnFilePageEventListener> listForNotify = new ArrayList<>(pageCount);
        listForNotify.addAll(filePageEventListeners);
        BinderPage bp;
        for (EntityBase page : pages) {
            Log.d(logTag, "onBinderPagesDeleted page=" + page);
            bp = (BinderPage) page;
            pagesById.remove(bp.getId());
            allPages.remove(bp);
        }
        for (OnFilePageEventListener listener : listForNotify) {
            listener.onPageDeleted(pages);
        }
    }

    /**
     * Shorthand that posts through postServerLog under this class's tag, so it obeys the same SDK,
     * binder and policy checks.
     */
    private void logMessage(String message) {
        postServerLog(logTag, message);
    }

    /**
     * Looks up the user's binder for a meet key with query_local set and completes with a
     * UserBinder carrying the returned id, or with null when the response has no data. An empty
     * key returns without calling the callback.
     */
    private void queryMeet(@NonNull String meetId, final Interactor.Callback<UserBinder> callback) {
        if (StringUtils.isEmpty(meetId)) {
            Log.w(logTag, "queryMeet(), <meetId> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem(MEET_KEY, meetId);
        req.addDataItem("query_local", Boolean.TRUE);
        Log.d(logTag, "queryMeet(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserBinder userBinder = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String userBoardId = data.stringValueWithKey("id");
                        userBinder = new UserBinder();
                        userBinder.setId(userBoardId);
                        userBinder.setObjectId(binderSdk.getUserId());
                    }
                    if (callback != null) {
                        callback.onCompleted(userBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Keeps only the newest screen share page; older ones are dropped from the caches and the given list.
     */
    private void removeOverduePages(List<? extends EntityBase> pages) {
        List<BinderPage> knownPages = new ArrayList<>(pagesById.values());
        BinderPage newestPage = null;
        for (BinderPage page : knownPages) {
            if (!page.isScreenShare()) {
                continue;
            }
            if (newestPage == null) {
                newestPage = page;
                continue;
            }
            BinderPage overduePage = page;
            // Ties go to the page visited later, and knownPages comes from a HashMap, so which of
            // two equally old pages survives is not defined.
            if (newestPage.getCreatedTime() <= page.getCreatedTime()) {
                overduePage = newestPage;
                newestPage = page;
            }
            Log.i(logTag, "Newer DS page(id={}) exist, page(id={}) is overdue", newestPage.getId(), overduePage.getId());
            pagesById.remove(overduePage.getId());
            allPages.remove(overduePage);
            // Removing from the caller's list also drops the page from what is passed on to
            // listeners or to the retrieve callback.
            pages.remove(overduePage);
        }
    }

    /**
     * Requests the deleted rosters and fills the returned list from the response listener. The
     * list is returned as soon as sendRequest returns, so it holds entries only if the listener
     * has already run.
     */
    @Override
    public List<SessionRoster> getLeftRosters() {
        final List<SessionRoster> leftRosters = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getBinderId());
        req.addFilter("is_deleted");
        req.addDataItem("property", "rosters");

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String responseId) {
                JsonResponseData data = response.getDatas();
                ArrayList<JsonResponseData> rs = data.datasWithKey("rosters");
                for (JsonResponseData item : rs) {
                    String rosterId = item.stringValueWithKey("id");
                    if (TextUtils.isEmpty(rosterId)) {
                        Log.e(logTag, "getLeftRosters, invalid RosterId");
                        continue;
                    }
                    SessionRoster participant = new SessionRoster(binderSdk, binderId, rosterId);
                    leftRosters.add(participant);
                }
            }
        });

        return leftRosters;
    }

    @Override
    public BinderObject getBinderObject() {
        return this.binderObject;
    }

    /**
     * One listener at a time: a new one replaces the old, and null stops component notifications.
     */
    @Override
    public void setOnComponentStatusListener(ComponentStatusListener listener) {
        this.componentStatusListener = listener;
    }

    /**
     * Same request as fetchRecordingUrl; success passes the url, or null without data, with two
     * null extra arguments.
     */
    @Override
    public void fetchMeetRecordingPublicViewUrl(final OnRequestPublicViewUrlCallback callback) {
        final JsonRequest req = new JsonRequest("GET_MEET_RECORDING_PUBLIC_URL");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addOptionItem("supress_feed", true);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    String recordUrl = null;
                    JsonResponseData dataResp = response.getDatas();
                    if (dataResp != null) {
                        recordUrl = dataResp.stringValueWithKey("url");
                    }
                    if (callback != null) {
                        callback.onRequestPublicViewUrlSuccess(recordUrl, null, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onRequestPublicViewUrlFailed(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * True when any participant other than this client is broadcasting video; it works on the
     * snapshot from getParticipants and needs each participant to be a SessionRoster.
     */
    @Override
    public boolean isOtherVideoStarted() {
        boolean otherVideoStarted = false;

        Collection<Participant> participants = getParticipants();
        if(participants == null) {
            return otherVideoStarted;
        }

        for(Participant participant : participants) {
            SessionRoster roster = (SessionRoster) participant;
            if(roster.isVideoBroadcasting() && !roster.isMyself()) {
                otherVideoStarted = true;
                break;
            }
        }

        return otherVideoStarted;
    }

    /**
     * A null roster returns without calling the callback; only the SUCCESS code type counts as
     * success.
     */
    @Override
    public void expelUser(SessionRoster roster, final Interactor.Callback<Void> callback) {
        if(roster == null) {
            Log.w(logTag, "expelUser: no target roster!");
            return;
        }

        JsonRequest req = new JsonRequest("REMOVE_ROSTER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("roster_id", roster.getId());
        Log.d(logTag,"expelUser: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Only the SUCCESS code type counts as success; pending or failed answers both reach onError.
     */
    @Override
    public void lockMeet(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("MEET_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        Log.d(logTag, "lockMeet: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void unlockMeet(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("MEET_UNLOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        Log.d(logTag, "unlockMeet: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Logs before validation; an empty page id returns without calling the callback. Failures are
     * posted to the server log before the callback's onError.
     */
    @Override
    public void setVideoStatus(String page, int status, long timestamp, final Interactor.Callback<Void> callback) {
        postServerLog(logTag, "setVideoStatus pageId=" + page + " status=" + status);
        if (page == null || page.isEmpty()) {
            Log.w(logTag, "setVideoStatus(), <page> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("VIDEO_UPDATE_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        req.addDataItem("page_id", page);
        req.addDataItem("state", status);
        req.addDataItem("timestamp", timestamp);
        Log.d(logTag, "setVideoStatus(), req=" + req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    postServerLog(logTag, "setVideoStatus with error=" + response);
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Receives CoreEvents through the EventBus registration made in init. Only id 506 is handled,
     * and only while this client is presenter. The event source must be a Long, because the cast
     * unboxes it, and arg1 is passed as the status for the currently shared page, without a
     * callback.
     */
    @Subscribe
    public void onSubscribeEvent(CoreEvent event){
        int id = event.getId();
        if (id == 506 && isPresenter()) {
            long dealtime = (long)event.getSource();
            int status = event.arg1;
            EntityBase page =  getSharingPage();
            if(page != null) {
                setVideoStatus(page.getId(), status, dealtime, null);
            }
        }
    }
}
