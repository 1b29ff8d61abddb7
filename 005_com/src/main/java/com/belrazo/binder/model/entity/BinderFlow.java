/*
 * Represents a flow, extending AbsTodo, whose values are read from properties by key. Its base
 * object is rebuilt on each call as the entity type named by base_object_type, and its comment
 * count depends on that base object. Activities, checklists, comments, references and followers
 * are built from arrays of id strings. Each id is wrapped in a new entity that shares this flow's
 * object id, and references are filtered by the state of their files. The original feed is cached
 * and replaced only when its id changes.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.Constants;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BinderFlow extends AbsTodo {

    /**
     * The value 0 also means the type has not been read yet; a non-zero type is kept for the life
     * of the object.
     */
    private int baseObjectType = 0;

    @Override
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    @Override
    public boolean hasReferences() {
        return super.getPropertyBoolValue("has_references");
    }

    @Override
    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public int getRepliedCommentCount() {
        return super.getPropertyIntValue("activity_count");
    }

    public int getTotalCommentCount() {
        return super.getPropertyIntValue("total_comments");
    }

    public int getChecklistCount() {
        return super.getPropertyIntValue("checklist_count");
    }

    public boolean isBookmarked() {
        return super.getPropertyBoolValue("is_bookmarked");
    }

    @Override
    public long getDueDate() {
        return super.getPropertyLongValue("due_date");
    }

    public int getBaseObjectType() {
        // While the stored type is 0, the property is read again on every call.
        if (baseObjectType == 0) {
            baseObjectType = super.getPropertyIntValue("base_object_type");
        }
        return baseObjectType;
    }

    public EntityBase getBaseObject() {
        String baseObjectId = super.getProperty("base_object");
        // A fresh entity is built on every call and nothing is cached; an empty id or an unmatched
        // type returns null.
        if (!StringUtils.isEmpty(baseObjectId)) {
            int baseObjecType = getBaseObjectType();
            if (baseObjecType == Constants.BaseObjectType.COMMENT) {
                BinderComment comment = new BinderComment();
                comment.setId(baseObjectId);
                comment.setObjectId(mObjectId);
                return comment;

            } else if (baseObjecType == Constants.BaseObjectType.PAGE) {
                BinderPage page = new BinderPage();
                page.setId(baseObjectId);
                page.setObjectId(mObjectId);
                return page;

            } else if (baseObjecType == Constants.BaseObjectType.PAGE_POSITION) {
                BinderPositionComment positionComment = new BinderPositionComment();
                positionComment.setId(baseObjectId);
                positionComment.setObjectId(mObjectId);
                return positionComment;

            } else if (baseObjecType == Constants.BaseObjectType.TODO) {
                BinderTodo todo = new BinderTodo();
                todo.setId(baseObjectId);
                todo.setObjectId(mObjectId);
                return todo;

            } else if (baseObjecType == Constants.BaseObjectType.SIGNATURE) {
                SignatureFile signatureFile = new SignatureFile();
                signatureFile.setId(baseObjectId);
                signatureFile.setObjectId(mObjectId);
                return signatureFile;

            } else if (baseObjecType == Constants.BaseObjectType.SESSION) {
                UserBinder userBinder = new UserBinder();
                userBinder.setId(baseObjectId);
                // A session base object is scoped to the user id reported by mBinderSdk, not to
                // this flow's object id.
                userBinder.setObjectId(mBinderSdk.getUserId());
                return userBinder;

            } else if (baseObjecType == Constants.BaseObjectType.FILE) {
                BinderFile file = new BinderFile();
                file.setId(baseObjectId);
                file.setObjectId(mObjectId);
                return file;

            } else if (baseObjecType == Constants.BaseObjectType.TRANSACTION) {
                // Transactions are built through the BinderTransaction.fromBinder factory instead
                // of setters.
                return BinderTransaction.fromBinder(mObjectId, baseObjectId);
            }
        }

        return null;
    }

    public List<BinderFeed> getActivities() {
        List<BinderFeed> activities = new ArrayList<>();
        // Each array element is cast to String; a missing array gives an empty list, never null.
        // The list getters below follow the same pattern.
        ArrayList feeds = super.getPropertyStringArrayValue("activities");
        if (feeds != null) {
            for (Object id : feeds) {
                BinderFeed feed = new BinderFeed();
                feed.setId((String) id);
                feed.setObjectId(mObjectId);
                activities.add(feed);
            }
        }

        return activities;
    }

    public List<BinderChecklist> getChecklist() {
        List<BinderChecklist> checklists = new ArrayList<>();
        ArrayList items = super.getPropertyStringArrayValue("checklists");
        if (items != null) {
            for (Object id : items) {
                BinderChecklist checklist = new BinderChecklist();
                checklist.setId((String) id);
                checklist.setObjectId(mObjectId);
                checklists.add(checklist);
            }
        }

        return checklists;
    }

    public List<BinderComment> getComments() {
        List<BinderComment> comments = new ArrayList<>();
        ArrayList items = super.getPropertyStringArrayValue("comments");
        if (items != null) {
            for (Object id : items) {
                BinderComment comment = new BinderComment();
                comment.setId((String) id);
                comment.setObjectId(mObjectId);
                comments.add(comment);
            }
        }

        return comments;
    }

    @Override
    public List<FlowReference> getReferences() {
        List<FlowReference> refs = new ArrayList<>();
        ArrayList items = super.getPropertyStringArrayValue("references");
        if (items != null) {
            for (Object id : items) {
                FlowReference ref = new FlowReference();
                ref.setId((String) id);
                ref.setObjectId(mObjectId);
                List fileRefs = ref.getFiles();
                // A reference is kept only when its original file is not deleted and it has at
                // least one file; the others are dropped, so the result can be shorter than the
                // references array.
                if (!ref.isOriginalFileDeleted() && fileRefs != null && !fileRefs.isEmpty()) {
                    refs.add(ref);
                }
            }
        }
        return refs;
    }

    public List<BinderFollower> getFollowers() {

        List<BinderFollower> followers = new ArrayList<>();
        ArrayList items = super.getPropertyStringArrayValue("followers");
        if (items != null) {
            for (Object id : items) {
                BinderFollower follower = new BinderFollower();
                follower.setId((String) id);
                follower.setObjectId(mObjectId);
                followers.add(follower);
            }
        }

        return followers;
    }

    public BinderChecklist getLastChecklist() {
        // Unlike getOriginalFeed, this builds a new checklist on every call with no caching, and
        // returns null when last_checklist is empty.
        BinderChecklist checklist = null;
        String id = super.getProperty("last_checklist");
        if (!StringUtils.isEmpty(id)) {
            checklist = new BinderChecklist();
            checklist.setId(id);
            checklist.setObjectId(mObjectId);
        }
        return checklist;
    }

    public int getTotalCompletedTaskCount() {
        return super.getPropertyIntValue("total_completed_actions");
    }

    public int getTotalTaskCount() {
        return super.getPropertyIntValue("total_actions");
    }

    public int getTotalPositionCommentCount() {
        return super.getPropertyIntValue("total_position_comments");
    }

    @Override
    public String getBinderId() {
        return super.getProperty("board_id");
    }

    public BinderTodo getTodo() {
        // Always returns null for a flow.
        return null;
    }

    public boolean isPure() {
        return getType().equals("pure_flow_todo");
    }

    public boolean hasTodoFlag() {
        return super.getPropertyBoolValue("flow_is_todo");
    }

    @Override
    public int getCommentCount() {
        // A page base object supplies its own comment count; every other base type, and a missing
        // base object, falls back to total_comments. The base object is rebuilt on each call.
        EntityBase entity = getBaseObject();
        if (entity instanceof BinderPage) {
            return ((BinderPage) entity).getCommentCount();
        } else {
            return getTotalCommentCount();
        }
    }

    public BinderFeed getOriginalFeed() {
        String feed = super.getProperty("base_object_feed");
        if (!StringUtils.isEmpty(feed)) {
            // Reuses the cached feed while its id matches, and clears it when base_object_feed is
            // empty.
            if (mOriginalFeed == null || !StringUtils.equals(feed, mOriginalFeed.getId())) {
                mOriginalFeed = new BinderFeed();
                mOriginalFeed.setId(feed);
                mOriginalFeed.setObjectId(mObjectId);
            }

        } else {

            mOriginalFeed = null;
        }

        return mOriginalFeed;
    }

}
