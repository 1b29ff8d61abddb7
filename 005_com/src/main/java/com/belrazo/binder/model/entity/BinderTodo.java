/*
 * Reads a to-do item's fields from the entity's stored properties and builds related references,
 * comments and its source feed as entities bound to the same object id. Identity rests on the
 * sequence number: equals and hashCode both use getSequence, so two instances with the same
 * sequence compare equal and hash alike. Comments come from a RETRIEVE_LIST request sent through
 * the shared SDK, with results gathered in a listener. The original feed is cached and rebuilt
 * only when its id changes.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BinderTodo extends AbsTodo {

    @Override
    public boolean hasReferences() {
        return super.getPropertyBoolValue("has_references");
    }

    @Override
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    @Override
    public long getDueDate() {
        return super.getPropertyLongValue("due_date");
    }

    @Override
    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    /**
     * The long property is narrowed by cast, which keeps only its low 32 bits.
     */
    public int getActivityCount() {
        return (int) super.getPropertyLongValue("activity_count");
    }

    @Override
    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    @Override
    public int getCommentCount() {
        return (int) super.getPropertyLongValue("comment_count");
    }

    public boolean isServerTodo() {
        return super.getPropertyBoolValue("is_server_todo");
    }

    @Override
    public List<BinderReference> getReferences() {
        List<BinderReference> refs = new ArrayList<>();
        ArrayList<String> ids = super.getPropertyStringArrayValue("todo_references");
        if (ids != null) {
            for (String id : ids) {
                BinderReference ref = new BinderReference();
                ref.setId(id);
                ref.setObjectId(mObjectId);
                //Check if file is still valid
                List<?> files = ref.getFiles();
                if (!ref.isOriginalFileDeleted() && files != null && !files.isEmpty()) {
                    refs.add(ref);
                }
            }
        }
        return refs;
    }

    /**
     * Falls back to comparing sequence numbers when the base comparison fails, so two separately
     * built instances for the same item are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            return true;
        }
        if (obj instanceof BinderTodo) {
            return getSequence() == ((BinderTodo) obj).getSequence();
        }
        return false;
    }

    /**
     * Folds the 64-bit sequence into 32 bits by XOR of its high and low halves; a sequence of 5
     * hashes to 5, and equal sequences always give equal hashes, matching equals.
     */
    @Override
    public int hashCode() {
        long sequence = getSequence();
        return (int) (sequence ^ (sequence >>> 32));
    }

    public List<BinderComment> getComments() {
        final List<BinderComment> comments = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("property", "todo_comments");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String params) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType != JsonResponse.ResponseCodeType.SUCCESS) {
                    return;
                }

                JsonResponseData responseData = response.getDatas();
                if (responseData == null) {
                    return;
                }

                List<JsonResponseData> datas = responseData.datasWithKey("todo_comments");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        BinderComment comment = new BinderComment();
                        comment.setId(id);
                        comment.setObjectId(BinderTodo.this.mObjectId);
                        comments.add(comment);
                    }
                }
            }
        });
        return comments;
    }


    /**
     * Reuses the cached feed while "base_object_feed" keeps the same id, builds a new one when the
     * id changes, and clears the cache when the property is empty.
     */
    public BinderFeed getOriginalFeed() {
        String feedId = super.getProperty("base_object_feed");
        if (!StringUtils.isEmpty(feedId)) {
            if (mOriginalFeed == null || !StringUtils.equals(feedId, mOriginalFeed.getId())) {
                mOriginalFeed = new BinderFeed();
                mOriginalFeed.setId(feedId);
                mOriginalFeed.setObjectId(mObjectId);
            }
        } else {
            mOriginalFeed = null;
        }
        return mOriginalFeed;
    }

    public long getUpdateTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public String getPinId() {
        return getProperty("pin");
    }

    public int getEditableEditorType() {
        return getPropertyIntValue("editable_editor_type");
    }

    public int getCompletableEditorType() {
        return getPropertyIntValue("completable_editor_type");
    }
}
