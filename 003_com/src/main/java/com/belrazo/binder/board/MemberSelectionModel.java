/*
 * Holds one lazily created contacts model for picking members and returns the selected names from
 * it.
 */
package com.belrazo.binder.board;

import java.util.List;

public class MemberSelectionModel {
    private boolean initialized;
    private InviteContactsModel contactsModel;
    private static volatile MemberSelectionModel instance;

    private MemberSelectionModel() {
    }

    public static MemberSelectionModel getInstance() {
        if (instance == null) {
            synchronized (MemberSelectionModel.class) {
                if (instance == null) {
                    instance = new MemberSelectionModel();
                }
            }
        }
        // Unlike the other models, getInstance does not initialize; the contacts model is created
        // on the first getContactsModel or initialize call.
        return instance;
    }

    public InviteContactsModel getContactsModel() {
        if (!initialized) {
            initialize();
        }
        return contactsModel;
    }

    public void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        contactsModel = InviteContactsModel.create();
        contactsModel.resetLists();
    }

    public List<String> getMemberIds() {
        // Returns null until the model is initialized, then the model's selected names.
        if (contactsModel == null) {
            return null;
        }
        return contactsModel.getSelectedNames();
    }
}
