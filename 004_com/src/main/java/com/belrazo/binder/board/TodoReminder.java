package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.proto.Protocol.ReminderMessage;

/**
 * Wraps one reminder message; the getters return 0 or null when no reminder is set.
 */
public class TodoReminder {
    public TodoReminder(BinderSession app) {
        context = app;
    }

    public void setFirst(PageContext store) {
        first = store;
    }

    public void setLink(ReminderMessage message) {
        link = message;
    }

    public long getLinkId() {
        if (link != null) {
            return link.getSequence();
        } else {
            return 0;
        }
    }

    public long getLinkTarget() {
        if (link != null) {
            return link.getTargetId();
        } else {
            return 0;
        }
    }

    public long getLinkSize() {
        if (link != null) {
            return link.getSize();
        } else {
            return 0;
        }
    }

    public String getClientUuid() {
        if (link != null) {
            return link.getClientUuid();
        } else {
            return null;
        }
    }

    public long getTime() {
        if (link != null) {
            return link.getDueTime();
        } else {
            return 0;
        }
    }

    public String getLinkName() {
        if (link != null) {
            return link.getName();
        } else {
            return null;
        }
    }

    private ReminderMessage link = null;
    protected PageContext first = null;
    protected PageContext second = null;
    private BinderSession context = null;
}
