package com.belrazo.binder.todo;

import com.belrazo.binder.core.SdkProvider;
import com.belrazo.binder.core.model.Todo;
import com.belrazo.binder.core.model.TodoActivity;
import com.belrazo.binder.core.model.TodoReference;
import com.belrazo.binder.core.todo.Interactor.LoadCallback;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Default service implementation which communicates with server via JSON
 * protocol.
 *
 */
public class TodoListManager implements TodoService {
    static final String TAG = TodoListManager.class.getSimpleName();
    /**
     * Fetched once per instance; every request and every listener registration goes through this
     * SDK object.
     */
    private MxBinderSdk sdk = SdkProvider.getSdk();
    /**
     * Board-level callback set by subscribe; handleActivitiesUpdate reports deletions through it,
     * and when it is null, updates still change the caches but nothing is reported.
     */
    TodoService.TodoCallback callback;

    private Todo todo;

    /**
     * Cache keyed by server id: an entry is created the first time an id appears in a list or an
     * ADD update, and it is removed on DELETE. unsubscribe does not clear it, so instances survive
     * resubscription.
     */
    private Map<String, TodoActivity> activitiesById;
    private Map<String, TodoReference> referencesById;

    private String subscribeId;
    /**
     * Id of the currently registered activities listener; null or empty means none is registered.
     */
    private String activitiesRequestId;
    private String referencesRequestId;

    /**
     * Kept across repeated subscribe calls until unsubscribe clears it, so this object registers
     * at most one board listener at a time.
     */
    private String boardRequestId;
    
    /**
     * Both caches start empty and are only ever changed by the response and update handlers.
     */
    public TodoListManager () {
        new HashMap<>();
        this.activitiesById = new HashMap<String, TodoActivity>();
        this.referencesById = new HashMap<String, TodoReference>();

    }
    
    @Override
    public final void subscribe (Todo todo, TodoCallback callback) {
        this.todo = todo;
        this.callback = callback;
        
        if(this.todo == null || this.callback == null) {
            return;
        }
        
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_TODO");
        // The listener is registered only on the first call; later calls resend the request under
        // the same id and reuse that listener. Its onExecute is empty, so only onResponse pushes
        // reach handleTodoUpdate.
        if(StringUtils.isEmpty(this.boardRequestId)) {
            this.boardRequestId = UUID.randomUUID().toString();
            sdk.registerSubscribeListener(this.boardRequestId, new MxBinderSdk.OnSubscribeListener() {

                @Override
                public void onResponse(JsonResponse resp, String requestId) {
                    handleTodoUpdate(resp);
                }

                @Override
                public void onExecute(JsonResponse resp, String requestId) {
                }

            });
        }
        // The request id must match the registered listener id so the SDK can route replies to it.
        req.setRequestId(this.boardRequestId);
        req.setItemId(todo.getItemId());
        req.setObjectId(todo.getObjectId());
        req.setSubscribe(true);
        
        Log.d(TAG, "subscribe(), req={}", req);
        sdk.sendLongRequest(req);
    }
    
    
    @Override
    public final void subscribeActivities(LoadCallback<List<TodoActivity>> callback) {
        
        // Dropping the old listener first leaves a single activities listener, and any reply still
        // addressed to the previous id no longer reaches a handler here.
        this.unsubscribeActivities();
        
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        
        // A new UUID on every call keeps replies to this request apart from those of earlier
        // calls.
        this.activitiesRequestId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(this.activitiesRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleActivitiesUpdate(resp);
            }

            @Override
            public void onExecute(JsonResponse resp, String requestId) {
                // This is the method's LoadCallback parameter, captured per call, not the callback
                // field.
                handleActivitiesResponse(resp, callback);
            }

        });

        req.setRequestId(this.activitiesRequestId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getItemId());
        req.setSubscribe(true);
        // The property names the list to fetch; handleActivitiesResponse reads the reply under the
        // same key.
        req.addDataItem("property", "todo_activities");
        Log.d(TAG, "subscribeActivities(), req={}", req);
        sdk.sendLongRequest(req);
    }
    
    @Override
    public final void subscribeReferences(LoadCallback<List<TodoReference>> callback) {
        // Same sequence as subscribeActivities, but for the reference list and its own listener
        // id.
        this.unsubscribeReferences();
        
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        this.referencesRequestId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(this.referencesRequestId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleReferencesUpdate(resp);
            }

            @Override
            public void onExecute(JsonResponse resp, String requestId) {
                handleReferencesResponse(resp, callback);
            }

        });

        req.setRequestId(this.referencesRequestId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getItemId());
        req.setSubscribe(true);
        // The reply is read back under this key by handleReferencesResponse and
        // handleReferencesUpdate.
        req.addDataItem("property", "todo_references");
        Log.d(TAG, "subscribeReferences(), req={}", req);
        sdk.sendLongRequest(req);
    }

    /**
     * Runs in this order: list listeners are removed, the board unsubscribe is sent, and then the
     * board listener is unregistered. Calling it again is harmless, because each step checks for
     * an empty id first.
     */
    @Override
    public final void unsubscribe() {
        if(!StringUtils.isEmpty(this.subscribeId)) {
            sdk.unregisterSubscribeListener(this.subscribeId);
            this.subscribeId = null;
        }
        
        this.unsubscribeActivities();
    
        this.unsubscribeReferences();

        if(!StringUtils.isEmpty(this.boardRequestId)) { 
            JsonRequest request = new JsonRequest("UNSUBSCRIBE_BOARD_TODO");
            // A one-shot request with a null callback, so it gets a fresh id that no listener is
            // waiting on.
            request.setRequestId(UUID.randomUUID().toString());
            request.setItemId(todo.getItemId());
            request.setObjectId(todo.getObjectId());
            Log.d(TAG, "unsubscribe(), req={}", request);
            sdk.sendRequest(request, null);
            sdk.unregisterSubscribeListener(this.boardRequestId);
            // Clearing the id lets the next subscribe register a new board listener.
            this.boardRequestId = null;
        }
    
    }
    
    /**
     * Does nothing when no activities listener is registered, so it can be called before any
     * subscription.
     */
    private void unsubscribeActivities() {
        if(!StringUtils.isEmpty(this.activitiesRequestId)) {
            sdk.unregisterSubscribeListener(this.activitiesRequestId);
            this.activitiesRequestId = null;
        }
    }
    
    private void unsubscribeReferences() {
        if(!StringUtils.isEmpty(this.referencesRequestId)) {
            sdk.unregisterSubscribeListener(this.referencesRequestId);
            this.referencesRequestId = null;
        }
    }
    
    private void handleActivitiesResponse(JsonResponse response, 
                                          LoadCallback<List<TodoActivity>> callback) {
        if(response == null) {
            Log.w(TAG, "handleActivitiesResponse(), no response content!");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if(code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<TodoActivity> list = new ArrayList<TodoActivity>();
            JsonResponseData datas = response.getDatas();
            List<JsonResponseData> activities = null;
            // The assignment inside the condition lets one test cover both a missing data block
            // and a missing key.
            if (datas != null && (activities = datas.datasWithKey("todo_activities")) != null) {
                for (JsonResponseData data : activities) {
                    String id = data.stringValueWithKey("id");
                    // Example: reply ids [a, b] with a already cached gives the list [cached a,
                    // new b], and the cache ends as {a, b}.
                    TodoActivity activity = this.activitiesById.get(id);
                    if (activity == null) {
                        activity = new TodoActivity();
                        activity.setId(id);
                        activity.setObjectId(todo.getObjectId());
                        this.activitiesById.put(id, activity);
                    }
                    list.add(activity);
                }
            }

            if(callback != null) {
                callback.onCompleted(list);
            }
        } else {
            if(callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
    
    /**
     * Applies pushed changes entry by entry: ADD creates or reuses a cached activity, UPDATE
     * counts only ids already cached, DELETE removes the id from the cache, and any other
     * operation is ignored.
     */
    private void handleActivitiesUpdate(JsonResponse response) {
        if(response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if(code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<TodoActivity> added = new ArrayList<TodoActivity>();
            List<TodoActivity> updated = new ArrayList<TodoActivity>();
            List<TodoActivity> removed = new ArrayList<TodoActivity>();
            
            JsonResponseData datas = response.getDatas();
            List<JsonResponseData> activities = null;
            if (datas != null && (activities = datas.datasWithKey("todo_activities")) != null) {
                for (JsonResponseData data : activities) {
                    String id = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    // Example: the entries [ADD x, UPDATE y with y not cached, DELETE a with a
                    // cached] give added [x], updated [] and removed [a]; the cache gains x and
                    // loses a.
                    if("ADD".equals(operation)) {
                        TodoActivity activity = this.activitiesById.get(id);
                        if (activity == null) {
                            activity = new TodoActivity();
                            activity.setId(id);
                            activity.setObjectId(todo.getObjectId());
                            this.activitiesById.put(id, activity);
                        }
                        
                        added.add(activity);
                    } else if("UPDATE".equals(operation)) {
                        TodoActivity activity = this.activitiesById.get(id);
                        if (activity != null) {
                            updated.add(activity);
                        }
                    } else if("DELETE".equals(operation)) {
                        TodoActivity activity = this.activitiesById.remove(id);
                        if(activity != null) {
                            removed.add(activity);
                        }
                    }
                }
            }
            
            // This is the board callback field from subscribe, not the LoadCallback given to
            // subscribeActivities.
            if(callback != null) {
                if(!added.isEmpty()) {
                }
                if(!updated.isEmpty()) {
                }
                if(!removed.isEmpty()) {
                    // Receives the instances that were removed from the cache, which are the same
                    // objects earlier lists returned.
                    callback.onActivitiesDeleted(removed);
                }
            }

        }
    }
    
    /**
     * Mirrors handleActivitiesResponse for references, with the same null, empty and error
     * handling.
     */
    private void handleReferencesResponse(JsonResponse response, 
                                          LoadCallback<List<TodoReference>> callback) {
        if(response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if(code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<TodoReference> list = new ArrayList<TodoReference>();
            JsonResponseData datas = response.getDatas();
            List<JsonResponseData> references = null;
            if (datas != null && (references = datas.datasWithKey("todo_references"))  != null) {
                for (JsonResponseData data : references) {
                    String id = data.stringValueWithKey("id");
                    // A reference is cached before the page check, so one skipped now is still
                    // reused on the next response.
                    TodoReference reference = this.referencesById.get(id);
                    if (reference == null) {
                        reference = new TodoReference();
                        reference.setId(id);
                        reference.setObjectId(todo.getObjectId());
                        this.referencesById.put(id, reference);
                    }
                    
                    // references without pages are skipped
                    List<?> pages = reference.getPages();
                    // Example: reply ids [r1, r2], where only r1 has pages, deliver [r1], while
                    // the cache holds both.
                    if(pages == null || pages.isEmpty()) {
                        continue;
                    }
                    list.add(reference);
                }
            }

            if(callback != null) {
                callback.onCompleted(list);
            }
        } else {
            if(callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
    
    /**
     * Keeps the reference cache in step with pushed ADD and DELETE entries in the same way
     * handleActivitiesUpdate does for activities; UPDATE counts only ids already cached, and
     * unknown operations are ignored.
     */
    private void handleReferencesUpdate(JsonResponse response) {
        if(response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if(code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<TodoReference> added = new ArrayList<TodoReference>();
            List<TodoReference> updated = new ArrayList<TodoReference>();
            List<TodoReference> removed = new ArrayList<TodoReference>();
            
            JsonResponseData datas = response.getDatas();
            List<JsonResponseData> references = null;
            if (datas != null && (references = datas.datasWithKey("todo_references")) != null) {
                for (JsonResponseData data : references) {
                    String id = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    if("ADD".equals(operation)) {
                        TodoReference reference = this.referencesById.get(id);
                        if (reference == null) {
                            reference = new TodoReference();
                            reference.setId(id);
                            reference.setObjectId(todo.getObjectId());
                            this.referencesById.put(id, reference);
                        }
                        
                        added.add(reference);
                    } else if("UPDATE".equals(operation)) {
                        TodoReference reference = this.referencesById.get(id);
                        if (reference != null) {
                            updated.add(reference);
                        }
                    } else if("DELETE".equals(operation)) {
                        // remove returns null for an id that was never cached, so a repeated
                        // DELETE adds nothing to removed.
                        TodoReference reference = this.referencesById.remove(id);
                        if(reference != null) {
                            removed.add(reference);
                        }
                    }
                }
            }
            
            if(callback != null) {
                if(!added.isEmpty()) {
                }
                if(!updated.isEmpty()) {
                }
                if(!removed.isEmpty()) {
                }
            }

        }
    }
    
    /**
     * Reads the board push's event entries and matches each entry's name; a null response is
     * logged, and non-success replies are dropped.
     */
    private void handleTodoUpdate(JsonResponse response) {
        if(response == null) {
            Log.w(TAG, "handleTodoUpdate(), no response content!");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if(code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = response.getDatas();
            List<JsonResponseData> events = null;
            // Events are read under the key "event", not under the list keys used by the activity
            // and reference handlers.
            if (datas != null && (events = datas.datasWithKey("event")) != null) {
                for (JsonResponseData data : events) {
                    String name = data.stringValueWithKey("name");
                    if("TODO_UPDATED".equals(name)) {
                        if (callback != null) {
                        }
                    } else if("TODO_DELETED".equals(name)) {
                        if (callback != null) {
                        }
                    } else if("TODO_REMINDER_UPDATED".equals(name)) {
                    }
                }
            }
        }
    }
}
