/*
 * Runs one live meeting from the client side: it starts or joins a meeting by sending JSON
 * requests through the SDK, and on success it stores the binder id and meeting key from the
 * response and subscribes to session events. When the session reports ready, it opens long-lived
 * subscriptions for rosters, files/pages and comments. Each subscription is keyed by a request id
 * kept in a field, so that cleanup and later resubscriptions can unregister it. Roster and page
 * updates fill the participant, file and page caches, which back the query methods and drive the
 * file/page listeners and the component-started listener. init must run first, because requests
 * dereference the SDK it stores.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.Log;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance tracks one meeting at a time. A successful start or join overwrites mBinderId and
 * mSessionId. cleanup drops the subscriptions and listeners but leaves the participant, file and
 * page caches as they are.
 */
public class LiveSessionInteractorImpl implements LiveSessionInteractor {

    private static final String TAG = LiveSessionInteractorImpl.class.getSimpleName();
    private MxBinderSdk mSdk;
    /**
     * Binder id read from "board_id" in the start/join response. It is null before then, and most
     * queries return null, false or an empty value while it is unset.
     */
    private String mBinderId;
    /**
     * Meeting key read from "meet_key". leaveMeet and endMeet send it, and an empty key makes
     * leaveMeet report success without a request.
     */
    private String mSessionId;
    /**
     * Built lazily by subscribeEvents and reused by later start/join calls until cleanup sets it
     * back to null.
     */
    private LiveSessionEvents mSessionEvents;

    private LiveSessionInteractor.OnLiveSessionEventListener mSessionEvtListener;
    private LiveSessionInteractor.OnSessionRosterEventsListener mRosterEventsListener;
    /**
     * Request id of the current roster subscription, or null when none is registered. A new id is
     * generated on each subscribeRosterList call.
     */
    private String mRostersSubscribeId;
    /**
     * File cache keyed by file id. It is filled by the initial page list, extended on ADD updates
     * and shrunk on DELETE updates.
     */
    private Map<String, BinderFile> mFiles;

    /**
     * Page cache keyed by page id. Besides the page list and PAGE_CREATE updates, getSharingPage
     * may insert placeholder pages here.
     */
    private Map<String, BinderPage> mPages;
    /**
     * Pages in the order they were first added. getAllPages hands out this list itself, so callers
     * see later additions and removals.
     */
    private List<EntityBase> mLstPages = new ArrayList<>();

    /**
     * Receives file and page create/delete events. The page-deletion path iterates over a copy, so
     * a listener may remove itself while being notified.
     */
    private List<OnFilePageEventListener> mFilePageListeners = new ArrayList<>();
    private OnComponentStartedListener mComponentStatusListener;

    /**
     * These three flags are set by conference start/update events and cleared by end events. While
     * a flag is true, the matching isXxxConfReady method skips the SDK property lookup.
     */
    private boolean mIsAudioConfReady;
    private boolean mIsVideoConfReady;
    private boolean mIsScreenShareConfReady;
    /**
     * Last result computed by checkVideoAudioStatus. It is kept so that the Video and Audio
     * component-started events fire only when the state goes from false to true.
     */
    private boolean mVideoReady;
    private boolean mAudioReady;
    /**
     * Becomes true on the first successful comment response. Nothing in this class sets it back to
     * false.
     */
    private boolean mChatReady;
    /**
     * Generated once in init and reused for every chat subscription. The roster and page
     * subscriptions get a fresh id each time instead.
     */
    private String mChatRequestId;
    private SessionRoster mMyRoster;
    // All the participants, include myself.
    private HashMap<String, Participant> mMapParticipants = new HashMap<>();
    private String mPagesRequestId;
    private BinderObject mBinderObj;
    /**
     * Buffer of log entries waiting to be sent. Entries pile up while there is no SDK or binder,
     * and the next postServerLog call that can send flushes them all in one request.
     */
    private List<ServerLogObject> mServerLogs = new ArrayList<>();

    /**
     * Only the file and page maps are created here. The SDK and listeners arrive later through
     * init.
     */
    public LiveSessionInteractorImpl() {
        Log.w(TAG, "LiveSessionInteractorImpl constructor");
        mFiles = new HashMap<>();
        mPages = new HashMap<>();
    }

    @Override
    public void init(MxBinderSdk sdk,
                     LiveSessionInteractor.OnLiveSessionEventListener listener,
                     OnSessionRosterEventsListener rosterEventsListener) {
        // Must be called before any request method, since the request methods call mSdk without
        // checking it.
        Log.w(TAG, "init");
        mSdk = sdk;
        mSessionEvtListener = listener;
        mRosterEventsListener = rosterEventsListener;

        // chat updates are subscribed once the session is ready
        mChatRequestId = UUID.randomUUID().toString();
    }

    @Override
    public void cleanup() {
        // Order matters: session events are detached first, then the three subscriptions, and only
        // then the listeners are cleared.
        Log.w(TAG, "cleanup");
        if (mSessionEvents != null) {
            // Setting the field to null lets the next subscribeEvents call build a new
            // LiveSessionEvents, instead of reusing the one just cleaned up.
            mSessionEvents.cleanup();
            mSessionEvents = null;
        }

        unsubscribeChatListener();
        unsubscribeRosterListener();
        unsubscribePageListener();

        // Every forwarding path checks these listeners for null, so a subscription callback
        // already in flight after cleanup is dropped instead of reaching the old listener.
        mRosterEventsListener = null;
        mSessionEvtListener = null;
        mComponentStatusListener = null;
    }

    @Override
    public void startMeet(String topic, Interactor.Callback<String> callback) {
        // Delegates with no original binder id. The next overload then also passes no meeting
        // binder id and disables auto recording.
        startMeet(topic, null, callback);
    }

    @Override
    public void startMeet(String topic, String originalBinderId, final Interactor.Callback<String> callback) {
        // Only the original binder id is forwarded. The meeting binder id stays null and
        // auto_recording is sent as false.
        startMeet(topic, null, originalBinderId, false, callback);
    }

    @Override
    public void startMeet(String topic, String meetBinderId, boolean autoRecordEnabled,
                          final Interactor.Callback<String> callback) {
        // Forwards a target meeting binder id and the recording choice, with no original binder
        // id.
        startMeet(topic, meetBinderId, null, autoRecordEnabled, callback);
    }

    @Override
    public void joinMeet(String sessionId, final Interactor.Callback<String> callback) {
        // The response has three outcomes. Success stores the ids and subscribes to events, and
        // the caller's onCompleted arrives later from onSessionReady rather than from here. A
        // finished error goes to onError. Any other (pending) response is only logged and waits
        // for a later success.
        JsonRequest request = new JsonRequest("JOIN_MEET");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        // An empty or null key leaves "meet_key" out of the request entirely.
        if (!TextUtils.isEmpty(sessionId)) {
            request.addDataItem("meet_key", sessionId);
        }
        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    parseAndSubscribeSession(response.getDatas(), callback);
                } else if (response.isRequestDone()) {
                    int errorCode = response.getErrorCode();
                    String errorMessage = response.getErrorDescription();
                    Log.e(TAG, "joinMeet OnResponse = " + errorCode + " desc=" + errorMessage);
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                } else {
                    Log.e(TAG, "joinMeet OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }

    @Override
    public void leaveMeet(final Interactor.Callback<Boolean> callback) {
        // Logged to the server before the key is checked, so a leave without a session is recorded
        // too.
        postServerLog(TAG, "leaveMeet mSessionId=" + mSessionId);
        if (!TextUtils.isEmpty(mSessionId)) {
            // A pending response counts as completion here, so the caller may be told true before
            // the server has finished leaving.
            JsonRequest request = new JsonRequest("LEAVE_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.addDataItem("meet_key", mSessionId);
            mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.isRequestSuccess() || response.isRequestPending()) {
                        callback.onCompleted(true);
                    } else {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            });
        } else {
            // it the session is already close
            if (callback != null) {
                // Without a meeting key nothing is sent, and the caller is told the leave
                // succeeded.
                callback.onCompleted(true);
            } else {
                Log.w(TAG, "leaveMeet mSessionId is null!");
            }
        }
    }

    @Override
    public void endMeet(final Interactor.Callback<Boolean> callback) {
        // Error code 3 is reported when the SDK was never set, and no request is made.
        if (null == mSdk) {
            Log.w(TAG, "endMeet mSdk is null!");
            if (null != callback) {
                callback.onError(3,
                        "Internal SDK isn't avaiable!");
            }
            return;
        }

        // With an empty meeting key no request is sent and the callback is not invoked.
        if (!TextUtils.isEmpty(mSessionId)) {
            JsonRequest request = new JsonRequest("END_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.addDataItem("meet_key", mSessionId);
            mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    // only issue error if it's finished
                    if (!response.isRequestDone()) {
                        return;
                    }
                    // This point is reached only with a finished response, so success and failure
                    // are both final here.
                    if (response.isRequestSuccess()) {
                        callback.onCompleted(true);
                    } else {
                        Log.w(TAG, "endMeet response=" + response.toString());
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            });
        }
    }

    @Override
    public void switchToPage(final String pageID,
                             final Interactor.Callback<Void> callback) {
        // Same guard and error code as endMeet, used when init has not supplied an SDK.
        if (null == mSdk) {
            Log.w(TAG, "switchToPage mSdk is null!");
            if (null != callback) {
                callback.onError(3,
                        "Internal SDK isn't avaiable!");
            }
            return;
        }

        // The request targets the current binder as its object. A response that is not a success,
        // pending or not, is reported through onError, because pending is not handled separately
        // here.
        JsonRequest request = new JsonRequest("SWITCH_PAGE");
        request.setObjectId(mBinderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("page_id", pageID);
        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String s) {
                if (jsonResponse.isRequestSuccess()) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    Log.e(TAG, "switchToPage to " + pageID + " failed");
                    if (null != callback) {
                        callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setPresenterTo(final Participant participant, final Interactor.Callback<Boolean> callback) {
        // The participant must be a SessionRoster; the cast throws ClassCastException for any
        // other Participant. Its roster id is what the server receives.
        JsonRequest request = new JsonRequest("SET_PRESENTER");
        request.setObjectId(mBinderId);
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("roster_id",
                ((SessionRoster) participant).getId());
        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else {
                    Log.e(TAG, "setPresenterTo failed to set presenter to " + ((SessionRoster) participant).getEmail());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void setPresenterToSelf(Interactor.Callback<Boolean> callback) {
        // Resolves our own roster through getMyRoster first, which looks up or creates it from the
        // binder's "myself_roster" property.
        setPresenterTo(getMyRoster(), callback);
    }

    @Override
    public void setHostTo(final Participant participant, final Interactor.Callback<Boolean> callback) {
        // Built the same way as SET_PRESENTER: the binder is the object and the target's roster id
        // is a data item, so the same SessionRoster cast applies.
        JsonRequest request = new JsonRequest("SET_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mBinderId);
        request.addDataItem("roster_id",
                ((SessionRoster) participant).getId());
        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else {
                    Log.e(TAG, "setHostTo failed to set host to " + ((SessionRoster) participant).getEmail());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void reclaimHost(final Interactor.Callback<Boolean> callback) {
        // No roster id is sent. The request names only the binder, and it is left to the server
        // which roster gets host back.
        JsonRequest request = new JsonRequest("RECLAIM_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mBinderId);
        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else {
                    Log.e(TAG, "reclaimHost: failed with error=" + response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void sameUser(SessionRoster roster1, SessionRoster roster2, final Interactor.Callback<Void> callback) {
        // If either roster is missing, onError(0, null) is reported without contacting the server.
        if (null == roster1 || null == roster2) {
            if (null != callback) {
                callback.onError(0, null);
            }
            return;
        }

        // roster1 goes in as the request's item id and roster2 as the "roster_id" data item, so
        // the argument order decides which roster the server matches against.
        JsonRequest request = new JsonRequest("MATCH_ROSTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mBinderId);
        request.setItemId(roster1.getId());
        request.addDataItem("roster_id", roster2.getId());
        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public boolean isAudioConfReady() {
        // A start or update event sets the cached flag, which wins. Otherwise the answer comes
        // from the binder's "is_audio_conf_in_progress" property, for example when joining a
        // conference already running.
        if (mIsAudioConfReady) {
            return true;
        }

        return mSdk.getPropertyBoolValue(mBinderId, null, "is_audio_conf_in_progress");
    }

    @Override
    public boolean isVideoConfReady() {
        if (mIsVideoConfReady) {
            return true;
        }
        // Same two-step check as isAudioConfReady, backed by the "is_video_conf_in_progress"
        // property.
        return mSdk.getPropertyBoolValue(mBinderId, null, "is_video_conf_in_progress");
    }

    @Override
    public boolean isScreenShareConfReady() {
        if (mIsScreenShareConfReady) {
            return true;
        }
        // Same pattern, backed by the "desktop_share_is_in_progress" property.
        return mSdk.getPropertyBoolValue(mBinderId, null, "desktop_share_is_in_progress");
    }

    @Override
    public boolean isPresenter() {
        // Returns false before init. After init, the property is read even when mBinderId is still
        // null.
        if (null == mSdk) {
            return false;
        }
        return mSdk.getPropertyBoolValue(mBinderId, null, "is_presenter");
    }

    @Override
    public boolean isHost() {
        // Same as isPresenter, reading the "is_host" property.
        if (null == mSdk) {
            return false;
        }
        return mSdk.getPropertyBoolValue(mBinderId, null, "is_host");
    }

    @Override
    public Participant getParticipantBySSRC(long ssrc) {
        // Linear scan over all participants, each cast to SessionRoster to read its SSRC. It
        // returns the first match in HashMap order, or null when no participant has that SSRC.
        for (Participant p : mMapParticipants.values()) {
            if (((SessionRoster) p).getSsrc() == ssrc) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Participant getParticipantByRosterId(String rosterId) {
        // The key is a participant id as produced by SessionRoster.itemId2ParticipantId, not a
        // roster item id.
        return mMapParticipants.get(rosterId);
    }

    @Override
    public BinderPage getSharingPage() {
        if (null == mSdk || null == mBinderId) {
            return null;
        }
        // The binder property holds the id of the page being shared, and it is re-read on every
        // call.
        String sharingPageItemId =
                mSdk.getPropertyStringValue(mBinderId, null, "page_share_sharing_page");
        if (StringUtils.isNotEmpty(sharingPageItemId)) {
            BinderPage sharingPage = mPages.get(sharingPageItemId);
            // A page not yet in the cache becomes a placeholder BinderPage that carries only its
            // binder and page id. It is stored in mPages but not in mLstPages, and the initial
            // page list will not add it there later because it finds the page already cached.
            // Example: the property is "P1" with no cached P1, so a new P1 is stored; a second
            // call returns that same object.
            if (null == sharingPage) {
                sharingPage = new BinderPage();
                sharingPage.setObjectId(mBinderId);
                sharingPage.setId(sharingPageItemId);
                mPages.put(sharingPageItemId, sharingPage);
            }
            return sharingPage;
        } else {
            return null;
        }
    }

    @Override
    public BinderPage getPageById(String pageId) {
        // Rejects null explicitly, since HashMap accepts a null key. Only cached pages are found,
        // and this method creates no placeholders.
        if (null == pageId) {
            return null;
        }
        return mPages.get(pageId);
    }

    @Override
    public int getRecordingState() {
        if (null == mSdk) {
            // Returns 0 without an SDK. Otherwise the "recording_status" property is returned as
            // is.
            return 0;
        }
        return mSdk.getPropertyIntValue(mBinderId, null, "recording_status");
    }

    @Override
    public Participant getMyRoster() {
        // Before a start or join succeeds there is no binder to read from, so null is returned.
        if (null == mBinderId) {
            Log.e(TAG, "getMyRoster, Meet isn't initialized!");
            return null;
        }
        // Two property reads: "myself_roster" gives our roster item id, and that item's "id" gives
        // the participant id used as the map key.
        String myRosterItemId = mSdk.getPropertyStringValue(mBinderId, "", "myself_roster");
        String myRosterId = mSdk.getPropertyStringValue(mBinderId, myRosterItemId, "id");
        mMyRoster = (SessionRoster) mMapParticipants.get(myRosterId);
        // A roster created here is stored under that id. onRosterEnter then sees the id as present
        // and skips both adding it and notifying listeners for it.
        if (null == mMyRoster) {
            Log.w(TAG, "getMyRoster, don't find the roster, create new one!");
            mMyRoster = new SessionRoster(mSdk, mBinderId, myRosterItemId);
            mMapParticipants.put(myRosterId, mMyRoster);
        }
        return mMyRoster;
    }

    @Override
    public List<Participant> getParticipants() {
        // Returns a copy, so callers can iterate it or change it without touching
        // mMapParticipants.
        return new ArrayList<>(mMapParticipants.values());
    }

    @Override
    public String getSessionTopic() {
        // Returns an empty string, not null, before a binder is known.
        if (null != mSdk && !TextUtils.isEmpty(mBinderId)) {
            return mSdk.getPropertyStringValue(mBinderId, "", "topic");
        }
        return "";
    }

    @Override
    public String getSessionKey() {
        return mSessionId;
    }

    @Override
    public String getBinderId() {
        return mBinderId;
    }

    @Override
    public UserBinder getUserBinder() {
        UserBinder userBinder = null;
        // Returns null when the binder has no "user_board" property. Otherwise the result is tied
        // to the current user's id as its object id.
        String id = mSdk.getPropertyStringValue(mBinderId, "", "user_board");

        if (!StringUtils.isEmpty(id)) {
            userBinder = new UserBinder();
            userBinder.setId(id);
            userBinder.setObjectId(mSdk.getUserId());
        }
        return userBinder;
    }

    @Override
    public boolean hasDSPage() {
        // Scans only cached pages, so pages not yet delivered by the page subscription are not
        // considered.
        for (BinderPage page : mPages.values()) {
            // 80: desktop sharing page type
            if (page.getType() == Constants.BinderPageType.PAGE_TYPE_DESKTOPSHARE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void stopPageSharing(final Interactor.Callback<Void> callback) {
        // Without an SDK there is nothing to stop, so the caller is told it completed.
        if (null == mSdk) {
            if (null != callback) {
                callback.onCompleted(null);
            }
            return;
        }
        JsonRequest request = new JsonRequest("STOP_PAGE_SHARING");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mBinderId);
        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public boolean isFileShareStarted() {
        // True only if page sharing is started, a sharing page id exists, and that page is not a
        // screen-share page.
        if (!isPageSwitched()) {
            return false;
        }

        BinderPage page = getSharingPage();
        if (null == page) {
            return false;
        }

        return !page.isScreenShare();
    }

    @Override
    public boolean isVideoStarted() {
        // Counts every participant, ourselves included, unlike checkVideoAudioStatus, which skips
        // our own roster.
        boolean hasVideo = false;
        for (Participant participant : mMapParticipants.values()) {
            if (participant.getVideoStatus() == Participant.VideoStatus.InCameraOn) {
                hasVideo = true;
                break;
            }
        }
        return hasVideo;
    }

    @Override
    public boolean isAudioStarted() {
        boolean hasAudio = false;
        // Any audio status other than None counts as started, so any state other than None is
        // enough.
        for (Participant participant : mMapParticipants.values()) {
            if (participant.getAudioStatus() != Participant.AudioStatus.None) {
                hasAudio = true;
                break;
            }
        }
        return hasAudio;
    }

    @Override
    public boolean isChatStarted() {
        // Reflects whether any successful comment response has arrived since the chat subscription
        // began.
        return mChatReady;
    }

    @Override
    public boolean isScreenShareStarted() {
        // Mirror of isFileShareStarted: true only when the shared page is a screen-share page.
        if (!isPageSwitched()) {
            return false;
        }

        BinderPage page = getSharingPage();
        if (null == page) {
            return false;
        }

        return page.isScreenShare();
    }

    @Override
    public boolean isPageSwitched() {
        // Reads the binder's "page_share_is_started" property. The result is false before init or
        // before a binder is known.
        if (null != mSdk && !TextUtils.isEmpty(mBinderId)) {
            return mSdk.getPropertyBoolValue(mBinderId, null, "page_share_is_started");
        }
        return false;
    }

    @Override
    public void inviteToMeet(List<String> emails, List<String> userIds, List<String> uniqueIds,
                             List<String> teamIds, Map<String, List<String>> orgIds,
                             String message, final Interactor.Callback<Void> callback) {
        // Each list is added only when it is non-null and non-empty, so an all-empty call still
        // sends an invite that carries only the binder.
        JsonRequest req = new JsonRequest("MEET_INVITE_IN_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinderId);
        // The invite is marked silent when the SDK reports that notifications are off for this
        // binder.
        if (mSdk.isSendNotificationOff(mBinderId)) {
            req.setSilent(true);
        }
        if (null != emails && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        if (null != userIds && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }


        if (null != uniqueIds && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        if (null != teamIds && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }

        if (null != orgIds && !orgIds.isEmpty()) {
            // The org map becomes a list with one entry per key. Example: {"o1": ["u1", "u2"]}
            // becomes [{"org_id": "o1", "unique_ids": ["u1", "u2"]}]. Entry order follows the
            // map's key iteration.
            List<Map<String, Object>> orgList = new ArrayList<>();
            Set<String> keySet = orgIds.keySet();
            for (String key : keySet) {
                Map<String, Object> org = new HashMap<>();
                org.put("org_id", key);
                org.put("unique_ids", orgIds.get(key));
                orgList.add(org);
            }
            req.addDataItem("cross_org_unique_ids", orgList);
        }

        Log.d(TAG, "inviteToMeet(), req=" + req);
        mSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * If sharing Desktop started, call this API to change its state
     */
    @Override
    public void setDesktopShareStatus(final MxScreenShareProvider.ScreenShareStatus state, final Interactor.Callback<Void> callback) {
        // Each getSharingPage call re-reads the property. When there is no sharing page, or it is
        // not a screen share, the method returns without calling the callback.
        Log.w(TAG, "setDesktopShareStatus state=" + state);
        if (null == getSharingPage() || !getSharingPage().isScreenShare()) {
            Log.e(TAG, "setDesktopShareStatus mDSPage is null!");
            return;
        }

        JsonRequest request = new JsonRequest("SET_DESKTOP_SHARING_STATE");
        request.setObjectId(getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("page_id", getSharingPage().getId());
        // Sends the enum's numeric value from getValue, not its name.
        request.addDataItem("state", state.getValue());
        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Pending responses reach neither branch. Only a final success or failure is
                // reported.
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (response.isRequestDone()) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    } else {
                        Log.e(TAG, "setDesktopShareStatus fail to set state=" + response);
                    }
                }
            }
        });
    }

    @Override
    public void stopScreenSharing(final Interactor.Callback<Void> callback) {
        // Runs a three-step chain: set the state to Stopped, delete the screen-share page, then
        // stop page sharing. An error at any step goes to the caller and ends the chain. With no
        // screen-share page the caller is told it completed at once.
        if (null != getSharingPage() && getSharingPage().isScreenShare()) {
            //1,change the share state
            setDesktopShareStatus(MxScreenShareProvider.ScreenShareStatus.Stopped,
                    new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            // The sharing page is re-read after the state change, because the
                            // property may have changed while the request was in flight. If it is
                            // no longer a screen share, deletion is skipped and the caller
                            // completes.
                            if (null != getSharingPage() && getSharingPage().isScreenShare()) {

                                // delete screen share page
                                deletePage(getSharingPage(), new Interactor.Callback<Void>() {
                                    @Override
                                    public void onCompleted(Void response) {
                                        // Page sharing is stopped only after the page deletion
                                        // succeeds, so a failed delete leaves sharing running and
                                        // reports that error.
                                        stopPageSharing(new Interactor.Callback<Void>() {
                                            @Override
                                            public void onCompleted(Void response) {
                                                if (null != callback) {
                                                    callback.onCompleted(null);
                                                }
                                            }

                                            @Override
                                            public void onError(int errorCode, String message) {
                                                if (null != callback) {
                                                    callback.onError(errorCode, message);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int errorCode, String message) {
                                        if (null != callback) {
                                            callback.onError(errorCode, message);
                                        }
                                    }
                                });
                            } else {
                                if (null != callback) {
                                    callback.onCompleted(null);
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (null != callback) {
                                callback.onError(errorCode, message);
                            }
                        }
                    });
        } else {
            if (null != callback) {
                callback.onCompleted(null);
            }
        }
    }

    private void retrievePages(final Interactor.Callback<java.util.List<EntityBase>> callback) {
        // Any earlier page subscription is dropped before a fresh id is generated, so responses
        // for the old id are no longer handled.
        unsubscribePageListener();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        mPagesRequestId = UUID.randomUUID().toString();

        // The listener is registered before the long request is sent, so responses for this id
        // already have a handler. onExecute handles the initial list and onResponse handles later
        // changes.
        mSdk.registerSubscribeListener(mPagesRequestId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onExecute(JsonResponse response, String requestId) {
                        handlePagesResponse(response, callback);
                    }

                    @Override
                    public void onResponse(JsonResponse response, String requestId) {
                        handlePagesUpdate(response);
                    }
                });

        req.setRequestId(mPagesRequestId);
        req.setObjectId(mBinderId);
        // A subscribing request stays open after the first result and keeps delivering changes to
        // the "files" property, with pages loaded per the "is_load_pages" filter.
        req.setSubscribe(true);
        req.addFilter("is_load_pages");
        req.addDataItem("property", "files");

        Log.d(TAG, "retrievePages(), req=" + req);
        mSdk.sendLongRequest(req);
    }

    @Override
    public void deletePage(BinderPage page, final Interactor.Callback<Void> callback) {
        // A null page is only logged, and the callback is never called.
        if (null == page) {
            Log.w(TAG, "deletePage(), <page> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_DELETE_PAEG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinderId);

        // The server takes a list of page ids; this sends a one-element list.
        req.addDataItem("pages", Arrays.asList(page.getId()));

        if (mSdk.isSendNotificationOff(mBinderId)) {
            req.setSilent(true);
        }

        Log.d(TAG, "deletePage(), req=" + req);
        mSdk.sendRequest(req,
                new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String requestId) {
                        JsonResponse.ResponseCodeType code = response.getCodeType();
                        // Success is judged by the response code type, not isRequestSuccess. The
                        // page caches are not touched here and change only when the page
                        // subscription reports the deletion.
                        if (code == JsonResponse.ResponseCodeType.SUCCESS) {

                            if (null != callback) {
                                callback.onCompleted(null);
                            }
                        } else {
                            if (null != callback) {
                                callback.onError(response.getErrorCode(), response.getErrorDescription());
                            }
                        }
                    }
                }
        );
    }

    @Override
    public List<EntityBase> getAllPages() {
        // Returns the internal list, not a copy, so page events change what callers hold.
        return mLstPages;
    }

    @Override
    public List<BinderFile> getAllFiles() {
        // Returns a snapshot copy of the cached files.
        return new ArrayList<>(mFiles.values());
    }

    @Override
    public void deleteAllFiles(final Interactor.Callback<Void> callback) {
        List<BinderFile> files = getAllFiles();
        // Error code 517 is reported when no file is cached, and no request is sent.
        if (null == files || files.size() == 0) {
            if (null != callback) {
                callback.onError(517,
                        "No file shared yet!");
            }
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinderId);
        if (mSdk.isSendNotificationOff(mBinderId)) {
            req.setSilent(true);
        }
        // All cached file ids go out in one DELETE_FILE request. mFiles is updated only later,
        // when DELETE operations arrive through the page subscription.
        List<String> fileNames = new ArrayList<>();
        for (BinderFile file : files) {
            fileNames.add(file.getId());
        }

        req.addDataItem("files", fileNames);
        mSdk.sendRequest(req,
                new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String requestId) {
                        JsonResponse.ResponseCodeType code = response.getCodeType();
                        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                            if (null != callback) {
                                callback.onCompleted(null);
                            }
                        } else {
                            if (null != callback) {
                                callback.onError(response.getErrorCode(), response.getErrorDescription());
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void addOnFilePageEventListener(OnFilePageEventListener listener) {
        mFilePageListeners.add(listener);
    }

    @Override
    public void removeOnFilePageEventListener(OnFilePageEventListener listener) {
        mFilePageListeners.remove(listener);
    }

    @Override
    public void postServerLog(String moduleName, String message) {
        // The entry is buffered before any check, so messages logged before the SDK or binder is
        // ready are sent with the first call that can send. Example: two calls before joining
        // leave 2 entries; the first call after joining sends 3 and empties the buffer.
        mServerLogs.add(new ServerLogObject(moduleName, message));

        if (null == mSdk || TextUtils.isEmpty(mBinderId)) {
            Log.e(TAG, "postServerLog isdk is invalid!");
            return;
        }

        if (mServerLogs.size() < 1) {
            return;
        }

        JsonRequest request = new JsonRequest("POST_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mBinderId);

        // Each entry becomes {"platform": "Android", "message": entry text}. A JSONException stops
        // the loop, and any entries after the failing one are not sent.
        JSONArray jsonLogArray = new JSONArray();
        try {
            for (ServerLogObject log : mServerLogs) {
                JSONObject jsonMessage = new JSONObject();
                jsonMessage.put("platform", "Android");
                jsonMessage.put("message", log.toString());
                jsonLogArray.put(jsonMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.addDataItem("log", jsonLogArray);
        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                if (!response.isRequestSuccess()) {
                    Log.e(TAG, "postServerLog->onResponse error=" + response.getErrorDescription());
                }
            }
        });
        // The buffer is cleared right after the request is handed to the SDK, whatever the server
        // later replies, so failed posts are not retried.
        mServerLogs.clear();
    }

    private void parseAndSubscribeSession(JsonResponseData datas, final Interactor.Callback<String> callback) {
        // The binder id must be stored before subscribeEvents, because a newly built
        // LiveSessionEvents captures mBinderId.
        mBinderId = datas.stringValueWithKey("board_id");
        mBinderObj = new BinderObject();
        mBinderObj.setObjectId(mBinderId);
        mSessionId = datas.stringValueWithKey("meet_key");

        subscribeEvents(callback);
    }

    private void subscribeEvents(final Interactor.Callback<String> callback) {
        // Listeners are wired only when a new LiveSessionEvents is built. A reused instance keeps
        // its earlier listeners, which still capture the callback from the call that built it.
        if (null == mSessionEvents) {
            mSessionEvents = new LiveSessionEvents(mSdk, mBinderId);
            mSessionEvents.setOnSessionEventCallback(new LiveSessionEvents.OnSessionEventListener() {
                @Override
                public void onSessionReady() {
                    Log.w(TAG, "subscribeEvents->onSessionReady");
                    postServerLog(TAG, "onSessionReady retrieve pages");
                    subscribeRosterList();
                    // A null callback means the initial page list only fills the caches and tells
                    // no caller.
                    retrievePages(null);
                    // The chat id is reused, so the old registration must be removed before
                    // registering again under the same id.
                    unsubscribeChatListener();
                    subscribeChatMessages();
                    if (null != callback) {
                        callback.onCompleted(mSessionId);
                    }
                }

                @Override
                public void onSessionTimeEasped(long timeInSeconds) {
                    // Elapsed time is passed straight to the session listener, in seconds as
                    // received.
                    Log.d(TAG, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
                    postServerLog(TAG, "onSessionTimeEasped timeInSeconds=" + timeInSeconds);
                    if (null != mSessionEvtListener) {
                        mSessionEvtListener.onSessionTimeElapsed(timeInSeconds);
                    }
                }

                @Override
                public void onSessionUpdated() {
                    Log.d(TAG, "onSessionUpdated ");
                    if (null != mSessionEvtListener) {
                        mSessionEvtListener.onSessionUpdated();
                    }
                }

                @Override
                public void onSessionExpired() {
                    Log.d(TAG, "onSessionExpired ");
                    postServerLog(TAG, "onSessionExpired");
                    if (null != mSessionEvtListener) {
                        mSessionEvtListener.onSessionExpired();
                    }
                }

                @Override
                public void onSessionEnded() {
                    Log.d(TAG, "onSessionEnded ");
                    postServerLog(TAG, "onSessionEnded");
                    if (null != mSessionEvtListener) {
                        mSessionEvtListener.onSessionEnded();
                    }
                }

                @Override
                public void onPresenterChange() {
                    // Presenter and host changes are only forwarded to the roster listener. No
                    // cached state is updated here.
                    postServerLog(TAG, "onPresenterChange");
                    if (null != mRosterEventsListener) {
                        mRosterEventsListener.onPresenterChanged();
                    }
                }

                @Override
                public void onHostChange() {
                    postServerLog(TAG, "onPresenterChange");
                    if (null != mRosterEventsListener) {
                        mRosterEventsListener.onHostChanged();
                    }
                }
            });

            mSessionEvents.setOnConnectionEventCallback(new LiveSessionEvents.OnConnectionEventListener() {
                // Belongs to this one listener object. It is set on the first disconnect and never
                // cleared, so reconnects are forwarded only after at least one disconnect was
                // seen.
                boolean isDisconnected = false;

                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected ");
                    postServerLog(TAG, "onDisconnected");
                    if (null != mSessionEvtListener) {
                        mSessionEvtListener.onSessionDisconnected();
                    }
                    isDisconnected = true;
                }

                @Override
                public void onReconnected() {
                    Log.d(TAG, "onReconnected ");
                    postServerLog(TAG, "onReconnected isDisconnected=" + isDisconnected);
                    // A reconnect with no earlier disconnect is logged to the server but not
                    // passed to the session listener.
                    if (null != mSessionEvtListener && isDisconnected) {
                        mSessionEvtListener.onSessionReconnected();
                    }
                }
            });

            mSessionEvents.setOnVoiceEventCallback(new LiveSessionEvents.OnVoiceEventListener() {
                @Override
                public void onAudioConfStarted() {
                    postServerLog(TAG, "onAudioConfStarted");
                    // Start and update events both mark the audio conference ready; only the end
                    // event clears it.
                    mIsAudioConfReady = true;
                }

                @Override
                public void onAudioConfUpdated() {
                    postServerLog(TAG, "onAudioConfUpdated");
                    mIsAudioConfReady = true;
                }

                @Override
                public void onAudioConfEnded() {
                    postServerLog(TAG, "onAudioConfEnded");
                    mIsAudioConfReady = false;
                }

                @Override
                public void onAudioMutedByHost() {
                    // Being muted by the host is only logged. No flag or listener is touched.
                    postServerLog(TAG, "onAudioMutedByHost");
                }
            });

            mSessionEvents.setOnVideoEventCallback(new LiveSessionEvents.OnVideoEventListener() {
                @Override
                public void onVideoConfStarted() {
                    // Video flags follow the same rule as audio: start and update set the flag,
                    // end clears it.
                    mIsVideoConfReady = true;
                }

                @Override
                public void onVideoConfUpdated() {
                    mIsVideoConfReady = true;
                }

                @Override
                public void onVideoConfEnded() {
                    mIsVideoConfReady = false;
                }
            });

            mSessionEvents.setOnScreenShareEventCallback(new LiveSessionEvents.OnScreenShareEventListener() {
                @Override
                public void onScreenShareConfStarted() {
                    // Screen-share conference flags follow the same rule as audio and video.
                    mIsScreenShareConfReady = true;
                }

                @Override
                public void onScreenShareConfUpdated() {
                    mIsScreenShareConfReady = true;
                }

                @Override
                public void onScreenShareConfEnded() {
                    mIsScreenShareConfReady = false;
                }

                @Override
                public void onScreenShareStarted(String pageItemId) {
                    // The Screen Share component-started event is fired on every start event, not
                    // only the first one.
                    postServerLog(TAG, "onScreenShareStarted pageItemId=" + pageItemId);
                    if (null != mComponentStatusListener) {
                        mComponentStatusListener.onComponentStarted(MxSession.ComponentType.ScreenShare);
                    }
                }

                @Override
                public void onScreenSharePaused() {
                    postServerLog(TAG, "onScreenSharePaused");
                }

                @Override
                public void onScreenShareResumed() {
                    postServerLog(TAG, "onScreenShareResumed");

                }

                @Override
                public void onScreenShareStopped(String pageItemId) {
                    postServerLog(TAG, "onScreenShareStopped pageItemId=" + pageItemId);
                }
            });

            mSessionEvents.setOnDocumentShareEventCallback(new LiveSessionEvents.OnDocumentShareEventListener() {

                @Override
                public void onPageSharingSwitched() {
                    // A switch is reported as File Presenting only when the shared page is a file
                    // page. Switching to a screen-share page only logs.
                    if (isFileShareStarted()) {
                        postServerLog(TAG, "onPageSharingSwitched fileShareStarted");
                        if (null != mComponentStatusListener) {
                            mComponentStatusListener.onComponentStarted(MxSession.ComponentType.FilePresenting);
                        }
                    } else {
                        postServerLog(TAG, "onPageSharingSwitched there isn't sharing Page");
                        Log.e(TAG, "onPageSharingSwitched there isn't sharing page!!!");
                    }
                }

                @Override
                public void onPageSharingStopped() {
                    postServerLog(TAG, "onPageSharingStopped");
                }

                @Override
                public void onLaserPointerMoved(String pageId, long px, long py) {

                }

                @Override
                public void onLaserPointerCleared(String pageId) {

                }
            });

            mSessionEvents.setOnRecordEventListener(new LiveSessionEvents.OnRecordEventListener() {
                @Override
                public void onRecordStateChanged(int state) {
                    // The state number is forwarded unchanged to the session listener.
                    postServerLog(TAG, "onRecordStateChanged state=" + state);
                    if (null != mSessionEvtListener) {
                        mSessionEvtListener.onSessionRecordStateChanged(state);
                    }
                }
            });
        }
        // Runs for both new and reused LiveSessionEvents, so each start or join subscribes again.
        mSessionEvents.subscribeEvents();
    }

    private void subscribeChatMessages() {

        // A subscribing list request on the binder's "comments". Both the initial result and later
        // pushes go to the same listener under the fixed chat id.
        JsonRequest longRequest = new JsonRequest("RETRIEVE_LIST");
        longRequest.setRequestId(mChatRequestId);
        longRequest.setObjectId(getBinderId());
        longRequest.setSubscribe(true);
        longRequest.addDataItem("property", "comments");

        mSdk.registerSubscribeListener(mChatRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // The comment data itself is not read; only a successful response matters, to mark
                // chat as started.
                if (response.isRequestSuccess()) {
                    onChatsOperated(response.getDatas());
                } else {
                    Log.w(TAG, "onExecute error!");
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    onChatsOperated(response.getDatas());
                } else {
                    Log.w(TAG, "onResponse invalid response!");
                }
            }
        });

        mSdk.sendLongRequest(longRequest);
    }

    private void onChatsOperated(JsonResponseData respData) {
        // The Chat event fires once, on the first successful response, and only if a listener is
        // set at that moment. The flag is set either way, so a listener added later never gets it.
        if (!mChatReady && null != mComponentStatusListener) {
            mComponentStatusListener.onComponentStarted(MxSession.ComponentType.Chat);
        }

        mChatReady = true;
    }

    private void subscribeRosterList() {
        // Drops any earlier roster subscription and clears its id before a new id is made.
        unsubscribeRosterListener();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        mRostersSubscribeId = UUID.randomUUID().toString();
        request.setRequestId(mRostersSubscribeId);
        request.setObjectId(mBinderId);
        request.addDataItem("property", "rosters");
        request.setSubscribe(true);
        mSdk.registerSubscribeListener(mRostersSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            public void onExecute(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    getRosters(response.getDatas());
                }
            }

            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    getRosters(response.getDatas());
                }
            }

            // Entries without an id are skipped. A missing operation, as in the initial list,
            // counts as ADD, and unknown operations are ignored.
            private void getRosters(JsonResponseData data) {
                List<JsonResponseData> rosters = data.datasWithKey("rosters");
                for (JsonResponseData roster : rosters) {
                    String rosterItemId = roster.stringValueWithKey("id");
                    if (TextUtils.isEmpty(rosterItemId)) {
                        Log.d(TAG, "getRosters, invalid RosterId");
                        continue;
                    }
                    String operation = roster.stringValueWithKey("operation");
                    Log.d(TAG, "getRosters rosterId=" + rosterItemId + " operation=" + operation);
                    if (operation == null) {
                        onRosterEnter(rosterItemId);
                    } else {
                        switch (operation) {
                            case "ADD":
                                onRosterEnter(rosterItemId);
                                break;
                            case "UPDATE":
                                onRosterUpdated(rosterItemId);
                                break;
                            case "DELETE":
                                onRosterDeleted(rosterItemId);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });
        mSdk.sendLongRequest(request);
    }

    private void checkVideoAudioStatus() {
        boolean hasVideo = false;
        boolean hasAudio = false;
        // Our own roster is skipped, so only remote participants' camera and audio decide whether
        // Video or Audio has started.
        for (Participant participant : mMapParticipants.values()) {
            if (participant.isMyself()) {
                continue;
            }

            if (participant.getVideoStatus() == Participant.VideoStatus.InCameraOn) {
                hasVideo = true;
            }

            if (participant.getAudioStatus() != Participant.AudioStatus.None) {
                hasAudio = true;
            }
        }

        // Fires only on a false-to-true change. Example: the first remote camera turns on, so
        // Video fires; further updates with a camera still on do not fire; if all cameras go off
        // and one comes back, it fires again.
        if (!mVideoReady && hasVideo && mComponentStatusListener != null) {
            mComponentStatusListener.onComponentStarted(MxSession.ComponentType.Video);
        }
        mVideoReady = hasVideo;

        if (!mAudioReady && hasAudio && mComponentStatusListener != null) {
            mComponentStatusListener.onComponentStarted(MxSession.ComponentType.Audio);
        }
        mAudioReady = hasAudio;
    }

    private void onRosterEnter(String rosterItemId) {
        // The roster item id is mapped to a participant id first, because the participant map is
        // keyed by participant id.
        String participantId = SessionRoster.itemId2ParticipantId(mSdk, mBinderId, rosterItemId);
        // A known participant, such as our own roster already created by getMyRoster, is skipped
        // with no status check and no listener call.
        if (mMapParticipants.get(participantId) != null) {
            return;
        }
        Participant participant = new SessionRoster(mSdk, mBinderId, rosterItemId);
        // The new roster is stored under its own getParticipantId, so it can be found by the key
        // computed above.
        mMapParticipants.put(participant.getParticipantId(), participant);

        // Statuses are re-checked before the roster listener is told, so component-started events
        // for this participant come first.
        checkVideoAudioStatus();

        if (mRosterEventsListener != null) {
            mRosterEventsListener.onRosterEnter(participant);
        }
        postServerLog(TAG, "onRosterEnter participant=" + participant);
    }

    private void onRosterUpdated(String rosterItemId) {
        Log.d(TAG, "onRosterUpdated rosterId= " + rosterItemId);
        Participant participant = mMapParticipants.get(SessionRoster.itemId2ParticipantId(mSdk, mBinderId, rosterItemId));

        if (participant != null) {
            Log.e(TAG, "onRosterUpdate, find the roster!!!");
        } else {
            Log.e(TAG, "onRosterUpdated can't find participant with Id=" + rosterItemId);
            // A participant not yet known is built only to pass to the listener. It is not added
            // to mMapParticipants.
            participant = new SessionRoster(mSdk, mBinderId, rosterItemId);
        }
        // getMyRoster is called just for this log line, and it can create and insert our own
        // roster as a side effect.
        Log.d(TAG, "onRosterUpdated myRosterId=" + getMyRoster().getParticipantId());
        checkVideoAudioStatus();

        if (mRosterEventsListener != null) {
            mRosterEventsListener.onRosterUpdate(participant);
        }
        postServerLog(TAG, "onRosterUpdated participant=" + participant);
    }

    private void onRosterDeleted(String rosterItemId) {
        // An unknown roster produces only the server log, with no removal and no listener call.
        Participant participant = mMapParticipants.get(SessionRoster.itemId2ParticipantId(mSdk, mBinderId, rosterItemId));
        postServerLog(TAG, "onRosterDeleted participant=" + participant + " rosterItemId=" + rosterItemId + " mMapParticipants=" + mMapParticipants.size());
        if (participant != null) {
            // Removes by the participant's own id, the same key onRosterEnter used.
            mMapParticipants.remove(participant.getParticipantId());

            if (mRosterEventsListener != null) {
                mRosterEventsListener.onRosterLeft(participant);
            }
        }
    }

    private void handlePagesResponse(JsonResponse response,
                                     final Interactor.Callback<java.util.List<EntityBase>> callback) {
        Log.w(TAG, "handlePagesResponse response=" + response);
        if (null == response) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        // On success, builds the entity list for the caller. A file with no pages is listed
        // itself, and a file with pages contributes its pages instead. Example: F1 with no pages
        // and F2 with pages P1, P2 give [F1, P1, P2].
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<EntityBase> entities = new ArrayList<>();
            JsonResponseData data = response.getDatas();

            if (null != data) {
                List<JsonResponseData> dataFiles = data.datasWithKey("files");

                if (null != dataFiles) {
                    for (JsonResponseData fileItem : dataFiles) {
                        String fileId = fileItem.stringValueWithKey("id");
                        BinderFile file = mFiles.get(fileId);
                        // Existing cache entries are reused, so the same objects stay shared with
                        // earlier callers and placeholders.
                        if (null == file) {
                            file = new BinderFile();
                            file.setId(fileId);
                            file.setObjectId(mBinderId);
                            mFiles.put(fileId, file);
                        }

                        List<JsonResponseData> dataPages = fileItem.datasWithKey("pages");
                        if (null == dataPages || dataPages.isEmpty()) {
                            entities.add(file);
                        } else {
                            for (JsonResponseData pageItem : dataPages) {
                                String pageId = pageItem.stringValueWithKey("id");

                                BinderPage page = mPages.get(pageId);
                                // Only newly seen pages are appended to mLstPages. A page already
                                // cached, including a getSharingPage placeholder, is listed in the
                                // result but not appended again.
                                if (null == page) {
                                    page = new BinderPage();
                                    page.setId(pageId);
                                    page.setObjectId(mBinderId);
                                    mPages.put(pageId, page);
                                    mLstPages.add(page);
                                }
                                entities.add(page);
                            }
                        }
                    }
                }
            }


            if (null != callback) {
                callback.onCompleted(entities);
            }
        } else {
            if (null != callback) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    private void handlePagesUpdate(JsonResponse response) {
        Log.w(TAG, "handlePagesUpdate response=" + response);
        if (null == response) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        // Sorts each item into lists by its operation. File operations use "id" and page
        // operations use "page_id". The lists are then dispatched in a fixed order: files added,
        // files deleted, pages added, pages deleted.
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFile> fileUpdatedArray = new ArrayList<>();
            List<BinderFile> fileAddedArray = new ArrayList<>();
            List<BinderFile> fileDeletedArray = new ArrayList<>();

            List<BinderPage> pageUpdatedArray = new ArrayList<>();
            List<BinderPage> pageAddedArray = new ArrayList<>();
            List<BinderPage> pageDeletedArray = new ArrayList<>();

            JsonResponseData data = response.getDatas();

            if (null != data) {
                List<JsonResponseData> dataFiles = data.datasWithKey("files");

                if (null != dataFiles) {
                    for (JsonResponseData item : dataFiles) {
                        // get the file id
                        String id = item.stringValueWithKey("id");

                        // get the operation
                        String operation = item.stringValueWithKey("operation");

                        // An ADD for a file not yet cached creates it here, but the cache is
                        // filled only in onBinderFilesCreated.
                        if ("ADD".equals(operation)) {
                            BinderFile file = mFiles.get(id);
                            if (null == file) {
                                file = new BinderFile();
                                file.setId(id);
                                file.setObjectId(mBinderId);
                            }
                            fileAddedArray.add(file);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFile file = mFiles.get(id);
                            if (null != file) {
                                fileUpdatedArray.add(file);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the file from the cache at once, and an unknown id is
                            // ignored.
                            BinderFile file = mFiles.remove(id);
                            if (null != file) {
                                fileDeletedArray.add(file);
                            }
                        } else if ("PAGE_CREATE".equals(operation)) {
                            String pageId = item.stringValueWithKey("page_id");
                            BinderPage page = mPages.get(pageId);
                            if (null == page) {
                                page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(mBinderId);
                            }
                            pageAddedArray.add(page);
                        } else if ("PAGE_UPDATE".equals(operation)) {
                            String pageId = item.stringValueWithKey("page_id");
                            BinderPage page = mPages.get(pageId);
                            if (null != page) {
                                pageUpdatedArray.add(page);
                            }
                        } else if ("PAGE_DELETE".equals(operation)) {
                            String pageId = item.stringValueWithKey("page_id");
                            // PAGE_DELETE leaves the caches alone here. onBinderPagesDeleted
                            // removes the page, and an unknown page id is ignored.
                            BinderPage page = mPages.get(pageId);
                            if (null != page) {
                                pageDeletedArray.add(page);
                            }
                        }

                        if (item.hasKey("file_thumbnail_changed")) {
                        }

                        if (item.hasKey("page_thumbnail_changed")) {
                        }
                    }
                }
            }

            // Files are dispatched before pages, so listeners learn about a new file before its
            // new pages in the same update.
            if (!fileAddedArray.isEmpty()) {
                onBinderFilesCreated(fileAddedArray);
            }

            if (!fileDeletedArray.isEmpty()) {
                onBinderFilesDeleted(fileDeletedArray);
            }

            if (!pageAddedArray.isEmpty()) {
                onBinderPagesCreated(pageAddedArray);
            }

            if (!pageDeletedArray.isEmpty()) {
                onBinderPagesDeleted(pageDeletedArray);
            }
        }
    }

    private void unsubscribeChatListener() {
        // The id is kept after unregistering, because subscribeChatMessages registers the same id
        // again.
        if (mChatRequestId != null) {
            mSdk.unregisterSubscribeListener(mChatRequestId);
        }
    }

    private void unsubscribeRosterListener() {
        if (mRostersSubscribeId != null) {
            // The id is cleared so a repeated unsubscribe does nothing.
            mSdk.unregisterSubscribeListener(mRostersSubscribeId);
            mRostersSubscribeId = null;
        }
    }

    private void unsubscribePageListener() {
        // Same pattern as the roster subscription; an empty id counts as no subscription.
        if (!StringUtils.isEmpty(mPagesRequestId)) {
            mSdk.unregisterSubscribeListener(mPagesRequestId);
            mPagesRequestId = null;
        }
    }

    private void onBinderFilesCreated(List<BinderFile> files) {
        for (BinderFile file : files) {
            // The file is cached before listeners are called, so getAllFiles already includes it
            // during onFileCreated.
            mFiles.put(file.getId(), file);
            for (OnFilePageEventListener listener : mFilePageListeners) {
                listener.onFileCreated(file);
            }
        }
    }

    /**
     * By the time this runs, handlePagesUpdate has already removed these files from mFiles, so
     * listeners see the file gone from getAllFiles.
     */
    private void onBinderFilesDeleted(List<BinderFile> files) {
        for (BinderFile file : files) {
            for (OnFilePageEventListener listener : mFilePageListeners) {
                listener.onFileDeleted(file);
            }
            mFiles.remove(file);
        }
    }

    private void onBinderPagesCreated(List<BinderPage> pages) {
        for (BinderPage page : pages) {
            Log.w(TAG, "onBinderPagesCreated page=" + page);
            postServerLog(TAG, "onBinderPagesCreated page=" + page);
            // The page is added to both caches before listeners run, so getAllPages and
            // getPageById already return it during onPageCreated.
            mPages.put(page.getId(), page);
            mLstPages.add(page);
            for (OnFilePageEventListener listener : mFilePageListeners) {
                listener.onPageCreated(page);
            }
        }
    }

    private void onBinderPagesDeleted(List<BinderPage> pages) {
        Log.w(TAG, "onBinderPagesDeleted pages=" + pages.size());
        // A snapshot of the listeners is taken, so a listener that unregisters itself inside
        // onPageDeleted does not disturb the loop.
        List<OnFilePageEventListener> tempList = new ArrayList<>();
        tempList.addAll(mFilePageListeners);
        for (BinderPage page : pages) {
            Log.w(TAG, "onBinderPagesDeleted page=" + page);
            postServerLog(TAG, "onBinderPagesDeleted page=" + page);
            mPages.remove(page.getId());
            // List removal uses equals, so only the page entry matching this object is removed.
            mLstPages.remove(page);
            for (OnFilePageEventListener listener : tempList) {
                listener.onPageDeleted(page);
            }
        }
    }

    @Override
    public BinderObject getBinderObject() {
        return mBinderObj;
    }

    @Override
    public void setOnComponentStatusListener(OnComponentStartedListener listener) {
        // There is a single component listener, and a new one replaces the old. Events fired
        // before it is set are not replayed.
        mComponentStatusListener = listener;
    }

    private void removeScreenSharePage(String pageItemId) {
        List<OnFilePageEventListener> tempList = new ArrayList<>();
        tempList.addAll(mFilePageListeners);
        for (EntityBase entity : mLstPages) {
            BinderPage page = ((BinderPage) entity);
            // -1: empty page type
            if (page.isScreenShare() || page.getType() == -1) {
                mPages.remove(page);
                mLstPages.remove(page);
                for (OnFilePageEventListener listener : tempList) {
                    listener.onPageDeleted(page);
                }
            }
        }
    }


    private void startMeet(String topic, String meetBinderId, String originalBinderId,
                           boolean autoRecordEnabled, final Interactor.Callback<String> callback) {
        // This private overload builds the START_MEET request for all public ones. Empty topic and
        // binder ids are left out, while auto_recording is always sent.
        JsonRequest request = new JsonRequest("START_MEET");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        if (!StringUtils.isEmpty(topic)) {
            request.addDataItem("topic", topic);
        }

        if (!StringUtils.isEmpty(originalBinderId)) {
            // The original binder id and the meeting binder id are independent optional fields;
            // either, both or neither may be sent.
            request.addDataItem("original_board_id", originalBinderId);
        }

        if (!StringUtils.isEmpty(meetBinderId)) {
            request.addDataItem("board_id", meetBinderId);
        }

        request.addDataItem("auto_recording", autoRecordEnabled);

        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Handled like joinMeet: success stores ids and subscribes, so the caller hears
                // back from onSessionReady; a finished failure goes to onError; pending is only
                // logged.
                if (response.isRequestSuccess()) // Process success response
                {
                    parseAndSubscribeSession(response.getDatas(), callback);
                } else if (response.isRequestDone()) // Process error response
                {
                    int errorCode = response.getErrorCode();
                    String errorMessage = response.getErrorDescription();
                    Log.e(TAG, "startMeet, OnResponse = " + errorCode + " desc=" + errorMessage);
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                } else {
                    Log.e(TAG, "startMeet, OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }
}
