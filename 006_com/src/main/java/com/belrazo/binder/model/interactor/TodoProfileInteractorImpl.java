/*
 * Keeps one to-do item in sync with the binder service and sends edits to it as JSON requests.
 * init stores the to-do and a profile callback and opens a long-lived to-do subscription whose
 * pushed events go to that callback. Each retrieve method opens a subscribed list request: replies
 * routed to onExecute answer the caller's callback, and replies routed to onResponse are merged
 * into a per-type identity cache and reported as created, updated or deleted batches. Edit methods
 * send one request each and turn the response code into onCompleted or onError. Nearly every
 * request reads mTodo, so init must run with a non-null to-do first, and cleanup unregisters the
 * listeners and unsubscribes.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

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
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Its fields are shared between the public request methods and the listener callbacks that the SDK
 * invokes later. The listener request ids tie each open subscription to the helper that tears it
 * down.
 */
public class TodoProfileInteractorImpl implements TodoProfileInteractor {

    private final static Logger logger = LoggerFactory.getLogger(TodoProfileInteractorImpl.class);

    /**
     * Obtained once from SdkFactory in the constructor. It is used for every one-shot request,
     * long request, listener registration and unregistration in this class.
     */
    private MxBinderSdk mBinderSdk;

    /**
     * Identity cache of comment objects keyed by server id, so the initial list and later pushes
     * hand out the same instance for the same id. Only DELETE pushes remove entries, and cleanup
     * does not clear it.
     */
    private Map<String, BinderComment> mComments;

    /**
     * Identity cache for activity feed entries, filled and pruned in the same way as mComments,
     * but only by the activities handlers.
     */
    private Map<String, BinderFeed> mActivities;

    /**
     * Identity cache for reference entries, filled by the references handlers and pruned only by
     * DELETE pushes; deleteReference itself leaves it untouched.
     */
    private Map<String, BinderReference> mReferences;

    /**
     * Set only by init. Most request builders dereference it without a check, so calling them
     * before init has stored a non-null to-do throws NullPointerException; markFlagged and
     * markCompleted check for null instead.
     */
    private BinderTodo mTodo;

    /**
     * Receives pushed changes: to-do events from the subscription opened in init, and batched list
     * changes from the retrieve subscriptions. It may be null, in which case pushes are still
     * parsed and the caches still updated, but nothing is reported.
     */
    private OnTodoProfileCallback mOnTodoProfileCallback;

    /**
     * Each of these three holds the request id of the live listener for one list, or null when
     * none is registered. The matching unsubscribe helper unregisters that id and nulls it, so
     * each list has at most one listener at a time.
     */
    private String mCommentsRequestId;
    private String mActivitiesRequestId;
    private String mAttachmentsRequestId;
    /**
     * Unlike the list ids, this one is reused across repeated subscribe calls and is cleared only
     * by unsubscribe.
     */
    private String mTodoSubscribeRequestId;

    /**
     * Starts with empty caches; mTodo and the profile callback stay null until init runs.
     */
    public TodoProfileInteractorImpl() {
        mBinderSdk = SdkFactory.getBinderSdk();
        mComments = new HashMap<String, BinderComment>();
        mActivities = new HashMap<String, BinderFeed>();
        mReferences = new HashMap<String, BinderReference>();
    }

    @Override
    public void init(BinderTodo todo, OnTodoProfileCallback callback) {
        mTodo = todo;
        mOnTodoProfileCallback = callback;
        if (mTodo != null && mOnTodoProfileCallback != null) {
            subscribe();
        }
    }

    @Override
    public void copyTodo(UserBinder destBinder, final Interactor.Callback<Void> callback) {
        // A null destination is logged and dropped without invoking the callback, so a caller
        // waiting on it gets no signal.
        if (destBinder == null) {
            logger.warn("copyTodo(), <destBinder> cannot be null");
            return;
        }

        // Addressed by the to-do's object id; the payload carries the to-do id and the destination
        // binder id.
        JsonRequest req = new JsonRequest("BOARD_COPY_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mTodo.getObjectId());
        req.addDataItem("todo_id", mTodo.getId());
        req.addDataItem("to_board_id", destBinder.getBinderId());

        logger.info("copyTodo(), req={}", req);
        // On SUCCESS the callback gets null, as there is no result value; any other code passes
        // the server's error code and description. The same translation is repeated in each
        // one-shot edit below, and a null callback only makes the outcome unobservable, since the
        // request is still sent.
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void deleteTodo(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mTodo.getObjectId());
        req.addDataItem("todo_id", mTodo.getId());

        logger.info("deleteTodo(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void retrieveComments(final Interactor.Callback<List<BinderComment>> callback) {
        // Drops any earlier comments listener first so a repeated call does not leave two
        // listeners feeding the same cache. Only the local listener is unregistered; no
        // unsubscribe request is sent for the old list.
        unsubscribeCommentListener();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // A fresh id is generated and its listener registered before sendLongRequest, so the
        // listener is in place before the request goes out. onExecute goes to
        // handleCommentsResponse, which answers the caller; onResponse goes to
        // handleCommentsUpdate, which reports through the profile callback.
        mCommentsRequestId = UUID.randomUUID().toString();
        mBinderSdk.registerSubscribeListener(mCommentsRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleCommentsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCommentsUpdate(response);
            }
        });
        req.setRequestId(mCommentsRequestId);
        req.setObjectId(mTodo.getObjectId());
        req.setItemId(mTodo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "comments");

        logger.info("retrieveComments(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveActivities(final Interactor.Callback<List<BinderFeed>> callback) {
        unsubscribeActivityListener();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        mActivitiesRequestId = UUID.randomUUID().toString();
        mBinderSdk.registerSubscribeListener(mActivitiesRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleActivitiesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleActivitiesUpdate(response);
            }
        });
        req.setRequestId(mActivitiesRequestId);
        req.setObjectId(mTodo.getObjectId());
        req.setItemId(mTodo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "todo_activities");

        logger.info("retrieveActivities(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveReferences(final Interactor.Callback<List<BinderReference>> callback) {
        unsubscribeReferenceListener();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        mAttachmentsRequestId = UUID.randomUUID().toString();
        mBinderSdk.registerSubscribeListener(mAttachmentsRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleReferencesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleReferencesUpdate(response);
            }
        });
        req.setRequestId(mAttachmentsRequestId);
        req.setObjectId(mTodo.getObjectId());
        req.setItemId(mTodo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "todo_references");

        logger.info("retrieveReferences(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    @Override
    public void createReferences(List<EntityBase> pageOrFiles, final Interactor.Callback<Void> callback) {
        // A null or empty list is logged and returns without calling the callback.
        if (pageOrFiles == null || pageOrFiles.isEmpty()) {
            logger.warn("createReferences(), no pages or files!");
            return;
        }

        List<String> pageIds = new ArrayList<String>();
        List<String> fileIds = new ArrayList<String>();
        // Entities are split by runtime type. Anything that is neither a BinderFile nor a
        // BinderPage is skipped silently, so the request can go out with neither key. Example:
        // [file f1, page p1, file f2] gives files [f1, f2] and pages [p1].
        for (EntityBase entity : pageOrFiles) {
            if (BinderFile.class.isInstance(entity)) {
                fileIds.add(entity.getId());
            } else if (BinderPage.class.isInstance(entity)) {
                pageIds.add(entity.getId());
            }
        }

        JsonRequest req = new JsonRequest("TODO_CREATE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mTodo.getId());
        req.setObjectId(mTodo.getObjectId());
        // Each key is added only when its list has entries, so a files-only selection sends no
        // pages key at all.
        if (!fileIds.isEmpty())
            req.addDataItem("files", fileIds);
        if (!pageIds.isEmpty())
            req.addDataItem("pages", pageIds);

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void deleteReference(BinderReference reference, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("TODO_DELETE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mTodo.getId());
        req.setObjectId(mTodo.getObjectId());

        String[] refIds = new String[1];
        refIds[0] = reference.getId();
        req.addDataItem("todo_references", refIds);

        logger.info("deleteReference(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void updateName(String newName, final Interactor.Callback<Void> callback) {
        // StringUtils.isEmpty is true for both null and "", so either throws
        // IllegalArgumentException before any request is built. A whitespace-only name such as " "
        // passes the check.
        if (StringUtils.isEmpty(newName))
            throw new IllegalArgumentException("<name> must not be empty!");

        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mTodo.getId());
        req.setObjectId(mTodo.getObjectId());
        req.addDataItem("name", newName);

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void updateNote(String newDescription, final Interactor.Callback<Void> callback) {
        // Unlike updateName, no check is made here, so an empty note is sent exactly as given.
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mTodo.getId());
        req.setObjectId(mTodo.getObjectId());
        req.addDataItem("note", newDescription);

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void setDueDate(long newTime, final Interactor.Callback<Void> callback) {
        // The value is sent under due_time exactly as passed; no range or unit check is made here.
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mTodo.getId());
        req.setObjectId(mTodo.getObjectId());
        req.addDataItem("due_time", newTime);

        logger.info("setDueDate(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void setReminderMe(long newTime, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("TODO_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mTodo.getId());
        req.setObjectId(mTodo.getObjectId());
        req.addDataItem("reminder_time", newTime);

        logger.info("setReminderMe(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void assignTo(UserObject assignee, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("ASSIGN_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mTodo.getId());
        req.setObjectId(mTodo.getObjectId());
        // With a null assignee the request carries only the to-do ids and no assignee key. For a
        // TeamMember the team id is added beside the member id, e.g. member u1 in team t1 sends
        // assignee_item_id u1 and team_id t1.
        if (assignee != null) {
            req.addDataItem("assignee_item_id", assignee.getId());
            if (assignee instanceof TeamMember) {
                req.addDataItem("team_id", ((TeamMember) assignee).getTeamId());
            }
        }

        logger.info("assignTo(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void createComment(String text, final Interactor.Callback<BinderComment> callback) {
        // Empty or null text throws before any request, matching updateName rather than
        // updateComment.
        if (StringUtils.isEmpty(text))
            throw new IllegalArgumentException("<text> must not be empty");

        JsonRequest req = new JsonRequest("CREATE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mTodo.getId());
        req.setObjectId(mTodo.getObjectId());
        req.addDataItem("text", text);

        logger.info("createComment(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    // On SUCCESS a bare comment is built from the returned item_id. It is not put
                    // into mComments, so a later ADD push for that id creates a separate cached
                    // instance. With no response data the callback receives null although the call
                    // succeeded.
                    BinderComment comment = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String id = data.stringValueWithKey("item_id");
                        comment = new BinderComment();
                        comment.setId(id);
                        comment.setObjectId(mTodo.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(comment);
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
    public void updateComment(BinderComment comment, String text, final Interactor.Callback<Void> callback) {
        // Unlike updateName and createComment, bad input here is logged and returned without
        // throwing and without invoking the callback.
        if (comment == null) {
            logger.warn("<comment> cannot be null!");
            return;
        }
        if (StringUtils.isEmpty(text)) {
            logger.warn("<text> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // The comment's own id is the item id, while the object id still comes from the to-do.
        req.setItemId(comment.getId());
        req.setObjectId(mTodo.getObjectId());
        req.addDataItem("text", text);

        logger.info("updateComment(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void deleteComment(@NonNull BinderComment comment, final Interactor.Callback<Void> callback) {
        // @NonNull is only an annotation, so a null argument still reaches this check and is
        // dropped without invoking the callback.
        if (comment == null) {
            logger.warn("<comment> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("DELETE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // The comment id is sent twice, as the item id and as comment_id data.
        req.setItemId(comment.getId());
        req.setObjectId(mTodo.getObjectId());
        req.addDataItem("comment_id", comment.getId());

        logger.info("deleteComment(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
    public void markFlagged(boolean flagged, Interactor.Callback<Void> callback) {
        // Delegates to the to-do entity and passes the callback through. With no to-do set, the
        // call is logged and the callback never runs.
        if (mTodo == null) {
            logger.warn("markFlagged(), no to-do object!");
            return;
        }

        mTodo.setFlag(flagged, callback);
    }

    @Override
    public void markCompleted(boolean completed, Interactor.Callback<Void> callback) {
        // Same guard and delegation as markFlagged, using the entity's completion setter.
        if (mTodo == null) {
            logger.warn("markCompleted(), no to-do object!");
            return;
        }

        mTodo.setComplete(completed, callback);
    }

    @Override
    public void cleanup() {
        // The three list listeners are unregistered before the to-do subscription is closed. The
        // caches, the stored to-do and the callback are kept, so a later retrieve call reuses
        // cached instances.
        unsubscribeCommentListener();
        unsubscribeActivityListener();
        unsubscribeReferenceListener();

        unsubscribe();
    }


    private void handleCommentsResponse(JsonResponse response,
                                        final Interactor.Callback<List<BinderComment>> callback) {
        // A null response logs and leaves the callback uncalled, so the caller gets neither result
        // nor error.
        if (response == null) {
            logger.warn("handleCommentsResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderComment> comments = new ArrayList<BinderComment>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("todo_comments");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        BinderComment comment = mComments.get(id);
                        if (comment == null) {
                            comment = new BinderComment();
                            comment.setId(id);
                            comment.setObjectId(mTodo.getObjectId());
                            mComments.put(id, comment);
                        }
                        comments.add(comment);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(comments);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies a pushed batch to mComments and reports it in up to three calls, always in the order
     * created, updated, deleted, whatever the order inside the batch. Example: [c3 ADD, c9 UPDATE
     * with c9 uncached, c3 DELETE] leaves c3 out of the cache and fires onCommentsCreated([c3])
     * then onCommentsDeleted([c3]), with no update call.
     */
    private void handleCommentsUpdate(JsonResponse response) {
        if (response == null) {
            logger.warn("handleCommentsUpdate(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            // These lists are created lazily, which is why each report below also checks for null.
            List<BinderComment> addedArray = null;
            List<BinderComment> updatedArray = null;
            List<BinderComment> deletedArray = null;

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("todo_comments");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        // ADD reuses a cached instance when one exists, so a duplicate ADD reports
                        // the same object again.
                        if ("ADD".equals(operation)) {
                            BinderComment comment = mComments.get(id);
                            if (comment == null) {
                                comment = new BinderComment();
                                comment.setId(id);
                                comment.setObjectId(mTodo.getObjectId());
                                mComments.put(id, comment);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<BinderComment>();
                            }
                            addedArray.add(comment);
                        } else if ("UPDATE".equals(operation)) {
                            BinderComment comment = mComments.get(id);
                            if (comment != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<BinderComment>();
                                }
                                updatedArray.add(comment);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove both prunes the cache and returns the instance to report; an
                            // unknown id yields null and is skipped.
                            BinderComment comment = mComments.remove(id);
                            if (comment != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<BinderComment>();
                                }
                                deletedArray.add(comment);
                            }
                        }
                    }
                }
            }

            // Without a profile callback the cache changes above still happen; only the reporting
            // is skipped.
            if (mOnTodoProfileCallback != null) {
                if (addedArray != null && !addedArray.isEmpty()) {
                    mOnTodoProfileCallback.onCommentsCreated(addedArray);
                }
                if (updatedArray != null && !updatedArray.isEmpty()) {
                    mOnTodoProfileCallback.onCommentsUpdated(updatedArray);
                }
                if (deletedArray != null && !deletedArray.isEmpty()) {
                    mOnTodoProfileCallback.onCommentsDeleted(deletedArray);
                }
            }
        }
    }

    private void handleActivitiesResponse(JsonResponse response,
                                          Interactor.Callback<List<BinderFeed>> callback) {
        if (response == null) {
            logger.warn("handleActivitiesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> activities = new ArrayList<BinderFeed>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("todo_activities");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        BinderFeed feed = mActivities.get(id);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setId(id);
                            feed.setObjectId(mTodo.getObjectId());
                            mActivities.put(id, feed);
                        }
                        activities.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(activities);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Mirrors handleCommentsUpdate for activities. Here the three lists are allocated up front, so
     * only emptiness is checked before reporting.
     */
    private void handleActivitiesUpdate(JsonResponse response) {
        if (response == null) {
            logger.warn("handleActivitiesUpdate(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> addedArray = new ArrayList<BinderFeed>();
            List<BinderFeed> updatedArray = new ArrayList<BinderFeed>();
            List<BinderFeed> deletedArray = new ArrayList<BinderFeed>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("todo_activities");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderFeed feed = mActivities.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setId(id);
                                feed.setObjectId(mTodo.getObjectId());
                                mActivities.put(id, feed);
                            }
                            addedArray.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFeed feed = mActivities.get(id);
                            if (feed != null) {
                                updatedArray.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderFeed feed = mActivities.remove(id);
                            if (feed != null) {
                                deletedArray.add(feed);
                            }
                        }
                    }
                }
            }

            if (mOnTodoProfileCallback != null) {
                if (!addedArray.isEmpty()) {
                    mOnTodoProfileCallback.onActivitiesCreated(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    mOnTodoProfileCallback.onActivitiesUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    mOnTodoProfileCallback.onActivitiesDeleted(deletedArray);
                }
            }
        }
    }

    private void handleReferencesResponse(JsonResponse response,
                                          Interactor.Callback<List<BinderReference>> callback) {
        if (response == null) {
            logger.warn("handleReferencesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderReference> attachments = new ArrayList<BinderReference>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("todo_references");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        BinderReference ref = mReferences.get(id);
                        if (ref == null) {
                            ref = new BinderReference();
                            ref.setId(id);
                            ref.setObjectId(mTodo.getObjectId());
                            mReferences.put(id, ref);
                        }
                        attachments.add(ref);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(attachments);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Mirrors handleActivitiesUpdate for references, reporting through the attachment callbacks in
     * the order created, updated, deleted.
     */
    private void handleReferencesUpdate(JsonResponse response) {
        if (response == null) {
            logger.warn("handleReferencesUpdate(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderReference> addedArray = new ArrayList<BinderReference>();
            List<BinderReference> updatedArray = new ArrayList<BinderReference>();
            List<BinderReference> deletedArray = new ArrayList<BinderReference>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("todo_references");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderReference ref = mReferences.get(id);
                            if (ref == null) {
                                ref = new BinderReference();
                                ref.setId(id);
                                ref.setObjectId(mTodo.getObjectId());
                                mReferences.put(id, ref);
                            }
                            addedArray.add(ref);
                        } else if ("UPDATE".equals(operation)) {
                            BinderReference ref = mReferences.get(id);
                            if (ref != null) {
                                updatedArray.add(ref);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderReference ref = mReferences.remove(id);
                            if (ref != null) {
                                deletedArray.add(ref);
                            }
                        }
                    }
                }
            }

            if (mOnTodoProfileCallback != null) {
                if (!addedArray.isEmpty()) {
                    mOnTodoProfileCallback.onAttachmentsCreated(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    mOnTodoProfileCallback.onAttachmentsUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    mOnTodoProfileCallback.onAttachmentsDeleted(deletedArray);
                }
            }
        }
    }

    /**
     * Reads mTodo directly; init calls this only after checking that the to-do is non-null.
     */
    private void subscribe() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_TODO");
        // the listener is registered only once and reused for later subscriptions
        if (StringUtils.isEmpty(mTodoSubscribeRequestId)) {
            mTodoSubscribeRequestId = UUID.randomUUID().toString();
            mBinderSdk.registerSubscribeListener(mTodoSubscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
                // Calls to onExecute are ignored; only onResponse is forwarded to
                // handleTodoUpdate.
                @Override
                public void onExecute(JsonResponse response, String requestId) {
                }
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    handleTodoUpdate(response);
                }
            });
        }
        req.setRequestId(mTodoSubscribeRequestId);
        req.setItemId(mTodo.getId());
        req.setObjectId(mTodo.getObjectId());
        req.setSubscribe(true);

        logger.info("subscribe(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    private void unsubscribe() {
        // Does nothing unless a subscription id is held, so cleanup is harmless when init never
        // subscribed.
        if (!StringUtils.isEmpty(mTodoSubscribeRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_TODO");
            // The unsubscribe request uses a fresh id and no response listener. The stored
            // listener is unregistered and its id cleared afterwards, so the next subscribe
            // registers a new listener.
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(mTodo.getId());
            req.setObjectId(mTodo.getObjectId());

            logger.info("unsubscribe(), req={}", req);
            mBinderSdk.sendRequest(req, null);

            mBinderSdk.unregisterSubscribeListener(mTodoSubscribeRequestId);
            mTodoSubscribeRequestId = null;
        }
    }

    /**
     * A null response is logged; a non-SUCCESS response is ignored without logging.
     */
    private void handleTodoUpdate(JsonResponse response) {
        if (response == null) {
            logger.warn("handleTodoUpdate(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("event");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String event = item.stringValueWithKey("name");
                        if ("TODO_UPDATED".equals(event)) {
                            if (mOnTodoProfileCallback != null) {
                                mOnTodoProfileCallback.onTodoUpdated();
                            }
                        } else if ("TODO_DELETED".equals(event)) {
                            if (mOnTodoProfileCallback != null) {
                                mOnTodoProfileCallback.onTodoDeleted();
                            }
                        } else if ("TODO_REMINDER_UPDATED".equals(event)) {
                            if (mOnTodoProfileCallback != null) {
                                mOnTodoProfileCallback.onTodoReminderUpdated();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only unregisters the local listener and forgets its id; no request is sent, and with no
     * listener held the call does nothing.
     */
    private void unsubscribeCommentListener() {
        if (!StringUtils.isEmpty(mCommentsRequestId)) {
            mBinderSdk.unregisterSubscribeListener(mCommentsRequestId);
            mCommentsRequestId = null;
        }
    }

    /**
     * Same as unsubscribeCommentListener, for the activities listener.
     */
    private void unsubscribeActivityListener() {
        if (!StringUtils.isEmpty(mActivitiesRequestId)) {
            mBinderSdk.unregisterSubscribeListener(mActivitiesRequestId);
            mActivitiesRequestId = null;
        }
    }

    /**
     * Same as unsubscribeCommentListener, for the references listener.
     */
    private void unsubscribeReferenceListener() {
        if (!StringUtils.isEmpty(mAttachmentsRequestId)) {
            mBinderSdk.unregisterSubscribeListener(mAttachmentsRequestId);
            mAttachmentsRequestId = null;
        }
    }

}
