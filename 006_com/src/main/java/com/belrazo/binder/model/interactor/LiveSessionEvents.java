/*
 * Subscribes to live-meet events for one binder and passes them to optional listeners, one
 * listener type per area (session, audio, video, screen share, document share, connection,
 * recording). subscribeEvents registers a subscribe listener under a fresh request id and then
 * sends a long SUBSCRIBE_BOARD request. Each incoming payload goes through onSubscribed, which
 * either reports the meet state or dispatches each named event to the matching listener. Listeners
 * are plain fields that may be set or replaced at any time and are null-checked before each call,
 * so an event that arrives while its listener is unset is dropped. cleanup unsubscribes if a
 * subscription is active and clears every listener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.Log;

import java.util.List;
import java.util.UUID;

public class LiveSessionEvents {

    private static String TAG = LiveSessionEvents.class.getSimpleName();

    /**
     * Status codes carried by MEET_DS_STATUS_UPDATED events; onSubscribed switches on them to pick
     * the screen-share callback.
     */
    public static final int SCREEN_SHARE_STOPPED = 0;
    public static final int SCREEN_SHARE_STARTED = 10;
    public static final int SCREEN_SHARE_PAUSED = 20;
    public static final int SCREEN_SHARE_RESUMED = 25;
    /**
     * Screen-share status that onSubscribed matches but does not forward to any listener.
     */
    public static final int SCREEN_SHARE_REMOTE_CONTROL = 30;

    /**
     * Listener callbacks to get subscribed events
     */
    public interface OnSessionEventListener {
        /**
         * Called when the meet state is MEET_STATE_UPTODATE, and also when a successful subscribe
         * push carries no data.
         */
        public void onSessionReady();

        /**
         * @param elapsedTime the elapsed time of the session
         */
        public void onSessionTimeEasped(long elapsedTime);

        public void onSessionUpdated();

        public void onSessionExpired();

        public void onSessionEnded();

        /**
         * Notify the presenter of this meet has changed.
         */
        public void onPresenterChange();

        /**
         * Notify the host of this meet has changed.
         */
        public void onHostChange();
    }

    public interface OnVoiceEventListener {

        public void onAudioConfStarted();

        public void onAudioConfUpdated();

        public void onAudioConfEnded();

        public void onAudioMutedByHost();
    }

    public interface OnRecordEventListener {
        void onRecordStateChanged(int status);
    }

    public interface OnScreenShareEventListener {

        public void onScreenShareConfStarted();

        public void onScreenShareConfUpdated();

        public void onScreenShareConfEnded();

        public void onScreenShareStarted(String dsPageItemId);

        public void onScreenSharePaused();

        public void onScreenShareResumed();

        public void onScreenShareStopped(String dsPageItemId);
    }

    public interface OnDocumentShareEventListener {

        public void onPageSharingSwitched();

        public void onPageSharingStopped();

        public void onLaserPointerCleared(String page);

        public void onLaserPointerMoved(String page, long x, long y);
    }

    public interface OnConnectionEventListener {

        public void onDisconnected();

        public void onReconnected();
    }

    /**
     * Combines five of the listener interfaces, leaving out screen share and recording. One object
     * implementing it can be passed to each matching setter.
     */
    public interface OnAllSessionEventsListener extends OnSessionEventListener, OnVoiceEventListener,
            OnVideoEventListener, OnDocumentShareEventListener, OnConnectionEventListener {
    }

    public interface OnVideoEventListener {

        public void onVideoConfStarted();

        public void onVideoConfUpdated();

        public void onVideoConfEnded();
    }

    private MxBinderSdk mSdk;
    private String mBinderId;

    private OnSessionEventListener mOnSessionEventListener;
    private OnVoiceEventListener mOnAudioEventListener;
    private OnScreenShareEventListener mOnScreenShareEventListener;
    private OnDocumentShareEventListener mOnDocumentShareEventListener;
    private OnConnectionEventListener mOnConnectionEventListener;
    private OnVideoEventListener mOnVideoEventListener;
    private OnRecordEventListener mOnRecordEventListener;

    /**
     * Request id of the active subscription, or null when not subscribed. cleanup uses it to
     * decide whether an unsubscribe is needed.
     */
    private String mReqIdSubscribed;

    public LiveSessionEvents(MxBinderSdk sdk, String binderId) {
        mSdk = sdk;
        mBinderId = binderId;
    }

    public void cleanup() {
        Log.w(TAG, "cleanup mReqIdSubscribed=" + mReqIdSubscribed);
        // Unsubscribes only when a subscription id is held, so calling cleanup twice sends
        // UNSUBSCRIBE_BOARD at most once.
        if (mReqIdSubscribed != null) {
            unsubscribeEvents();
        }

        // With the listeners cleared, a callback that still runs after cleanup fails every null
        // check and forwards nothing.
        mOnAudioEventListener = null;
        mOnScreenShareEventListener = null;
        mOnSessionEventListener = null;
        mOnConnectionEventListener = null;
        mOnDocumentShareEventListener = null;
        mOnRecordEventListener = null;
        mOnVideoEventListener = null;
    }

    public void setOnSessionEventCallback(OnSessionEventListener lsn) {
        mOnSessionEventListener = lsn;
    }

    /**
     * Set callback to get notified when audio started/updated/ended
     *
     * @param lsn
     */
    public void setOnVoiceEventCallback(OnVoiceEventListener lsn) {
        mOnAudioEventListener = lsn;
    }

    /**
     * Set callback to get notified when video started/updated/ended
     *
     * @param lsn
     */
    public void setOnVideoEventCallback(OnVideoEventListener lsn) {
        mOnVideoEventListener = lsn;
    }

    public void setOnScreenShareEventCallback(OnScreenShareEventListener lsn) {
        mOnScreenShareEventListener = lsn;
    }

    public void setOnDocumentShareEventCallback(OnDocumentShareEventListener lsn) {
        Log.d(TAG, "setOnDocumentShareEventCallback listener=" + lsn);
        mOnDocumentShareEventListener = lsn;
    }

    public void setOnConnectionEventCallback(OnConnectionEventListener lsn) {
        mOnConnectionEventListener = lsn;
    }

    public void setOnRecordEventListener(OnRecordEventListener lsn) {
        mOnRecordEventListener = lsn;
    }

    public void subscribeEvents() {
        JsonRequest request = new JsonRequest("SUBSCRIBE_BOARD");
        // The id is stored before registering, so the registered listener, the request and a later
        // unsubscribe all use the same id.
        mReqIdSubscribed = UUID.randomUUID().toString();
        request.setRequestId(mReqIdSubscribed);
        request.setObjectId(mBinderId);
        // The listener is registered under the request id before sendLongRequest is called, so it
        // is in place by the time pushes for that id can arrive.
        mSdk.registerSubscribeListener(mReqIdSubscribed, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onExecute(JsonResponse jsonResponse, String requestId) {
                // A successful push with data goes to onSubscribed, and a successful push without
                // data counts as session ready. A failed push that is no longer pending counts as
                // session ended. A pending push does nothing.
                if (jsonResponse.isRequestSuccess()) {
                    if (jsonResponse.getDatas() == null) {
                        Log.e(TAG, "onExecute response.getDatas() IS NULL!");
                        if (mOnSessionEventListener != null) {
                            mOnSessionEventListener.onSessionReady();
                        }
                        return;
                    }
                    onSubscribed(jsonResponse.getDatas());
                } else if (!jsonResponse.isRequestPending()) {
                    Log.e(TAG, "onExecute response=" + jsonResponse + " requestId=" + requestId);
                    if (mOnSessionEventListener != null) {
                        Log.e(TAG, "onExecute think it is session ended!");
                        mOnSessionEventListener.onSessionEnded();
                    }
                }
            }

            @Override
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                Log.d(TAG, "onResponse response=" + jsonResponse + " requestId=" + requestId);
                // Any response that is not done is treated as the session ending, and the listener
                // is told through onSessionEnded.
                if (jsonResponse.isRequestDone()) {
                    onSubscribed(jsonResponse.getDatas());
                } else {
                    Log.e(TAG, "onResponse response=" + jsonResponse);
                    if (mOnSessionEventListener != null) {
                        Log.e(TAG, "onResponse think it is session ended!");
                        mOnSessionEventListener.onSessionEnded();
                    }
                }
            }
        });
        mSdk.sendLongRequest(request);
    }

    public void unsubscribeEvents() {
        Log.w(TAG, "unsubscribeEvents");
        // Unregisters before sending the unsubscribe and nulls the id, so no further pushes reach
        // this object and cleanup will not unsubscribe again.
        mSdk.unregisterSubscribeListener(mReqIdSubscribed);
        mReqIdSubscribed = null;

        JsonRequest request = new JsonRequest("UNSUBSCRIBE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mBinderId);
        // The unsubscribe result is only logged; neither success nor failure changes any state
        // here.
        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.isRequestDone()) {
                    Log.d(TAG, "unsubscribeEvents onReponse response=" + jsonResponse);
                } else {
                    Log.e(TAG, "unsubscribeEvents onResponse response=" + jsonResponse);
                }
            }
        });
    }

    /**
     * A payload with a "state" key is handled as a state report and any "event" list in it is
     * ignored. A payload with only "event" is dispatched event by event. BOARD_STATE_UPTODATE is
     * only logged, and other state values have no effect.
     */
    private void onSubscribed(JsonResponseData dataResp) {
        Log.d(TAG, "onSubscribed dataResp = " + dataResp + " this=" + this);
        if (dataResp == null) {
            Log.e(TAG, "onSubscribed dataResp IS NULL!");
            return;
        }
        if (dataResp.hasKey("state")) {
            String meetState = dataResp.stringValueWithKey("state");
            Log.d(TAG, "onSubscribed meetState= " + meetState);
            if ("MEET_STATE_UPTODATE".equals(meetState)) {
                if (mOnSessionEventListener != null) {
                    mOnSessionEventListener.onSessionReady();
                }
            } else if ("BOARD_STATE_UPTODATE".equals(meetState)) {
                //on board state up to date
                Log.w(TAG, "");
            }
        } else if (dataResp.hasKey("event")) {
            List<JsonResponseData> events = dataResp.datasWithKey("event");
            // Events are dispatched in list order. A name that no case matches passes through the
            // switch with no effect.
            for (JsonResponseData event : events) {
                String eventName = event.stringValueWithKey("name");
                Log.d(TAG, "onSubscribed eventName= " + eventName);

                switch (eventName) {
                    case "MEET_LASER_POINT_CLEARED":
                        if (mOnDocumentShareEventListener != null) {
                            String page = event.stringValueWithKey("page_id");
                            mOnDocumentShareEventListener.onLaserPointerCleared(page);
                        }
                        break;
                    case "MEET_LASER_POINT_MOVED":
                        if (mOnDocumentShareEventListener != null) {
                            String page = event.stringValueWithKey("page_id");
                            // Laser pointer coordinates are read as longs and passed on together
                            // with the page id.
                            long x = event.longValueWithKey("laser_px");
                            long y = event.longValueWithKey("laser_py");
                            mOnDocumentShareEventListener.onLaserPointerMoved(page, x, y);
                        }
                        break;
                    // Annotation events are received but not forwarded to any listener.
                    case "MEET_ANNOTATION_ENABLED":
                        break;
                    case "MEET_ANNOTATION_DISABLED":
                        break;
                    // Page-sharing stop goes to both the document listener and the screen-share
                    // listener. The screen-share listener gets a null page id because the event
                    // carries none here.
                    case "MEET_PAGE_SHARING_STOPPED":
                        if (mOnDocumentShareEventListener != null) {
                            mOnDocumentShareEventListener.onPageSharingStopped();
                        }
                        if (mOnScreenShareEventListener != null) {
                            mOnScreenShareEventListener.onScreenShareStopped(null);
                        }
                        break;
                    case "MEET_PAGE_SHARING_SWITCHED":
                        if (mOnDocumentShareEventListener != null) {
                            mOnDocumentShareEventListener.onPageSharingSwitched();
                        }
                        break;
                    case "MEET_AUDIO_CONF_STARTED":
                        if (mOnAudioEventListener != null) {
                            mOnAudioEventListener.onAudioConfStarted();
                        }
                        break;
                    case "MEET_AUDIO_CONF_UPDATED":
                        if (mOnAudioEventListener != null) {
                            mOnAudioEventListener.onAudioConfUpdated();
                        }
                        break;
                    case "MEET_AUDIO_CONF_ENDED":
                        if (mOnAudioEventListener != null) {
                            mOnAudioEventListener.onAudioConfEnded();
                        }
                        break;
                    case "MEET_AUDIO_MUTED_BY_HOST":
                        if (mOnAudioEventListener != null) {
                            mOnAudioEventListener.onAudioMutedByHost();
                        }
                        break;
                    case "MEET_VIDEO_CONF_STARTED":
                        if (mOnVideoEventListener != null) {
                            mOnVideoEventListener.onVideoConfStarted();
                        }
                        break;
                    case "MEET_VIDEO_CONF_UPDATED":
                        if (mOnVideoEventListener != null) {
                            mOnVideoEventListener.onVideoConfUpdated();
                        }
                        break;
                    case "MEET_VIDEO_CONF_ENDED":
                        if (mOnVideoEventListener != null) {
                            mOnVideoEventListener.onVideoConfEnded();
                        }
                        break;
                    case "MEET_DS_CONF_STARTED":
                        if (mOnScreenShareEventListener != null) {
                            mOnScreenShareEventListener.onScreenShareConfStarted();
                        }
                        break;
                    case "MEET_DS_CONF_UPDATED":
                        if (mOnScreenShareEventListener != null) {
                            mOnScreenShareEventListener.onScreenShareConfUpdated();
                        }
                        break;
                    case "MEET_DS_CONF_ENDED":
                        if (mOnScreenShareEventListener != null) {
                            mOnScreenShareEventListener.onScreenShareConfEnded();
                        }
                        break;
                    case "MEET_DS_STATUS_UPDATED":
                        if (mOnScreenShareEventListener != null) {
                            // The long status is narrowed to int and matched against the
                            // constants. For example, a status of 20 calls onScreenSharePaused,
                            // while 30 (remote control) and any unlisted value call nothing.
                            int status = (int) event.longValueWithKey("status");
                            String dsPageItemId = event.stringValueWithKey("page_id");
                            switch (status) {
                                case LiveSessionEvents.SCREEN_SHARE_REMOTE_CONTROL:
                                    break;
                                case LiveSessionEvents.SCREEN_SHARE_PAUSED:
                                    mOnScreenShareEventListener.onScreenSharePaused();
                                    break;
                                case LiveSessionEvents.SCREEN_SHARE_RESUMED:
                                    mOnScreenShareEventListener.onScreenShareResumed();
                                    break;
                                case LiveSessionEvents.SCREEN_SHARE_STARTED:
                                    mOnScreenShareEventListener.onScreenShareStarted(dsPageItemId);
                                    break;
                                case LiveSessionEvents.SCREEN_SHARE_STOPPED:
                                    mOnScreenShareEventListener.onScreenShareStopped(dsPageItemId);
                                    break;
                            }
                        }
                        break;
                    // Elapsed time is read even when no session listener is set, and is then
                    // discarded.
                    case "MEET_ELAPSED_TIME":
                        int elapsedTime = event.intValueWithKey("elapsed_time");

                        if (mOnSessionEventListener != null) {
                            mOnSessionEventListener.onSessionTimeEasped(elapsedTime);
                        }
                        break;
                    case "MEET_ENDED":
                        if (mOnSessionEventListener != null) {
                            mOnSessionEventListener.onSessionEnded();
                        }
                        break;
                    case "MEET_DISCONNECTED":
                        if (mOnConnectionEventListener != null) {
                            mOnConnectionEventListener.onDisconnected();
                        }
                        break;
                    case "MEET_RECONNECTED":
                        if (mOnConnectionEventListener != null) {
                            mOnConnectionEventListener.onReconnected();
                        }
                        break;
                    case "MEET_EXPIRED":
                        if (mOnSessionEventListener != null) {
                            mOnSessionEventListener.onSessionExpired();
                        }
                        break;
                    case "MEET_RECORDING_UPDATE":
                        // The recording status is passed to the listener unchanged, with no
                        // mapping.
                        int status = event.intValueWithKey("status");
                        if (mOnRecordEventListener != null) {
                            mOnRecordEventListener.onRecordStateChanged(status);
                        }
                        break;
                    // Presenter and host changes go to the session listener with no payload, so
                    // the receiver has to look up the new presenter or host itself.
                    case "MEET_PRESENTER_CHANGED":
                        if (mOnSessionEventListener != null) {
                            mOnSessionEventListener.onPresenterChange();
                        }
                        break;
                    case "MEET_HOST_CHANGED":
                        if (mOnSessionEventListener != null) {
                            mOnSessionEventListener.onHostChange();
                        }
                        break;
                }
            }
        }
    }
}
