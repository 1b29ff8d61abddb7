/*
 * Follows one meeting's join status by polling instead of a server subscription. subscribe sends
 * one status query. Whatever the response, it then posts message 100 to a main-thread handler two
 * seconds later, and that message calls subscribe again. Queries repeat this way until unsubscribe
 * removes pending messages and drops the handler. Each successful response maps meet_status to one
 * callback method and keeps the first board id it sees.
 */
package com.belrazo.binder.model.interactor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class MultiMeetStatusInteractorImpl implements MeetStatusInteractor {
    private static final String TAG = "MultiMeetStatusInteractorImpl";
    private MxBinderSdk binderSdk;
    /**
     * Set only while empty, so the first non-empty board_id from a response is kept across later
     * polls.
     */
    private AtomicReference<String> boardId = new AtomicReference<>(null);
    private OnMeetStatusCallback callback;
    /**
     * Optional filter, added to each query only when non-empty, in the same way as meetKey.
     */
    private final String accountId;
    private String meetKey;

    public MultiMeetStatusInteractorImpl(final String accountId) {
        this.accountId = accountId;
        binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(@NonNull final String key, final OnMeetStatusCallback cb) {
        meetKey = key;
        callback = cb;
    }

    @Override
    public void subscribe() {
        final JsonRequest request = new JsonRequest("QUERY_MEET_STATUS_BY_ACCOUNT");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);

        if (!TextUtils.isEmpty(accountId)) {
            request.addDataItem("account_id", accountId);
        }

        if (!TextUtils.isEmpty(meetKey)) {
            request.addDataItem("meet_key", meetKey);
        }

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                // A failed query skips the status dispatch but still falls through to schedule the
                // next poll.
                if (resp.isRequestSuccess()) {
                    JsonResponseData datas = resp.getDatas();
                    if (datas != null) {
                        if (TextUtils.isEmpty(boardId.get())) {
                            boardId.set(datas.stringValueWithKey("board_id"));
                        }

                        String status = datas.stringValueWithKey("meet_status");
                        int aosmStatus = datas.intValueWithKey("aosm_status");
                        // Read with aosm_status, and both are passed only to onUserNotJoin; the
                        // other statuses use neither.
                        long rsvpUpdatedTime = datas.longValueWithKey("aosm_status_updated_time");
                        Log.d(TAG, "subscribe: status={}, aosmStatus={}, rsvpUpdatedTime={}", status, aosmStatus, rsvpUpdatedTime);

                        if ("MEET_STATUS_USER_NOT_JOINED".equals(status)) {
                            if (callback != null) {
                                callback.onUserNotJoin(aosmStatus, rsvpUpdatedTime);
                            }
                        } else if ("MEET_ENDED".equals(status)) {
                            if (callback != null) {
                                callback.onMeetEnded();
                            }
                        } else if ("MEET_STATUS_USER_DID_JOINED".equals(status)) {
                            if (callback != null) {
                                callback.onUserJoined();
                            }
                        } else if ("MEET_STATUS_USER_DID_DECLINED".equals(status)) {
                            if (callback != null) {
                                callback.onUserDeclined();
                            }
                        }
                    }
                }

                // poll again after a delay
                if (pollHandler != null) {
                    // Message 100 after 2000 ms; the handler maps 100 back to subscribe, so each
                    // answer starts the next query two seconds later.
                    pollHandler.sendEmptyMessageDelayed(100, 2000);
                }
            }
        });
    }

    @Override
    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");

        if (pollHandler != null) {
            // Clearing all messages cancels a poll already queued, and nulling the field stops a
            // response still in flight from queueing another.
            pollHandler.removeCallbacksAndMessages(null);
            pollHandler = null;
        }
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }

    /**
     * Bound to the main looper, so each repeated subscribe runs on the main thread.
     */
    private Handler pollHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    subscribe();
                    break;
            }
        }
    };
}
