/*
 * Binds one to-do item to the binder SDK and reports its changes. init stores the item and a
 * profile callback, then opens a push subscription on the item itself; that subscription's events
 * become onTodoUpdated, onTodoDeleted or onTodoReminderUpdated. subscribeComments,
 * subscribeActivities and subscribeReferences each register a listener under a fresh request id
 * and send a RETRIEVE_LIST long request. What the listener's onExecute receives goes to the
 * caller's callback, and what its onResponse receives, ADD, UPDATE and DELETE pushes, goes to the
 * profile callback. Three id-keyed maps let both paths hand out the same entity instances. The
 * remaining methods send one JsonRequest each, addressed by the stored item, so init must run
 * before them, and cleanup drops every listener and unsubscribes.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.eventbus.CoreEvent;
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

import org.greenrobot.eventbus.EventBus;

/**
 * The Interactor implementation of Todo Profile
 */
public class TodoProfileInteractorImpl implements TodoProfileInteractor {

    private static final String TAG = "TodoProfileInteractorImpl";

    /**
     * Fetched once in the constructor. Every request and listener registration below goes through
     * this instance.
     */
    private MxBinderSdk binderSdk;
    /**
     * Request id of the item-level subscription, which is also the key of its listener. It is
     * non-empty only while that listener is registered. subscribe reuses it when already set, so a
     * second subscribe sends another request under the same id instead of registering a second
     * listener.
     */
    private String todoSubscriptionId;
    /**
     * Request id and listener key of the comment list subscription. subscribeComments replaces it
     * with a fresh UUID on each call, after unregistering the previous listener, and
     * unregisterCommentsSubscription resets it to null.
     */
    private String commentsSubscriptionId;
    /**
     * Request id and listener key of the activity list subscription. It is managed the same way as
     * commentsSubscriptionId, by subscribeActivities and unregisterActivitiesSubscription.
     */
    private String activitiesSubscriptionId;
    /**
     * Request id and listener key of the reference list subscription. It is managed by
     * subscribeReferences and unregisterReferencesSubscription.
     */
    private String referencesSubscriptionId;
    /**
     * Comment cache keyed by server id. An entry is added the first time an id appears in a list
     * response or an ADD push, and it is removed only by a DELETE push. Nothing in this class
     * clears the map, so it survives cleanup and resubscription.
     */
    private Map<String, BinderComment> commentsById;
    /**
     * Activity cache keyed by server id. It has the same lifecycle as commentsById: filled by list
     * responses and ADD pushes, emptied only by DELETE pushes.
     */
    private Map<String, BinderFeed> feedsById;
    /**
     * Reference cache keyed by server id. It is filled and emptied the same way as the other two
     * maps.
     */
    private Map<String, BinderReference> referencesById;

    private BinderTodo todo;
    /**
     * The profile callback receives item events and the create/update/delete pushes for all three
     * lists. Each dispatch checks it for null, so pushes with no callback are still applied to the
     * caches.
     */
    private OnTodoProfileCallback callback;

    /**
     * Only prepares the SDK handle and empty caches. No subscription exists until init is called
     * with a non-null item and callback.
     */
    public TodoProfileInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
        commentsById = new HashMap<String, BinderComment>();
        feedsById = new HashMap<String, BinderFeed>();
        referencesById = new HashMap<String, BinderReference>();
    }

    /**
     * Turns the first delivery of the comment list into cached BinderComment objects and hands
     * them to the caller's callback. A null response is only logged, and neither onCompleted nor
     * onError fires for it.
     */
    private void handleCommentsResponse(JsonResponse resp, final Interactor.Callback<List<BinderComment>> callback) {
        if (null == resp) {
            Log.w(TAG, "handleCommentsResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderComment> results = new ArrayList<BinderComment>();
            JsonResponseData respData = resp.getDatas();
            if (null != respData) {
                List<JsonResponseData> datas = respData.datasWithKey("todo_comments");
                if (null != datas) {
                    BinderComment comment;
                    for (JsonResponseData data : datas) {
                        String commentId = data.stringValueWithKey("id");
                        // An id already cached yields the same instance, so a comment delivered
                        // here and later in an UPDATE push is one object.
                        comment = commentsById.get(commentId);
                        if (null == comment) {
                            comment = new BinderComment();
                            comment.setId(commentId);
                            // A new comment gets only its id and the item's object id here. No
                            // other field of the entry is read by this method.
                            comment.setObjectId(todo.getObjectId());
                            commentsById.put(commentId, comment);
                        }

                        // Every listed id is added in server order, whether it was cached or new.
                        // If the same id appears twice, the same instance appears twice in the
                        // list.
                        results.add(comment);
                    }
                }
            }

            if (null != callback) {
                callback.onCompleted(results);
            }
        } else {
            // A non-success code forwards the server's error code and description unchanged. The
            // cache is left as it was.
            if (null != callback) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies pushed comment changes and reports them to the profile callback field, not to the
     * callback given to subscribeComments. A non-success response is dropped silently.
     */
    private void handleCommentsUpdate(JsonResponse resp) {
        if (null == resp) {
            Log.w(TAG, "handleCommentsUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // Each of these lists stays null until its first entry, which is why the dispatch
            // below checks for both null and empty.
            List<BinderComment> createComments = null;
            List<BinderComment> updateComments = null;
            List<BinderComment> deleteComments = null;
            JsonResponseData respData = resp.getDatas();
            if (null != respData) {
                List<JsonResponseData> datas = respData.datasWithKey("todo_comments");
                if (null != datas) {
                    BinderComment comment;
                    for (JsonResponseData data : datas) {
                        String commentId = data.stringValueWithKey("id");
                        // Entries whose operation is missing or is not ADD, UPDATE or DELETE fall
                        // through every branch and are ignored.
                        String operation = data.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            // ADD reuses a cached instance when the id is already known, and it is
                            // still reported as created.
                            comment = commentsById.get(commentId);
                            if (null == comment) {
                                comment = new BinderComment();
                                comment.setId(commentId);
                                comment.setObjectId(todo.getObjectId());
                                commentsById.put(commentId, comment);
                            }

                            if (null == createComments) {
                                createComments = new ArrayList<BinderComment>();
                            }
                            createComments.add(comment);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE only reports comments already in the cache. An unknown id is
                            // skipped, and no new entry is made for it.
                            comment = commentsById.get(commentId);
                            if (null != comment) {
                                if (null == updateComments) {
                                    updateComments = new ArrayList<BinderComment>();
                                }
                                updateComments.add(comment);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove returns the cached instance, so the deleted comment is the
                            // same object listeners received earlier. An unknown id yields null
                            // and is not reported.
                            comment = commentsById.remove(commentId);
                            if (null != comment) {
                                if (null == deleteComments) {
                                    deleteComments = new ArrayList<BinderComment>();
                                }
                                deleteComments.add(comment);
                            }
                        }
                    }
                }
            }

            // Dispatch order is created, then updated, then deleted, with empty groups skipped.
            // For example, pushes ADD x, UPDATE y with y uncached, and DELETE z with z cached give
            // onCommentsCreated([x]) and onCommentsDeleted([z]), and no onCommentsUpdated.
            if (null != callback) {
                if (null != createComments && !createComments.isEmpty()) {
                    callback.onCommentsCreated(createComments);
                }

                if (null != updateComments && !updateComments.isEmpty()) {
                    callback.onCommentsUpdated(updateComments);
                }

                if (null != deleteComments && !deleteComments.isEmpty()) {
                    callback.onCommentsDeleted(deleteComments);
                }
            }
        }
    }

    private void handleActivitiesResponse(JsonResponse resp, final Interactor.Callback<List<BinderFeed>> callback) {
        if (null == resp) {
            Log.w(TAG, "handleActivitiesResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // An empty list, not null, reaches onCompleted when the success carries no activity
            // data.
            List<BinderFeed> results = new ArrayList<BinderFeed>();
            JsonResponseData respData = resp.getDatas();
            if (null != respData) {
                List<JsonResponseData> datas = respData.datasWithKey("todo_activities");
                if (null != datas) {
                    BinderFeed activity;
                    for (JsonResponseData data : datas) {
                        String feedId = data.stringValueWithKey("id");
                        // Known ids return the cached BinderFeed. New ones get only their id and
                        // the item's object id, and they are cached before being listed.
                        activity = feedsById.get(feedId);
                        if (null == activity) {
                            activity = new BinderFeed();
                            activity.setId(feedId);
                            activity.setObjectId(todo.getObjectId());
                            feedsById.put(feedId, activity);
                        }

                        results.add(activity);
                    }
                }
            }

            if (null != callback) {
                callback.onCompleted(results);
            }
        } else {
            // The server error passes through as is, and the cache is not touched.
            if (null != callback) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies pushed activity changes to feedsById and reports them to the profile callback. A
     * null response is logged; a non-success response returns with nothing reported.
     */
    private void handleActivitiesUpdate(JsonResponse resp) {
        if (null == resp) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
            return;
        }


        // All three lists are allocated up front, so the dispatch below needs only emptiness
        // checks, unlike the lazily built lists in handleCommentsUpdate.
        final List<BinderFeed> createFeeds = new ArrayList<BinderFeed>();
        final List<BinderFeed> updateFeeds = new ArrayList<BinderFeed>();
        final List<BinderFeed> deleteFeeds = new ArrayList<BinderFeed>();

        JsonResponseData respData = resp.getDatas();
        if (null != respData) {
            List<JsonResponseData> datas = respData.datasWithKey("todo_activities");
            if (null != datas) {
                BinderFeed feed;
                for (JsonResponseData data : datas) {
                    String id = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");

                    // ADD
                    if ("ADD".equals(operation)) {
                        // An ADD for a cached id reuses the existing object and still lists it as
                        // created.
                        feed = feedsById.get(id);
                        if (null == feed) {
                            feed = new BinderFeed();
                            feed.setId(id);
                            feed.setObjectId(todo.getObjectId());
                            feedsById.put(id, feed);
                        }
                        createFeeds.add(feed);
                    }
                    // UPDATE
                    else if ("UPDATE".equals(operation)) {
                        // An UPDATE for an id never seen before is dropped rather than cached.
                        feed = feedsById.get(id);
                        if (null != feed) {
                            updateFeeds.add(feed);
                        }
                    }
                    // DELETE
                    else if ("DELETE".equals(operation)) {
                        // A DELETE takes the entry out of the cache and reports the removed
                        // instance. An unknown id is ignored.
                        feed = feedsById.remove(id);
                        if (null != feed) {
                            deleteFeeds.add(feed);
                        }
                    }
                }
            }
        }

        // Groups are reported in the order created, updated, deleted, and each group fires only if
        // it has at least one feed.
        if (null != callback) {
            if (!createFeeds.isEmpty()) {
                callback.onActivitiesCreated(createFeeds);
            }

            if (!updateFeeds.isEmpty()) {
                callback.onActivitiesUpdated(updateFeeds);
            }

            if (!deleteFeeds.isEmpty()) {
                callback.onActivitiesDeleted(deleteFeeds);
            }
        }
    }

    /**
     * Builds the first reference list. Every listed id is cached, but only references whose file
     * list is non-empty are passed to the caller.
     */
    private void handleReferencesResponse(JsonResponse resp, final Interactor.Callback<List<BinderReference>> callback) {
        if (null == resp) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderReference> references = new ArrayList<>();
            JsonResponseData respData = resp.getDatas();
            if (null != respData) {
                List<JsonResponseData> datas = respData.datasWithKey("todo_references");
                if (null != datas) {
                    BinderReference reference;
                    for (JsonResponseData data : datas) {
                        String refId = data.stringValueWithKey("id");
                        reference = referencesById.get(refId);
                        // A newly made reference carries only its id and the item's object id.
                        if (null == reference) {
                            reference = new BinderReference();
                            reference.setId(refId);
                            reference.setObjectId(todo.getObjectId());
                            referencesById.put(refId, reference);
                        }

                        // This is the filter that decides what the caller sees. A reference whose
                        // getFiles is null or empty stays in referencesById but is left out of the
                        // result.
                        List<EntityBase> files = reference.getFiles();
                        if (null != files && !files.isEmpty()) {
                            references.add(reference);
                        }
                    }
                }
            }

            if (null != callback) {
                callback.onCompleted(references);
            }
        } else {
            // On failure the server's code and description are forwarded, and referencesById keeps
            // whatever it held before.
            if (null != callback) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies pushed reference changes and reports them to the profile callback as attachment
     * events. Unlike handleReferencesResponse, no file-list filter is applied here.
     */
    private void handleReferencesUpdate(JsonResponse resp) {
        if (null == resp) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // These are allocated eagerly, and only non-empty groups are dispatched further down.
            final List<BinderReference> createReferences = new ArrayList<>();
            final List<BinderReference> updateReferences = new ArrayList<>();
            final List<BinderReference> deleteReferences = new ArrayList<>();

            JsonResponseData respData = resp.getDatas();
            if (null != respData) {
                List<JsonResponseData> datas = respData.datasWithKey("todo_references");
                if (null != datas) {
                    BinderReference reference;
                    for (JsonResponseData data : datas) {
                        String refId = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            // ADD reuses a cached reference for a known id, creates and caches one
                            // otherwise, and reports either as created.
                            reference = referencesById.get(refId);
                            if (null == reference) {
                                reference = new BinderReference();
                                reference.setId(refId);
                                reference.setObjectId(todo.getObjectId());
                                referencesById.put(refId, reference);
                            }
                            createReferences.add(reference);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE reports only cached references. Unknown ids are skipped.
                            reference = referencesById.get(refId);
                            if (null != reference) {
                                updateReferences.add(reference);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes and reports the cached instance. An id that was never
                            // cached produces nothing.
                            reference = referencesById.remove(refId);
                            if (null != reference) {
                                deleteReferences.add(reference);
                            }
                        }
                    }
                }
            }

            // Reported in order created, updated, deleted through the onAttachments methods. A
            // non-success response never gets this far, because the whole block is guarded by the
            // success check.
            if (null != callback) {
                if (!createReferences.isEmpty()) {
                    callback.onAttachmentsCreated(createReferences);
                }

                if (!updateReferences.isEmpty()) {
                    callback.onAttachmentsUpdated(updateReferences);
                }

                if (!deleteReferences.isEmpty()) {
                    callback.onAttachmentsDeleted(deleteReferences);
                }
            }
        }
    }

    /**
     * Opens the item-level push subscription. The listener is keyed by the same id that is set as
     * the request id below, and its onResponse routes every delivery to handleTodoUpdate.
     */
    private void subscribe() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_TODO");

        // The id and listener are created only when no subscription id is held, so calling
        // subscribe again reuses both.
        if (StringUtils.isEmpty(todoSubscriptionId)) {
            todoSubscriptionId = UUID.randomUUID().toString();

            binderSdk.registerSubscribeListener(todoSubscriptionId, new MxBinderSdk.OnSubscribeListener() {

                @Override
                public void onExecute(JsonResponse response, String requestId) {
                }

                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    handleTodoUpdate(response);
                }
            });
        }

        // The request id must equal the listener key registered above, so the SDK can route this
        // subscription's responses to that listener.
        req.setRequestId(todoSubscriptionId);
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.setSubscribe(true);

        Log.d(TAG, "subscribe(), req={}", req);

        // Sent as a long request with the subscribe flag set, matching the three list
        // subscriptions.
        binderSdk.sendLongRequest(req);
    }

    /**
     * Ends the item subscription only if one is held. The UNSUBSCRIBE request gets its own new
     * request id, not the subscription id, and is sent with a null listener, so its outcome is not
     * observed.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(todoSubscriptionId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_TODO");

            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(todo.getId());
            req.setObjectId(todo.getObjectId());

            Log.d(TAG, "unsubscribe(), req={}", req);

            binderSdk.sendRequest(req, null);
            // The local listener is dropped right after the request is queued, and the id is
            // cleared so a later subscribe registers a fresh one.
            binderSdk.unregisterSubscribeListener(todoSubscriptionId);
            todoSubscriptionId = null;
        }
    }

    private void handleTodoUpdate(JsonResponse resp) {
        if (null == resp) {
            Log.w(TAG, "handleTodoUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
            return;
        }

        JsonResponseData respData = resp.getDatas();
        if (null != respData) {
            List<JsonResponseData> datas = respData.datasWithKey("event");
            if (null != datas) {
                String name;
                for (JsonResponseData data : datas) {
                    name = data.stringValueWithKey("name");
                    if ("TODO_UPDATED".equals(name)) {
                        if (null != callback) {
                            callback.onTodoUpdated();
                        }
                    } else if ("TODO_DELETED".equals(name)) {
                        if (null != callback) {
                            callback.onTodoDeleted();
                        }
                    } else if ("TODO_REMINDER_UPDATED".equals(name)) {
                        if (null != callback) {
                            callback.onTodoReminderUpdated();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only removes the local listener and clears the id. Unlike unsubscribe, no request goes to
     * the server.
     */
    private void unregisterCommentsSubscription() {
        if (!StringUtils.isEmpty(commentsSubscriptionId)) {
            binderSdk.unregisterSubscribeListener(commentsSubscriptionId);
            commentsSubscriptionId = null;
        }
    }

    /**
     * Same local-only teardown for the activity subscription. It does nothing if no id is held.
     */
    private void unregisterActivitiesSubscription() {
        if (!StringUtils.isEmpty(activitiesSubscriptionId)) {
            binderSdk.unregisterSubscribeListener(activitiesSubscriptionId);
            activitiesSubscriptionId = null;
        }
    }

    /**
     * Same local-only teardown for the reference subscription.
     */
    private void unregisterReferencesSubscription() {
        if (!StringUtils.isEmpty(referencesSubscriptionId)) {
            binderSdk.unregisterSubscribeListener(referencesSubscriptionId);
            referencesSubscriptionId = null;
        }
    }

    @Override
    public void init(BinderTodo todo, OnTodoProfileCallback callback) {
        this.todo = todo;
        this.callback = callback;

        if (null != this.todo && null != this.callback) {
            subscribe();
        }
    }

    @Override
    public void copyTodo(final UserBinder destBinder, final Interactor.Callback<Void> callback) {
        if (null == destBinder) {
            Log.w(TAG, "copyTodo(), <destBinder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_TODO");

        // Each one-shot request gets a fresh random id, which the SDK uses to match the response
        // to the listener passed with it.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("todo_id", todo.getId());
        req.addDataItem("to_board_id", destBinder.getBinderId());
        Log.d(TAG, "copyTodo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Success completes with null, since the copy returns no value here. Any other
                // code forwards the server's error.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void deleteTodo(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_TODO");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("todo_id", todo.getId());
        Log.d(TAG, "deleteTodo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void subscribeComments(final Interactor.Callback<List<BinderComment>> callback) {
        // Any earlier comment listener is removed first, so an older callback stops receiving data
        // once the new subscription replaces it.
        unregisterCommentsSubscription();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        // The fresh id is stored before registering, so unregisterCommentsSubscription and cleanup
        // can find this listener.
        commentsSubscriptionId = UUID.randomUUID().toString();

        binderSdk.registerSubscribeListener(commentsSubscriptionId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleCommentsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCommentsUpdate(response);
            }
        });

        req.setRequestId(commentsSubscriptionId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "comments");
        Log.d(TAG, "subscribeComments(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void subscribeActivities(final Interactor.Callback<List<BinderFeed>> callback) {
        // Dropping the previous listener first keeps only one activity subscription listener
        // registered from this object.
        unregisterActivitiesSubscription();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        activitiesSubscriptionId = UUID.randomUUID().toString();

        binderSdk.registerSubscribeListener(activitiesSubscriptionId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleActivitiesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleActivitiesUpdate(response);
            }
        });

        req.setRequestId(activitiesSubscriptionId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "todo_activities");
        Log.d(TAG, "subscribeActivities(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void subscribeReferences(final Interactor.Callback<List<BinderReference>> callback) {
        // The previous reference listener is unregistered before a new id replaces the old one.
        unregisterReferencesSubscription();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        referencesSubscriptionId = UUID.randomUUID().toString();

        binderSdk.registerSubscribeListener(referencesSubscriptionId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleReferencesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleReferencesUpdate(response);
            }
        });

        req.setRequestId(referencesSubscriptionId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "todo_references");
        Log.d(TAG, "subscribeReferences(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void createReferences(List<EntityBase> references, final Interactor.Callback<Void> callback) {
        if (null == references || references.isEmpty()) {
            Log.w(TAG, "createReferences(), no pages or files!");
            return;
        }

        List<String> pageIds = new ArrayList<>();
        List<String> fileIds = new ArrayList<>();
        for (EntityBase reference : references) {
            // Entities are sorted by runtime type. Anything that is neither a BinderFile nor a
            // BinderPage is dropped silently; for example, two files and one page give
            // files=[f1,f2] and pages=[p1].
            if (BinderFile.class.isInstance(reference)) {
                fileIds.add(reference.getId());
            } else if (BinderPage.class.isInstance(reference)) {
                pageIds.add(reference.getId());
            }
        }

        JsonRequest req = new JsonRequest("TODO_CREATE_REFERENCE");

        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        // Each key is added only when it has ids, so a request for files alone carries no pages
        // item.
        if (!fileIds.isEmpty()) {
            req.addDataItem("files", fileIds);
        }
        if (!pageIds.isEmpty()) {
            req.addDataItem("pages", pageIds);
        }

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void deleteReference(BinderReference reference, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("TODO_DELETE_REFERENCE");

        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("todo_references", new String[]{reference.getId()});
        Log.d(TAG, "deleteReference(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void updateName(String name, final Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be empty!");
        }

        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("name", name);

        // onCompleted fires immediately when the SDK reports the request as pending, without
        // waiting for the server. The listener then reports only failures, so a caller can see
        // onCompleted followed later by onError.
        if (binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }).isRequestPending() && null != callback) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void updateNote(String note, final Interactor.Callback<Void> callback) {
        updateNote(note, false, callback);
    }

    @Override
    public void updateNote(String note, boolean suppressFeed, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("note", note);
        req.addOptionItem("supress_feed", suppressFeed);

        if (binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }).isRequestPending() && null != callback) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void updateEditorType(int editable_editor_type, int completable_editor_type, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("editable_editor_type", editable_editor_type);
        req.addDataItem("completable_editor_type", completable_editor_type);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void update(String name, List<String> mentionedUserIds, String note, long dueTime, final Interactor.Callback<Void> callback) {
        update(name, mentionedUserIds, note, dueTime, -1, -1, callback);
    }

    @Override
    public void update(String name, List<String> mentionedUserIds, String note, long dueTime, int editable_editor_type, int completable_editor_type, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());

        boolean hasChanged = false;

        if (null != name) {
            req.addDataItem("name", name);
            hasChanged = true;

            // Mentioned user ids are sent only together with a name. With a null name they are
            // ignored even when non-empty.
            if (null != mentionedUserIds && !mentionedUserIds.isEmpty()) {
                req.addDataItem("mentioned_user_ids", mentionedUserIds);
            }
        }

        if (null != note) {
            req.addDataItem("note", note);
            hasChanged = true;
        }

        // -1 is the "unchanged" marker, so this method cannot send a due time of -1. Any other
        // value, including 0, is sent.
        if (-1 != dueTime) {
            req.addDataItem("due_time", dueTime);
            hasChanged = true;
        }

        if (-1 != editable_editor_type) {
            req.addDataItem("editable_editor_type", editable_editor_type);
            hasChanged = true;
        }

        if (-1 != completable_editor_type) {
            req.addDataItem("completable_editor_type", completable_editor_type);
            hasChanged = true;
        }

        if (hasChanged) {
            // Follows the same pattern as updateName: completion is reported as soon as the
            // request is pending, and the listener reports only server errors.
            if (binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                        if (null != callback) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            }).isRequestPending() && null != callback) {
                callback.onCompleted(null);
            }
        } else {
            Log.w(TAG, "update: no change!");
        }
    }

    @Override
    public void setDueDate(long dueTime, final Interactor.Callback<Void> callback) {
        setDueDate(dueTime, false, callback);
    }

    @Override
    public void setDueDate(long dueTime, boolean suppressFeed, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("due_time", dueTime);
        req.addOptionItem("supress_feed", suppressFeed);
        Log.d(TAG, "setDueDate(), req={}", req);
        if (binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }).isRequestPending() && null != callback) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void setReminderMe(long reminderTime, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("TODO_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("reminder_time", reminderTime);
        Log.d(TAG, "setReminderMe(), req={}", req);
        if (binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }).isRequestPending() && null != callback) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void assignTo(UserObject assignee, final Interactor.Callback<Void> callback) {
        assignTo(assignee, false, callback);
    }

    @Override
    public void assignTo(UserObject assignee, boolean suppressFeed, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("ASSIGN_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        if (null != assignee) {
            req.addDataItem("assignee_user_id", assignee.getUserId());
            req.addDataItem("assignee_item_id", assignee.getId());
            // Only a TeamMember assignee adds team_id. Plain user objects send just the user id
            // and item id.
            if (assignee instanceof TeamMember) {
                req.addDataItem("team_id", ((TeamMember) assignee).getTeamId());
            }
        }
        req.addOptionItem("supress_feed", suppressFeed);

        Log.d(TAG, "assignTo(), req={}", req);

        if (binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }).isRequestPending() && null != callback) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void createComment(String text, List<String> mentionedUserIds, String sourcePath, long duration, final Interactor.Callback<BinderComment> callback) {
        String msgType = "CREATE_TODO_COMMENT";

        // A non-empty path switches the message type to the upload variant. The same path test
        // chooses the data items below.
        if (!StringUtils.isEmpty(sourcePath)) {
            msgType = "UPLOAD_TODO_COMMENT";
        }

        JsonRequest req = new JsonRequest(msgType);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        if (StringUtils.isNotEmpty(sourcePath)) {
            // copy the file into the SDK's temp folder before uploading
            req.addDataItem("path",
                    CoreFileUtil.copyFileToDirectory(sourcePath, SdkFactory.getBinderSdk().getResourceTempFolder())
                            .getAbsolutePath());
            req.addDataItem("duration", duration);
        } else if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        // Text is added whenever it is non-empty, including together with an uploaded file.
        if (StringUtils.isNotEmpty(text)) {
            req.addDataItem("text", text);
        }

        if (null != mentionedUserIds && !mentionedUserIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedUserIds);
        }

        Log.d(TAG, "createComment(), req={}", req);

        // comment may have an attachment, call "sendBytesRequest" instead
        binderSdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // The new comment is built from the response's item_id and the item's object
                    // id only. It is not put into commentsById; a matching ADD push would create a
                    // separate cached instance. A success without data completes with null.
                    BinderComment comment = null;
                    JsonResponseData respData = response.getDatas();
                    if (null != respData) {
                        String id = respData.stringValueWithKey("item_id");
                        comment = new BinderComment();
                        comment.setId(id);
                        comment.setObjectId(todo.getObjectId());
                    }

                    if (null != callback) {
                        callback.onCompleted(comment);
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
    public void updateComment(BinderComment comment, String text, List<String> mentionedUserIds, final Interactor.Callback<Void> callback) {
        if (null == comment) {
            Log.w(TAG, "<comment> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(text)) {
            Log.w(TAG, "<text> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // The comment's own id is the item id here, whereas deleteComment addresses the item and
        // passes the comment id as data.
        req.setItemId(comment.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("text", text);

        if (null != mentionedUserIds && !mentionedUserIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedUserIds);
        }

        // Every edit sent from here is flagged is_modified true.
        req.addDataItem("is_modified", Boolean.TRUE);

        Log.d(TAG, "updateComment(), req={}", req);

        binderSdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void deleteComment(@NonNull BinderComment comment, final Interactor.Callback<Void> callback) {
        if (null == comment) {
            Log.w(TAG, "<comment> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        // The comment is identified only by comment_id, and the request is addressed to the item.
        req.addDataItem("comment_id", comment.getId());

        Log.d(TAG, "deleteComment(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void markFlagged(boolean flagged, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("is_favorite", flagged);

        if (binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }).isRequestPending() && null != callback) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void markCompleted(final boolean completed, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem("is_complete", completed);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                    // 514: todo completed, 513: todo reopened
                    EventBus.getDefault().post(
                            CoreEvent.obtain(
                                    todo.getObjectId(),
                                    completed ? 514 : 513,
                                    Long.valueOf(todo.getSequence())));
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        unregisterCommentsSubscription();
        unregisterActivitiesSubscription();
        unregisterReferencesSubscription();
        unsubscribe();
    }
}
