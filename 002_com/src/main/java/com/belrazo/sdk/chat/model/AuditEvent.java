/*
 * Holds one audit record: organisation, unique id, chat, feed and action identifiers, plus a
 * string map of extra information. All are set once in the constructor and returned by getters.
 * toString prints every field except extraInfo.
 */
package com.belrazo.sdk.chat.model;

import java.util.Map;

/**
 * The audit event
 */

public class AuditEvent {
    private final String orgId;
    private final String uniqueId;
    private final String chatId;
    private final int actionId;
    private final long feedId;
    private final Map<String, String> extraInfo;

    /**
     * feedId comes before actionId in the parameter list, unlike the field order, so callers must
     * pass feedId fourth. The map is stored as given.
     */
    public AuditEvent(String orgId, String uniqueId, String chatId, long feedId, int actionId, Map<String, String> extraInfo) {
        this.orgId = orgId;
        this.uniqueId = uniqueId;
        this.chatId = chatId;
        this.feedId = feedId;
        this.actionId = actionId;
        this.extraInfo = extraInfo;
    }

    public String getChatId() {
        return chatId;
    }

    public long getFeedId() {
        return feedId;
    }

    public int getActionId() {
        return actionId;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    @Override
    public String toString() {
        // extraInfo is left out, so map contents never appear in this string.
        return "AuditEvent = {" +
                "mOrgId:" + orgId +
                ", mUniqueId:" + uniqueId +
                ", mChatId:" + chatId +
                ", mActionId:" + actionId +
                ", mFeedId:" + feedId +
                "}";
    }
}
