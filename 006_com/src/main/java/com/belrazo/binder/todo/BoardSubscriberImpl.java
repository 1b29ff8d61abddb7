/*
 * Keeps one live board subscription per instance through the shared SDK. subscribe registers a
 * listener under a generated request id and sends a long-lived SUBSCRIBE_BOARD request, and every
 * response on that id goes to the static onSubscribeResponse. That handler turns the server's
 * state strings into a SyncState on the instance, fires the BoardReadyListener once the board is
 * usable, and reports success or error to the latest subscribe callback. cleanup sends
 * UNSUBSCRIBE_BOARD, drops every registered listener id and clears state, so a later subscribe
 * starts over with a fresh listener.
 */
package com.belrazo.binder.todo;

import android.support.annotation.NonNull;

import com.belrazo.binder.entity.GenericEntity;
import com.belrazo.binder.entity.GroupMember;
import com.belrazo.binder.sdk.SdkProvider;
import com.belrazo.binder.sdk.SyncState;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponse.ResponseCodeType;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BoardSubscriberImpl implements BoardSubscriber {
    static final String TAG = BoardSubscriberImpl.class.getSimpleName();

    /**
     * Cache of members seen in typing and enter events, keyed by board user id. Each entry is
     * created once and reused afterwards, and cleanup does not clear it.
     */
    Map<String, GroupMember> boardUsers = new HashMap<String, GroupMember>();

    GenericEntity binder;

    private String boardRequestId;
    private String meetRequestId;
    BoardReadyListener stateListener;
    private String typingRequestId;
    private String deletedRequestId;
    private String nameRequestId;
    private MxBinderSdk sdk;
    /**
     * Last state derived from server responses. It is null before the first state arrives and
     * after cleanup, and onSubscribeResponse treats null like NONE when deciding whether to fire
     * onReady.
     */
    SyncState state;
    /**
     * The registered listener reads this field when a response arrives rather than capturing it.
     * Calling subscribe again therefore sends later responses to the newest callback.
     */
    private LoadCallback<SyncState> subscribeCallback;
    /**
     * Static, so every instance shares it. Each subscribe that passes the empty-id check
     * increments it, each cleanup that finds an active board request decrements it, and it is only
     * logged.
     */
    private static int subscribeCount = 0;

    public BoardSubscriberImpl() {
        this(new GenericEntity());
    }

    /**
     * A null binder is replaced by an empty entity, so subscribe and cleanup can always set and
     * read its object id.
     */
    public BoardSubscriberImpl(GenericEntity binder) {
        this.sdk = SdkProvider.getSdk();
        this.binder = binder;
        if (this.binder == null) {
            this.binder = new GenericEntity();
        }
    }

    public final void setStateListener(BoardReadyListener callback) {
        this.stateListener = callback;
    }

    public final void subscribe(@NonNull String binderId, final LoadCallback<SyncState> callback) {
        // An empty id returns without sending anything, and the callback is never invoked.
        if (StringUtils.isEmpty(binderId)) {
            return;
        }

        // Stored on the binder because cleanup and the member cache later read the object id from
        // there.
        binder.setObjectId(binderId);
        subscribeCallback = callback;

        // The listener is registered only once per request id. Repeated subscribe calls reuse it
        // and send another SUBSCRIBE_BOARD with the same id until cleanup clears it.
        if (StringUtils.isEmpty(boardRequestId)) {
            boardRequestId = UUID.randomUUID().toString();

            sdk.registerSubscribeListener(boardRequestId,
                    new MxBinderSdk.OnSubscribeListener() {
                        @Override
                        public void onExecute(JsonResponse response,
                                String requestId) {
                            onSubscribeResponse(BoardSubscriberImpl.this, response, subscribeCallback);
                        }

                        @Override
                        public void onResponse(JsonResponse response,
                                String requestId) {
                            onSubscribeResponse(BoardSubscriberImpl.this, response, subscribeCallback);
                        }
                    });
        }

        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD");
        req.setObjectId(binder.getObjectId());
        req.setRequestId(boardRequestId);
        req.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", req);
        sdk.sendLongRequest(req);
        subscribeCount++;
        Log.i(TAG, "subscribe(), mSubscribeCount={}", subscribeCount);

    }

    /**
     * Each step runs only for the ids that are set, so calling this twice or before subscribe only
     * clears state.
     */
    public final void cleanup() {
        if (!StringUtils.isEmpty(boardRequestId)) {
            // The unsubscribe goes out under a fresh request id with no callback, so nothing
            // reports its outcome.
            JsonRequest request = new JsonRequest("UNSUBSCRIBE_BOARD");
            request.setObjectId(binder.getObjectId());
            request.setRequestId(UUID.randomUUID().toString());
            sdk.sendRequest(request, null);
            Log.i(TAG, "cleanup(), mBinderSubscribeRequestId={}",
                    boardRequestId);
            sdk.unregisterSubscribeListener(boardRequestId);
            // Clearing the id makes the next subscribe generate a new request id and register a
            // new listener.
            boardRequestId = null;

            subscribeCount--;
            Log.i(TAG, "unsubscribe(), mSubscribeCount={}", subscribeCount);
        }
        if (!StringUtils.isEmpty(meetRequestId)) {
            sdk.unregisterSubscribeListener(meetRequestId);
            meetRequestId = null;
        }
        if (!StringUtils.isEmpty(typingRequestId)) {
            sdk.unregisterSubscribeListener(typingRequestId);
            typingRequestId = null;
        }
        if (!StringUtils.isEmpty(deletedRequestId)) {
            sdk.unregisterSubscribeListener(deletedRequestId);
            deletedRequestId = null;
        }
        if (!StringUtils.isEmpty(nameRequestId)) {
            sdk.unregisterSubscribeListener(nameRequestId);
            nameRequestId = null;
        }
        // With state cleared, a later BOARD_STATE_UPTODATE fires onReady again. With the listener
        // cleared, the event loop also stops caching members.
        state = null;
        stateListener = null;
    }

    /**
     * Static and given the instance explicitly. It changes self.state and self.boardUsers, and it
     * calls the listener and callback only when they are non-null.
     */
    static void onSubscribeResponse(BoardSubscriberImpl self, JsonResponse response,
            LoadCallback<SyncState> callback) {
        ResponseCodeType code = response.getCodeType();
        JsonResponseData json;
        Log.i(TAG, "onSubscribeResponse(), code={}", code);
        json = response.getDatas();
        // Any code other than ERROR takes this path, not just SUCCESS.
        if (code != ResponseCodeType.ERROR) {
            if (json != null) {
                String state = json.stringValueWithKey("state");
                // READY only fires onReady; the load callback waits for an up-to-date state.
                if ("BOARD_STATE_READY".equals(state)) {
                    self.state = SyncState.READY;
                    if (self.stateListener != null) {
                        self.stateListener.onReady();
                    }
                } else if ("BOARD_STATE_UPTODATE".equals(state)) {
                    Log.i(TAG, "onSubscribeResponse: mState={}", self.state);
                    // onReady fires here only if no READY came first. For READY then UPTODATE, the
                    // listener gets one onReady and the callback one onSuccess(UPTODATE). For
                    // UPTODATE alone, both fire in that order.
                    if (self.stateListener != null && (self.state == null || self.state == SyncState.NONE)) {
                        self.stateListener.onReady();
                    }
                    self.state = SyncState.UPTODATE;
                    if (callback != null) {
                        callback.onSuccess(self.state);
                    }
                } else if ("MEET_STATE_UPTODATE".equals(state)) {
                    self.state = SyncState.MEET_UPTODATE;
                    if (callback != null) {
                        callback.onSuccess(self.state);
                    }
                }
            }
            // Handle "state" success
            JsonResponse eventResponse = response;
            if (eventResponse == null) {
                Log.w(TAG, "handleEvents(), no response content!");
                return;
            }
            JsonResponseData eventData;
            eventData = eventResponse.getDatas();

            // Not valid data
            if (eventData == null) {
                return;
            }
            // Not exist "event" data
            if (!eventData.hasKey("event")) {
                return;
            }
            // Events are read from the same data object as the state, so one response can carry
            // both a state change and events.
            List<JsonResponseData> events = eventData
                    .datasWithKey("event");
            // Not exist "events" data
            if (events == null) {
                return;
            }
            // Parse events
            for (JsonResponseData event : events) {
                String name = event.stringValueWithKey("name");

                if ("BOARD_THUMBNAIL_UPDATED".equals(name)) {
                    if (self.stateListener != null) {
                    }
                } else if ("BOARD_NAME_UPDATED".equals(name)
                        || "BOARD_UPDATED".equals(name)) {
                    if (self.stateListener != null) {
                    }
                } else if ("BOARD_USER_IS_TYPING".equals(name)) {
                    // Notify listener
                    if (self.stateListener != null) {
                        // Members are cached only while a listener is set. The id comes from
                        // boarduser_id, and the member gets the current board object id.
                        String binderUserId = event
                                .stringValueWithKey("boarduser_id");

                        long timestamp = event.longValueWithKey("timestamp");
                        GroupMember boardUser = self.boardUsers
                                .get(binderUserId);
                        // A member is created the first time its id is seen and reused afterwards,
                        // so repeated typing events from one user add no entries.
                        if (boardUser == null) {
                            boardUser = new GroupMember();
                            boardUser.setItemId(binderUserId);
                            boardUser.setObjectId(self.binder.getObjectId());
                            self.boardUsers.put(binderUserId, boardUser);
                        }
                    }
                } else if ("BOARD_DELETED".equals(name)) {
                    if (self.stateListener != null) {
                    }
                } else if ("BOARD_USER_ENTER_BOARD".equals(name)) {
                    // Notify listener
                    if (self.stateListener != null) {
                        String binderUserId = event
                                .stringValueWithKey("boarduser_id");

                        GroupMember boardUser = self.boardUsers
                                .get(binderUserId);
                        if (boardUser == null) {
                            boardUser = new GroupMember();
                            boardUser.setItemId(binderUserId);
                            boardUser.setObjectId(self.binder.getObjectId());
                            self.boardUsers.put(binderUserId, boardUser);
                        }
                        BoardEventHelper helper = new BoardEventHelper();
                        long timeStamp = event.longValueWithKey("timestamp");
                    }
                }
            }
        } else {
            // Even on an error code, a READY state is still applied and onReady fired. An error
            // without data resets state to NONE, so a later UPTODATE fires onReady again. An error
            // with data but another state keeps the old state.
            if (json != null) {
                String state = json.stringValueWithKey("state");
                if ("BOARD_STATE_READY".equals(state)) {
                    self.state = SyncState.READY;
                    if (self.stateListener != null) {
                        self.stateListener.onReady();
                    }
                }
            } else {
                self.state = SyncState.NONE;
            }

            int errorCode = response.getErrorCode();
            if (errorCode == 1001) {
                if (self.stateListener != null) {
                }
            } else if (errorCode == 1002 || errorCode == 3000) {
                if (self.stateListener != null) {
                }
            }
            // Every ERROR response reaches onError, including one that also carried READY.
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

}
