/*
 * Contact entry keyed by board id and user id, with its deleted flag and email status read from
 * properties.
 */
package com.belrazo.binder.model.entity;

public class UserContact extends UserObject {

    public UserContact() {
        super();
    }

    public UserContact(String boardId, String userId) {
        super(boardId, userId);
    }

    /**
     * Copies only the object id and id, not any other properties of the source contact.
     */
    public UserContact(UserContact contact) {
        this(contact.getObjectId(), contact.getId());
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public int getStatus() {
        return super.getPropertyIntValue("email_contact_status");
    }

}
