/*
 * Keeps one shared list of board categories, loaded from the BinderStore on first use and kept
 * sorted, and answers lookups by id, unique id and board. As the store's BoardEventListener it
 * turns most store callbacks into PageEvents posted on EventBus. It also updates the category list
 * and default category when pages are added, updated or removed. getInstance creates the instance
 * and initializes it unless the user is signed out, and release tears the store down so a later
 * getInstance loads it again. Observers added through addObserver are notified only from
 * setCurrentCategory.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.event.PageEvent;
import com.belrazo.binder.util.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;

public class CategoryManager implements BoardEventListener {
    private static final String logTag = CategoryManager.class.getSimpleName();
    private BinderStore manager;
    /**
     * Created in the constructor, so observers can be added before initialize runs; release
     * deletes every observer but keeps this object.
     */
    private EventNotifier observable;
    private boolean initialized;
    private List<ContactItem> categories;
    /**
     * Set from the selected category by initialize, addCategory and notifyCategoryChanged, and
     * cleared when a selected page is removed or on release; getDefaultCategory does not read it.
     */
    private ContactItem defaultCategory;
    /**
     * When non-null, getCurrentCategory returns this instead of the default category.
     */
    private ContactItem overrideCategory;
    /**
     * Written only by setCurrentCategory and read there to decide whether observers must be told.
     */
    private ContactItem currentCategory;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile CategoryManager instance;

    private CategoryManager() {
        observable = new EventNotifier();
    }

    /**
     * Does nothing until getInstance has created the instance, so removal before that is silently
     * skipped.
     */
    public static void removeObserver(Observer observer) {
        if (instance != null) {
            instance.observable.deleteObserver(observer);
        }
    }

    /**
     * Does nothing until getInstance has created the instance, so an observer added earlier is
     * never registered.
     */
    public static void addObserver(Observer observer) {
        if (instance != null) {
            instance.observable.addObserver(observer);
        }
    }

    public void addCategory(ContactItem contact) {
        if (contact == null) {
            return;
        }

        // Before initialize, or after release, categories is null and the contact is dropped
        // without any event.
        if (categories == null) {
            return;
        }

        if (contact.isSelected()) {
            defaultCategory = contact;
        }
        categories.add(contact);
        // Re-sorting after every insert keeps the list in comparator order, so callers that read
        // getCategories see the ranked order.
        Collections.sort(categories, categoryComparator);
        // Posts event 12 with the added contact as payload, after the list is already updated.
        PageEvent event = new PageEvent(12);
        event.setPayload(contact);
        EventBus.getInstance().post(event);
    }

    /**
     * Orders by rank: selected first, then marked, then the "Undefined category" entry, then all
     * others alphabetically by getCategory.
     */
    private Comparator<ContactItem> categoryComparator = new Comparator() {
        public int compareCategories(ContactItem contact1, ContactItem contact2) {
            // Only rank 3 compares names; equal lower ranks give 0, so the stable Collections.sort
            // keeps their insertion order. Example: selected (0) against marked (1) gives -1, so
            // the selected one comes first; "Beta" against "Alpha" both at rank 3 gives a positive
            // result, so "Alpha" comes first.
            if (categoryRank(contact1) == 3 && categoryRank(contact2) == 3) {
                return contact1.getCategory().compareTo(contact2.getCategory());
            } else {
                return categoryRank(contact1) - categoryRank(contact2);
            }
        }

        public int categoryRank(ContactItem contact) {
            // The checks run in this order, so an item that is both selected and marked gets rank
            // 0.
            if (contact.isSelected()) {
                return 0;
            } else if (contact.isMarked()) {
                return 1;
            } else if (contact.getCategory().equals("Undefined category")) {
                return 2;
            } else {
                return 3;
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareCategories((ContactItem) lhs, (ContactItem) rhs);
        }
    };

    public static CategoryManager getInstance() {
        if (instance == null) {
            synchronized (CategoryManager.class) {
                if (instance == null) {
                    instance = new CategoryManager();
                }
            }
        }
        // Runs on every call and outside the lock, so a call after release or after signing in
        // loads the store again.
        instance.ensureInitialized();
        return instance;
    }

    public void setCurrentCategory(ContactItem item) {
        // Observers are notified when the new item is null, when there was no current item, or
        // when the contact ids differ. Example: replacing id 7 with another object of id 7 updates
        // the reference but sends no notification.
        boolean categoryChanged = false;
        if (item == null) {
            categoryChanged = true;
        } else if (currentCategory == null) {
            categoryChanged = true;
        } else if (item.getContactId() != currentCategory.getContactId()) {
            categoryChanged = true;
        }

        currentCategory = item;
        if (categoryChanged) {
            observable.notifyChanged(item);
        }
    }

    /**
     * Get the binder store
     *
     * @return The binder store, or null if not initialized.
     */
    public BinderStore getManager() {
        // Also null while signed out, because ensureInitialized skips initialize then.
        if (!initialized) {
            Logger.error(logTag, "Not initialized");
            return null;
        }

        return manager;
    }

    public int declineInvitation(String boardId) {
        // Returns 500 without a store, otherwise whatever leaveBoard returns.
        if (manager == null) {
            return 500;
        } else {
            return manager.leaveBoard(boardId);
        }
    }

    public int acceptInvitation(String boardId) {
        // Returns 500 without a store, otherwise whatever joinBoard returns.
        if (manager == null) {
            return 500;
        } else {
            return manager.joinBoard(boardId);
        }
    }

    public ContactItem findCategoryOf(BoardItem3 item) {
        if (item == null || manager == null) {
            return null;
        }

        // The group is looked up in the store by the board's getVersion value, not by a search of
        // the cached categories.
        return manager.getGroupById(item.getVersion());
    }

    /**
     * Check whether the specified item is in the category
     *
     * @param item     The binder item
     * @param category The category
     * @return True, it is in the category. Otherwise, false.
     */
    public boolean matchesCategory(BoardItem3 item, ContactItem category) {
        if (manager == null || category == null) {
            return false;
        }

        // A board with no group matches only a category whose hasNoId is true.
        ContactItem item_category = manager.getGroupOf(item);
        // Get the category of the current binder item, either not found or it matches the specified category.
        boolean isMatched = (item_category == null && category.hasNoId()) || (item_category != null && item_category.getContactId() == category.getContactId());
        return isMatched;
    }

    /**
     * Get the category of the specified category id
     *
     * @param categoryId The id of the category
     * @return The category
     */
    public ContactItem findCategoryById(long categoryId) {
        // Linear scan that returns the first category with this contact id; null when the list is
        // not loaded or nothing matches.
        if (categories == null) {
            return null;
        }
        for (ContactItem item : categories) {
            if (item != null && item.getContactId() == categoryId) {
                return item;
            }
        }

        return null;
    }

    /**
     * Get category item by category unique id
     * @param uniqueID The unique ID of the category
     * @return The category item
     */
    public ContactItem getCategoryByUniqueId(String uniqueID) {
        // uniqueID must not be null, because equals is called on it.
        if (categories == null) {
            Logger.warn(logTag, "getCategoryByUniqueID(), categories is null");
            return null;
        }

        for (ContactItem item : categories) {
            if (item != null) {
                // A marked category is matched by its label. A selected or unmarked one is matched
                // by its contact id as a decimal string; for example, id 42 matches "42".
                if (item.isMarked() && uniqueID.equals(item.getLabel())) {
                    return item;
                } else if ((item.isSelected() || !item.isMarked())
                        && uniqueID.equals(String.valueOf(item.getContactId()))) {
                    return item;
                }
            }
        }

        Logger.warn(logTag, String.format("getCategoryByUniqueID(), cannot find the category <%s>", uniqueID));
        return null;
    }

    /**
     * Get the category list.
     *
     * @return List of the Category
     */
    public List<ContactItem> getCategories() {
        // Returns the same list this manager sorts and edits, or null before initialize and after
        // release.
        return categories;
    }

    /**
     * @return The default category
     */
    public ContactItem getDefaultCategory() {
        // Picks the first category in sorted order whose hasNoId is true, not the defaultCategory
        // field.
        List<ContactItem> categories = getCategories();
        if (categories != null) {
            for (ContactItem category : categories) {
                if (category.hasNoId()) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * Initialize the manager and load the categories from the binder store.
     */
    public void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;
        manager = ApplicationDelegate.getClient().getBinderStore();
        // From here, store callbacks arrive in the BoardEventListener methods below.
        manager.setListener(this);
        // addCategory and removeCategory later change this same list in place.
        categories = manager.getGroups();
        if (categories != null) {
            // The first selected category becomes the default; null entries are skipped.
            for (ContactItem category : categories) {
                if (category != null && category.isSelected()) {
                    defaultCategory = category;
                    break;
                }
            }
        }
    }

    /**
     * Release the binder store and clear the categories.
     */
    public void release() {
        if (manager != null) {
            // Cleaning up the store and dropping it makes getManager return null and the
            // invitation and lookup methods fall back to 500, null or false.
            manager.cleanup();
            manager = null;
        }

        initialized = false;

        // Observers are removed, so views must add themselves again after the next initialize.
        observable.deleteObservers();

        defaultCategory = null;
        categories = null;
    }

    private void ensureInitialized() {
        if (initialized) {
            return;
        }

        // While signed out the manager stays uninitialized, so getManager returns null and
        // categories stays null.
        if (ApplicationDelegate.isSignedOut()) {
            return;
        }

        Logger.info(logTag, "Not initialized");
        initialize();
    }

    /**************************************************************************
     * BoardEventListener
     *************************************************************************/
    @Override
    public void onBoardCreated(BoardItem3 item) {
        // Each board callback reposts its data on EventBus as a PageEvent with a fixed code, and
        // carries the board as payload.
        PageEvent event = new PageEvent(4);
        event.setPayload(item);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardUpdated(BoardItem3 item) {
        PageEvent event = new PageEvent(5);
        event.setPayload(item);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardDeleted(BoardItem3 item) {
        PageEvent event = new PageEvent(6);
        event.setPayload(item);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onPageAdded(ContactItem page) {
        addCategory(page);
    }

    @Override
    public void onPageUpdated(ContactItem page) {
        notifyCategoryChanged(page);
    }

    private void notifyCategoryChanged(ContactItem category) {
        if (category == null) {
            return;
        }

        // An updated page that is now selected becomes the default. A page that is no longer
        // selected does not clear an existing default.
        if (category.isSelected() && category != defaultCategory) {
            defaultCategory = category;
        }

        PageEvent event = new PageEvent(13);
        event.setPayload(category);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onPageRemoved(ContactItem page) {
        removeCategory(page);
    }

    private void removeCategory(ContactItem page) {
        if (page == null) {
            return;
        }

        // Removing the selected category leaves no default until another selected category is
        // added or updated.
        if (page.isSelected()) {
            defaultCategory = null;
        }

        if (categories != null) {
            // Removal uses equals, so a page that is not in the list leaves it unchanged, but
            // event 14 is still posted.
            categories.remove(page);
        }

        PageEvent event = new PageEvent(14);
        event.setPayload(page);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardRequestSuccess() {
        PageEvent event = new PageEvent(2);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardRequestFailed(int error, String errorMsg) {
        // Failure callbacks put the error code in flags and the message in tag so subscribers can
        // read both.
        PageEvent event = new PageEvent(3);
        event.setFlags(error);
        event.setTag(errorMsg);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardsLoaded() {
        PageEvent event = new PageEvent(7);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardsReceived(List<BoardItem3> items, String lastKey) {
    }

    @Override
    public void onBoardListFailed(int error, String errorMsg) {
        PageEvent event = new PageEvent(8);
        event.setFlags(error);
        event.setTag(errorMsg);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onPageSelected(ContactItem page) {
        PageEvent event = new PageEvent(9);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onSelectPageFailed(int error, String errorMsg) {
        PageEvent event = new PageEvent(10);
        event.setFlags(error);
        event.setTag(errorMsg);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onPageAddedToBoard(BoardItem3 item, ContactItem category) {

    }

    @Override
    public void onPageMovedInBoard(BoardItem3 item, ContactItem category) {
    }

    @Override
    public void onPageDeletedFromBoard(BoardItem3 item, ContactItem category) {
    }

    @Override
    public void onBoardNotFound(int error, String errorMsg, String id) {
    }

    @Override
    public void onBoardOpened(BoardItem3 item) {
        PageEvent event = new PageEvent(11);
        event.setPayload(item);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onOpenBoardFailed(int error, String errorMsg) {
        PageEvent event = new PageEvent(16);
        event.setFlags(error);
        event.setTag(errorMsg);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardRenamed(BoardItem3 item, String name) {
        PageEvent event = new PageEvent(17);
        event.setLabel(name);
        event.setPayload(item);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onRenameBoardFailed(int error, String errorMsg, String name) {
        PageEvent event = new PageEvent(18);
        event.setLabel(name);
        event.setFlags(error);
        event.setTag(errorMsg);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardMoved(BoardItem3 item) {
        PageEvent event = new PageEvent(0);
        event.setPayload(item);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onShareBoardFailed(int error, String errorMsg) {
        PageEvent event = new PageEvent(1);
        // Here, unlike the other failure callbacks, the error code travels as the payload and the
        // message is not posted.
        event.setPayload(error);
        EventBus.getInstance().post(event);
    }

    public ContactItem getCurrentCategory() {
        // An override set through setOverrideCategory takes precedence; otherwise the first
        // hasNoId category from getDefaultCategory is used.
        if (overrideCategory == null) {
            return getDefaultCategory();
        } else {
            return overrideCategory;
        }
    }

    public void setOverrideCategory(ContactItem category) {
        overrideCategory = category;
    }

    /**
     * Remove the category item from binder cache.
     */
    public void deleteCategory(ContactItem category) {
        if (manager == null) {
            return;
        }
        manager.deleteGroup(category);
    }

    public void addBinderToCategory(ContactItem category, String categoryName) {
        if (manager == null) {
            return;
        }
        // Forwards to the store's renameGroup with the given string.
        manager.renameGroup(category, categoryName);
    }

    public void addBinderToCategoryById(long categoryId, String binderId) {
        if (manager == null) {
            return;
        }
        // An unknown id does nothing, since findCategoryById returns null.
        ContactItem group = findCategoryById(categoryId);
        if (group != null) {
            addBinderToCategory(group, binderId);
        }
    }

    public BoardItem3 findBinderById(String binderId) {
        if (manager == null) {
            return null;
        }

        // A null or empty id returns null before the store's list is fetched.
        if (TextUtils.isEmpty(binderId)) {
            return null;
        }

        List<BoardItem3> items = manager.getAllItems();
        if (items != null) {
            Iterator<BoardItem3> psItr = items.iterator();
            while (psItr.hasNext()) {
                BoardItem3 item = psItr.next();
                // Linear scan that returns the first board whose getBoardKey equals the id.
                if (binderId.equals(item.getBoardKey())) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * @param item The binder item.
     */
    public void acceptInvitation(BoardItem3 item) {
        if (manager == null) {
            return;
        }
        manager.acceptInvitation(item);
    }

    public void shareBinderWithMembers(BoardItem3 item, final List<String> existingMembers, List<String> invitees) {
        if (item == null) {
            return;
        }

        // Invites with read-write access; without a store nothing happens and nothing is reported.
        if (manager != null) {
            manager.inviteMembers(item, BinderTypes.BoardAccess.BOARD_READ_WRITE, existingMembers, invitees, false, null);
        }
    }
}
