/*
 * Holds the state for setting up a meet: a contacts model, a board and members added before the
 * meet starts. The constructor initializes, so getInstance always hands out a model that has a
 * contacts model. release marks the instance uninitialized, cleans it and drops it, so the next
 * getInstance builds a new one. Observers register on the contacts model, not on this Observable.
 */
package com.belrazo.binder.board;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import com.belrazo.binder.util.Logger;

/**
 * Class to create meet model
 */
public class CreateMeetModel extends Observable {
    private List<PageItem> pendingMembers;
    private InviteContactsModel contactsModel;
    private BoardItem3 binder;
    private boolean initialized;

    private static volatile CreateMeetModel instance;
    private static final String logTag = CreateMeetModel.class.getSimpleName();

    private CreateMeetModel() {
        Logger.warn(logTag, "UICreateMeetModel this" + this);
        initialize();
    }

    public static void release() {
        if (instance != null) {
            // The flag is cleared before cleanup so the old instance would run initialize again if
            // it were still held.
            instance.setInitialized(false);
            instance.cleanup();
        }
        instance = null;
    }

    public static CreateMeetModel getInstance() {
        if (instance == null) {
            instance = new CreateMeetModel();
        }
        return instance;
    }

    /**
     * Initialize the object
     */
    public void initialize() {
        if (initialized) {
            return;
        }
        setInitialized(true);

        contactsModel = InviteContactsModel.create();
        contactsModel.resetLists();
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Cleanup the objects in model
     */
    public void cleanup() {
        Logger.warn(logTag, "UICreateMeetModel cleanup this=" + this);
        // Pending members, the board and the selections are cleared, but the contacts model object
        // is kept, so registered observers stay attached.
        if (pendingMembers != null) {
            pendingMembers.clear();
        }
        binder = null;
        if (contactsModel != null) {
            contactsModel.clearSelected();
        }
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
     * Set binder for meet
     */
    public void setBinder(BoardItem3 binderItem) {
        binder = binderItem;
    }

    /**
     * Get selected contacts
     */
    public List<com.belrazo.binder.contacts.ContactItem<?>> getContacts() {
        // Returns null only when there is no contacts model; otherwise it returns whatever the
        // model returns.
        if (contactsModel == null) {
            return null;
        } else {
            return contactsModel.getContacts();
        }
    }

    public void addMembers(List<PageItem> members) {
        // The list is created on first use; members must not be null, because addAll throws on a
        // null collection.
        if (pendingMembers == null) {
            pendingMembers = new ArrayList<>();
        }

        pendingMembers.addAll(members);
    }

    public void registerListener(Observer l) {
        // Observers are attached to the contacts model, so a model created later by initialize
        // does not carry them.
        if (contactsModel != null) {
            contactsModel.addObserver(l);
        }
    }

    public void unregisterListener(Observer l) {
        if (contactsModel != null) {
            contactsModel.deleteObserver(l);
        }
    }
}
