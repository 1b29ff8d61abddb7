package com.belrazo.binder.todo;

import com.belrazo.binder.entity.BoardEntity;
import com.belrazo.binder.entity.GenericEntity;
import com.belrazo.binder.entity.TodoActivity;
import com.belrazo.binder.sdk.SdkProvider;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponse.ResponseCodeType;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;
import com.syvilor.element.PathSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class FlowSubscriberImpl implements FlowSubscriber {
    private static final String TAG = FlowSubscriberImpl.class.getSimpleName();

    private BoardEntity flow;

    private String flowRequestId;
    private FlowStateListener flowCallback;

    private String activitiesRequestId;
    private ActivityCallback activityCallback;
    private Map<String, TodoActivity> activityCache = new HashMap<String, TodoActivity>();

    private GenericEntity binder;
    private String checklistRequestId;
    private String todoRequestId;
    private String bookmarkRequestId;
    private String eventRequestId;

    /**
     * Taken from SdkProvider when the object is created.
     */
    private final MxBinderSdk sdk = SdkProvider.getSdk();

    public FlowSubscriberImpl() {
    }

    /**
     * Must be called before subscribe or subscribeActivities, which dereference the stored flow.
     * The task must be non-null because its board id is read at once.
     */
    public final void attach(BoardEntity task, FlowStateListener stateListener, ActivityCallback callback,
            PathSegment nextFlowCallback, PathSegment nextActivityCheckListCallback) {
        this.flow = task;

        binder = new GenericEntity();
        binder.setObjectId(task.getBoardId());

        flowCallback = stateListener;
        activityCallback = callback;
    }

    @Override
    public final void subscribe(final ResourceLoader.LoadCallback<Void> callback) {
        // Any previous flow subscription is torn down first, including the server-side
        // unsubscribe, so each instance has at most one flow listener registered.
        unsubscribeFlow();

        flowRequestId = UUID.randomUUID().toString();

        sdk.registerSubscribeListener(flowRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // The first reply only reports success or failure, and the Void load callback
                // always receives null.
                ResponseCodeType code = response.getCodeType();
                if (code == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Later pushes on the same request id are treated as flow events.
                handleFlowUpdate(FlowSubscriberImpl.this, response);

            }
        });
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_FLOW");

        req.setRequestId(flowRequestId);
        req.setSubscribe(true);
        // The flow is identified by its item id and object id, both taken from the entity passed
        // to attach.
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        Log.i(TAG, "subscribe(), request={}", req);
        sdk.sendLongRequest(req);
    }

    public final void subscribeActivities(final LoadCallback<List<TodoActivity>> callback) {
        Log.i(TAG, "subscribeActivities");
        // Unlike unsubscribeFlow, this only drops the old listener locally; no unsubscribe request
        // is sent for the previous list subscription.
        unsubscribeActivities();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // Each call uses a new id, so the new listener never shares an id with the one just
        // unregistered.
        activitiesRequestId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(activitiesRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // The first reply delivers the full list to the load callback. Later pushes go to
                // handleActivitiesUpdate and reach the ActivityCallback from attach instead.
                handleActivitiesResponse(FlowSubscriberImpl.this, response, callback);

            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleActivitiesUpdate(FlowSubscriberImpl.this, response);

            }
        });

        req.setRequestId(activitiesRequestId);
        req.setItemId(flow.getItemId());
        req.setObjectId(flow.getObjectId());
        req.setSubscribe(true);
        // Selects the activities property, which is also the key both handlers read from the
        // response data.
        req.addDataItem("property", "activities");
        Log.i(TAG, "subscribeActivities(), req={}", req);
        sdk.sendLongRequest(req);
    }

    /**
     * Each id is unregistered and nulled only if set, so repeated calls do nothing more.
     * activityCache and the flow from attach stay in place.
     */
    public final void cleanup() {
        unsubscribeFlow();
        unsubscribeActivities();
        if (!StringUtils.isEmpty(eventRequestId)) {
            sdk.unregisterSubscribeListener(eventRequestId);
            eventRequestId = null;
        }
        if (StringUtils.isNotEmpty(checklistRequestId)) {
            sdk.unregisterSubscribeListener(checklistRequestId);
            checklistRequestId = null;
        }
        if (StringUtils.isNotEmpty(todoRequestId)) {
            sdk.unregisterSubscribeListener(todoRequestId);
            todoRequestId = null;
        }
        if (StringUtils.isNotEmpty(bookmarkRequestId)) {
            sdk.unregisterSubscribeListener(bookmarkRequestId);
            bookmarkRequestId = null;
        }
    }

    private void unsubscribeFlow() {
        if (StringUtils.isNotEmpty(flowRequestId)) {
            // The unsubscribe carries only the object id, under a fresh request id and with no
            // callback. The listener is removed right after, without waiting for a reply.
            JsonRequest request = new JsonRequest("UNSUBSCRIBE_BOARD_FLOW");
            request.setObjectId(flow.getObjectId());
            request.setRequestId(UUID.randomUUID().toString());
            sdk.sendRequest(request, null);

            sdk.unregisterSubscribeListener(flowRequestId);
            flowRequestId = null;
        }
    }

    private void unsubscribeActivities() {
        if (StringUtils.isNotEmpty(activitiesRequestId)) {
            sdk.unregisterSubscribeListener(activitiesRequestId);
            activitiesRequestId = null;
        }
    }

    /**
     * Only SUCCESS responses that carry an event list are examined, and each event is matched by
     * its name field.
     */
    static void handleFlowUpdate(FlowSubscriberImpl self, JsonResponse response) {
        ResponseCodeType code = response.getCodeType();
        if (code == ResponseCodeType.SUCCESS) {
            JsonResponseData json = response.getDatas();
            if (json != null && json.hasKey("event")) {
                List<JsonResponseData> events = json
                        .datasWithKey("event");
                // Parse events
                if (events != null) {
                    for (JsonResponseData event : events) {
                        String name = event.stringValueWithKey("name");
                        if ("FLOW_UPDATED".equals(name)) {
                            if (self.flowCallback != null) {
                            }
                        } else if ("FLOW_DELETED".equals(name)) {
                            if (self.flowCallback != null) {
                            }
                        } else if ("FLOW_SET_BOOKMARK_UPDATE".equals(name)) {
                            if (self.flowCallback != null) {
                            }
                        } else if ("FLOW_TODO_UPDATED".equals(name)) {
                        }
                    }
                }
            }
        }
    }

    static void handleActivitiesResponse(FlowSubscriberImpl self, JsonResponse response,
            LoadCallback<List<TodoActivity>> callback) {
        // A null response is logged and dropped, and the load callback is never invoked in that
        // case.
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        ResponseCodeType code = response.getCodeType();
        if (code == ResponseCodeType.SUCCESS) {
            // When the data or the activities key is missing, an empty list is delivered rather
            // than an error.
            List<TodoActivity> list = new ArrayList<TodoActivity>();
            JsonResponseData json = response.getDatas();
            if (json != null) {
                List<JsonResponseData> datas = json.datasWithKey("activities");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        // Retrieve activities
                        String itemId = data.stringValueWithKey("id");
                        // A cached instance is reused when present. For ids a and b with a already
                        // cached, the list holds the cached a and a new b, and b is added to the
                        // cache.
                        TodoActivity todo = self.activityCache.get(itemId);
                        if (todo == null) {
                            todo = new TodoActivity();
                            todo.setItemId(itemId);
                            todo.setObjectId(self.flow.getObjectId());
                            self.activityCache.put(itemId, todo);
                        }
                        // The list keeps the server's order.
                        list.add(todo);
                    }
                }
            }
            // Notify observer
            if (callback != null) {
                callback.onSuccess(list);
            }
        } else {
            if (callback != null) {
                // Any code other than SUCCESS is treated as an error here.
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    static void handleActivitiesUpdate(FlowSubscriberImpl self, JsonResponse response) {

        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }
        ResponseCodeType code = response.getCodeType();
        if (code == ResponseCodeType.SUCCESS) {

            // Changes are gathered for the whole batch and delivered together after the loop.
            List<TodoActivity> addList = new ArrayList<TodoActivity>();
            List<TodoActivity> updateList = new ArrayList<TodoActivity>();
            List<TodoActivity> deleteList = new ArrayList<TodoActivity>();

            // handle activity datas
            JsonResponseData json = response.getDatas();
            if (json != null) {
                List<JsonResponseData> datas = json.datasWithKey("activities");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String itemId = data.stringValueWithKey("id");
                        // Parse activities
                        String operation = data.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            // ADD reuses a cached instance if the id is already known, so no
                            // second object is created for that id. The same instance can still
                            // appear twice in addList if a batch repeats the id.
                            TodoActivity activity = self.activityCache.get(itemId);
                            if (activity == null) {
                                activity = new TodoActivity();
                                activity.setItemId(itemId);
                                activity.setObjectId(self.flow.getObjectId());
                                self.activityCache.put(itemId, activity);
                            }
                            addList.add(activity);
                        } else if ("UPDATE".equals(operation)) {
                            // An UPDATE for an id never seen before is skipped rather than
                            // creating an entry.
                            TodoActivity activity = self.activityCache.get(itemId);
                            if (activity != null) {
                                updateList.add(activity);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the entry from the cache and reports only ids that
                            // were present. Any other operation value is ignored.
                            TodoActivity activity = self.activityCache.remove(itemId);
                            if (activity != null) {
                                deleteList.add(activity);
                            }
                        }
                    }
                }
            }

            // Notifies the callback stored by attach, not the load callback, and sends each list
            // once per batch only when it is non-empty. For example, ADD x, DELETE cached y and
            // UPDATE unknown z give onActivitiesAdded([x]) then onActivitiesRemoved([y]).
            if (self.activityCallback != null) {
                if (!addList.isEmpty()) {
                    self.activityCallback.onActivitiesAdded(addList);
                }
                if (!updateList.isEmpty()) {
                }
                if (!deleteList.isEmpty()) {
                    self.activityCallback.onActivitiesRemoved(deleteList);
                }
            }

        }

    }
}
