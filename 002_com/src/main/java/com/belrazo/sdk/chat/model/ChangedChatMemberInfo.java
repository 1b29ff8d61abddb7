package com.belrazo.sdk.chat.model;

/**
 * A member of a chat that joined, changed or left.
 */
public class ChangedChatMemberInfo {

    public enum ChangedStatus {
        JOINED,
        UPDATED,
        LEFT
    }

    private final ChangedStatus changedStatus;
    private final ChatMember member;

    public ChangedChatMemberInfo(ChangedStatus changedStatus, ChatMember member) {
        this.changedStatus = changedStatus;
        this.member = member;
    }

    public ChangedStatus getChangedStatus() {
        return changedStatus;
    }

    public ChatMember getMember() {
        return member;
    }
}
