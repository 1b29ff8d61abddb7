package com.belrazo.sdk;

/**
 * A participant of a group chat session, as MXGroupChatSession lists it.
 */
public class MXGroupChatMember {
    /**
     * The unique identifier of this member.
     **/
    private String uniqueId;
    /**
     * The first name of this member.
     **/
    private String firstName;
    /**
     * The last name of this member.
     **/
    private String lastName;
    /**
     * The avatar image path of this member.
     **/
    private String avatarPath;

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }
}
