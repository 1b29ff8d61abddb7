/*
 * Holds one shared contacts model and shares given boards with its selected contacts through
 * CategoryManager. getInstance creates the instance and initializes it when needed, so the
 * contacts model exists by the time callers use it.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.Logger;

public class InviteTeamModel extends Observable {
    private InviteContactsModel contactsModel;
    private boolean initialized;

    private static InviteTeamModel instance;

    public static InviteTeamModel getInstance() {
        if (instance == null) {
            synchronized (InviteTeamModel.class) {
                if (instance == null) {
                    instance = new InviteTeamModel();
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

        Logger.info("UIInviteTeamMembersModel", "Not initialized");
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
     * Invite members
     *
     */
    public void inviteMembers(List<BoardItem3> items) {

        // A null or empty board list returns before the contacts are read.
        if (items == null || items.isEmpty()) {
            return;
        }

        List<String> emails = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        if (contactsModel != null) {
            List<ContactItem<?>> contacts = contactsModel.getContacts();
            if (contacts != null) {
                for (ContactItem<?> contact : contacts) {
                    if (contact == null) {
                        continue;
                    }

                    String email = contact.getLabel();
                    String desc = contact.getSecondarySortKey();

                    // A non-empty label is sent as an email; otherwise a non-empty secondary sort
                    // key is sent as a description; contacts with neither are skipped.
                    if (!TextUtils.isEmpty(email)) {
                        emails.add(email);
                    } else if (!TextUtils.isEmpty(desc)) {
                        descriptions.add(desc);
                    }
                }
            }

            // The same two lists go to every board, one shareBinderWithMembers call each; without
            // a contacts model no board is shared.
            for (BoardItem3 item : items) {
                CategoryManager.getInstance().shareBinderWithMembers(item, emails, descriptions);
            }
        }
    }
}
