/*
 * Drives one flow of a binder through the binder SDK. init stores the flow and the listener
 * callbacks, and every other method builds a JsonRequest from the flow's ids and hands it to the
 * SDK. One-shot results go to the Callback passed with each call. Pushed changes from the
 * subscriptions arrive in the SDK's onResponse, are turned into cached entities keyed by id, and
 * are reported to the listeners given to init. Each subscription is keyed by a fresh UUID that is
 * both its request id and its listener key, and cleanup drops them all. init must run first, since
 * nearly every method reads flow.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.ChecklistTask;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ChecklistTemplate;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One instance serves one flow at a time. Calling init again replaces the flow, the binder object
 * and the four listeners, but it leaves the id caches and any open subscription ids as they are. A
 * later subscribe call can therefore hand back cached entities created for the earlier flow when
 * an id matches.
 */
public class BinderFlowInteractorImpl implements BinderFlowInteractor {
    private static final String TAG = "BinderFlowInteractorImpl";
    /**
     * Taken once from SdkFactory when the instance is built. Every request, subscription listener
     * registration and unregistration in this class goes through this one SDK object.
     */
    private final MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    private BinderFlow flow;
    /**
     * Only its object id is set, to the flow's binder id. Uploads use it as the request object id
     * and as the object id of the returned reference, and each upload's FileImportInteractorImpl
     * is initialised with it.
     */
    private BinderObject binderObject;
    /**
     * Listeners handed in by init, any of which may be null. The change handlers test each one
     * before use, and a null listener means that kind of change is cached but reported to nobody.
     */
    private OnBinderFlowCallback flowCallback;
    private OnFlowActivityCallback activitiesCallback;
    private OnFlowChecklistCallback checklistsCallback;
    private OnChecklistTaskCallback checklistTasksCallback;

    /**
     * Each subscribe id is null while no subscription of that kind is open. The unsubscribe
     * methods treat a non-empty value as the sign that a listener is still registered under it and
     * must be removed.
     */
    private String flowSubscribeId;
    /**
     * Maps an activity id to the single BinderFeed object for it. The initial list and the later
     * ADD events share this map, so the same id always yields the same instance. Only a DELETE
     * event removes an entry; cleanup and init leave the map unchanged.
     */
    private Map<String, BinderFeed> feedsById = new HashMap<>();
    private String activitiesSubscribeId;
    private String checklistsSubscribeId;
    /**
     * Same caching role as feedsById, but for checklists of the flow. The entries' object id is
     * the flow's object id.
     */
    private Map<String, BinderChecklist> checklistsById = new HashMap<>();
    private String checklistTasksSubscribeId;
    /**
     * Task cache shared by every checklist whose tasks were subscribed, since switching checklists
     * does not clear it. Tasks of an earlier checklist stay here until a DELETE event names them.
     */
    private Map<String, ChecklistTask> checklistTasksById = new HashMap<>();
    private String checklistTemplatesSubscribeId;
    /**
     * Template entries are keyed like the others but carry the binder id as their object id,
     * matching the binder-scoped template subscription.
     */
    private Map<String, ChecklistTemplate> checklistTemplatesById = new HashMap<>();
    private String referencesSubscribeId;
    private Map<String, FlowReference> referencesById = new HashMap<>();

    /**
     * Must be called before any other method. flow is dereferenced without a null check in most
     * methods, so calling them first throws a NullPointerException. The exceptions are update and
     * setCompleted, which report "Invalid flow" instead.
     */
    @Override
    public void init(BinderFlow flow, OnBinderFlowCallback flowCallback,
                     OnFlowActivityCallback activitiesCallback, OnFlowChecklistCallback checklistsCallback,
                     OnChecklistTaskCallback checklistTasksCallback) {
        this.flow = flow;
        // A fresh BinderObject is built on each init, so uploads started after a re-init use the
        // new flow's binder id.
        binderObject = new BinderObject();
        binderObject.setObjectId(flow.getBinderId());

        this.flowCallback = flowCallback;
        this.activitiesCallback = activitiesCallback;
        this.checklistsCallback = checklistsCallback;
        this.checklistTasksCallback = checklistTasksCallback;
    }

    /**
     * Opens the flow-level event stream. The callback hears only whether the subscribe itself
     * succeeded, always with a null value. Later flow events go to flowCallback through
     * handleFlowEvent.
     */
    @Override
    public void subscribe(final Callback<Void> callback) {
        // Tears down any earlier flow subscription before flowSubscribeId is overwritten. Without
        // this step, the old listener would stay registered under an id that nothing tracks any
        // longer, and the server-side subscription would never receive UNSUBSCRIBE_BOARD_FLOW.
        unsubscribeFlow();

        flowSubscribeId = UUID.randomUUID().toString();
        // The listener is registered before sendLongRequest, and the same id is set as the request
        // id below. That shared id is what lets the SDK route this request's replies to this
        // listener.
        binderSdk.registerSubscribeListener(flowSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // Only the code type is checked here. The response body is not parsed, because
                // flow changes are handled separately through onResponse.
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

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleFlowEvent(response);
            }
        });

        // Identifies the flow by both its own id (item id) and its object id. The subscribe flag
        // marks the request as one that keeps delivering responses after the first.
        JsonRequest request = new JsonRequest("SUBSCRIBE_BOARD_FLOW");
        request.setRequestId(flowSubscribeId);
        request.setSubscribe(true);
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());

        Log.i(TAG, "subscribe(), request={}", request);

        binderSdk.sendLongRequest(request);
    }

    /**
     * Follows the same pattern as the other list subscriptions. It drops any earlier references
     * subscription, registers a listener under a fresh UUID, and sends a subscribing RETRIEVE_LIST
     * for the flow. The first result goes through handleReferencesResponse to the callback. Later
     * changes go through handleReferencesUpdate to flowCallback's attachment methods.
     */
    @Override
    public void subscribeReferences(final Callback<List<FlowReference>> callback) {
        Log.i(TAG, "subscribeReferences");
        unsubscribeReferences();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");

        referencesSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(referencesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleReferencesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleReferencesUpdate(response);
            }
        });

        request.setRequestId(referencesSubscribeId);
        request.setObjectId(flow.getObjectId());
        request.setItemId(flow.getId());
        request.setSubscribe(true);
        // The property data item selects which list of the flow RETRIEVE_LIST returns. It is
        // "references" here and "activities", "checklists", "checklist_tasks" or
        // "checklist_templates" in the sibling methods.
        request.addDataItem("property", "references");

        Log.i(TAG, "subscribeReferences(), req={}", request);

        binderSdk.sendLongRequest(request);
    }

    /**
     * Activities list subscription. The initial list is cached in feedsById and handed to the
     * callback, and later ADD, UPDATE and DELETE batches are reported to activitiesCallback.
     */
    @Override
    public void subscribeActivities(final Callback<List<BinderFeed>> callback) {
        Log.i(TAG, "subscribeActivities");
        unsubscribeActivities();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");

        activitiesSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(activitiesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleActivitiesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleActivitiesUpdate(response);
            }
        });

        request.setRequestId(activitiesSubscribeId);
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "activities");

        Log.i(TAG, "subscribeActivities(), req={}", request);

        binderSdk.sendLongRequest(request);
    }

    /**
     * Checklist list subscription for this flow, built the same way as subscribeActivities. The
     * results are cached in checklistsById, and later changes go to checklistsCallback.
     */
    @Override
    public void subscribeChecklists(final Callback<List<BinderChecklist>> callback) {
        Log.i(TAG, "subscribeChecklists");
        unsubscribeChecklists();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");

        checklistsSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(checklistsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleChecklistsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleChecklistsUpdate(response);
            }
        });

        request.setRequestId(checklistsSubscribeId);
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "checklists");

        Log.i(TAG, "subscribeChecklists(), req={}", request);

        binderSdk.sendLongRequest(request);
    }

    /**
     * Subscribes to the tasks of one checklist only. Because it first closes the previous task
     * subscription, only one checklist's tasks are followed at a time. A null checklist returns at
     * once, with no callback and with the earlier task subscription left open.
     */
    @Override
    public void subscribeChecklistTasks(BinderChecklist checklist, final Callback<List<ChecklistTask>> callback) {
        Log.i(TAG, "subscribeChecklistTasks");
        if (checklist == null) {
            Log.w(TAG, "subscribeChecklistTasks: <checklist> must not be null!");
            return;
        }

        unsubscribeChecklistTasks();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");

        checklistTasksSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(checklistTasksSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleChecklistTasksResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleChecklistTasksUpdate(response);
            }
        });

        request.setRequestId(checklistTasksSubscribeId);
        // Unlike the flow-level lists, both ids come from the checklist, so the request targets
        // the checklist rather than the flow.
        request.setItemId(checklist.getId());
        request.setObjectId(checklist.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "checklist_tasks");

        Log.i(TAG, "subscribeChecklistTasks(), req={}", request);

        binderSdk.sendLongRequest(request);
    }

    /**
     * Templates belong to the binder rather than the flow. The request therefore carries the
     * binder id as its object id and sets no item id. Later template changes only update
     * checklistTemplatesById.
     */
    @Override
    public void subscribeChecklistTemplates(final Callback<List<ChecklistTemplate>> callback) {
        Log.i(TAG, "subscribeChecklistTemplates");
        unsubscribeChecklistTemplates();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");

        checklistTemplatesSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(checklistTemplatesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleChecklistTemplatesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleChecklistTemplatesUpdate(response);
            }
        });

        request.setRequestId(checklistTemplatesSubscribeId);
        request.setObjectId(flow.getBinderId());
        request.setSubscribe(true);
        request.addDataItem("property", "checklist_templates");

        Log.i(TAG, "subscribeChecklistTemplates(), req={}", request);

        binderSdk.sendLongRequest(request);
    }

    /**
     * Template creation, deletion and editing all throw UnsupportedOperationException as soon as
     * they are called. No request is sent, and the callback is never invoked.
     */
    @Override
    public void createChecklistTemplate(@NonNull String name, String[] items, Callback<Void> callback) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public void deleteChecklistTemplate(@NonNull ChecklistTemplate template, Callback<Void> callback) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public void updateChecklistTemplate(@NonNull ChecklistTemplate template, String name, String[] items, Callback<Void> callback) {
        throw new UnsupportedOperationException("Not supported!");
    }

    /**
     * Posts a comment to the flow. Each of text, richText and the mention list is sent only when
     * it is non-empty. If both strings are empty, the request still goes out without any text
     * field.
     */
    @Override
    public void sendTextMessage(String text, String richText,
                                List<String> mentionedUserIds, final Callback<Void> callback) {
        Log.i(TAG, "sendTextMessage: text={}, richText={}", text, richText);

        JsonRequest request = new JsonRequest("CREATE_FLOW_COMMENT");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        // The emptiness test runs before trimming. For example, text "  " passes isEmpty, is
        // trimmed to "", and is sent as an empty text value, while text " hi " is sent as "hi".
        if (!StringUtils.isEmpty(text)) {
            request.addDataItem("text", text.trim()); //trim, blank check
        }
        if (!StringUtils.isEmpty(richText)) {
            request.addDataItem("rich_text", richText.trim());
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.addDataItem("mentioned_user_ids", mentionedUserIds);
        }

        Log.i(TAG, "sendTextMessage: req={}", request);

        // The reply is reduced to success or failure. On success the callback receives null, and
        // on failure it receives the SDK's error code and description.
        binderSdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {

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

    /**
     * Edits an existing comment. The request's item id is the comment's own id, not the flow's id,
     * while the object id still comes from the flow. A null comment is reported as
     * SDK_ERROR_NOT_FOUND without sending anything.
     */
    @Override
    public void updateTextMessage(@NonNull BinderComment comment, String text, String richText,
                                  List<String> mentionedUserIds, final Callback<Void> callback) {
        Log.i(TAG, "updateTextMessage: text={}, richText={}", text, richText);

        if (comment == null) {
            Log.w(TAG, "updateTextMessage: no comment object!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No comment");
            }
            return;
        }

        JsonRequest request = new JsonRequest("UPDATE_FLOW_COMMENT");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(comment.getId());
        request.setObjectId(flow.getObjectId());
        if (!StringUtils.isEmpty(text)) {
            // Fields are filtered as in sendTextMessage, so an empty text or richText leaves that
            // field out of the update rather than clearing it.
            request.addDataItem("text", text.trim()); //trim, blank check
        }
        if (!StringUtils.isEmpty(richText)) {
            request.addDataItem("rich_text", richText.trim());
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.addDataItem("mentioned_user_ids", mentionedUserIds);
        }
        // Sent on every edit, whatever fields are included.
        request.addDataItem("is_modified", Boolean.TRUE);

        Log.i(TAG, "updateTextMessage: req={}", request);

        binderSdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {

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

    /**
     * Removes a comment by naming the flow as the item and passing the comment's id as the
     * comment_id data item. This differs from updateTextMessage, which puts the comment id in the
     * item id.
     */
    @Override
    public void deleteTextMessage(@NonNull BinderComment comment, final Callback<Void> callback) {
        Log.i(TAG, "deleteTextMessage");

        if (comment == null) {
            Log.w(TAG, "deleteTextMessage: no comment object!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No comment");
            }
            return;
        }

        JsonRequest request = new JsonRequest("DELETE_FLOW_COMMENT");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.addDataItem("comment_id", comment.getId());

        Log.i(TAG, "deleteTextMessage: req={}", request);

        binderSdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {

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

    /**
     * Uploads a voice recording as a flow comment. An empty or null path is reported as
     * SDK_ERROR_NOT_FOUND before any request is built.
     */
    @Override
    public void sendVoiceMessage(String filePath, long duration, final Callback<Void> callback) {
        Log.i(TAG, "sendVoiceMessage: filePath={}, duration={}", filePath, duration);

        if (StringUtils.isEmpty(filePath)) {
            Log.w(TAG, "sendVoiceMessage: <filePath> must not be null!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No file path");
            }
            return;
        }

        JsonRequest request = new JsonRequest("UPLOAD_FLOW_COMMENT");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        if (StringUtils.isNotEmpty(filePath)) {
            request.addDataItem("path", filePath);
        }
        // A zero or negative duration is left out of the request rather than sent. For example,
        // duration 0 sends only the path, and duration 1500 sends both.
        if (duration > 0) {
            request.addDataItem("duration", duration);
        }

        Log.i(TAG, "sendVoiceMessage: req={}", request);

        binderSdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {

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

    /**
     * Sends the wanted bookmark state as is_bookmarked. The flow's current bookmark state is not
     * compared first, so the request is sent even when nothing would change.
     */
    @Override
    public void setBookmarked(boolean bookmarked, final Callback<Void> callback) {
        Log.i(TAG, "setBookmarked: bookmarked={}", bookmarked);

        JsonRequest request = new JsonRequest("FLOW_BOOKMARK");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.addDataItem("is_bookmarked", bookmarked);

        Log.i(TAG, "setBookmarked: req={}", request);

        binderSdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {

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

    /**
     * The due time is passed through unchanged. Any long value, including 0 or a negative number,
     * is sent as due_time.
     */
    @Override
    public void setDueDate(long dueTime, final Callback<Void> callback) {
        Log.i(TAG, "setDueDate: dueTime={}", dueTime);

        JsonRequest request = new JsonRequest("FLOW_SET_DUE_DATE");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.addDataItem("due_time", dueTime);

        Log.i(TAG, "setDueDate: req={}", request);

        binderSdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {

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

    /**
     * Uses sendRequest, as do the remaining methods, unlike the comment, bookmark and due-date
     * methods above, which use sendBytesRequest. Mentions are added only when the list is
     * non-empty.
     */
    @Override
    public void makeTodo(boolean isTodo, String name, List<String> mentionedUserIds,
                         final Callback<Void> callback) {
        Log.i(TAG, "makeTodo: isTodo={}, name={}", isTodo, name);

        JsonRequest request = new JsonRequest("BASIC_FLOW_REQUEST_SET_TODO");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.addDataItem("is_todo", isTodo);
        // The name is required only when isTodo is true. An empty name then throws
        // IllegalArgumentException before any request is sent, and the callback is not called.
        // When isTodo is false, the name may be empty and is not sent. For example,
        // makeTodo(false, "a", null, cb) sends only is_todo=false.
        if (isTodo && !StringUtils.isEmpty(name)) {
            request.addDataItem("name", name);
        } else if (isTodo) {
            throw new IllegalArgumentException("name must be specified!");
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.addDataItem("mentioned_user_ids", mentionedUserIds);
        }

        Log.i(TAG, "makeTodo: req={}", request);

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
    public void update(String name, List<String> mentionedUserIds, String note, boolean marked,
                       final Callback<Void> callback) {
        Log.i(TAG, "update: name={}, description={}, marked={}", name, note, marked);

        if (flow == null || !flow.hasTodoFlag()) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_FAILED, "Invalid flow");
            }
            return;
        }

        JsonRequest request = new JsonRequest("FLOW_REQUEST_UPDATE_FLOW_INFO");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        // Each field is sent only when it differs from the cached flow, and StringUtils.equals
        // treats two nulls as equal. For example, with flow name "Plan", note null and marked
        // false, update("Plan", null, "x", true, cb) sends only note and is_marked. If nothing
        // differs, the request still goes out with no data items.
        if (!StringUtils.equals(name, flow.getName())) {
            request.addDataItem("name", name);
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.addDataItem("mentioned_user_ids", mentionedUserIds);
        }
        if (!StringUtils.equals(note, flow.getNote())) {
            request.addDataItem("note", note);
        }
        if (marked != flow.isMarked()) {
            request.addDataItem("is_marked", marked);
        }

        Log.i(TAG, "makeTodo: req={}", request);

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

    /**
     * Creates a checklist on the flow. An empty or null name is reported as SDK_ERROR_NOT_FOUND,
     * and mentions are sent only when the list is non-empty.
     */
    @Override
    public void createCheckList(String checklistName, List<String> mentionedUserIds,
                                final Callback<BinderChecklist> callback) {
        Log.i(TAG, "createCheckList: checklistName={}", checklistName);

        if (StringUtils.isEmpty(checklistName)) {
            Log.w(TAG, "createCheckList: <checklistName> must not be empty!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No checklist name");
            }
            return;
        }

        JsonRequest request = new JsonRequest("CREATE_FLOW_CHECKLIST");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.addDataItem("name", checklistName);
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.addDataItem("mentioned_user_ids", mentionedUserIds);
        }

        Log.i(TAG, "createCheckList: req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // The returned checklist is a new object holding only the item_id from the
                    // reply and the flow's object id. Its name is not set, and it is not put into
                    // checklistsById. When the reply carries no data, the callback still reports
                    // success, but with null.
                    BinderChecklist checklist = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        String checklistId = datas.stringValueWithKey("item_id");
                        checklist = new BinderChecklist();
                        checklist.setId(checklistId);
                        checklist.setObjectId(flow.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(checklist);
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
     * Renames a checklist. Null checklist and empty name both fail with SDK_ERROR_NOT_FOUND
     * through the callback.
     */
    @Override
    public void updateChecklist(@NonNull BinderChecklist checklist, String newChecklistName,
                                List<String> mentionedUserIds, final Callback<Void> callback) {
        Log.i(TAG, "updateChecklist: newChecklistName={}", newChecklistName);

        if (checklist == null) {
            Log.w(TAG, "updateChecklist: <checklist> must not be null!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No checklist");
            }
            return;
        }

        if (StringUtils.isEmpty(newChecklistName)) {
            Log.w(TAG, "updateChecklist: <newChecklistName> must not be empty!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No task name");
            }
            return;
        }

        // An unchanged name returns without sending a request and without calling the callback.
        // For example, renaming a checklist called "Tasks" to "Tasks" leaves a caller that waits
        // for the callback waiting.
        if (StringUtils.equals(newChecklistName, checklist.getName())) {
            Log.w(TAG, "updateChecklist: no changes, ignore it!");
            return;
        }

        JsonRequest request = new JsonRequest("UPDATE_FLOW_CHECKLIST");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(checklist.getId());
        request.setObjectId(flow.getObjectId());
        request.addDataItem("name", newChecklistName);
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.addDataItem("mentioned_user_ids", mentionedUserIds);
        }

        Log.i(TAG, "updateChecklist: req={}", request);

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

    /**
     * Deletes a checklist by naming the flow as the item and passing the checklist's id as
     * checklist_id. A null checklist fails with SDK_ERROR_NOT_FOUND.
     */
    @Override
    public void deleteChecklist(@NonNull BinderChecklist checklist, final Callback<Void> callback) {
        Log.i(TAG, "deleteChecklist");

        if (checklist == null) {
            Log.w(TAG, "deleteChecklist: <checklist> must not be null!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No checklist");
            }
            return;
        }

        JsonRequest request = new JsonRequest("DELETE_FLOW_CHECKLIST");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.addDataItem("checklist_id", checklist.getId());

        Log.i(TAG, "deleteChecklist: req={}", request);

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

    /**
     * Adds a task to a checklist. The request's item id is the checklist's id, and its object id
     * is the flow's. On success the callback receives null rather than the new task.
     */
    @Override
    public void createChecklistTask(@NonNull BinderChecklist checklist, String taskName,
                                    List<String> mentionedUserIds, final Callback<Void> callback) {
        Log.i(TAG, "createChecklistTask: taskName={}", taskName);

        if (checklist == null) {
            Log.w(TAG, "createChecklistTask: <checklist> must not be null!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No checklist");
            }
            return;
        }

        if (StringUtils.isEmpty(taskName)) {
            Log.w(TAG, "createChecklistTask: <taskName> must not be empty!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No task name");
            }
            return;
        }

        JsonRequest request = new JsonRequest("CREATE_FLOW_CHECKLIST_TASK");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(checklist.getId());
        request.setObjectId(flow.getObjectId());
        request.addDataItem("name", taskName);
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.addDataItem("mentioned_user_ids", mentionedUserIds);
        }

        Log.i(TAG, "createChecklistTask: req={}", request);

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

    /**
     * Changes a task's name, completion state and mentions in one request. Only a null task is
     * rejected; an empty name is allowed.
     */
    @Override
    public void updateChecklistTask(@NonNull ChecklistTask checklistTask, String newTaskName,
                                    List<String> mentionedUserIds, boolean completed, final Callback<Void> callback) {
        Log.i(TAG, "updateChecklistTask: newTaskName={}", newTaskName);

        if (checklistTask == null) {
            Log.w(TAG, "updateChecklistTask: <checklistTask> must not be null!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No checklist task");
            }
            return;
        }

        JsonRequest request = new JsonRequest("UPDATE_FLOW_CHECKLIST_TASK");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(checklistTask.getId());
        request.setObjectId(flow.getObjectId());
        // The name is optional here, but is_completed below is always sent. Passing a null name
        // with completed true therefore only marks the task done. Passing false always clears
        // completion, so callers must pass the task's current state when they only rename it.
        if (StringUtils.isNotEmpty(newTaskName)) {
            request.addDataItem("name", newTaskName);
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.addDataItem("mentioned_user_ids", mentionedUserIds);
        }
        request.addDataItem("is_completed", completed);

        Log.i(TAG, "updateChecklistTask: req={}", request);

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

    /**
     * Removes a task. The checklist's id is the item id and the task's id goes in task_id, so both
     * objects are required. Each null is reported separately as SDK_ERROR_NOT_FOUND.
     */
    @Override
    public void deleteChecklistTask(@NonNull BinderChecklist checklist, @NonNull ChecklistTask task, final Callback<Void> callback) {
        if (checklist == null) {
            Log.w(TAG, "deleteChecklistTask: <checklist> must not be null!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No checklist");
            }
            return;
        }

        if (task == null) {
            Log.w(TAG, "deleteChecklistTask: <task> must not be null!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No checklist task");
            }
            return;
        }

        JsonRequest request = new JsonRequest("DELETE_FLOW_CHECKLIST_TASK");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(checklist.getId());
        request.setObjectId(flow.getObjectId());
        request.addDataItem("task_id", task.getId());

        Log.i(TAG, "deleteChecklistTask: req={}", request);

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

    /**
     * Attaches existing binder files and pages to the flow by id. With no files and no pages, the
     * request is still sent with neither list.
     */
    @Override
    public void createReferences(List<BinderFile> files, List<BinderPage> pages,
                                 final Callback<Void> callback) {
        JsonRequest request = new JsonRequest("FLOW_CREATE_REFERENCE");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        // Null entries are skipped, but the list is sent whenever the input list is non-empty. For
        // example, files [f1, null] sends ["f1-id"], and files [null] sends an empty files list.
        if (files != null && !files.isEmpty()) {
            List<String> fileIds = new ArrayList<>();
            for (BinderFile file : files) {
                if (file != null) {
                    fileIds.add(file.getId());
                }
            }
            request.addDataItem("files", fileIds);
        }
        if (pages != null && !pages.isEmpty()) {
            List<String> pageIds = new ArrayList<>();
            for (BinderPage page : pages) {
                if (page != null) {
                    pageIds.add(page.getId());
                }
            }
            request.addDataItem("pages", pageIds);
        }

        Log.i(TAG, "createReferences: req={}", request);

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

    /**
     * Detaches one reference. A null reference is reported as SDK_ERROR_NOT_FOUND.
     */
    @Override
    public void deleteReference(FlowReference reference, final Callback<Void> callback) {
        Log.i(TAG, "deleteReference");

        if (reference == null) {
            Log.w(TAG, "deleteReference: <reference> must not be null!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No deleted file list");
            }
            return;
        }

        JsonRequest request = new JsonRequest("FLOW_DELETE_REFERENCE");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        // The server takes a list of reference ids, so the single id is wrapped in a one-element
        // array.
        request.addDataItem("references", new String[]{reference.getId()});

        Log.i(TAG, "deleteReference: req={}", request);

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

    /**
     * Upload taken from a clip: no Uri, the path is always sent as given, and attach_clip is true.
     */
    @Override
    public void uploadClipFile(BinderFolder folder, String path, String name, Callback<BinderReference> callback) {
        uploadFile(folder, null, path, name, false, true, callback);
    }

    /**
     * Upload of a chosen resource. usePath decides whether the Uri's string form or the plain path
     * goes out, and attach_clip is false.
     */
    @Override
    public void uploadResourceFile(BinderFolder folder, Uri uri, String path, String name, boolean usePath,
                                   Callback<BinderReference> callback) {
        uploadFile(folder, uri, path, name, usePath, false, callback);
    }

    /**
     * Shared by both upload entry points. It checks the source, asks a new
     * FileImportInteractorImpl for an upload feed id and file id, then sends
     * FLOW_UPLOAD_ATTACHMENT with progress reporting on. The result goes through
     * handleUploadResourceResponse.
     */
    private void uploadFile(BinderFolder folder, Uri uri, String path, String name, boolean usePath, boolean fromClip,
                            final Callback<BinderReference> callback) {
        Log.i(TAG, "uploadResourceFile: path={}, fileName={}", path, name);

        // The call fails only when both the Uri and the path are missing. A Uri with an empty
        // path, or a path with a null Uri, passes this check.
        if (uri == null && StringUtils.isEmpty(path)) {
            Log.w(TAG, "uploadResourceFile: no file uri or path!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "no file uri or path");
            }
            return;
        }

        // A new FileImportInteractorImpl is made for each upload and bound to binderObject, so the
        // generated ids relate to the flow's binder.
        FileImportInteractor fileServiceManager = new FileImportInteractorImpl();
        fileServiceManager.init(binderObject);
        FileImportInteractor.UploadFileFeed uploadFileFeed = new FileImportInteractor.UploadFileFeed();
        fileServiceManager.generateUploadFileFeed(uploadFileFeed);

        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", uploadFileFeed.mFeedId, uploadFileFeed.mFileId);
        // Both generated ids are sent with the upload. If either is empty, the method reports an
        // error and stops here before any request is made.
        if (StringUtils.isEmpty(uploadFileFeed.mFeedId) || StringUtils.isEmpty(uploadFileFeed.mFileId)) {
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_FAILED, "generate upload id failed");
            }
            return;
        }

        JsonRequest request = new JsonRequest("FLOW_UPLOAD_ATTACHMENT");

        String reqId = UUID.randomUUID().toString();
        request.setRequestId(reqId);
        request.setItemId(flow.getId());
        // The object id comes from binderObject, which holds the binder id set in init, not from
        // flow.getObjectId() as in the other requests.
        request.setObjectId(binderObject.getObjectId());
        request.setReportProgress(true);
        // With usePath true the Uri's string form is sent as the path and use_file_descriptor is
        // set to true below. With usePath false the plain path string is sent.
        request.addDataItem("path", usePath ? uri.toString() : path);
        // A null name is sent as an empty string, so the name key is always present in the
        // request.
        request.addDataItem("name", name != null ? name : "");

        request.addDataItem("upload_id", uploadFileFeed.mFeedId);
        request.addDataItem("upload_file_id", uploadFileFeed.mFileId);

        // These are sent as option items, not data items, and both booleans are always present.
        // fromClip is true only when the call came through uploadClipFile.
        request.addOptionItem("attach_clip", fromClip);
        request.addOptionItem("use_file_descriptor", usePath);

        Log.i(TAG, "uploadResourceFile(), req={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleUploadResourceResponse(response, callback);
            }
        });
    }

    @Override
    public void setCompleted(boolean completed, final Callback<Void> callback) {
        if (flow == null || !flow.hasTodoFlag()) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_FAILED, "Invalid flow");
            }
            return;
        }

        JsonRequest request = new JsonRequest("FLOW_REQUEST_SET_COMPLETE");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.addDataItem("is_completed", completed);

        Log.i(TAG, "setCompleted: req={}", request);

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
    public void setFlagged(boolean flagged, final Callback<Void> callback) {
        Log.i(TAG, "setFlagged: flagged={}", flagged);

        JsonRequest request = new JsonRequest("FLOW_REQUEST_UPDATE_FLOW_INFO");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        if (flagged != flow.isMarked()) {
            request.addDataItem("is_marked", flagged);
        }

        Log.i(TAG, "setFlagged: req={}", request);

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
    public void setReminderMe(long reminderTime, final Callback<Void> callback) {
        JsonRequest request = new JsonRequest("FLOW_REQUEST_SET_REMINDER");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.addDataItem("reminder_time", reminderTime);

        Log.i(TAG, "setReminderMe(), req={}", request);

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

    /**
     * Assigns the flow to a user or team, or clears the assignment when assignee is null.
     */
    @Override
    public void assignTo(UserObject assignee, final Callback<Void> callback) {
        JsonRequest request = new JsonRequest("BOARD_REQUEST_ASSIGN_FLOW");

        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        if (assignee != null) {
            // Three cases are handled. A binder member that is a team sends only assignee_team_id.
            // A TeamMember sends both its own id and its team id. Any other user sends only
            // assignee_id.
            if (assignee instanceof BinderMember && ((BinderMember) assignee).isTeam()) {
                request.addDataItem("assignee_team_id", ((BinderMember) assignee).getTeam().getTeamId());
            } else {
                request.addDataItem("assignee_id", assignee.getId());
                if (assignee instanceof TeamMember) {
                    request.addDataItem("assignee_team_id", ((TeamMember) assignee).getTeamId());
                }
            }
        } else {
            // A null assignee sends no assignee fields, only the is_null option set to true.
            request.addOptionItem("is_null", Boolean.TRUE);
        }

        Log.i(TAG, "assignTo(), req={}", request);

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

    /**
     * Closes all six kinds of subscription. Only the flow subscription sends an unsubscribe
     * request to the server; the others just drop their listener. The id caches are kept.
     */
    @Override
    public void cleanup() {
        unsubscribeFlow();
        unsubscribeActivities();
        unsubscribeReferences();
        unsubscribeChecklists();
        unsubscribeChecklistTasks();
        unsubscribeChecklistTemplates();
    }

    // Keeps the template cache in sync; no listener is notified of template changes.
    private void handleChecklistTemplatesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<ChecklistTemplate> created = new ArrayList<>();
            List<ChecklistTemplate> updated = new ArrayList<>();
            List<ChecklistTemplate> deleted = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> templateDatas = datas.datasWithKey("checklist_templates");
                if (templateDatas != null) {
                    for (JsonResponseData responseData : templateDatas) {
                        String id = responseData.stringValueWithKey("id");
                        String operation = responseData.stringValueWithKey("operation");
                        // A batch entry is handled by its operation. ADD reuses or creates and
                        // caches the object, UPDATE only picks up ids already cached, and DELETE
                        // removes the id from the cache. Any other operation value is ignored. The
                        // same rules apply in the other change handlers below.
                        if ("ADD".equals(operation)) {
                            ChecklistTemplate checklistTemplate = checklistTemplatesById.get(id);
                            if (checklistTemplate == null) {
                                checklistTemplate = new ChecklistTemplate();
                                checklistTemplate.setId(id);
                                checklistTemplate.setObjectId(flow.getBinderId());
                                checklistTemplatesById.put(id, checklistTemplate);
                            }
                            created.add(checklistTemplate);
                        } else if ("UPDATE".equals(operation)) {
                            ChecklistTemplate checklistTemplate = checklistTemplatesById.get(id);
                            if (checklistTemplate != null) {
                                // An UPDATE for an id that was never cached is dropped, and no
                                // object is created for it.
                                updated.add(checklistTemplate);
                            }
                        } else if ("DELETE".equals(operation)) {
                            ChecklistTemplate checklistTemplate = checklistTemplatesById.remove(id);
                            if (checklistTemplate != null) {
                                deleted.add(checklistTemplate);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the initial template list for the callback from the ids in the reply. Each id reuses
     * a cached object or creates and caches a new one carrying the binder id. A null response
     * returns without calling the callback.
     */
    private void handleChecklistTemplatesResponse(JsonResponse response, final Callback<List<ChecklistTemplate>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<ChecklistTemplate> checklistTemplateList = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> templateDatas = datas.datasWithKey("checklist_templates");
                if (templateDatas != null) {
                    for (JsonResponseData responseData : templateDatas) {
                        String id = responseData.stringValueWithKey("id");
                        ChecklistTemplate checklistTemplate = checklistTemplatesById.get(id);
                        if (checklistTemplate == null) {
                            checklistTemplate = new ChecklistTemplate();
                            checklistTemplate.setId(id);
                            checklistTemplate.setObjectId(flow.getBinderId());
                            checklistTemplatesById.put(id, checklistTemplate);
                        }
                        checklistTemplateList.add(checklistTemplate);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(checklistTemplateList);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sends UNSUBSCRIBE_BOARD_FLOW with only the flow's object id and no listener, so its reply is
     * not handled. The flow listener is then removed and the id cleared, which makes a second call
     * a no-op.
     */
    private void unsubscribeFlow() {
        if (StringUtils.isNotEmpty(flowSubscribeId)) {
            JsonRequest request = new JsonRequest("UNSUBSCRIBE_BOARD_FLOW");
            request.setObjectId(flow.getObjectId());
            request.setRequestId(UUID.randomUUID().toString());
            binderSdk.sendRequest(request, null);

            binderSdk.unregisterSubscribeListener(flowSubscribeId);
            flowSubscribeId = null;
        }
    }

    /**
     * Only the local listener is removed; no request is sent for the activities subscription.
     * Clearing the id makes the next call a no-op.
     */
    private void unsubscribeActivities() {
        if (StringUtils.isNotEmpty(activitiesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(activitiesSubscribeId);
            activitiesSubscribeId = null;
        }
    }

    private void unsubscribeReferences() {
        if (!StringUtils.isEmpty(referencesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(referencesSubscribeId);
            referencesSubscribeId = null;
        }
    }

    private void unsubscribeChecklists() {
        if (StringUtils.isNotEmpty(checklistsSubscribeId)) {
            binderSdk.unregisterSubscribeListener(checklistsSubscribeId);
            checklistsSubscribeId = null;
        }
    }

    private void unsubscribeChecklistTasks() {
        if (StringUtils.isNotEmpty(checklistTasksSubscribeId)) {
            binderSdk.unregisterSubscribeListener(checklistTasksSubscribeId);
            checklistTasksSubscribeId = null;
        }
    }

    private void unsubscribeChecklistTemplates() {
        if (StringUtils.isNotEmpty(checklistTemplatesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(checklistTemplatesSubscribeId);
            checklistTemplatesSubscribeId = null;
        }
    }

    /**
     * Applies a pushed batch of reference changes to referencesById and reports them to
     * flowCallback. Failed or null responses are ignored.
     */
    private void handleReferencesUpdate(JsonResponse response) {

        if (response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<FlowReference> added = new ArrayList<>();
            List<FlowReference> updated = new ArrayList<>();
            List<FlowReference> removed = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> payloads = datas.datasWithKey("references");
                if (payloads != null) {
                    for (JsonResponseData responseData : payloads) {
                        String id = responseData.stringValueWithKey("id");
                        String operation = responseData.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            FlowReference flowReference = referencesById.get(id);
                            if (flowReference == null) {
                                flowReference = new FlowReference();
                                flowReference.setId(id);
                                flowReference.setObjectId(flow.getObjectId());
                                referencesById.put(id, flowReference);
                            }
                            added.add(flowReference);
                        } else if ("UPDATE".equals(operation)) {
                            FlowReference flowReference = referencesById.get(id);
                            if (flowReference != null) {
                                updated.add(flowReference);
                            }
                        } else if ("DELETE".equals(operation)) {
                            FlowReference flowReference = referencesById.remove(id);
                            if (flowReference != null) {
                                removed.add(flowReference);
                            }
                        }
                    }
                }
            }

            // Each list is reported only when non-empty, in the fixed order created, updated,
            // deleted. For example, a batch of ADD r1 then DELETE r1 calls
            // onFlowAttachmentsCreated with r1 and then onFlowAttachmentsDeleted with r1.
            if (flowCallback != null) {
                if (!added.isEmpty()) {
                    flowCallback.onFlowAttachmentsCreated(added);
                }
                if (!updated.isEmpty()) {
                    flowCallback.onFlowAttachmentsUpdated(updated);
                }
                if (!removed.isEmpty()) {
                    flowCallback.onFlowAttachmentsDeleted(removed);
                }
            }
        }
    }

    /**
     * Builds the first references list. Every id in the reply is cached, but only some are handed
     * to the callback. A null response returns without calling the callback.
     */
    private void handleReferencesResponse(JsonResponse response, final Callback<List<FlowReference>> callback) {
        if (response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<FlowReference> referenceList = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> payloads = datas.datasWithKey("references");
                if (payloads != null) {
                    for (JsonResponseData responseData : payloads) {
                        String id = responseData.stringValueWithKey("id");
                        FlowReference flowReference = referencesById.get(id);
                        if (flowReference == null) {
                            flowReference = new FlowReference();
                            flowReference.setId(id);
                            flowReference.setObjectId(flow.getObjectId());
                            referencesById.put(id, flowReference);
                        }
                        // Only references whose file list is non-empty go into the callback's
                        // list. A reference with a null or empty list stays cached and can still
                        // appear later through update events.
                        List<EntityBase> files = flowReference.getFiles();
                        if (files != null && !files.isEmpty()) {
                            referenceList.add(flowReference);

                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(referenceList);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Applies pushed activity changes to feedsById, using the rules of the template handler. It
     * reports non-empty created, updated and deleted lists, in that order, to activitiesCallback.
     */
    private void handleActivitiesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> added = new ArrayList<>();
            List<BinderFeed> updated = new ArrayList<>();
            List<BinderFeed> removed = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> payloads = datas.datasWithKey("activities");
                if (payloads != null) {
                    for (JsonResponseData responseData : payloads) {
                        String id = responseData.stringValueWithKey("id");
                        String operation = responseData.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderFeed flowActivity = feedsById.get(id);
                            if (flowActivity == null) {
                                flowActivity = new BinderFeed();
                                flowActivity.setId(id);
                                flowActivity.setObjectId(flow.getObjectId());
                                feedsById.put(id, flowActivity);
                            }
                            added.add(flowActivity);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFeed flowActivity = feedsById.get(id);
                            if (flowActivity != null) {
                                updated.add(flowActivity);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderFeed flowActivity = feedsById.remove(id);
                            if (flowActivity != null) {
                                removed.add(flowActivity);
                            }
                        }
                    }
                }
            }

            if (activitiesCallback != null) {
                if (!added.isEmpty()) {
                    activitiesCallback.onActivitiesCreated(added);
                }
                if (!updated.isEmpty()) {
                    activitiesCallback.onActivitiesUpdated(updated);
                }
                if (!removed.isEmpty()) {
                    activitiesCallback.onActivitiesDeleted(removed);
                }
            }
        }
    }

    /**
     * Turns the initial activities reply into a list of cached BinderFeed objects, in reply order.
     * A reply without data yields an empty list, still reported as success.
     */
    private void handleActivitiesResponse(JsonResponse response, final Callback<List<BinderFeed>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> flowActivities = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> payloads = datas.datasWithKey("activities");
                if (payloads != null) {
                    for (JsonResponseData responseData : payloads) {
                        String id = responseData.stringValueWithKey("id");
                        BinderFeed flowActivity = feedsById.get(id);
                        if (flowActivity == null) {
                            flowActivity = new BinderFeed();
                            flowActivity.setId(id);
                            flowActivity.setObjectId(flow.getObjectId());
                            feedsById.put(id, flowActivity);
                        }
                        flowActivities.add(flowActivity);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(flowActivities);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies pushed checklist changes to checklistsById and reports them to checklistsCallback,
     * as the activities handler does for activities.
     */
    private void handleChecklistsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderChecklist> created = new ArrayList<>();
            List<BinderChecklist> updated = new ArrayList<>();
            List<BinderChecklist> deleted = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> checklistDatas = datas.datasWithKey("checklists");
                if (checklistDatas != null) {
                    for (JsonResponseData responseData : checklistDatas) {
                        String id = responseData.stringValueWithKey("id");
                        String operation = responseData.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderChecklist checklist = checklistsById.get(id);
                            if (checklist == null) {
                                checklist = new BinderChecklist();
                                checklist.setId(id);
                                checklist.setObjectId(flow.getObjectId());
                                checklistsById.put(id, checklist);
                            }
                            created.add(checklist);
                        } else if ("UPDATE".equals(operation)) {
                            BinderChecklist checklist = checklistsById.get(id);
                            if (checklist != null) {
                                updated.add(checklist);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderChecklist checklist = checklistsById.remove(id);
                            if (checklist != null) {
                                deleted.add(checklist);
                            }
                        }
                    }
                }
            }

            if (checklistsCallback != null) {
                if (!created.isEmpty()) {
                    checklistsCallback.onChecklistsCreated(created);
                }
                if (!updated.isEmpty()) {
                    checklistsCallback.onChecklistsUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    checklistsCallback.onChecklistsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Builds the initial checklist list from the reply, reusing or creating cached objects that
     * carry the flow's object id.
     */
    private void handleChecklistsResponse(JsonResponse response, final Callback<List<BinderChecklist>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderChecklist> checklists = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> checklistDatas = datas.datasWithKey("checklists");
                if (checklistDatas != null) {
                    for (JsonResponseData responseData : checklistDatas) {
                        String id = responseData.stringValueWithKey("id");
                        BinderChecklist checklist = checklistsById.get(id);
                        if (checklist == null) {
                            checklist = new BinderChecklist();
                            checklist.setId(id);
                            checklist.setObjectId(flow.getObjectId());
                            checklistsById.put(id, checklist);
                        }
                        checklists.add(checklist);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(checklists);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies pushed task changes to checklistTasksById and reports them to
     * checklistTasksCallback. New tasks get the flow's object id, not the checklist's.
     */
    private void handleChecklistTasksUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<ChecklistTask> created = new ArrayList<>();
            List<ChecklistTask> updated = new ArrayList<>();
            List<ChecklistTask> deleted = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> checklistTaskDatas = datas.datasWithKey("checklist_tasks");
                if (checklistTaskDatas != null) {
                    for (JsonResponseData responseData : checklistTaskDatas) {
                        String id = responseData.stringValueWithKey("id");
                        String operation = responseData.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            ChecklistTask checklistTask = checklistTasksById.get(id);
                            if (checklistTask == null) {
                                checklistTask = new ChecklistTask();
                                checklistTask.setId(id);
                                checklistTask.setObjectId(flow.getObjectId());
                                checklistTasksById.put(id, checklistTask);
                            }
                            created.add(checklistTask);
                        } else if ("UPDATE".equals(operation)) {
                            ChecklistTask checklistTask = checklistTasksById.get(id);
                            if (checklistTask != null) {
                                updated.add(checklistTask);
                            }
                        } else if ("DELETE".equals(operation)) {
                            ChecklistTask checklistTask = checklistTasksById.remove(id);
                            if (checklistTask != null) {
                                deleted.add(checklistTask);
                            }
                        }
                    }
                }
            }

            if (checklistTasksCallback != null) {
                if (!created.isEmpty()) {
                    checklistTasksCallback.onChecklistTasksCreated(created);
                }
                if (!updated.isEmpty()) {
                    checklistTasksCallback.onChecklistTasksUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    checklistTasksCallback.onChecklistTasksDeleted(deleted);
                }
            }
        }
    }

    /**
     * Builds the initial task list for the subscribed checklist. Objects come from the task cache,
     * which it shares with other checklists.
     */
    private void handleChecklistTasksResponse(JsonResponse response, final Callback<List<ChecklistTask>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<ChecklistTask> checklistTasks = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> checklistTaskDatas = datas.datasWithKey("checklist_tasks");
                if (checklistTaskDatas != null) {
                    for (JsonResponseData responseData : checklistTaskDatas) {
                        String id = responseData.stringValueWithKey("id");
                        ChecklistTask checklistTask = checklistTasksById.get(id);
                        if (checklistTask == null) {
                            checklistTask = new ChecklistTask();
                            checklistTask.setId(id);
                            checklistTask.setObjectId(flow.getObjectId());
                            checklistTasksById.put(id, checklistTask);
                        }
                        checklistTasks.add(checklistTask);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(checklistTasks);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Maps each named event in a pushed flow response to a flowCallback call, in the order they
     * arrive. FLOW_UPDATED and FLOW_SET_BOOKMARK_UPDATE both call onBinderFlowUpdated. Unknown
     * names and failed responses are ignored.
     */
    private void handleFlowEvent(JsonResponse response) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = response.getDatas();
            // A response without an "event" key, or without any data, produces no callback at all.
            if (datas != null && datas.hasKey("event")) {
                List<JsonResponseData> eventDatas = datas.datasWithKey("event");
                if (eventDatas != null) {
                    for (JsonResponseData responseData : eventDatas) {
                        String event = responseData.stringValueWithKey("name");
                        if ("FLOW_UPDATED".equals(event)) {
                            if (flowCallback != null) {
                                flowCallback.onBinderFlowUpdated();
                            }
                        } else if ("FLOW_DELETED".equals(event)) {
                            if (flowCallback != null) {
                                flowCallback.onBinderFlowDeleted();
                            }
                        } else if ("FLOW_SET_BOOKMARK_UPDATE".equals(event)) {
                            if (flowCallback != null) {
                                flowCallback.onBinderFlowUpdated();
                            }
                        } else if ("FLOW_TODO_UPDATED".equals(event)) {
                            if (flowCallback != null) {
                                flowCallback.onFlowTodoUpdated();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts the upload reply into a BinderReference carrying the item_id and the binder's
     * object id. SUCCESS always reaches onCompleted, and ERROR reaches onError.
     */
    private void handleUploadResourceResponse(JsonResponse response, final Callback<BinderReference> callback) {
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            BinderReference fileRef = null;
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                String id = datas.stringValueWithKey("item_id");
                Log.d(TAG, "handleUploadResourceResponse(), id={}", id);
                // An empty or missing item_id still reports success, but with a null reference.
                if (!StringUtils.isEmpty(id)) {
                    fileRef = new BinderReference();
                    fileRef.setId(id);
                    fileRef.setObjectId(binderObject.getObjectId());
                }
            }

            if (callback != null) {
                callback.onCompleted(fileRef);
            }
        } else if (codeType == JsonResponse.ResponseCodeType.ERROR) {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
