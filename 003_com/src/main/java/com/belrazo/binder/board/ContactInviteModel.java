/*
 * Holds one lazily created contacts model for invitations, and sends the selected names as
 * messages through UserContactModel.
 */
package com.belrazo.binder.board;

import java.util.List;

public class ContactInviteModel {
    private InviteContactsModel contactsModel;
    private boolean initialized;

    private static volatile ContactInviteModel instance;

    public static ContactInviteModel getInstance() {
        if (instance == null) {
            instance = new ContactInviteModel();
        }
        return instance;
    }

    private ContactInviteModel() {
    }

    public InviteContactsModel getContactsModel() {
        if (!initialized) {
            // The model is created on first access, so callers get a ready model without calling
            // initialize themselves.
            initialize();
        }
        return contactsModel;
    }

    /**
     * Initialize the object
     */
    public void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;
        contactsModel = InviteContactsModel.create();
        contactsModel.resetLists();
    }


    public boolean submitInvites() {
        // Needs initialize or getContactsModel first, because contactsModel is null until then; a
        // null selection returns false without sending.
        List<String> emails = contactsModel.getSelectedNames();
        if (emails == null) {
            return false;
        }

        return UserContactModel.getInstance().sendMessages(emails, null);
    }
}
