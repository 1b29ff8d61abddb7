package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * Subclasses supply the dates, references, deletion state and binder id. The member lookups below
 * are shared.
 */
public abstract class AbsTodo extends EntityBase {

    //it is old todo
    public final static String OLD_TODO = "old_todo";
    //it is pure flow todo
    public final static String PURE_FLOW_TODO = "pure_flow_todo";
    //it is flow todo
    public final static String FLOW_TODO = "flow_todo";
    //it is invalid todo
    public final static String INVALID_TODO = "invalid_todo";

    /**
     * Cached members are reused while the stored id still matches the property.
     */
    private BinderMember assignee;
    private BinderMember creator;

    protected BinderFeed mOriginalFeed;

    public abstract boolean hasReferences();

    public abstract List getReferences();

    /**
     * get the comment count of this todo.
     */
    public abstract int getCommentCount();

    public abstract long getCreatedTime();

    /**
     * get the duedate of todo.
     *
     * @return - the unix time of todo duedate.
     */
    public abstract long getDueDate();

    /**
     * get the remindtime of todo.
     *
     * @return - the unix time of todo remindtime.
     */
    public long getReminderTime() {
        return getPropertyLongValue("my_reminder_time");
    }

    /**
     * check whether current todo is completed
     *
     * @return true if completed, false otherwise
     */
    public boolean isCompleted() {
        return getPropertyBoolValue("is_completed");
    }

    public boolean isMarked() {
        return getPropertyBoolValue("is_marked");
    }

    /**
     * get creator of todo
     */
    public BinderMember getCreator() {
        // The same object is returned for as long as the creator id is unchanged. A new id builds
        // a new member, and an empty id clears the cache and returns null.
        String creatorId = super.getProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            if (creator == null || !StringUtils.equals(creatorId, creator.getId())) {
                creator = new BinderMember();
                creator.setId(creatorId);
                // The member takes this entity's object id so that it resolves within the same
                // object.
                creator.setObjectId(mObjectId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    public String getType() {
        return super.getProperty("todo_type");
    }

    /**
     * check whether current todo is deleted
     *
     * @return true if deleted, false otherwise
     */
    public abstract boolean isDeleted();

    /**
     * Empty or unparsable values give 0.0. For example, "2.5" gives 2.5 and "abc" gives 0.0.
     */
    public double getOrderNumber() {
        String number = super.getProperty("order_number");
        if (TextUtils.isEmpty(number)) {
            return 0.0;
        }
        try {
            return Double.valueOf(number);
        } catch (NumberFormatException e) {
            // unparsable numbers are treated as 0
        }
        return 0.0;
    }

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public String getName() {
        return getProperty("name");
    }

    /**
     * get note of todo
     */
    public String getNote() {
        return getProperty("note");
    }

    /**
     * get assignee of todo
     */
    public BinderMember getAssignee() {
        // Same caching rule as getCreator: a changed id builds a new member and an empty id yields
        // null.
        String assigneeId = getProperty("assignee");
        if (!StringUtils.isEmpty(assigneeId)) {
            if (assignee == null || !StringUtils.equals(assignee.getId(), assigneeId)) {
                assignee = new BinderMember();
                assignee.setId(assigneeId);
                assignee.setObjectId(mObjectId);
            }
        } else {
            assignee = null;
        }
        return assignee;
    }

    /**
     * get binder id of todo
     */
    public abstract String getBinderId();
}
