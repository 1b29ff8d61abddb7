package com.belrazo.sdk;

import java.util.List;

/**
 * This class defines the group chat session.
 */
public class MXGroupChatSession {
    /**
     * The identifier of this session.
     **/
    private String sessionID;
    /**
     * The topic of this session.
     **/
    private String topic;
    /**
     * The cover image path of this session.
     **/
    private String coverImagePath;
    /**
     * The content of the last feed.
     **/
    private String lastFeedContent;
    /**
     * The timestamp of the last feed.
     **/
    private long lastFeedTimeStamp;
    /**
     * The number of the feeds that have not been read.
     **/
    private int unreadFeedCount;
    /**
     * The participants of this session.
     **/
    private List<MXGroupChatMember> members;

    /**
     * Whether the current user is the owner of this session.
     **/
    private boolean isOwner;

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getCoverImagePath() {
        return coverImagePath;
    }

    public void setCoverImagePath(String coverImagePath) {
        this.coverImagePath = coverImagePath;
    }

    public String getLastFeedContent() {
        return lastFeedContent;
    }

    public void setLastFeedContent(String lastFeedContent) {
        this.lastFeedContent = lastFeedContent;
    }

    public long getLastFeedTimeStamp() {
        return lastFeedTimeStamp;
    }

    public void setLastFeedTimeStamp(long lastFeedTimeStamp) {
        this.lastFeedTimeStamp = lastFeedTimeStamp;
    }

    public int getUnreadFeedCount() {
        return unreadFeedCount;
    }

    public void setUnreadFeedCount(int unreadFeedCount) {
        this.unreadFeedCount = unreadFeedCount;
    }

    /**
     * This returns the stored list itself, not a copy. Changes by the caller show up in this
     * session.
     */
    public List<MXGroupChatMember> getMembers() {
        return members;
    }

    /**
     * The given list is kept by reference, so later changes to it by the caller show up here.
     */
    public void setMembers(List<MXGroupChatMember> members) {
        this.members = members;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    /**
     * This prints only the topic, last feed content, unread count and session id. Members, owner
     * flag, cover path and timestamp are left out. A null topic or content prints as "null".
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(topic);
        buffer.append(": [");
        buffer.append("lastFeedContent = ");
        buffer.append(lastFeedContent);
        buffer.append(", ");
        buffer.append("unreadFeedCount = ");
        buffer.append(unreadFeedCount);
        buffer.append(", ");
        buffer.append("sessionID = ");
        buffer.append(sessionID);
        buffer.append("]");
        return buffer.toString();
    }
}
