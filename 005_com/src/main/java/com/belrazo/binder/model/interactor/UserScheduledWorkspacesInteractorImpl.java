/*
 * Asks the binder SDK for the current user's scheduled boards and turns each entry into a
 * UserBinder that holds only its id and the user id, kept in a map keyed by id. A subscription
 * sends a long RETRIEVE_LIST request. Its first reply is parsed like a one-off fetch and handed to
 * the caller's callback. Later pushed replies are sorted into created, updated and deleted batches
 * for the OnScheduleWorkCallback. Each subscription's request id is recorded so unsubscribe can
 * unregister its listener, and cleanup also empties the map. One-off fetches use a different
 * request type but add their results to the same map.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserScheduledWorkspacesInteractorImpl implements UserScheduledWorkspacesInteractor {

    private static final String TAG = "UserScheduledWorkspacesInteractor";

    private MxBinderSdk binderSdk;
    private OnScheduleWorkCallback scheduleWorkCallback;

    /**
     * Filled by both fetch paths and by ADD notifications, and emptied by DELETE notifications and
     * by cleanup. UPDATE notifications for unknown ids never add entries here.
     */
    private Map<String, UserBinder> binders = new HashMap<>();
    /**
     * Holds one id per subscribe call still active, so subscribing twice registers two listeners
     * until unsubscribe clears them all.
     */
    private List<String> subscribeIds = new ArrayList<>();

    public UserScheduledWorkspacesInteractorImpl() {

        binderSdk = SdkFactory.getBinderSdk();

    }

    @Override
    public void setOnScheduleWorkCallback(OnScheduleWorkCallback callback) {
        scheduleWorkCallback = callback;
    }

    @Override
    public void subscribeScheduleWorkspaces(final Interactor.Callback<Collection<UserBinder>> callback) {
        // Zero bounds make the request skip the range options, so this subscribes to all scheduled
        // boards.
        subscribeScheduleWorkspaces(0, 0, callback);
    }

    @Override
    public void subscribeScheduleWorkspaces(final long fromTimestamp, final long toTimestamp, final Interactor.Callback<Collection<UserBinder>> callback) {
        // Equal bounds pass. For example, 10 to 5 throws before any listener is registered or id
        // is recorded.
        if (fromTimestamp > toTimestamp) {
            throw new IllegalArgumentException("subscribeScheduleWorkspaces(), <startTime> is greater than <endTime>");
        }
        final String requestId = UUID.randomUUID().toString();
        subscribeIds.add(requestId);
        // The listener is registered under the request id before the request is sent, so it is in
        // place when replies tagged with that id arrive.
        binderSdk.registerSubscribeListener(requestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse fullResponse, String requestId) {
                handleWorkspacesUpdate(fullResponse);
            }

            @Override
            public void onExecute(JsonResponse immediateResponse, String requestId) {
                handleRetrieveResponse(immediateResponse, callback);
            }
        });
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setSubscribe(true);
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("property", "scheduled_boards");
        // A range is sent only when both ends are positive. For example, 0 to 500 passes the check
        // above but sends no range. Here the bounds go in as options, while the one-off fetch
        // sends them as data items.
        if (fromTimestamp > 0 && toTimestamp > 0) {
            request.addOptionItem("from_timestamp", fromTimestamp);
            request.addOptionItem("to_timestamp", toTimestamp);
        }
        Log.d(TAG, "subscribeScheduleWorkspaces(), request={}", request);
        // Sent as a long request with the subscribe flag set, so replies keep arriving until the
        // listener is unregistered.
        binderSdk.sendLongRequest(request);
    }

    @Override
    public void cleanup() {
        unsubscribe();
        binders.clear();
    }

    @Override
    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");
        if (subscribeIds != null) {
            for (String requestId : subscribeIds) {
                // Clearing the list afterwards means a later unsubscribe or cleanup does not
                // unregister the same ids again.
                binderSdk.unregisterSubscribeListener(requestId);
            }
            subscribeIds.clear();
        }

    }

    @Override
    public void retrieveScheduleWorkspacesList(long fromTimestamp, long toTimestamp, final Interactor.Callback<Collection<UserBinder>> callback) {
        // A null board id means the original_board_id item is left out of the request.
        retrieveScheduleWorkspacesList(fromTimestamp, toTimestamp, null, callback);
    }

    @Override
    public void retrieveScheduleWorkspacesList(long fromTimestamp, long toTimestamp, @Nullable String originalBoardId, final Interactor.Callback<Collection<UserBinder>> callback) {
        // Each call gets a fresh request id and is not recorded in subscribeIds, so unsubscribe
        // does not touch it.
        JsonRequest request = new JsonRequest("USER_LOAD_DURATION_SCHEDULED_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        if (fromTimestamp > 0 && toTimestamp > 0) {
            request.addDataItem("from_timestamp", fromTimestamp);
            request.addDataItem("to_timestamp", toTimestamp);
        }
        // TextUtils.isEmpty treats both null and "" as absent.
        if (!TextUtils.isEmpty(originalBoardId)) {
            request.addDataItem("original_board_id", originalBoardId);
        }
        Log.d(TAG, "retrieveScheduleWorkspacesList(), request={}", request);
        // On success, the binders from this reply are listed for the caller and also merged into
        // the map. On failure, the reply's own error code and description are passed on.
        binderSdk.sendRequest(request, (response, requestId) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                List<UserBinder> entities = new ArrayList<>();

                List<JsonResponseData> workspaceDatas;
                // If the key is missing, the callback still gets onCompleted with an empty list.
                workspaceDatas = response.getDatas().datasWithKey("scheduled_boards");
                if (workspaceDatas != null) {
                    for (JsonResponseData workspaceData : workspaceDatas) {
                        String binderId = workspaceData.stringValueWithKey("id");
                        UserBinder binder = new UserBinder();
                        binder.setId(binderId);
                        binder.setObjectId(binderSdk.getUserId());
                        entities.add(binder);
                        // A binder already stored under the same id is replaced by this new
                        // object, so the map and the caller's list hold the same instances.
                        binders.put(binderId, binder);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(entities);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * On success, the callback gets only the binders in this response, in a list of its own, while
     * each one is also merged into the shared cache.
     */
    private void handleRetrieveResponse(JsonResponse response, Interactor.Callback<Collection<UserBinder>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // SUCCESS
            JsonResponseData datas = response.getDatas();
            List<JsonResponseData> workspaceDatas;
            workspaceDatas = datas.datasWithKey("scheduled_boards");
            List<UserBinder> entities = new ArrayList<>();
            if (workspaceDatas != null) {
                for (JsonResponseData workspaceData : workspaceDatas) {
                    String binderId = workspaceData.stringValueWithKey("id");
                    UserBinder binder = new UserBinder();
                    binder.setId(binderId);
                    binder.setObjectId(binderSdk.getUserId());
                    entities.add(binder);
                    binders.put(binderId, binder);
                }
            }
            if (callback != null) {
                callback.onCompleted(entities);
            }
        } else {
            if (callback != null) {
                // Unlike the one-off fetch, a failed first reply always reports code 0 with the
                // whole reply text as the description.
                callback.onError(0, response.toString());
            }
        }

    }

    /**
     * Ignores replies that are not successes and entries whose operation is not ADD, UPDATE or
     * DELETE. A batch list is created only when its first entry appears.
     */
    private void handleWorkspacesUpdate(JsonResponse response) {
        Log.d(TAG, "handleWorkspacesUpdate response = {}", response);
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserBinder> createdUserBinders = null;
            List<UserBinder> updatedUserBinders = null;
            List<UserBinder> deletedUserBinders = null;
            JsonResponseData datas = response.getDatas();
            List<JsonResponseData> notifications = datas.datasWithKey("scheduled_boards");
            if (notifications != null) {
                for (JsonResponseData notification : notifications) {
                    String binderId = notification.stringValueWithKey("id");
                    String operation = notification.stringValueWithKey("operation");
                    if ("ADD".equals(operation)) {
                        // An id already in the map is reported as the same stored object, so
                        // listeners that compare instances see the binder they already hold.
                        UserBinder binder = binders.get(binderId);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(binderId);
                            binder.setObjectId(binderSdk.getUserId());
                            binders.put(binderId, binder);
                        }
                        if (createdUserBinders == null) {
                            createdUserBinders = new ArrayList<>();
                        }
                        createdUserBinders.add(binder);

                    } else if ("UPDATE".equals(operation)) {
                        // An unknown id gets a new binder that is reported but not added to the
                        // map, unlike ADD.
                        UserBinder binder = binders.get(binderId);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(binderId);
                            binder.setObjectId(binderSdk.getUserId());
                        }
                        if (updatedUserBinders == null) {
                            updatedUserBinders = new ArrayList<>();
                        }
                        binder.clearCache();
                        updatedUserBinders.add(binder);
                    } else if ("DELETE".equals(operation)) {
                        // Removing first means the map no longer has the id when listeners run. An
                        // unknown id still yields a new binder that holds only the id and user id,
                        // so the delete is reported.
                        UserBinder binder = binders.remove(binderId);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(binderId);
                            binder.setObjectId(binderSdk.getUserId());
                        }
                        if (deletedUserBinders == null) {
                            deletedUserBinders = new ArrayList<>();
                        }
                        deletedUserBinders.add(binder);
                    }
                }
                // Without a callback the map still changes but nothing is reported. Batches are
                // sent in the order created, updated, deleted. For example, a reply with ADD a
                // then DELETE a leaves a out of the map and calls onScheduleWorkspacesCreated([a])
                // and then onScheduleWorkspacesDeleted([a]).
                if (scheduleWorkCallback != null) {
                    if (createdUserBinders != null && !createdUserBinders.isEmpty()) {
                        scheduleWorkCallback.onScheduleWorkspacesCreated(createdUserBinders);
                    }
                    if (updatedUserBinders != null && !updatedUserBinders.isEmpty()) {
                        scheduleWorkCallback.onScheduleWorkspacesUpdated(updatedUserBinders);
                    }
                    if (deletedUserBinders != null && !deletedUserBinders.isEmpty()) {
                        scheduleWorkCallback.onScheduleWorkspacesDeleted(deletedUserBinders);
                    }
                }
            }
        }
    }


}
