/*
 * Holds one shared contacts model for inviting members and splits its contacts into two lists:
 * labels, and fallback names for contacts without a label. getInstance creates the instance and
 * initializes it when needed, so the contacts model exists by the time callers use it.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.Logger;

public class InviteMembersModel extends Observable {
    private InviteContactsModel contactsModel;
    private boolean initialized;

    private static InviteMembersModel instance;
    private static final String logTag = InviteMembersModel.class.getSimpleName();

    public static InviteMembersModel getInstance() {
        if (instance == null) {
            synchronized (InviteMembersModel.class) {
                if (instance == null) {
                    instance = new InviteMembersModel();
                }
            }
        }
        instance.ensureInitialized();
        return instance;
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

    private void ensureInitialized() {
        if (initialized) {
            return;
        }

        Logger.info(logTag, "Not initialized");
        initialize();
    }

    /**
     * Get contacts model
     *
     * @return contactsModel
     */
    public InviteContactsModel getContactsModel() {
        return contactsModel;
    }


    /**
     * Always returns a list, empty when there is no model or contact list; only non-empty labels
     * are added.
     */
    public List<String> getContactIds() {
        List<String> ids = new ArrayList<>();

        if (contactsModel != null) {
            List<ContactItem<?>> contacts = contactsModel.getContacts();
            if (contacts != null) {
                for (ContactItem<?> contact : contacts) {
                    if (contact == null) {
                        continue;
                    }
                    String username = contact.getLabel();
                    if (!TextUtils.isEmpty(username)) {
                        ids.add(username);
                    }
                }
            }
        }

        return ids;
    }

    /**
     * Complements getContactIds. A contact with label "bob" goes only to the id list, one with an
     * empty label and key "Bob Lee" only here, and one with both empty goes to neither.
     */
    public List<String> getFallbackNames() {
        List<String> descs = new ArrayList<>();

        if (contactsModel != null) {
            List<ContactItem<?>> contacts = contactsModel.getContacts();
            if (contacts != null) {
                for (ContactItem<?> contact : contacts) {
                    if (contact == null) {
                        continue;
                    }

                    String id = contact.getLabel();
                    String description = contact.getSecondarySortKey();

                    // The description is used only when the label is empty, so no contact shows up
                    // in both lists.
                    if (TextUtils.isEmpty(id) && !TextUtils.isEmpty(description)) {
                        descs.add(description);
                    }
                }
            }
        }

        return descs;
    }
}
