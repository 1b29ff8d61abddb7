/*
 * Keeps a client-side view of one binder's to-do list by sending JSON requests through the binder
 * SDK and turning the responses into AbsTodo objects. A shared cache keyed by to-do id means list
 * retrievals and change pushes hand out the same instance for the same id, so callers can compare
 * by reference. init must run before any request, because every request reads the object id of the
 * stored binder. subscribe keeps a single subscription, which cleanup or the next subscribe
 * cancels. Pushed changes are sorted into created, updated and deleted batches and delivered
 * through the callback given to init.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.TodoFactory;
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

public class BinderTodoListInteractorImpl implements BinderTodoListInteractor {
    private static final String TAG = "BinderTodoListInteractorImpl";

    private MxBinderSdk binderSdk;
    private BinderObject binderObject;
    /**
     * Shared by parseTodoList and dispatchTodoChanges. Entries are added the first time an id is
     * seen and removed only by a DELETE change; the map is never cleared.
     */
    private Map<String, AbsTodo> todoCache = new HashMap<String, AbsTodo>();
    /**
     * Listener for pushed changes, set by init and dropped by cleanup. It is separate from the
     * per-call callbacks passed to each request method.
     */
    private OnBinderTodoCallback callback;
    /**
     * The subscription's request id, which is also the key the listener is registered under. It is
     * null while no subscription is registered.
     */
    private String subscribeId;

    /**
     * Default constructor
     */
    public BinderTodoListInteractorImpl() {
        // Every request and property lookup in this class goes through this SDK instance.
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Called after creating a new todo in server. Parse the todo from the specified
     * <code>response</code>
     * @param response data of response
     * @param callback callback for the result
     */
    private void parseCreatedTodo(JsonResponse response, Callback<BinderTodo> callback) {
        // Uses the binder stored by init to stamp the object id on the new to-do.
        handleCreateTodoResp(response, binderObject, callback);
    }

    public static void handleCreateTodoResp(JsonResponse response, BinderObject binderObject, Callback<BinderTodo> callback) {
        JsonResponseData data = response.getDatas();
        BinderTodo todo = null;
        if (data != null) {
            String todoId = data.stringValueWithKey("todo_id");
            todo = new BinderTodo();
            todo.setId(todoId);
            todo.setObjectId(binderObject.getObjectId());
        }

        if (callback != null) {
            callback.onCompleted(todo);
        }
    }

    /**
     * Called after subscription or retrieving to-do list. Parse the to-do from the specified
     * <code>response</code> and callback the result
     * @param response data of response
     * @param callback callback for the result
     */
    private void parseTodoList(JsonResponse response, Callback<List<AbsTodo>> callback) {
        // Any non-success code goes to onError, and no list is delivered.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<AbsTodo> items = new ArrayList<>();

            // The "data" value is an array of to-do ids, not full objects. The type of each to-do
            // is looked up separately from SDK properties.
            String[] todoIds = response.stringArrayValueWithKey("data");
            // A null id array produces an empty list passed to onCompleted, not an error.
            if (todoIds != null) {
                for (String todoId : todoIds) {
                    AbsTodo todo = todoCache.get(todoId);
                    if (todo == null) {
                        String todoType = binderSdk.getPropertyStringValue(binderObject.getObjectId(),
                                todoId, "todo_type");
                        todo = TodoFactory.newTodo(todoType);
                        todo.setId(todoId);
                        todo.setObjectId(binderObject.getObjectId());

                        todoCache.put(todoId, todo);
                    }

                    // The list keeps the order of ids in the response. A repeated id adds the same
                    // cached instance twice.
                    items.add(todo);
                }
            }

            if (callback != null) {
                callback.onCompleted(items);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Called while there are some changes of to-do list. Parse the todos from the specified
     * <code>response</code> and callback the result
     * @param response data of response
     */
    private void dispatchTodoChanges(JsonResponse response) {
        // Non-success pushes are dropped; no callback reports them.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<AbsTodo> createList = null;
            List<AbsTodo> updateList = null;
            List<AbsTodo> deleteList = null;

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> changeList = data.datasWithKey("todos");
                if (changeList != null) {
                    for (JsonResponseData item : changeList){
                        String todoId = item.stringValueWithKey("id");
                        // The type is read for every change, but only the ADD branch uses it, and
                        // only when it has to create a new instance.
                        String todoType = binderSdk.getPropertyStringValue(binderObject.getObjectId(),
                                todoId, "todo_type");

                        String operation = item.stringValueWithKey("operation");
                        // ADD reuses a cached instance if the id was already seen, for example
                        // from an earlier list retrieval. So the created batch can contain objects
                        // the caller already holds.
                        if ("ADD".equals(operation)) {
                            AbsTodo todo = todoCache.get(todoId);
                            if (todo == null) {
                                todo = TodoFactory.newTodo(todoType);
                                todo.setId(todoId);
                                todo.setObjectId(binderObject.getObjectId());
                                todoCache.put(todoId, todo);
                            }

                            if (createList == null) {
                                createList = new ArrayList<>();
                            }

                            createList.add(todo);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE reports only to-dos already in the cache; an update for an
                            // unseen id is ignored.
                            AbsTodo todo = todoCache.get(todoId);
                            if (todo != null) {
                                if (updateList == null) {
                                    updateList = new ArrayList<>();
                                }

                                updateList.add(todo);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the entry from the cache first, so a later ADD of the
                            // same id builds a fresh instance. Deletes of unknown ids are ignored.
                            AbsTodo todo = todoCache.remove(todoId);
                            if (todo != null) {
                                if (deleteList == null) {
                                    deleteList = new ArrayList<>();
                                }

                                deleteList.add(todo);
                            }
                        }
                    }
                }
            }

            // Each non-empty batch is delivered once per push, in create, update, delete order.
            // For example, a push with two ADDs and one DELETE of an unknown id triggers only
            // onTodoListCreated, with two items.
            if (callback != null) {
                if (createList != null && !createList.isEmpty()) {
                    callback.onTodoListCreated(createList);
                }

                if (updateList != null && !updateList.isEmpty()) {
                    callback.onTodoListUpdated(updateList);
                }

                if (deleteList != null && !deleteList.isEmpty()) {
                    callback.onTodoListDeleted(deleteList);
                }
            }
        }
    }

    private void unsubscribe() {
        // The guard makes repeated calls harmless, and clearing the id marks that no listener is
        // registered.
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    @Override
    public void init(BinderObject binderObject, OnBinderTodoCallback cb) {
        // The inner binder is only warned about in the log; it is still accepted and stored.
        if (binderObject instanceof InnerBinder) {
            Log.w(TAG, "init: inner binder not support offline!");
        }

        this.binderObject = binderObject;
        this.callback = cb;
    }

    @Override
    public void cleanup() {
        unsubscribe();
        // With callback null, dispatchTodoChanges no longer delivers change batches.
        callback = null;
    }

    @Override
    public void subscribe(final Callback<List<AbsTodo>> callback) {
        // Drops any earlier subscription so that each instance has at most one active listener.
        unsubscribe();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // One random id serves as both the listener key and the request id.
        subscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // onExecute responses are parsed as a full id list for this method's callback.
                // onResponse responses are treated as change pushes for the callback set in init.
                parseTodoList(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                dispatchTodoChanges(response);
            }
        });

        // The listener is registered before the request is sent, so any response to this id
        // already has a listener.
        req.setRequestId(subscribeId);
        req.setObjectId(binderObject.getObjectId());
        req.setSubscribe(true);

        req.addDataItem("property", "todos");
        Log.i(TAG, "subscribe(), req={}", req);
        // Sent as a long request with the subscribe flag set, unlike the one-shot sendRequest used
        // by the retrieve methods.
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveAllTodoList(final Callback<List<AbsTodo>> callback) {
        // A one-shot fetch with no subscription. Its results still go through the shared cache, so
        // they share instances with subscription results.
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        req.addDataItem("property", "todos");
        Log.i(TAG, "retrieveAllTodoList(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                parseTodoList(response, callback);
            }
        });
    }

    @Override
    public void retrieveOpenedTodoList(final Callback<List<AbsTodo>> callback) {
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        req.addDataItem("property", "todos");
        // Same request as retrieveAllTodoList, with an "is_open" filter added.
        req.addFilter("is_open");
        Log.i(TAG, "retrieveOpenedTodoList(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                parseTodoList(response, callback);
            }
        });
    }

    @Override
    public void retrieveCompletedTodoList(final Callback<List<AbsTodo>> callback) {
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        req.addDataItem("property", "todos");
        // Same request, filtered by "is_complete" instead.
        req.addFilter("is_complete");
        Log.i(TAG, "retrieveCompletedTodoList(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                parseTodoList(response, callback);
            }
        });
    }

    @Override
    @Deprecated
    public void createTodo(String name, String note, List<String> mentioned,
                           Callback<BinderTodo> callback) {
        // -1 for both assignments means neither editor nor finisher type is sent.
        createTodo(name, note, mentioned, -1, -1, callback);
    }

    @Override
    @Deprecated
    public void createTodo(final String name, final String note, final List<String> mentioned,
                           final int editorAssign, final int finisherAssign,
                           final Callback<BinderTodo> callback) {
        // An empty or null name throws before any request is built. Every other field is optional.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        final JsonRequest req = new JsonRequest("CREATE_TODO");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        req.addDataItem("name", name);
        if (!TextUtils.isEmpty(note)) {
            req.addDataItem("note", note);
        }
        if (mentioned != null && !mentioned.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentioned);
        }
        // -1 is the value that leaves the assignment field out of the request.
        if (editorAssign != -1) {
            req.addDataItem("editable_editor_type", editorAssign);
        }
        if (finisherAssign != -1) {
            req.addDataItem("completable_editor_type", finisherAssign);
        }
        Log.i(TAG, "createTodo(), req={}", req);
        JsonResponse response = binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                // The listener reports only failures; it never calls onCompleted.
                if (response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });

        // When the response returned by sendRequest is pending, the created to-do is built from it
        // and passed to the callback straight away.
        if (response.isRequestPending()) {
            parseCreatedTodo(response, callback);
        }
    }

    @Override
    public void moveTodo(BinderTodo todo, UserBinder srcUserBinder, Callback<Void> callback) {
        return;
    }

    @Override
    public void moveTodo(AbsTodo todo, AbsTodo insertBefore, final Callback<Void> callback) {
        if (todo == null) {
            Log.w(TAG, "moveTodo(), <todo> cannot be null");
            return;
        }

        final JsonRequest req = new JsonRequest("BOARD_REORDER_TODO");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        req.addDataItem("src_todo", todo.getId());
        // Without insertBefore, only the source id is sent.
        if (insertBefore != null) {
            req.addDataItem("before_todo", insertBefore.getId());
        }
        Log.i(TAG, "moveTodo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // Success carries no data, so onCompleted receives null.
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
}
