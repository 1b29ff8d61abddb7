/*
 * Turns the selected contacts in its shared contacts model into a chat start or into one
 * invitation per contact through UserContactModel. It also counts invite successes and failures
 * reported by callers. getInstance initializes the model on first use.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreateChatModel {
    private InviteContactsModel contactsModel;
    private boolean initialized;
    private static volatile CreateChatModel instance;

    /**
     * Only recordFailure and recordSuccess change the counters; initialize does not reset them.
     */
    private int failureCount;
    private int successCount;

    private CreateChatModel() {
    }

    public static CreateChatModel getInstance() {
        if (instance == null) {
            synchronized (CreateChatModel.class) {
                if (instance == null) {
                    instance = new CreateChatModel();
                }
            }
        }
        instance.ensureInitialized();
        return instance;
    }

    public InviteContactsModel getContactsModel() {
        return contactsModel;
    }

    private static final String logTag = "UICreateChatModel";

    public void initialize() {
        if (initialized) {
            return;
        }

        Logger.info(logTag, "initialize()");
        initialized = true;
        contactsModel = InviteContactsModel.create();
        contactsModel.resetLists();
    }

    public int sendInvites() {
        if (contactsModel == null) {
            // Returns 500 when there is no model or contact list; otherwise 10000 after startChat,
            // whatever startChat does.
            return 500;
        }

        List<ContactItem<?>> contacts = contactsModel.getContacts();
        if (contacts == null) {
            return 500;
        }

        List<String> usernames = new ArrayList<>();
        List<String> displayNames = new ArrayList<>();
        for (ContactItem<?> contact : contacts) {
            if (contact == null) {
                continue;
            }

            String username = contact.getLabel();
            String displayName = contact.getSecondarySortKey();
            // A non-empty label goes to usernames; otherwise a non-empty secondary sort key goes
            // to displayNames; contacts with neither are left out.
            if (!TextUtils.isEmpty(username)) {
                usernames.add(username);
            } else if (!TextUtils.isEmpty(displayName)) {
                displayNames.add(displayName);
            }
        }

        UserContactModel.startChat(usernames, displayNames, null);
        return 10000;
    }

    public void inviteContacts() {
        if (contactsModel == null) {
            return;
        }

        List<ContactItem<?>> contacts = contactsModel.getContacts();
        if (contacts == null) {
            return;
        }

        Iterator<ContactItem<?>> itr = contacts.iterator();
        while (itr.hasNext()) {
            ContactItem<?> contact = itr.next();
            // Each contact with a non-empty label gets one invitation, and every entry, including
            // nulls and unlabeled ones, is removed from the list through the iterator.
            if (contact != null && !TextUtils.isEmpty(contact.getLabel())) {
                UserContactModel.getInstance().inviteUser(contact.getLabel(), "invite_contacts");
            }
            itr.remove();
        }
    }

    public void recordSuccess() {
        successCount++;
        Logger.verbose(logTag, "increaseSuccess(), Success: " + successCount);
    }

    public void recordFailure() {
        failureCount++;
        Logger.verbose(logTag, "increaseFailure(), failures: " + failureCount);
    }

    public boolean isAllSucceeded() {
        // Succeeds only when isReady holds and no failure has been recorded; successCount plays no
        // part.
        return isReady() && failureCount == 0;
    }

    public boolean isReady() {
        // True when the contacts model exists and is empty.
        return contactsModel != null && contactsModel.isEmpty();
    }

    private void ensureInitialized() {
        if (initialized) {
            return;
        }

        Logger.info(logTag, "Not initialized");
        initialize();
    }

}
