/*
 * Gathers the inputs for a new board: name, description, create mode, category, owner and selected
 * contacts. createBinder asks the BinderStore, reached through CategoryManager, to create the
 * board. assignCategory, applyDescription and inviteMembers then each take the created BoardItem3
 * and apply their part of the collected input. getInstance creates the instance and initializes it
 * when needed, and cleanup returns it to the uninitialized state.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.UserState;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to create binder model
 */
public class CreateBinderModel {
    private String binderName;
    private String binderDescription;
    private int createMode = 0;
    private InviteContactsModel contactsModel;

    public interface CreateBinderListener {

    }

    private CreateBinderListener callback;

    private BinderGroup owner;
    private boolean ownerInvited;

    /**
     * Written only by setSelectedCategory; getCategory falls back to CategoryManager's default
     * while it is null.
     */
    private com.belrazo.binder.board.ContactItem selectedCategory;
    private boolean initialized;
    private static volatile CreateBinderModel instance;

    private CreateBinderModel() {
    }

    public static CreateBinderModel getInstance() {
        if (instance == null) {
            synchronized (CreateBinderModel.class) {
                if (instance == null) {
                    instance = new CreateBinderModel();
                }
            }
        }
        // Runs on every call, so a call after cleanup creates a fresh contacts model and clears
        // name and description.
        instance.ensureInitialized();
        return instance;
    }

    public InviteContactsModel getContactsModel() {
        return contactsModel;
    }

    private static final String logTag = "UICreateBinderModel";

    public void initialize() {
        if (initialized) {
            Logger.info(logTag, "initialize(), already been initialized");
            return;
        }

        Logger.info(logTag, "initialize()");
        // The flag is set before fields are reset, so a repeat call keeps the current name,
        // contacts and selections.
        initialized = true;
        binderName = null;
        binderDescription = null;
        ownerInvited = false;
        forceRefresh = false;
        contactsModel = InviteContactsModel.create();
        contactsModel.resetLists();
    }

    /**
     * Cleanup the objects in model
     */
    public void cleanup() {
        Logger.info(logTag, "cleanup()");

        // After cleanup, getContactsModel returns null until getInstance initializes again;
        // selectedCategory, owner and createMode keep their values.
        initialized = false;
        if (contactsModel != null) {
            contactsModel.clearSelected();
            contactsModel.clearPending();
            contactsModel = null;
        }
        binderName = null;
        binderDescription = null;
    }

    /**
     * Set the create mode
     *
     * @param mode The create mode.
     */
    public void setCreateMode(int mode) {
        createMode = mode;
    }

    /**
     * Create binder
     *
     * @param callback The listener kept by the model.
     */
    public int createBinder(CreateBinderListener callback) {
        // Returns 500 without a name, when the user is not online, or when CategoryManager has no
        // store; otherwise it returns the store's result.
        if (binderName == null) {
            return 500;
        }

        if (ApplicationDelegate.getClient().getUserState() != UserState.USER_STATE_ONLINE) {
            return 500;
        }

        // The listener is stored before the store check, so it is replaced even when creation
        // returns 500.
        this.callback = callback;
        BinderStore manager = CategoryManager.getInstance().getManager();
        if (manager == null) {
            return 500;
        }
        int ret;
        // Mode 1 uses createHiddenBoard. Every other mode uses createBoard with the fixed tag.
        if (createMode == 1) {
            ret = manager.createHiddenBoard(binderName);
        } else {
            ret = manager.createBoard(binderName, "com.belrazo.binder.createBinder");
        }
        return ret;
    }

    public void assignCategory(BoardItem3 item) {
        // Without a selected category the board stays where the store put it; getCategory's
        // default fallback is not used here.
        if (selectedCategory != null) {
            BinderStore manager = CategoryManager.getInstance().getManager();
            if (manager != null) {
                manager.moveItem(item, selectedCategory);
            }
        }
    }

    public void applyDescription(BoardItem3 item) {
        // A null or empty description skips the upload.
        if (!TextUtils.isEmpty(binderDescription)) {
            BinderStore manager = CategoryManager.getInstance().getManager();
            if (manager != null) {
                manager.uploadBoardCover(item, binderDescription);
            }
        }
    }

    public boolean isReady() {
        return contactsModel != null && !contactsModel.isEmpty();
    }

    public void inviteMembers(BoardItem3 item, boolean ownerInvolved) {
        if (contactsModel != null) {
            List<ContactItem<?>> items = contactsModel.getContacts();
            if (items != null) {
                List<String> selectedEmails = new ArrayList<>();
                List<String> selectedDescs = new ArrayList<>();
                List<BinderGroup> groups = new ArrayList<>();
                // Null and primary contacts are skipped. Group items go to the team list, others
                // go to the email list by label or, without a label, to the description list;
                // contacts with neither are dropped.
                for (ContactItem<?> contact : items) {
                    if (contact == null) {
                        continue;
                    }

                    if (contact.isPrimary()) {
                        continue;
                    }

                    String email = contact.getLabel();
                    String desc = contact.getSecondarySortKey();
                    if (contact.isGroupItem()) {
                        groups.add((BinderGroup) contact.getData());
                    } else if (!TextUtils.isEmpty(email)) {
                        selectedEmails.add(email);
                    } else if (!TextUtils.isEmpty(desc)) {
                        selectedDescs.add(desc);
                    }
                }

                // The owner's team is added unless a selected team has the same group id. Example:
                // teams A and B with owner B sends A and B once; with owner C it sends A, B and C.
                if (ownerInvolved && owner != null) {
                    boolean added = false;
                    for (BinderGroup group : groups) {
                        if (group.getGroupId().equals(owner.getGroupId())) {
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        groups.add(owner);
                    }
                }

                BinderStore manager = CategoryManager.getInstance().getManager();
                if (manager != null) {
                    manager.inviteMembersAndTeams(item, BinderTypes.BoardAccess.BOARD_READ_WRITE, selectedEmails, selectedDescs, groups, false, null);
                }
            }
            // Selections are cleared whenever a contacts model exists, even if the store was
            // missing or the contact list was null.
            contactsModel.clearSelected();
        }
    }

    public String getMemberSummary() {
       // Joins sort names with ", " and skips empty ones. The count check runs after a name is
       // added, so at most four names appear: A, B, C, D, E gives "A, B, C, D". Returns an empty
       // string when there are none.
       String summary = "";
        if (contactsModel != null) {
            List<ContactItem<?>> contacts = contactsModel.getContacts();
            if (contacts != null) {
                int count = 0;
                for (ContactItem<?> contact : contacts) {
                    if (contact != null) {
                        String memberName = contact.getSortName();
                        if (!TextUtils.isEmpty(memberName)) {
                            if (TextUtils.isEmpty(summary)) {
                                summary = String.format("%s", memberName);
                            } else {
                                summary = String.format("%s, %s", summary, memberName);
                            }

                            count ++;
                            if (count > 3) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return  summary;
    }

    public void setBinderName(String name) {
        binderName = name;
    }

    public void setBinderDescription(String description) {
        binderDescription = description;
    }

    public void setOwner(BinderGroup owner) {
        this.owner = owner;
    }

    public BinderGroup getOwner() {
        return owner;
    }

    public com.belrazo.binder.board.ContactItem getCategory() {
        if (selectedCategory == null) {
            // Without an explicit selection this reports CategoryManager's first hasNoId category.
            return CategoryManager.getInstance().getDefaultCategory();
        } else {
            return selectedCategory;
        }
    }

    public void setSelectedCategory(com.belrazo.binder.board.ContactItem category) {
        selectedCategory = category;
    }

    private boolean forceRefresh;

    private void ensureInitialized() {
        if (initialized) {
            return;
        }

        Logger.info(logTag, "Not initialized");
        initialize();
    }


}
