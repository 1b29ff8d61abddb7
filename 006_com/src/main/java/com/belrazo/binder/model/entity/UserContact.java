/*
 * Contact entry of a user, identified by the owning user id as object id and the contact id as id.
 */
package com.belrazo.binder.model.entity;

public class UserContact extends UserObject {

    public UserContact() {
    }

    public UserContact(String userId, String contactId) {
        mObjectId = userId;
        mId = contactId;
    }

    public boolean isDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    public int getStatus() {
        return getPropertyIntValue("email_contact_status");
    }

    /**
     * Joins first and last name with one space; a null part prints as the text null.
     */
    public String getDisplayName() {
        return getFirstName() + " " + getLastName();
    }
}
