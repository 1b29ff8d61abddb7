/*
 * Represents a to-do item whose fields are read on demand from the SDK's property store, keyed by
 * the inherited object id and item id. Most getters map to a single property name and use the base
 * class defaults when no SDK is present. getReferences and the two setters build a JSON request,
 * send it through the shared SDK, and handle the reply in a response listener. Two to-dos are
 * equal when they share both ids or share a sequence number, and the hash is derived from the
 * sequence alone.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderTodo extends EntityBase {
    private static final Logger logger = LoggerFactory.getLogger(BinderTodo.class);

    /**
     * Cached creator wrapper, created lazily by getCreator and reused afterwards; only its id is
     * refreshed on later calls.
     */
    private BinderMember mCreator;

    public BinderTodo() {
        super();
    }

    public String getName() {
        return super.getProperty("name");
    }

    public boolean hasReferences() {
        return super.getPropertyBoolValue("has_references");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getDueDate() {
        return super.getPropertyLongValue("due_date");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isCompleted() {
        return super.getPropertyBoolValue("is_completed");
    }

    public boolean isMarked() {
        return super.getPropertyBoolValue("is_marked");
    }

    public String getNote() {
        return super.getProperty("note");
    }

    /**
     * The long property is narrowed to int, so a count above Integer.MAX_VALUE would wrap.
     */
    public int getActivityCount() {
        return (int) super.getPropertyLongValue("activity_count");
    }

    /**
     * Returns the same BinderMember instance on every call. Its object id is set only when it is
     * first created, but its id is re-read from the creator property each time, so a caller
     * holding an earlier reference sees the new id.
     */
    public BinderMember getCreator() {
        if (mCreator == null) {
            mCreator = new BinderMember();
            mCreator.setObjectId(mObjectId);
        }
        mCreator.setId(super.getProperty("creator"));
        return mCreator;
    }

    /**
     * Unlike getCreator, this builds a new member on every call and returns null when the assignee
     * property is null or empty.
     */
    public BinderMember getAssignee() {
        String id = super.getProperty("assignee");
        BinderMember ret = null;
        if (!StringUtils.isEmpty(id)) {
            ret = new BinderMember();
            ret.setId(id);
            ret.setObjectId(mObjectId);
        }
        return ret;
    }

    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    public int getCommentCount() {
        return (int) super.getPropertyLongValue("comment_count");
    }

    public boolean isServerTodo() {
        return super.getPropertyBoolValue("is_server_todo");
    }

    public long getReminderTime() {
        return super.getPropertyLongValue("my_reminder_time");
    }

    public List<BinderReference> getReferences() {
        final List<BinderReference> refs = new ArrayList<BinderReference>();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "todo_references");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();

                if (code != JsonResponse.ResponseCodeType.SUCCESS) {
                    return;
                }

                // Get references data
                JsonResponseData datas = response.getDatas();
                if (datas == null) {
                    return;
                }

                List<JsonResponseData> dataList = datas.datasWithKey("todo_references");
                if (dataList != null) {
                    for (JsonResponseData data : dataList) {
                        String id = data.stringValueWithKey("id");

                        BinderReference ref = new BinderReference();
                        ref.setId(id);
                        ref.setObjectId(mObjectId);

                        refs.add(ref);
                    }
                }
            }
        });
        return refs;
    }

    /**
     * Sends UPDATE_TODO with is_favorite set to the flag. The callback may be null. On a
     * non-success code it receives the server error code and description; otherwise it receives
     * onCompleted(null).
     */
    public void setFlag(boolean flag, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("is_favorite", flag);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();

                if (code != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                    return;
                }

                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });

    }

    /**
     * Uses the same request and callback flow as setFlag, but sets is_complete instead of
     * is_favorite.
     */
    public void setComplete(boolean complete, final Interactor.Callback callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("is_complete", complete);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();

                if (code != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                    return;
                }

                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    /**
     * Parses the string order_number property. For example, "1.5" yields 1.5f, null yields 0f, and
     * a non-numeric value such as "abc" is logged and also yields 0f.
     */
    public float getOrderNumber() {
        float ret = 0f;
        String orderNumberStr = super.getProperty("order_number");
        try {
            ret = orderNumberStr == null ? 0f : Float.valueOf(orderNumberStr);
        } catch (NumberFormatException e) {
            logger.error("getOrderNumber(), orderNumber={}", orderNumberStr);
        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        // Same class with the same item and object ids counts as equal first. Otherwise, any two
        // to-dos with the same sequence are equal even if their ids differ.
        if (super.equals(o)) {
            return true;
        }

        if (o instanceof BinderTodo) {
            return getSequence() == ((BinderTodo) o).getSequence();
        }

        return false;
    }

    @Override
    public int hashCode() {
        long sequence = getSequence();
        // Folds the 64-bit sequence into 32 bits by XOR-ing its halves. For example, sequence 5
        // gives 5, while 0x100000001 gives 0x100000000, which casts to 0.
        return (int) (sequence ^ (sequence >>> 32));
    }
}
