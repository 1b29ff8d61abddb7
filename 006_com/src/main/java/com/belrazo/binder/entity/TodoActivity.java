package com.belrazo.binder.entity;

import org.apache.commons.lang3.StringUtils;

/**
 * A todo activity
 * <p>Package: com.belrazo.binder.sdk.entity
 */
public class TodoActivity extends Entity {
    private final static String TAG = TodoActivity.class.getSimpleName();

    private int type;
    private boolean typeLoaded = false;

    public TodoActivity() {
        this(false);
    }

    private TodoActivity(boolean offline) {
    }

    /**
     * The activity type.
     *
     * @return The activity type
     */
    public final int getType() {
        if (!typeLoaded) {
            this.type = super.getIntProperty("type");
        }

        return type;
    }

    /**
     * The flow reference entity
     *
     * @return The reference FlowReference entity
     */
    public final FlowReference getFlowReference() {
        // Returns null when flow_reference is null or empty. Otherwise a new FlowReference is
        // built on every call and shares this activity's object ID.
        FlowReference reference = null;

        String propValue = super.getStringProperty("flow_reference");
        if (!StringUtils.isEmpty(propValue)) {
            reference = new FlowReference();
            reference.setItemId(propValue);
            reference.setObjectId(objectId);
        }
        return reference;
    }

    /**
     * The reference todo entity
     *
     * @return The reference TodoReference entity
     */
    public final TodoReference getTodoReference() {
        TodoReference reference = null;

        String propValue = super.getStringProperty("todo_reference");
        if (!StringUtils.isEmpty(propValue)) {
            reference = new TodoReference();
            reference.setItemId(propValue);
            reference.setObjectId(objectId);
        }
        return reference;
    }

    /**
     * If true, then the file(reference) is removed from the todo
     *
     * @return True if the todo attachment removed
     */
    public final boolean isTodoAttachmentDeleted() {
        // False when no SDK is attached.
        return super.getBoolProperty("todo_attachment_is_deleted");
    }

    /**
     * If true, then the flow(reference) is removed from the flow
     *
     * @return True if the flow attachment removed
     */
    public final boolean isFlowAttachmentDeleted() {
        // False when no SDK is attached.
        return super.getBoolProperty("flow_attachment_is_deleted");
    }
}
