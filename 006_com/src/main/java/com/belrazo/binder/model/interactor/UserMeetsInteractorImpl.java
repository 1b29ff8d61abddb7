/*
 * Keeps track of the current user's meets and sends meet requests through the SDK obtained in the
 * constructor. retrieveMeets opens one subscribed RETRIEVE_LIST request, and its replies fill
 * mUserMeets, a map keyed by meet id; later pushed entries are sorted into added, updated and
 * deleted lists for the registered OnUserMeetCallback. Every other operation (schedule, update,
 * delete, invite, accept, decline) builds a single JsonRequest with a fresh random request id and
 * turns the reply into onCompleted or onError on the caller's Callback. The subscription id and
 * the map are the shared state; a new retrieveMeets replaces the earlier subscription, and cleanup
 * removes it.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserMeetsInteractorImpl implements UserMeetsInteractor {

    private static final Logger logger = LoggerFactory.getLogger(UserMeetsInteractorImpl.class);

    /**
     * Set once from SdkFactory in the constructor; every request, listener registration and
     * user-id lookup in this class goes through it.
     */
    private MxBinderSdk mBinderSdk;

    /**
     * Id of the live subscription, or null when there is none; it both keys the registered
     * listener and tags the RETRIEVE_LIST request, so only one subscription exists at a time.
     */
    private String mSubscribeRequestId;
    /**
     * Read each time a push is handled, so pushes handled before it is set still change mUserMeets
     * but are reported to no one.
     */
    private OnUserMeetCallback mOnUserMeetCallback;

    /**
     * Meet id to UserBinder; filled by the initial list and by ADD pushes, and shrunk only by
     * DELETE pushes. A new retrieveMeets does not clear it, so entries from an earlier retrieval
     * stay. Entries hold only the id and the user id as object id.
     */
    private Map<String, UserBinder> mUserMeets = new HashMap<>();

    public UserMeetsInteractorImpl() {
        mBinderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void setOnUserMeetCallback(OnUserMeetCallback callback) {
        mOnUserMeetCallback = callback;
    }

    @Override
    public void retrieveMeets(final Callback<Collection<UserBinder>> callback) {
        // Drops the previous listener first so that a second retrieveMeets does not leave two
        // subscribe listeners registered.
        unsubsribe();
        mSubscribeRequestId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent so a reply that arrives at once
        // still finds it; onExecute goes to handleRetrieveListResponse, which answers the caller's
        // callback, and onResponse goes to handleMeetsUpdate, which reports changes to
        // mOnUserMeetCallback.
        mBinderSdk.registerSubscribeListener(mSubscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleMeetsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleRetrieveListResponse(response, callback);
            }
        });
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(mSubscribeRequestId);
        // The request is marked as a subscription on the user's "meets" property, with the user id
        // as object id.
        req.setSubscribe(true);
        req.setObjectId(mBinderSdk.getUserId());
        req.addDataItem("property", "meets");
        logger.info("retrieveMeets(), request={}", req);
        // Unlike the other requests, no response listener is passed; replies reach the listener
        // registered above under the same request id.
        mBinderSdk.sendLongRequest(req);
    }

    @Override
    public void scheduleMeet(String topic, long startTime, long endTime, final Callback<UserBinder> callback) {
        // Shorthand that sends no agenda and turns auto-recording off.
        scheduleMeet(topic, startTime, endTime, null, false, callback);
    }

    @Override
    public void scheduleMeet(String topic, long startTime, long endTime, String agenda,
                             boolean enableAutoRecording, final Callback<UserBinder> callback) {
        // Shorthand with no original binder id.
        scheduleMeet(topic, startTime, endTime, null, agenda, enableAutoRecording, callback);
    }

    @Override
    public void scheduleMeet(String topic, long startTime, long endTime, String originalBinderId,
                             String agenda, boolean enableAutoRecording, final Callback<UserBinder> callback) {
        // Argument checks in sendScheduleMeetRequest throw IllegalArgumentException on this thread
        // before anything is sent, and the callback is then not called.
        sendScheduleMeetRequest(topic, startTime, endTime, originalBinderId, agenda, enableAutoRecording,
                new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String requestId) {
                        handleScheduleResponse(response, callback);
                    }
                });
    }

    @Override
    public void updateMeetTopic(final UserBinder meet, String topic, final Callback<UserBinder> callback) {
        // A null topic or a zero time is left out of the request. A null agenda and the
        // auto_recording flag are left out as well, so the meet's other settings stay.
        sendUpdateMeetRequest(meet, topic, 0, 0, null, null, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("updateMeetTopic(), response={}", response);
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // Completion hands back the caller's meet object unchanged; nothing here
                        // writes the new topic into it or into mUserMeets.
                        callback.onCompleted(meet);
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
    public void updateMeetAgenda(final UserBinder meet, String agenda, final Callback<UserBinder> callback) {
        // A null agenda becomes "" so it is still sent, because sendUpdateMeetRequest skips only a
        // null agenda; for example updateMeetAgenda(meet, null, cb) sends agenda "" rather than
        // leaving it out.
        sendUpdateMeetRequest(meet, null, 0, 0, agenda == null ? "" : agenda, null, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("updateMeetAgenda(), response={}", response);
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(meet);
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
    public void updateMeetScheduleTime(final UserBinder meet, long startTime, long endTime, final Callback<UserBinder> callback) {
        // Each time is sent only when greater than 0, so a zero keeps that side; startTime 0 with
        // endTime 5000 sends only scheduled_end_time.
        sendUpdateMeetRequest(meet, null, startTime, endTime, null, null, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("updateMeetScheduleTime(), response={}", response);
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(meet);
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
    public void updateMeetAutoRecording(final UserBinder meet, boolean enableAutoRecord, final Callback<UserBinder> callback) {
        // The boolean is boxed to a non-null Boolean, so auto_recording is always sent, as "1" or
        // "0", while topic, agenda and times are left out.
        sendUpdateMeetRequest(meet, null, 0, 0, null, enableAutoRecord, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("updateMeetAutoRecording(), response={}", response);
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(meet);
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
    public void deleteMeet(final UserBinder meet, final Callback<UserBinder> callback) {
        // The object id is the meet's objectId, which for UserBinder objects built in this class
        // is the user id, and userboard_id is the meet id.
        JsonRequest req = new JsonRequest("DELETE_USERBOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(meet.getObjectId());
        req.addDataItem("userboard_id", meet.getId());
        logger.info("deleteMeet(), request={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // mUserMeets is not changed here; only a DELETE entry in a pushed update
                        // removes the meet from it.
                        callback.onCompleted(meet);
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
    public void inviteToMeet(final UserBinder meet, String message, InviteesVO invitees,
                            final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("MEET_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        // The invitation goes to the meet's binder id, and is sent silent when notifications are
        // off for that binder.
        req.setObjectId(meet.getBinderId());
        if (mBinderSdk.isSendNotificationOff(meet.getBinderId())) {
            req.setSilent(true);
        }

        // The three lists are handed to addDataItem as InviteesVO returns them, with no filtering.
        List<String> emails = invitees.getEmails();
        List<String> userIds = invitees.getUserIds();
        List<String> teamIds = invitees.getTeamIds();

        req.addDataItem("emails", emails);
        req.addDataItem("user_ids", userIds);
        req.addDataItem("team_ids", teamIds);

        logger.info("inviteToMeet(), request={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // A Callback<Void> completes with null.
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
    public void acceptMeet(UserBinder meet, final Callback<UserBinder> callback) {
        logger.info("acceptMeet()");
        // sendRequest uses the meet's binder id both as object id and as the "id" data item.
        sendRequest(meet, "ACCEPT_BOARD", new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("acceptBinder(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // Completion passes null, not the meet, even though the callback is typed
                        // for UserBinder.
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
    public void declineMeet(UserBinder meet, final Callback<UserBinder> callback) {
        logger.info("declineMeet()");
        // Same request shape as acceptMeet, only with the DECLINE_BOARD type.
        sendRequest(meet, "DECLINE_BOARD", new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("declineBinder(), response={}", response);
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
    public void cleanup() {
        // Removes only the subscription listener; mUserMeets and mOnUserMeetCallback keep their
        // contents.
        unsubsribe();
    }

    private void unsubsribe() {
        // isEmpty treats null and "" alike, so calling this with no subscription, or twice in a
        // row, does nothing the second time.
        if (!StringUtils.isEmpty(mSubscribeRequestId)) {
            mBinderSdk.unregisterSubscribeListener(mSubscribeRequestId);
            mSubscribeRequestId = null;
        }
    }

    /**
     * Merges the listed meets into mUserMeets; for an id already present, put replaces the stored
     * object with a fresh one, whereas an ADD push keeps the existing object.
     */
    private void handleRetrieveListResponse(JsonResponse response,
                                            final Callback<Collection<UserBinder>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> boards = data.datasWithKey("meets");
            if (boards != null) {
                for (JsonResponseData item : boards) {
                    String id = item.stringValueWithKey("id");
                    UserBinder userBinder = new UserBinder();
                    userBinder.setId(id);
                    userBinder.setObjectId(mBinderSdk.getUserId());
                    mUserMeets.put(id, userBinder);
                }
            }
            if (callback != null) {
                // values() is a view backed by mUserMeets, so later pushes change what the caller
                // holds.
                callback.onCompleted(mUserMeets.values());
            }
        } else {
            if (callback != null) {
                // On failure this reports code 0 and the whole response text, where the other
                // handlers pass the response's own error code and description.
                callback.onError(0, response.toString());
            }
        }
    }

    /**
     * Each pushed entry carries an id and an operation; entries whose operation is not ADD, UPDATE
     * or DELETE are skipped, and each result list is created only when its first item arrives.
     */
    private void handleMeetsUpdate(JsonResponse response) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            List<JsonResponseData> boards = data.datasWithKey("meets");
            List<UserBinder> updatedArray = null;
            List<UserBinder> addedArray = null;
            List<UserBinder> deletedArray = null;
            if (boards != null) {
                for (JsonResponseData item : boards) {
                    String id = item.stringValueWithKey("id");
                    String operation = item.stringValueWithKey("operation");
                    // ADD reuses an existing object for the id, so a repeated ADD for meet "m1" is
                    // reported as created again but leaves one map entry.
                    if ("ADD".equals(operation)) {
                        UserBinder userBinder = mUserMeets.get(id);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(mBinderSdk.getUserId());
                            mUserMeets.put(id, userBinder);
                        }
                        if (addedArray == null) {
                            addedArray = new ArrayList<>();
                        }
                        addedArray.add(userBinder);
                    } else if ("UPDATE".equals(operation)) {
                        // An UPDATE for an id not in the map is dropped; a known meet is reported
                        // as the same object, since no other fields of the entry are read.
                        UserBinder userBinder = mUserMeets.get(id);
                        if (userBinder != null) {
                            if (updatedArray == null) {
                                updatedArray = new ArrayList<>();
                            }
                            updatedArray.add(userBinder);
                        }
                    } else if ("DELETE".equals(operation)) {
                        // remove both drops the entry and returns it, so a DELETE for an unknown
                        // id is not reported.
                        UserBinder userBinder = mUserMeets.remove(id);
                        if (userBinder != null) {
                            if (deletedArray == null) {
                                deletedArray = new ArrayList<>();
                            }
                            deletedArray.add(userBinder);
                        }
                    }
                }
                // Reports at most once per push, in the order created, updated, deleted, and only
                // for non-empty lists.
                if (mOnUserMeetCallback != null) {
                    if (addedArray != null && !addedArray.isEmpty()) {
                        mOnUserMeetCallback.onMeetsCreated(addedArray);
                    }
                    if (updatedArray != null && !updatedArray.isEmpty()) {
                        mOnUserMeetCallback.onMeetsUpdated(updatedArray);
                    }
                    if (deletedArray != null && !deletedArray.isEmpty()) {
                        mOnUserMeetCallback.onMeetsDeleted(deletedArray);
                    }
                }
            }
        }
    }

    private void sendScheduleMeetRequest(String topic, long startTime, long endTime, String originalBinderId,
                                         String agenda, boolean enableAutoRecord, MxBinderSdk.OnResponseListener listener) {
        // The check runs before any request is built; zero times are rejected, but a negative time
        // passes here and is then left out by the greater-than-0 checks below, so startTime -1
        // yields a request with no scheduled_start_time.
        if (StringUtils.isEmpty(topic) || startTime == 0 || endTime == 0) {
            throw new IllegalArgumentException("<topic>, <startTime> or <endTime> must be specified");
        }

        JsonRequest req = new JsonRequest("SCHEDULE_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("topic", topic);
        // A null or empty original id or agenda is sent as "", so both keys are always present.
        req.addDataItem("original_board_id", StringUtils.isEmpty(originalBinderId)
                ? "" : originalBinderId);
        req.addDataItem("agenda", StringUtils.isEmpty(agenda)
                ? "" : agenda);
        req.addDataItem("is_flexible", false);
        if (startTime > 0) {
            req.addDataItem("scheduled_start_time", startTime);
        }
        if (endTime > 0) {
            req.addDataItem("scheduled_end_time", endTime);
        }
        // The flag is sent as the string "1" or "0", not as a boolean.
        req.addDataItem("auto_recording", enableAutoRecord ? "1" : "0");

        logger.info("sendScheduleMeetRequest(), request={}", req);
        mBinderSdk.sendRequest(req, listener);
    }

    /**
     * Topic is sent only when non-empty and times only when greater than 0. Agenda and
     * auto_recording are sent only when non-null.
     */
    private void sendUpdateMeetRequest(final UserBinder meet, String topic, long startTime, long endTime,
                                       String agenda, Boolean enableAutoRecord, MxBinderSdk.OnResponseListener listener) {
        JsonRequest req = new JsonRequest("UPDATE_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(meet.getBinderId());
        // Same silent rule as inviteToMeet, keyed by the meet's binder id.
        if (mBinderSdk.isSendNotificationOff(meet.getBinderId())) {
            req.setSilent(true);
        }
        if (!StringUtils.isEmpty(topic)) {
            req.addDataItem("topic", topic);
        }
        if (agenda != null) {
            req.addDataItem("agenda", agenda);
        }
        if (startTime > 0) {
            req.addDataItem("scheduled_start_time", startTime);
        }
        if (endTime > 0) {
            req.addDataItem("scheduled_end_time", endTime);
        }
        if (enableAutoRecord != null) {
            req.addDataItem("auto_recording", enableAutoRecord ? "1" : "0");
        }
        logger.info("sendUpdateMeetRequest(), request={}", req);
        mBinderSdk.sendRequest(req, listener);
    }

    /**
     * On success the new meet's id is read from the response data and wrapped in a UserBinder with
     * the user id as object id; it is not put into mUserMeets here, since only the subscription
     * handlers change the map.
     */
    private void handleScheduleResponse(JsonResponse response, Callback<UserBinder> callback) {
        logger.info("scheduleMeet(), response={}", response);
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData item = response.getDatas();
            String id = item.stringValueWithKey("id");
            UserBinder userBinder = new UserBinder();
            userBinder.setId(id);
            userBinder.setObjectId(mBinderSdk.getUserId());
            if (callback != null) {
                callback.onCompleted(userBinder);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Builds a request of the given type aimed at the binder; an empty type throws
     * IllegalArgumentException before anything is sent, and the listener then never runs.
     */
    private <T> void sendRequest(UserBinder userBinder, String type, MxBinderSdk.OnResponseListener listener) {
        logger.info("sendRequest(), type={}", type);
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest(type);
        req.setRequestId(requestId);
        req.setObjectId(userBinder.getBinderId());
        req.addDataItem("id", userBinder.getBinderId());
        logger.info("sendRequest(), request={}", req);
        mBinderSdk.sendRequest(req, listener);
    }
}
