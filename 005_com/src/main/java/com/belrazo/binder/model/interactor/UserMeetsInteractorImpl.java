/*
 * Wraps the signed-in user's meeting operations as JSON requests sent through the binder SDK, and
 * turns the replies into UserBinder objects reported through Interactor callbacks. Most operations
 * build a JsonRequest with a fresh UUID request id, a command name, an object id (the user id or a
 * meet's binder id) and data or option items. They then pass it to sendRequest with a listener
 * that maps success to onCompleted and anything else to onError. Subscriptions hold the state:
 * subscribeMeets registers a listener under its request id and keeps that id so unsubscribe can
 * remove it. List and subscription replies share binderCache, keyed by meet id, and change events
 * are resolved against it into created, updated and deleted lists for the OnUserMeetCallback.
 * cleanup unregisters the subscriptions first and then empties the cache.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-instance state, so subscriptions and cached meets belong to one interactor; the SDK
 * handle is fetched once, in the constructor.
 */
public class UserMeetsInteractorImpl implements UserMeetsInteractor {
    private static final String TAG = "UserMeetsInteractorImpl";
    private MxBinderSdk binderSdk;

    /**
     * Meets keyed by meet id. retrieveMeetList, fetchAllMeetsHasSameMeetTag, subscription results
     * and ADD events fill it; DELETE events remove entries and cleanup empties it.
     * handleMeetsResponse hands out its live values() view, so later changes show through that
     * collection.
     */
    private Map<String, UserBinder> binderCache = new HashMap<>();
    /**
     * Receives the grouped change events from handleMeetsUpdate; while it is null, events still
     * change the cache but no one is told.
     */
    private UserMeetsInteractor.OnUserMeetCallback meetCallback;
    /**
     * Request ids of each subscribeMeets call since the last unsubscribe; each names a listener
     * registered with the SDK. Repeated subscribes add ids and never replace earlier ones.
     */
    private List<String> subscribeRequestIds = new ArrayList<>();

    public UserMeetsInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void setOnUserMeetCallback(UserMeetsInteractor.OnUserMeetCallback callback)
    {
        meetCallback = callback;
    }

    @Override
    public void subscribeMeets(final Interactor.Callback<Collection<UserBinder>> callback) {
        // Zero for both bounds passes the order check and leaves out the time range, so the
        // subscription asks for meets without from/to limits.
        subscribeMeets(0, 0, callback);
    }

    @Override
    public void subscribeMeets(final long fromTime, final long toTime,
                               final Interactor.Callback<Collection<UserBinder>> callback) {
        // Checked before any state changes, so a bad range throws without registering a listener.
        // Example: (200, 100) throws; (0, 100) passes here, but because fromTime is not positive
        // no range is sent.
        if (fromTime > toTime) {
            throw new IllegalArgumentException(
                    "subscribeMeets(), <startTime> is greater than <endTime>");
        }

        // The same id keys the listener, the request and the entry later unregistered by
        // unsubscribe; it is recorded before sending so the subscription can always be cancelled.
        final String requestId = UUID.randomUUID().toString();
        subscribeRequestIds.add(requestId);
        // Registering before the request is sent means the listener for this id is already in
        // place when replies can come back.
        binderSdk.registerSubscribeListener(
                requestId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onResponse(JsonResponse jsonResponse, String s) {
                        // Results delivered through onResponse are treated as change events that
                        // carry an operation per meet; they go to meetCallback, never to the
                        // caller's callback.
                        handleMeetsUpdate(jsonResponse);
                    }

                    @Override
                    public void onExecute(JsonResponse jsonResponse, String s) {
                        // Results delivered through onExecute fill the cache and complete the
                        // caller's callback; this is the only path that reaches that callback.
                        handleMeetsResponse(jsonResponse, callback);
                    }
                });

        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        // Marks the list request as a subscription; the listener registered above under this same
        // request id handles its results.
        request.setSubscribe(true);
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("property", "meets");
        // Both bounds must be positive for either to be sent, so a range with one zero bound goes
        // out unbounded. Here they are options, whereas retrieveMeetList sends them as data items.
        if (fromTime > 0 && toTime > 0) {
            request.addOptionItem("from_timestamp", fromTime);
            request.addOptionItem("to_timestamp", toTime);
        }
        Log.d(TAG, "subscribeMeets(), request={}", request);
        binderSdk.sendLongRequest(request);
    }

    @Override
    @Deprecated
    public void scheduleMeet(String topic, long startTime, long endTime, String timezone,
                             final Interactor.Callback<UserBinder> callback) {
        // Passes a null agenda and autoRecord false; the request then carries an empty agenda and
        // auto_recording "0".
        scheduleMeet(topic, startTime, endTime, timezone, null, false, callback);
    }

    @Override
    @Deprecated
    public void scheduleMeet(String topic, long startTime, long endTime, String timezone,
                             String agenda, boolean autoRecord, final Interactor.Callback<UserBinder> callback) {
        // Supplies no original board, no rrule, no tags and a reminder interval of 0, which
        // sendScheduleMeetRequest still sends as reminder_interval 0.
        scheduleMeet(topic, startTime, endTime, timezone, null, agenda, autoRecord, null, 0, null, callback);
    }

    @Override
    public void scheduleMeet(String topic, long startTime, long endTime, String timezone,
                             String originalBoardId, String agenda, boolean autoRecord, String rrule,
                             long reminderInterval, Map<String, String> tags, final Interactor.Callback<UserBinder> callback) {
        // sendScheduleMeetRequest validates its arguments and may throw IllegalArgumentException
        // synchronously, before any request goes out; the callback is reached only after the
        // server replies.
        sendScheduleMeetRequest(topic, startTime, endTime, timezone, originalBoardId, agenda, autoRecord,
                rrule, reminderInterval, tags, new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String requestId) {
                        handleScheduleMeetResponse(response, callback);
                    }
                });
    }

    @Override
    public void updateMeet(UserBinder meet, String topic, long eventStartTime, long eventEndTime,
                           String timezone, String agenda, boolean autoRecording, String rrule,
                           String exDate, Long reminderInterval, Interactor.Callback<UserBinder> callback) {
        // The original board id is null and every extra flag is false. The update therefore sends
        // original_board_id as an empty string, the host video, participant video and
        // mute-on-entry items as false, and the reset_member_status and silent options as false.
        updateMeet(meet, null, topic, eventStartTime, eventEndTime, timezone, agenda,
                autoRecording, rrule, exDate,false, false, false,
                false, reminderInterval, false, callback);
    }

    @Override
    public void updateMeet(UserBinder binder, String originalBoardId, String topic, long eventStartTime,
                           long eventEndTime, String timezone, String agenda, boolean autoRecording,
                           String rrule, String exDate, boolean resetMemberStatus, boolean silent,
                           boolean hostVideoOn, boolean participantVideoOn, Long reminderInterval,
                           boolean muteOnEntry, final Interactor.Callback<UserBinder> callback) {
        // Completion hands back the same binder object that was passed in; this code does not copy
        // anything from the response into it.
        sendUpdateMeetRequest(binder, originalBoardId, topic, eventStartTime, eventEndTime, timezone, agenda, autoRecording,
                rrule, exDate, resetMemberStatus, silent, hostVideoOn, participantVideoOn, reminderInterval,
                muteOnEntry, new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String requestId) {
                        Log.d(TAG, "updateMeet(), response={}", response);
                        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                            if (callback != null) {
                                callback.onCompleted(binder);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(response.getErrorCode(),
                                        response.getErrorDescription());
                            }
                        }
                    }
                });
    }

    @Override
    public void deleteMeet(final UserBinder binder, final Interactor.Callback<UserBinder> callback) {
        // Uses the binder's own object id and id, which the list methods set to the user id and
        // the meet id, so a binder built elsewhere needs both filled in.
        final JsonRequest request = new JsonRequest("DELETE_USERBOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("userboard_id", binder.getId());
        Log.d(TAG, "deleteMeet(), request={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // Success returns the binder given. It stays in binderCache here; only a
                        // DELETE event arriving on a subscription removes it.
                        callback.onCompleted(binder);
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
    public void inviteToMeet(final UserBinder meet, final String meetId, InviteesVO invitees,
                             final Interactor.Callback<Void> callback) {
        inviteToMeet(meet, meetId, invitees, false, false, null, callback);
    }

    @Override
    public void inviteToMeet(final UserBinder binder, final String binderId, InviteesVO invitees, boolean inviteDirectly,
                             boolean silent, String originalBoardId, final Interactor.Callback<Void> callback) {
        final JsonRequest request = new JsonRequest("MEET_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        // There are two separate silence settings: the request-level silent flag follows the SDK's
        // per-binder notification setting, while the silent argument goes out as an option below.
        if (binderSdk.isSendNotificationOff(binder.getBinderId())) {
            request.setSilent(true);
        }
        // invitees is dereferenced directly, so a null value throws NullPointerException; each
        // list is sent as given under its own key.
        List<String> emails = invitees.getEmails();
        List<String> userIds = invitees.getUserIds();
        List<String> teamIds = invitees.getTeamIds();
        List<String> phoneNumbers = invitees.getPhoneNumbers();
        List<String> uniqueIds = invitees.getUniqueIds();
        // A null or empty original board id goes out as an empty string rather than being left
        // out.
        request.addDataItem("original_board_id", TextUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        request.addDataItem("emails", emails);
        request.addDataItem("user_ids", userIds);
        request.addDataItem("team_ids", teamIds);
        request.addDataItem("phone_nums", phoneNumbers);
        request.addDataItem("unique_ids", uniqueIds);
        request.addOptionItem("invite_directly", inviteDirectly);
        request.addOptionItem("silent", silent);
        Log.d(TAG, "inviteToMeet(), request={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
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
    public void acceptMeet(UserBinder meet, final Interactor.Callback<Void> callback) {
        // RSVP status 10 is the value shared by acceptMeet and acceptMeets. This single-meet form
        // passes no rrule, so the request carries no rrule item.
        updateRSVPStatus(meet.getBinderId(), 10, meet.getScheduledStartTime(), meet.getScheduledEndTime(), null, callback);
    }

    @Override
    public void declineMeet(UserBinder meet, final Interactor.Callback<Void> callback) {
        // Status 20, the same value declineMeets uses, again without an rrule.
        updateRSVPStatus(meet.getBinderId(), 20, meet.getScheduledStartTime(), meet.getScheduledEndTime(), null, callback);
    }


    @Override
    public void dismissMeet(@NonNull UserBinder meet, @Nullable final Interactor.Callback<Void> callback) {
        // Status 30, as in dismissMeets, but it takes the meet's getMeetStartTime/getMeetEndTime
        // rather than the scheduled times the other five RSVP helpers use.
        updateRSVPStatus(meet.getBinderId(), 30, meet.getMeetStartTime(), meet.getMeetEndTime(), null, callback);
    }

    @Override
    public void acceptMeets(UserBinder meet, final Interactor.Callback<Void> callback) {
        // Passes the meet's rrule, so when it is non-empty the status change carries the
        // recurrence rule along with the scheduled times.
        updateRSVPStatus(meet.getBinderId(), 10, meet.getScheduledStartTime(), meet.getScheduledEndTime(), meet.getRRule(), callback);
    }

    @Override
    public void declineMeets(UserBinder meet, final Interactor.Callback<Void> callback) {
        updateRSVPStatus(meet.getBinderId(), 20, meet.getScheduledStartTime(), meet.getScheduledEndTime(), meet.getRRule(), callback);
    }

    @Override
    public void dismissMeets(UserBinder meet, final Interactor.Callback<Void> callback) {
        updateRSVPStatus(meet.getBinderId(), 30, meet.getScheduledStartTime(), meet.getScheduledEndTime(), meet.getRRule(), callback);
    }

    @Override
    public void cleanup() {
        // Listeners are unregistered before the cache is cleared. Both collections are only
        // emptied, so the same interactor can subscribe again afterwards.
        unsubscribe();
        binderCache.clear();
    }

    @Override
    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");
        if (subscribeRequestIds != null) {
            // Each id collected by subscribeMeets is unregistered, then the list is cleared, so a
            // second unsubscribe does nothing.
            for (String requestId : subscribeRequestIds) {
                binderSdk.unregisterSubscribeListener(requestId);
            }
            subscribeRequestIds.clear();
        }
    }

    @Override
    public void retrieveMeetList(long fromTimeStamp, long endTimeStamp, final Interactor.Callback<Collection<UserBinder>> callback) {
        final JsonRequest request = new JsonRequest("USER_LOAD_DURATION_MEETINGS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        // Same rule as subscribeMeets: both bounds must be positive or no range is sent at all.
        // Here they go out as data items, and nothing checks that from precedes to.
        if (fromTimeStamp > 0 && endTimeStamp > 0) {
            request.addDataItem("from_timestamp", fromTimeStamp);
            request.addDataItem("to_timestamp", endTimeStamp);
        }
        Log.d(TAG, "retrieveMeetList(), request={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String s) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // The callback gets a fresh list holding only this response's meets, while the
                    // cache also keeps them. An id already cached is overwritten with a new
                    // UserBinder, so earlier references to that id are no longer the cached
                    // object.
                    List<UserBinder> binders = new ArrayList<UserBinder>();
                    List<JsonResponseData> meetListRspDataList;
                    // A response without a meets key still completes, with an empty list, rather
                    // than reporting an error.
                    if ((meetListRspDataList = jsonResponse.getDatas().datasWithKey("meets")) != null) {
                        for (JsonResponseData jsonResponseData : meetListRspDataList) {
                            final String meetId = jsonResponseData.stringValueWithKey("id");
                            UserBinder meet = new UserBinder();
                            meet.setId(meetId);
                            meet.setObjectId(binderSdk.getUserId());

                            binders.add(meet);
                            binderCache.put(meetId, meet);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(binders);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void fetchAllMeetsHasSameMeetTag(@NonNull String meetTag,
                                            @Nullable final Interactor.Callback<Collection<UserBinder>> callback) {
        final JsonRequest request = new JsonRequest("QUERY_MEET_BY_ORIGINAL_SESSION_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("original_session_key", meetTag);
        Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), request={}", request);
        binderSdk.sendRequest(request, (JsonResponse jsonResponse, String s) -> {
            Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), response={}", jsonResponse);
            if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                List<UserBinder> binders = new ArrayList<>();
                List<JsonResponseData> meetListRspDataList;
                if ((meetListRspDataList = jsonResponse.getDatas().datasWithKey("meets")) != null) {
                    for (JsonResponseData jsonResponseData : meetListRspDataList) {
                        // Meets in this response are identified by userboard_id, not by id as in
                        // the other list responses.
                        final String meetId = jsonResponseData.stringValueWithKey("userboard_id");
                        UserBinder meet = new UserBinder();
                        meet.setId(meetId);
                        meet.setObjectId(binderSdk.getUserId());

                        binders.add(meet);
                        binderCache.put(meetId, meet);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(binders);
                }
            } else {
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }


    @Override
    public void updateDismissedTime(@NonNull UserBinder binder, @Nullable final Interactor.Callback<Void> callback) {
        final JsonRequest request = new JsonRequest("DISMISS_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        // The object id is the user, and the meet goes in board_id; the three reminder calls below
        // use the same layout.
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("board_id", binder.getBinderId());
        // The dismissed time is sent as 0 whatever the binder holds.
        request.addDataItem("dismissed_time", 0L);
        Log.d(TAG, "updateDismissedTime(), request={}", request);
        binderSdk.sendRequest(request, (JsonResponse jsonResponse, String s) -> {
            Log.d(TAG, "updateDismissedTime(), response={}", jsonResponse);
            if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void createMeetReminder(@NonNull UserBinder binder, long reminderInterval, @Nullable final Interactor.Callback<Void> callback) {
        final JsonRequest request = new JsonRequest("CREATE_MEET_REMINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("board_id", binder.getBinderId());
        // reminderInterval is sent as given, with no range check.
        request.addDataItem("reminder_interval", reminderInterval);
        Log.d(TAG, "createMeetReminder(), request={}", request);
        binderSdk.sendRequest(request, (JsonResponse jsonResponse, String s) -> {
            Log.d(TAG, "createMeetReminder(), response={}", jsonResponse);
            if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void updateMeetReminder(@NonNull UserBinder binder, long reminderInterval, @Nullable final Interactor.Callback<Void> callback) {
        final JsonRequest request = new JsonRequest("UPDATE_MEET_REMINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("board_id", binder.getBinderId());
        request.addDataItem("reminder_interval", reminderInterval);
        Log.d(TAG, "updateMeetReminder(), request={}", request);
        binderSdk.sendRequest(request, (JsonResponse jsonResponse, String s) -> {
            Log.d(TAG, "updateMeetReminder(), response={}", jsonResponse);
            if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void deleteMeetReminder(@NonNull UserBinder binder, @Nullable final Interactor.Callback<Void> callback) {
        final JsonRequest request = new JsonRequest("DELETE_MEET_REMINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("board_id", binder.getBinderId());
        Log.d(TAG, "deleteMeetReminder(), request={}", request);
        binderSdk.sendRequest(request, (JsonResponse jsonResponse, String s) -> {
            Log.d(TAG, "deleteMeetReminder(), response={}", jsonResponse);
            if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void updateAOSMStatus(@NonNull String binderId, int rsvpStatus, @Nullable final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        // Same UPDATE_RSVP_STATUS command as updateRSVPStatus, told apart by is_aosm; this form
        // sends no times and no rrule.
        request.addDataItem("is_aosm", Boolean.TRUE);
        request.addDataItem("rsvp_status", rsvpStatus);
        Log.d(TAG, "updateAOSMStatus(), request={}", request);
        binderSdk.sendRequest(request, (JsonResponse jsonResponse, String s) -> {
            Log.d(TAG, "updateAOSMStatus(), response={}", jsonResponse);
            // With no callback the response is only logged. Success is judged by isRequestSuccess,
            // not by the SUCCESS code type that most other handlers here compare.
            if (callback == null) {
                return;
            }
            if (jsonResponse.isRequestSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
            }
        });
    }

    @Override
    public void updateRSVPStatus(@NonNull String binderId, int rsvpStatus, long startTime, long endTime, @Nullable String rRule, @Nullable final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.addDataItem("is_aosm", Boolean.FALSE);
        request.addDataItem("rsvp_status", rsvpStatus);
        // Start and end are sent even when zero or negative; only rrule is optional, and it is
        // left out when null or empty.
        request.addDataItem("dtstart", startTime);
        request.addDataItem("dtend", endTime);
        if (!TextUtils.isEmpty(rRule)) {
            request.addDataItem("rrule", rRule);
        }
        Log.d(TAG, "updateRSVPStatus(), request={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                Log.d(TAG, "updateRSVPStatus(), response={}", jsonResponse);
                // Same handling as updateAOSMStatus: returns after logging when there is no
                // callback, and tests isRequestSuccess.
                if (callback == null) {
                    return;
                }
                if (jsonResponse.isRequestSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    /**
     * Builds UPDATE_MEET so that most fields are sent only when they carry a value. An empty topic
     * or timezone, non-positive times and a null reminder are left out, while original_board_id
     * and agenda are always sent, as empty strings when missing, so an empty agenda goes out as an
     * empty value.
     */
    private void sendUpdateMeetRequest(UserBinder meet, final String originalBoardId, final String topic, final long eventStartTime,
                                        final long eventEndTime, final String timezone, final String agenda,
                                        final boolean autoRecording, final String rrule, final String exDate,
                                        final boolean resetMemberStatus, final boolean silent, final boolean hostVideoOn,
                                        final boolean participantVideoOn, final Long reminderInterval,
                                        final boolean muteOnEntry, final MxBinderSdk.OnResponseListener listener) {
        final JsonRequest request = new JsonRequest("UPDATE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meet.getBinderId());
        if (binderSdk.isSendNotificationOff(meet.getBinderId())) {
            request.setSilent(true);
        }
        request.addDataItem("original_board_id", StringUtils.isEmpty(originalBoardId) ? "" : originalBoardId);

        if (!StringUtils.isEmpty(topic)) {
            request.addDataItem("topic", topic);
        }
        if (!StringUtils.isEmpty(timezone)) {
            request.addDataItem("timezone", timezone);
        }
        request.addDataItem("agenda", StringUtils.isEmpty(agenda) ? "" : agenda);

        if (eventStartTime > 0) {
            request.addDataItem("scheduled_start_time", eventStartTime);
        }

        // Recurrence fields are sent only when they differ from the meet's current values,
        // compared null-safely. Example: if the meet's rrule is "X" and rrule is null, rrule null
        // is sent; if both are null, nothing is sent.
        if (!StringUtils.equals(meet.getRRule(), rrule)) {
            request.addDataItem("rrule", rrule);
        }

        if (!StringUtils.equals(meet.getMeetExDate(), exDate)) {
            request.addDataItem("exdate", exDate);
        }

        if (eventEndTime > 0) {
            request.addDataItem("scheduled_end_time", eventEndTime);
        }

        // auto_recording is left out only when the ACL's autoRecordMeet() is true and
        // autoRecording is false. With the ACL check false it is always sent, as "1" or "0"; with
        // both true it is sent as "1".
        if (!MEPCoreManager.getInstance().getACLManager().autoRecordMeet() || autoRecording)
            request.addDataItem("auto_recording", autoRecording ? "1" : "0");

        if (reminderInterval != null) {
            request.addDataItem("reminder_interval", reminderInterval);
        }
        // Options, unlike the conditional data items, are always sent, even when false.
        request.addOptionItem("reset_member_status", resetMemberStatus);
        request.addOptionItem("silent", silent);

        // The video and mute flags are always sent, so the shorter updateMeet overload sends them
        // all as false.
        request.addDataItem("host_video_on", hostVideoOn);
        request.addDataItem("participant_video_on", participantVideoOn);
        request.addDataItem("mute_participants_upon_entry", muteOnEntry);

        Log.d(TAG, "sendUpdateMeetRequest(), request={}", request);
        binderSdk.sendRequest(request, listener);
    }

    private void handleMeetsResponse(JsonResponse jsonResponse,
                                     Interactor.Callback<Collection<UserBinder>> callback) {
        // A failure reports error code 0 and the whole response text, not the response's own error
        // code and description.
        if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<JsonResponseData> meetListRspDataList;
            if ((meetListRspDataList = jsonResponse.getDatas().datasWithKey("meets")) != null) {
                for (JsonResponseData jsonResponseData : meetListRspDataList) {
                    // Entries are put into the shared cache, replacing any binder with the same
                    // id. Nothing is removed, so the cache keeps meets from earlier loads.
                    final String meetId = jsonResponseData.stringValueWithKey("id");
                    UserBinder meet = new UserBinder();
                    meet.setId(meetId);
                    meet.setObjectId(binderSdk.getUserId());
                    binderCache.put(meetId, meet);
                }
            }

            if (callback != null) {
                // The callback receives the cache's live values view. It holds each cached meet,
                // including those from retrieveMeetList or earlier pushes, and it changes as the
                // cache changes.
                callback.onCompleted(binderCache.values());
            }
        } else {
            if (callback != null) {
                callback.onError(0, jsonResponse.toString());
            }
        }
    }

    private void handleMeetsUpdate(JsonResponse jsonResponse) {
        Log.d(TAG, "handleMeetsUpdate response = {}", jsonResponse);
        // Failed responses and responses without a meets list are dropped without any event.
        if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<JsonResponseData> meetListRspDataList;
            if ((meetListRspDataList = jsonResponse.getDatas().datasWithKey("meets")) != null) {
                // The lists are created lazily, so a category with no entries stays null and its
                // callback method is skipped.
                List<UserBinder> binderCreated = null;
                List<UserBinder> binderUpdated = null;
                List<UserBinder> binderDeleted = null;

                for (JsonResponseData jsonResponseData : meetListRspDataList) {
                    final String meetId = jsonResponseData.stringValueWithKey("id");

                    // Operations other than ADD, UPDATE and DELETE are ignored. Example: the batch
                    // ADD a, DELETE b, UPDATE a yields onMeetsCreated([a]), onMeetsUpdated([a])
                    // and onMeetsDeleted([b]), in that fixed order rather than event order.
                    final String responseOptionStr = jsonResponseData.stringValueWithKey("operation");
                    if ("ADD".equals(responseOptionStr)) {
                        UserBinder meet = binderCache.get(meetId);

                        // Reuses a cached binder so the object already handed out is the one
                        // reported as created; an unknown id is built and cached.
                        if (meet == null) {
                            meet = new UserBinder();
                            meet.setId(meetId);
                            meet.setObjectId(binderSdk.getUserId());
                            binderCache.put(meetId, meet);
                        }

                        if (binderCreated == null) {
                            binderCreated = new ArrayList<>();
                        }

                        binderCreated.add(meet);
                    } else if ("UPDATE".equals(responseOptionStr)) {
                        UserBinder meet = binderCache.get(meetId);

                        // An unknown id gets a new binder that is reported but not put into the
                        // cache.
                        if (meet == null) {
                            meet = new UserBinder();
                            meet.setId(meetId);
                            meet.setObjectId(binderSdk.getUserId());
                        }
                        if (binderUpdated == null) {
                            binderUpdated = new ArrayList<>();
                        }

                        //clear the cached data for update latest data
                        meet.clearCache();
                        binderUpdated.add(meet);
                    } else if ("DELETE".equals(responseOptionStr)) {
                        // Removed from the cache first; if the id was not cached, a new binder
                        // carrying the id is still reported as deleted.
                        UserBinder meet = binderCache.remove(meetId);

                        if (meet == null) {
                            meet = new UserBinder();
                            meet.setId(meetId);
                            meet.setObjectId(binderSdk.getUserId());
                        }

                        if (binderDeleted == null) {
                            binderDeleted = new ArrayList<>();
                        }

                        binderDeleted.add(meet);
                    }
                }

                // Events are reported only after the whole batch is processed. Without
                // meetCallback, the cache changes above still stand.
                if (meetCallback != null) {
                    if (binderCreated != null && !binderCreated.isEmpty()) {
                        meetCallback.onMeetsCreated(binderCreated);
                    }
                    if (binderUpdated != null && !binderUpdated.isEmpty()) {
                        meetCallback.onMeetsUpdated(binderUpdated);
                    }
                    if (binderDeleted != null && !binderDeleted.isEmpty()) {
                        meetCallback.onMeetsDeleted(binderDeleted);
                    }
                }
            }
        }
    }

    private void sendScheduleMeetRequest(String topic, long startTime, long endTime,
                                          String timeZone, String originalBoardId, String agenda,
                                          boolean autoRecording, String rrule, long reminderInterval,
                                          Map<String, String> tags, final MxBinderSdk.OnResponseListener listener) {
        // Only exactly zero is rejected, so negative times pass this check and are then omitted by
        // the positive checks below. Example: startTime -1 is accepted, but no
        // scheduled_start_time is sent.
        if (StringUtils.isEmpty(topic) || startTime == 0 || endTime == 0) {
            throw new IllegalArgumentException(
                    "<topic>, <startTime> or <endTime> must be specified");
        }

        final JsonRequest request = new JsonRequest("SCHEDULE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("topic", topic);
        // timezone is added as given, even when null or empty, unlike UPDATE_MEET, which omits an
        // empty one.
        request.addDataItem("timezone", timeZone);
        request.addDataItem("original_board_id", StringUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        request.addDataItem("agenda", StringUtils.isEmpty(agenda) ? "" : agenda);
        request.addDataItem("is_flexible", Boolean.TRUE);
        if (startTime > 0) {
            request.addDataItem("scheduled_start_time", startTime);
        }
        if (endTime > 0) {
            request.addDataItem("scheduled_end_time", endTime);
        }
        request.addDataItem("reminder_interval",reminderInterval);
        request.addDataItem("auto_recording", autoRecording ? "1" : "0");
        if (!StringUtils.isEmpty(rrule)) {
            request.addDataItem("rrule", rrule);
        }
        // Tags become a list of key/value objects, and a pair with an empty key or value is
        // skipped. If JSONObject.put throws, the loop stops, but the tags built so far are still
        // sent.
        if (tags != null && !tags.isEmpty()) {
            List<JSONObject> tagList = new ArrayList<>();
            try {
                for (Map.Entry<String, String> entry : tags.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("key", entry.getKey());
                        jsonObject.put("value", entry.getValue());
                        tagList.add(jsonObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.addDataItem("tags", tagList);
        }
        Log.d(TAG, "sendScheduleMeetRequest(), request={}", request);
        binderSdk.sendRequest(request, listener);
    }

    private void handleScheduleMeetResponse(
            JsonResponse jsonResponse, Interactor.Callback<UserBinder> callback) {
        Log.d(TAG, "scheduleMeet(), response={}", jsonResponse);
        if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // The new meet's id is read from the top-level response data. The binder built here is
            // returned to the caller but not added to binderCache.
            final String meetId = jsonResponse.getDatas().stringValueWithKey("id");

            UserBinder binder = new UserBinder();
            binder.setId(meetId);
            binder.setObjectId(binderSdk.getUserId());

            if (callback != null) {
                callback.onCompleted(binder);
            }
        } else {
            if (callback != null) {
                callback.onError(
                        jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
            }
        }
    }

}
