/*
 * Turns a server-side board subscription into typed callbacks for a live meeting. Callers set
 * listeners through the setters, call subscribeEvents to send a SUBSCRIBE_BOARD long request under
 * a fresh request id, and later call cleanup or unsubscribeEvents to drop it. Each response to
 * that request goes through the anonymous subscribe listener into handleSubscribedData. That
 * method either records a board state or walks an event array and hands each event name to
 * whichever listener fields are set. The listener fields, the board state and the subscription id
 * are shared between the setters, the SDK callbacks and cleanup.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.UUID;

/**
 * Each instance is tied to one SDK and one board id, both fixed by the constructor and used as the
 * object id of every request it sends.
 */
public class LiveSessionEvents {

    private static String logTag = "LiveSessionEvents";
    /**
     * Status codes read from the status field of MEET_DS_STATUS_UPDATED events. Codes 0, 10, 20
     * and 25 each map to one screen-share callback. SCREEN_SHARE_REMOTE_CONTROL (30) has no case
     * in that switch, so such an event produces no callback.
     */
    public static final int SCREEN_SHARE_STOPPED = 0;
    public static final int SCREEN_SHARE_STARTED = 10;
    public static final int SCREEN_SHARE_PAUSED = 20;
    public static final int SCREEN_SHARE_RESUMED = 25;
    public static final int SCREEN_SHARE_REMOTE_CONTROL = 30;

    /**
     * Last value of the state key seen in subscription data. The subscribe callback reads it to
     * decide whether a success without data still needs to announce readiness, and cleanup resets
     * it to null.
     */
    private String boardState;
    private MxBinderSdk binderSdk;
    private String binderId;
    /**
     * Id of the outstanding SUBSCRIBE_BOARD request and the key its listener is registered under
     * with the SDK. Non-null means a subscription is held, and cleanup checks exactly that.
     */
    private String              subscribeRequestId;

    /**
     * Every listener is optional: each dispatch checks for null first, so an event whose listener
     * is unset is dropped without error.
     */
    private OnVoiceEventListener        voiceListener;
    private OnScreenShareEventListener  screenShareListener;
    private OnSessionEventListener      sessionListener;
    private OnConnectionEventListener   connectionListener;
    private OnDocumentShareEventListener  documentShareListener;
    private OnRecordEventListener   recordListener;
    private OnVideoEventListener videoListener;


    /**
     * Only stores the SDK and board id; nothing is sent until subscribeEvents is called.
     */
    public LiveSessionEvents(MxBinderSdk sdk, String boardId) {

        Log.w(logTag, "binderId = " + boardId + " this=" + this);
        binderSdk = sdk;
        binderId = boardId;
    }

    /**
     * Unsubscribes only while a request id is held, so calling cleanup twice, or before
     * subscribeEvents, sends no UNSUBSCRIBE_BOARD. With the listeners cleared, a callback that
     * still arrives dispatches nothing. With boardState cleared, a later success without data
     * fires onSessionReady again.
     */
    public void cleanup() {

        Log.w(logTag, "cleanup mReqIdSubscribed=" + subscribeRequestId);
        if( subscribeRequestId != null) {
            unsubscribeEvents();
        }

        voiceListener = null;
        screenShareListener = null;
        sessionListener = null;
        connectionListener = null;
        documentShareListener = null;
        recordListener = null;
        videoListener = null;
        boardState = null;
    }

    /*****************************************
     *   Listener Interfaces
     *****************************************/
    public interface OnSessionEventListener {
        public void onSessionReady();
        /**
         * Receives the elapsed_time value, read from the event as an int and widened to long.
         */
        public void onSessionTimeEasped(long nSeconds);
        public void onSessionUpdated();
        public void onSessionExpired();
        public void onSessionEnded();
        public void onPresenterChange();
        public void onHostChange();
        public void onSessionLockStateChange();
    }

    public interface OnVoiceEventListener {
        public void onAudioConfStarted();
        public void onAudioConfUpdated();
        public void onAudioConfEnded();
        public void onAudioMutedByHost();
        public void onAudioUnmutedByHost();
    }

    public interface OnVideoEventListener {
        public void onVideoConfStarted();
        public void onVideoConfUpdated();
        public void onVideoConfEnded();
    }

    public interface OnScreenShareEventListener {
        public void onScreenShareConfStarted();
        public void onScreenShareConfUpdated();
        public void onScreenShareConfEnded();

        /**
         * The page id is the event's page_id when reached through a DS status of 0, but
         * onScreenShareStopped gets null when triggered by MEET_PAGE_SHARING_STOPPED.
         */
        public void onScreenShareStarted( String pageId );
        public void onScreenSharePaused();
        public void onScreenShareResumed();
        public void onScreenShareStopped( String pageId );
    }

    public interface OnConnectionEventListener {
        public void onDisconnected();
        public void onReconnected();
        public void onReconnectingTimeout();
    }

    /**
     * Bundles five of the listener interfaces so one object can be passed to each matching setter.
     * Screen-share and record events are not part of it and need their own listeners.
     */
    public interface OnAllSessionEventsListener
            extends OnSessionEventListener, OnVoiceEventListener, OnVideoEventListener,
            OnDocumentShareEventListener, OnConnectionEventListener{
    }

    public interface OnDocumentShareEventListener {
        public void onPageSharingSwitched();
        public void onPageSharingStopped();
        public void onLaserPointerCleared(String pageId);
        /**
         * The coordinates are the raw laser_px and laser_py longs, passed on without scaling.
         */
        public void onLaserPointerMoved(String pageId, long laserX, long laserY);
        public void onVideoStatusUpdate(String pageId, int status, long timestamp);
    }

    public interface OnRecordEventListener {
        /**
         * The state is the raw status int of a MEET_RECORDING_UPDATE event.
         */
        void onRecordStateChanged(int state);
    }

    /************************************************************
     *   Subscribe BOARD related methods
     ************************************************************/
    private void handleSubscribedData( JsonResponseData dataResp ) {

        // Data that carries a state key is treated as a state report, and any event array in the
        // same object is then ignored; only data without state is scanned for events. Events in
        // one array are dispatched in array order, so their callbacks run in that order.
        Log.d(logTag, "onSubscribed dataResp = " + dataResp + " this=" + this );

        // Null arrives when onResponse passes getDatas() through unchecked; it is logged and
        // dropped.
        if (dataResp == null) {
            Log.e(logTag, "onSubscribed dataResp IS NULL!");
            return;
        }

        if (dataResp.hasKey("state")) {
            boardState = dataResp.stringValueWithKey("state");
            Log.i(logTag, "onSubscribed: mBoardState= " + boardState);

            // Only the meet "up to date" state reports the session as ready
            if (!"BOARD_STATE_READY".equals(boardState)
                    && !"BOARD_STATE_UPTODATE".equals(boardState)
                    && "MEET_STATE_UPTODATE".equals(boardState)) {
                // Under the condition above, a state of MEET_STATE_UPTODATE fires onSessionReady
                // on every such report, while a state such as BOARD_STATE_READY only updates
                // boardState.
                if( sessionListener != null ) {
                    sessionListener.onSessionReady();
                }
            }

        } else {
            if (dataResp.hasKey("event")) {

                String eventName;

                for (JsonResponseData eventResp : dataResp.datasWithKey("event")) {

                    eventName = eventResp.stringValueWithKey("name");
                    Log.d(logTag, "onSubscribed eventName= " + eventName + " this=" + this );

                    // Names with no matching case produce no callback. Some events notify more
                    // than one listener.
                    switch (eventName) {
                        case "MEET_ENDED":
                            if( sessionListener != null ) {
                                sessionListener.onSessionEnded();
                            }
                            break;

                        case "MEET_HOST_CHANGED":
                            if( sessionListener != null ) {
                                sessionListener.onHostChange();
                            }
                            break;

                        case "MEET_PRESENTER_CHANGED":
                            if( sessionListener != null ) {
                                sessionListener.onPresenterChange();
                            }
                            break;

                        // The int elapsed time is widened to the long parameter, so a value of 90
                        // arrives as 90L.
                        case "MEET_ELAPSED_TIME":
                            int nElapsedTime = eventResp.intValueWithKey("elapsed_time");
                            if( sessionListener != null ) {
                                sessionListener.onSessionTimeEasped(nElapsedTime);
                            }

                            break;

                        case "MEET_PAGE_SHARING_SWITCHED":
                            if( documentShareListener != null ) {
                                documentShareListener.onPageSharingSwitched();
                            }
                            break;

                        // Stopping page sharing also tells the screen-share listener, with a null
                        // page id because no page_id is read for this event.
                        case "MEET_PAGE_SHARING_STOPPED":
                            if( documentShareListener != null ) {
                                documentShareListener.onPageSharingStopped();
                            }
                            if( screenShareListener != null ) {
                                screenShareListener.onScreenShareStopped(null);
                            }
                            break;

                        case "MEET_DISCONNECTED":
                            if( connectionListener != null ) {
                                connectionListener.onDisconnected();
                            }
                            break;

                        case "MEET_RECONNECTED":
                            if( connectionListener != null ) {
                                connectionListener.onReconnected();
                            }
                            break;

                        case "MEET_TIMEOUT":
                            if( connectionListener != null ) {
                                connectionListener.onReconnectingTimeout();
                            }
                            break;

                        case "MEET_EXPIRED":
                            if( sessionListener != null ) {
                                sessionListener.onSessionExpired();
                            }
                            break;

                        case "MEET_LOCK_STATUS_CHANGED":
                            if( sessionListener != null ) {
                                sessionListener.onSessionLockStateChange();
                            }
                            break;

                        case "MEET_LASER_POINT_MOVED":
                            if(documentShareListener != null) {
                                // The payload fields are read only when a document-share listener
                                // exists, so nothing is parsed for an event nobody receives.
                                String pageId = eventResp.stringValueWithKey("page_id");
                                long laserX = eventResp.longValueWithKey("laser_px");
                                long laserY = eventResp.longValueWithKey("laser_py");
                                documentShareListener.onLaserPointerMoved(pageId, laserX, laserY);
                            }
                            break;

                        case "MEET_VIDEO_STATUS_UPDATE":
                            if(documentShareListener != null) {
                                String pageId = eventResp.stringValueWithKey("page_id");
                                int status = eventResp.intValueWithKey("status");
                                long timestamp = eventResp.longValueWithKey("timestamp");
                                documentShareListener.onVideoStatusUpdate(pageId, status, timestamp);
                            }
                            break;

                        case "MEET_LASER_POINT_CLEARED":
                            if(documentShareListener != null) {
                                String pageId = eventResp.stringValueWithKey("page_id");
                                documentShareListener.onLaserPointerCleared(pageId);
                            }
                            break;

                        // The status is read as a long and narrowed to int before matching. For
                        // example, 20 calls onScreenSharePaused, 0 calls onScreenShareStopped with
                        // the event's page id, and 30 or any other value calls nothing.
                        case "MEET_DS_STATUS_UPDATED":
                            if(screenShareListener != null) {
                                int status = (int) eventResp.longValueWithKey("status");
                                String pageId = eventResp.stringValueWithKey("page_id");
                                switch (status) {
                                    case SCREEN_SHARE_STARTED:
                                        screenShareListener.onScreenShareStarted(pageId);
                                        break;

                                    case SCREEN_SHARE_PAUSED:
                                        screenShareListener.onScreenSharePaused();
                                        break;

                                    case SCREEN_SHARE_RESUMED:
                                        screenShareListener.onScreenShareResumed();
                                        break;

                                    case SCREEN_SHARE_STOPPED:
                                        screenShareListener.onScreenShareStopped(pageId);
                                        break;
                                }
                            }
                            break;

                        // The conference-start events for audio, screen share and video also fire
                        // onSessionUpdated, as does MEET_TELEPHONY_CONF_READY; the update and end
                        // events do not.
                        case "MEET_AUDIO_CONF_STARTED":
                            if( voiceListener != null ) {
                                voiceListener.onAudioConfStarted();
                            }
                            if( sessionListener != null ) {
                                sessionListener.onSessionUpdated();
                            }
                            break;

                        case "MEET_AUDIO_CONF_UPDATED":
                            if( voiceListener != null ) {
                                voiceListener.onAudioConfUpdated();
                            }
                            break;

                        case "MEET_AUDIO_CONF_ENDED":
                            if( voiceListener != null ) {
                                voiceListener.onAudioConfEnded();
                            }
                            break;

                        case "MEET_AUDIO_MUTED_BY_HOST":
                            if (voiceListener != null) {
                                voiceListener.onAudioMutedByHost();
                            }
                            break;

                        case "MEET_AUDIO_UNMUTED_BY_HOST":
                            if (voiceListener != null) {
                                voiceListener.onAudioUnmutedByHost();
                            }
                            break;

                        case "MEET_TELEPHONY_CONF_READY":
                            if( sessionListener != null ) {
                                sessionListener.onSessionUpdated();
                            }
                            break;

                        case "MEET_DS_CONF_STARTED":
                            if( screenShareListener != null ) {
                                screenShareListener.onScreenShareConfStarted();
                            }
                            if( sessionListener != null ) {
                                sessionListener.onSessionUpdated();
                            }
                            break;

                        case "MEET_DS_CONF_UPDATED":
                            if(screenShareListener != null) {
                                screenShareListener.onScreenShareConfUpdated();
                            }
                            break;

                        case "MEET_DS_CONF_ENDED":
                            if (screenShareListener != null) {
                                screenShareListener.onScreenShareConfEnded();
                            }
                            break;

                        case "MEET_VIDEO_CONF_STARTED":
                            if (videoListener != null) {
                                videoListener.onVideoConfStarted();
                            }
                            if (sessionListener != null) {
                                sessionListener.onSessionUpdated();
                            }
                            break;

                        case "MEET_VIDEO_CONF_UPDATED":
                            if (videoListener != null) {
                                videoListener.onVideoConfUpdated();
                            }
                            break;

                        case "MEET_VIDEO_CONF_ENDED":
                            if (videoListener != null) {
                                videoListener.onVideoConfEnded();
                            }
                            break;

                        // This is the last case, so the missing break lets nothing fall through.
                        case "MEET_RECORDING_UPDATE":
                            int status = eventResp.intValueWithKey("status");
                            if (recordListener != null) {
                                recordListener.onRecordStateChanged(status);
                            }
                    }
                }
            }
        }
    }

    /**
     * Each setter replaces the previous listener of its group, and passing null silences that
     * group. The change applies from the next dispatched event.
     */
    public void setOnSessionEventCallback(OnSessionEventListener listener) {
        sessionListener = listener;
    }

    public void setOnVoiceEventCallback(OnVoiceEventListener listener) {
        voiceListener = listener;
    }

    public void setOnVideoEventCallback(OnVideoEventListener listener) {
        this.videoListener = listener;
    }

    public void setOnScreenShareEventCallback(OnScreenShareEventListener listener) {
        screenShareListener = listener;
    }

    public void setOnDocumentShareEventCallback(OnDocumentShareEventListener listener) {
        Log.d(logTag, "setOnDocumentShareEventCallback listener=" + listener);
        documentShareListener = listener;
    }

    public void setOnConnectionEventCallback(OnConnectionEventListener listener) {
        connectionListener = listener;
    }

    public void setOnRecordEventListener(OnRecordEventListener listener) {
        recordListener = listener;
    }

    /**
     * Registers the subscribe listener under the new request id before the request is sent, so the
     * SDK already has a route for the first response. Calling it again replaces
     * subscribeRequestId, so a later unsubscribeEvents unregisters only the newest registration.
     */
    public void subscribeEvents() {

        Log.d(logTag, "subscribeEvents this=" + this);
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD");
        subscribeRequestId = UUID.randomUUID().toString();
        req.setRequestId( subscribeRequestId );
        req.setObjectId(binderId);
        binderSdk.registerSubscribeListener(
                subscribeRequestId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onExecute(JsonResponse response, String objId) {

                        // On success the data is dispatched. A success without data is still
                        // treated as a sign the session is usable.
                        if (response.isRequestSuccess()) {

                            JsonResponseData data = response.getDatas();
                            if (data == null) {
                                Log.i(logTag, "onExecute response.getDatas() IS NULL!");

                                // Skips readiness when the last state was MEET_STATE_UPTODATE,
                                // since handleSubscribedData already fired onSessionReady for it.
                                // For example, with boardState null (never reported, or cleared by
                                // cleanup), onSessionReady fires here.
                                if( sessionListener != null && !"MEET_STATE_UPTODATE".equals(boardState) ) {
                                    sessionListener.onSessionReady();
                                }
                                return;
                            }

                            handleSubscribedData( data );

                        } else {

                            // Pending results are ignored; any other non-success result is
                            // reported to the session listener as the session ending.
                            if (!response.isRequestPending()) {
                                Log.e(logTag, "onExecute response=" + response + " requestId=" + objId);
                                if( sessionListener != null ) {
                                    Log.e(logTag, "onExecute think it is session ended!");
                                    sessionListener.onSessionEnded();
                                }
                            }
                        }
                    }

                    @Override
                    public void onResponse(JsonResponse response, String objId) {
                        Log.d(logTag, "onResponse response=" + response + " requestId=" + objId);
                        // A done response passes its data on even when null, in which case
                        // handleSubscribedData logs and drops it; any other result is reported as
                        // onSessionEnded.
                        if (response.isRequestDone()) {
                            JsonResponseData data = response.getDatas();
                            handleSubscribedData( data );
                        } else {
                            Log.e(logTag, "onResponse response=" + response);
                            if( sessionListener != null ) {
                                Log.e(logTag, "onResponse think it is session ended!");
                                sessionListener.onSessionEnded();
                            }
                        }
                    }
                });
        binderSdk.sendLongRequest(req);
    }

    /**
     * Removes the subscribe registration and forgets the id before sending the unsubscribe
     * request, so cleanup will not try to unsubscribe this subscription again.
     */
    public void unsubscribeEvents() {

        Log.w(logTag, "unsubscribeEvents");
        binderSdk.unregisterSubscribeListener( subscribeRequestId );
        subscribeRequestId = null;

        JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD");
        // The unsubscribe request uses its own new id, separate from the subscription id that was
        // just cleared.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        // The outcome is only logged: a failure neither restores the subscription id nor notifies
        // any listener.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String objId) {
                if (response.isRequestDone()) {
                    Log.d(logTag, "unsubscribeEvents onReponse response=" + response);
                } else {
                    Log.e(logTag, "unsubscribeEvents onResponse response=" + response);
                }
            }
        });
    }
}
