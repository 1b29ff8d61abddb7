/*
 * Keeps one shared model of contacts and team groups on top of the client's BinderListModel, and
 * passes that repository's callbacks on to the rest of the app. getInstance creates the instance
 * and, unless the app is signed out, runs initialize lazily: initialize builds the contact and
 * group lists and registers this object as the repository's listener, and cleanup undoes all of
 * that. Most ModelListener callbacks wrap their arguments in a UserEvent with a numeric type and
 * post it on the EventBus, and some update the contacts or groupItems list first. The added,
 * removed and updated member callbacks do nothing while enabled is false, and they change the
 * contact list while holding lock. Changes to the selected contact and the current group are
 * announced through java.util.Observable instead.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.UserState;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public class UserContactModel extends Observable implements ModelListener {
        private static final String TAG = "UIUserContactModel";
        /**
         * Null before initialize and after cleanup. Most methods check for null and return null,
         * an empty list or nothing. startChat throws instead, and the count methods use this field
         * without any check.
         */
        private BinderListModel repository;
        private static volatile UserContactModel instance = null; //单例
        private ContactItem<?> selectedContact;   // selected contact
        private UserProfile currentGroup;
        private boolean enabled;
        private boolean loading;
        /**
         * Created by initialize and set to null by cleanup. It holds ContactItem wrappers around
         * ContactProfile objects, and findContact matches these wrappers to profiles by reference.
         */
        private List<ContactItem<?>> contacts;
        private List<ContactItem<?>> groupItems;       // team groups
        /**
         * Guards contacts in the member callbacks, clearSelections and findContact. Java monitors
         * are reentrant, so findContact can take this lock again while a caller such as
         * onMemberAdded already holds it.
         */
        private Object lock;
        /**
         * Volatile so that the check in ensureInitialized sees a value written on another thread.
         * getInstance can reach that check from any thread.
         */
        private volatile boolean initialized;

        /**
         * Stored by setUserKey. getUnreadCount reads it and passes it to countUsers.
         */
        private String userKey;
        /**
         * Sent as the payload by onRefreshed and onMemberError, and each of them then resets it to
         * null.
         */
        private ContactProfile pendingContact;

        private UserContactModel() {
            this.lock = new Object();
        }


        /**
         * Double-checked locking. The volatile instance field makes a thread that skips the
         * synchronized block see a fully constructed object. ensureInitialized runs on every call,
         * so a getInstance after cleanup builds the lists and repository again, unless the app is
         * signed out.
         */
        public static UserContactModel getInstance() {
            if (instance == null) {
                synchronized (UserContactModel.class) {
                    if (instance == null) {
                        instance = new UserContactModel();
                    }
                }
            }
            instance.ensureInitialized();
            return instance;
        }


        /**
         * Registering this object as a listener is what routes the repository's callbacks into the
         * handlers below. Only initialize calls this method.
         */
        private void initRepository() {
            repository = ApplicationDelegate.getClient().getBinderListModel();
            repository.addListener(this);
        }


        public BinderListModel getRepository() {
            return repository;
        }

        public ContactItem<?> getSelectedContact() {
            return selectedContact;
        }

        // set the selected contact and notify observers
        public void setSelectedContact(ContactItem<?> contact) {
            selectedContact = contact;
            // Observable notifies observers only when its changed flag is set, so setChanged must
            // come before notifyObservers. Observers receive the new contact, which may be null,
            // as the argument.
            setChanged();
            notifyObservers(contact);
        }

        public UserProfile getCurrentGroup() {
            return currentGroup;
        }

        public void setCurrentGroup(UserProfile currentGroup) {
            this.currentGroup = currentGroup;
            // Same pattern as setSelectedContact. Without setChanged, the notifyObservers call
            // would do nothing.
            setChanged();
            notifyObservers(this.currentGroup);
        }


        /**
         * Rebuilds groupItems from the repository's groups and skips null entries. If the
         * repository is null, the list ends up empty. groupItems must already exist, which means
         * initialize has to have run.
         */
        public void loadTeamGroups(){
            groupItems.clear();
            List<BinderGroup> groups = getTeamGroupList();
            if (groups != null) {
                for (BinderGroup contactGroup : groups) {
                    if (contactGroup == null) {
                        continue;
                    }
                    groupItems.add(new ContactItem<BinderGroup>(contactGroup));
                }
            }
        }
        /**
         * Adds a wrapper only when no existing item's data equals the group. The cast assumes
         * every entry in groupItems wraps a BinderGroup, which holds for items added here and by
         * loadTeamGroups. Nothing happens when group or groupItems is null.
         */
        public void addTeamGroup(BinderGroup group){
            if(group!=null){
                if(groupItems!=null){
                    boolean found = false;
                    for (Iterator<ContactItem<?>> it = groupItems.iterator(); it.hasNext();) {
                        ContactItem<BinderGroup> item = (ContactItem<BinderGroup>) it.next();
                        if(item.getData().equals(group)){
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        groupItems.add(new ContactItem<>(group));
                    }
                }
            }
        }
        public void removeTeamGroup(BinderGroup group){
            if(group!=null){
                if(groupItems!=null){
                    for (ContactItem<?> item : groupItems) {
                        if(item.getData().equals(group)){
                            // The break right after remove is needed. Continuing a for-each loop
                            // over a list that has just been modified would throw
                            // ConcurrentModificationException.
                            groupItems.remove(item);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Wraps each repository member that has no item yet and leaves existing items untouched.
         * If the same profile object appears twice in the repository list, the second pass finds
         * the item created on the first pass and skips it.
         */
        public void addMissingContacts(){
            List<ContactProfile> mMembers = getContactList();
            if (mMembers != null) {
                for (ContactProfile nui : mMembers) {
                    if (nui == null) {
                        continue;
                    }
                    if (findContact(nui) != null) {
                        continue;    // already exist
                    }
                    createContactInfo(nui);
                }
            }
        }

        /**
         * Idempotent. A second call only logs. initialized is set before the lists and repository
         * are created.
         */
        public void initialize() {
            if (initialized) {
                Logger.info(TAG, "initialize(), already been initialized");
                return;
            }
            Logger.info(TAG, "initialize()");
            initialized = true;
            contacts = new ArrayList<>();
            groupItems = new ArrayList<>();
            initRepository();
        }

        /**
         * Releases the repository and both lists and resets all flags. The next getInstance call
         * can initialize again because initialized becomes false here.
         */
        public void cleanup() {
            Logger.info(TAG, "cleanup()");
            selectedContact = null;
            currentGroup = null;
            if (repository != null) {
                repository.cleanup();
                repository = null;
            }

            if (contacts != null) {
                contacts.clear();
                contacts = null;
            }

            if(groupItems!=null){
                groupItems.clear();
                groupItems = null;
            }

            setEnabled(false);
            setLoading(false);
            this.initialized = false;
        }

        /**
         * A null or empty key is ignored. Otherwise the key is passed to the repository's
         * lookupEmail.
         */
        public void search(String key) {
            if (TextUtils.isEmpty(key)) {
                return;
            }
            if (repository != null) {
                repository.lookupEmail(key);
            }
        }

        /**
         * Static helper that needs getInstance to have set up the repository, and throws
         * IllegalStateException otherwise. It either reuses a matching binder or asks the
         * repository to create a conversation, and it returns an int in both cases.
         */
        public static int startChat(List<String> emails, List<String> userIds,String msg) {
            if (instance == null || instance.repository == null) {
                throw new IllegalStateException("model not initialized");
            }

            String accountEmail = UserProfileModel.getInstance().getAccountEmail();
            String accountId = UserProfileModel.getInstance().getCurrentUserId();
            // The current account is added to the member lists. Its email is used when present,
            // and its user id only when there is no email. When the caller passes a non-null list,
            // that list itself gets the extra entry.
            if(!TextUtils.isEmpty(accountEmail)){
                if (emails == null) {
                    emails = new ArrayList<>();
                }
                emails.add(accountEmail);
            }else if(!TextUtils.isEmpty(accountId)){
                if (userIds == null) {
                    userIds = new ArrayList<>();
                }
                userIds.add(accountId);
            }

            // reuse an existing binder with the same members
            List<BoardItem3> binders = instance.repository.findBoardsByEmails(emails,userIds);
            // If a binder with these members already exists, the first match is reused.
            // onBinderRenamed posts event 20 carrying msg, and the fixed value 10000 is returned
            // without calling createConversation.
            if(binders!=null&&!binders.isEmpty()){
                BoardItem3 targetBinder= binders.get(0);
                instance.onBinderRenamed(targetBinder,msg);
                return 10000;
            }
            return instance.repository.createConversation(emails,userIds,null,msg);
        }

        public BoardItem3 getUserById(String boardId) {
            if (repository == null) {
                return null;
            }
            return repository.getBinderById(boardId);
        }

        /**
         * Returns a new list built from the repository's binders, so callers can add to it or
         * remove from it without touching the repository's list.
         */
        public List<BoardItem3> getAllUsers() {
            if (repository == null) {
                return new ArrayList<>();
            }
            List<BoardItem3> users = new ArrayList<>();
            List<BoardItem3> result = repository.getBinders();
            for(BoardItem3 user:result){
                users.add(user);
            }
            return users;
        }

        /**
         * Keeps only binders the user may write to. Null and session-active binders are always
         * dropped, templates are dropped when exculdeBlank is true, and the binder whose key
         * equals excludId is dropped when exculdeNewer is true. For example, with exculdeNewer
         * true and excludId "b1", the binder keyed "b1" is skipped. A binder whose role is neither
         * BOARD_READ_WRITE nor BOARD_OWNER is also skipped.
         */
        public List<BoardItem3> getSelectableUsers(boolean exculdeBlank,boolean exculdeNewer,String excludId) {
            if (repository == null) {
                return new ArrayList<>();
            }
            List<BoardItem3> users = new ArrayList<>();
            List<BoardItem3> result = repository.getBinders();
            for(BoardItem3 user:result){
                if(user==null||user.isSessionActive()){
                    continue;
                }
                if(exculdeBlank&&user.isTemplate()){
                    continue;
                }
                if(exculdeNewer&& TextUtils.equals(excludId,user.getBoardKey())){
                    continue;
                }
                BinderTypes.BoardAccess role = user.getUserRole();
                boolean isValidBinder = role == BinderTypes.BoardAccess.BOARD_READ_WRITE
                        || role == BinderTypes.BoardAccess.BOARD_OWNER;
                if(!isValidBinder){
                    continue;
                }
                users.add(user);
            }
            return users;
        }

    /**
     * Compares name against each binder's board key and returns the first match. Returns null when
     * nothing matches, including when the repository is null, because getAllUsers is then empty.
     */
    public BoardItem3 findUserByName(String name) {
            List<BoardItem3> users = getAllUsers();
            for (BoardItem3 binderItem : users) {
                if (TextUtils.equals(name, binderItem.getBoardKey())) {
                    return binderItem;
                }
            }
            return null;
        }

    public List<BoardItem3> queryUsers(String query) {
            if (repository == null) {
                return new ArrayList<>();
            }
            return repository.findBinders(query);
        }

        @Override
        public void onBinderAdded(BoardItem3 binderItem) {
            UserEvent event = new UserEvent(0);
            event.setPayload(binderItem);
            EventBus.getInstance().post(event);
        }

        @Override
        public void onBinderRemoved(BoardItem3 binderItem) {
            UserEvent event = new UserEvent(1);
            event.setPayload(binderItem);
            EventBus.getInstance().post(event);
        }

        @Override
        public void onBinderUpdated(BoardItem3 binderItem) {
            UserEvent event = new UserEvent(2);
            event.setPayload(binderItem);
            EventBus.getInstance().post(event);
        }

        /**
         * Unlike the added, removed and updated member callbacks, this one is not gated by
         * enabled. It creates and stores an item for an unknown contact before posting event 7
         * with the status as its label.
         */
        @Override
        public void onMemberStatusChanged(ContactProfile contact, String status) {
            ContactItem<?> item = findContact(contact);
            if (item == null) {
                item = createContactInfo(contact);
            }
            UserEvent event = new UserEvent(7);
            event.setPayload(item);
            event.setLabel(status);
            EventBus.getInstance().post(event);
        }

        @Override
        public void onContactDeleted(ContactProfile result) {

        }

        @Override
        public void onMemberActionFailed(int result, String action, String detail) {
            // The failure code goes in flags, the action in tag and the detail text in label.
            UserEvent event = new UserEvent(8);
            event.setFlags(result);
            event.setTag(action);
            event.setLabel(detail);
            EventBus.getInstance().post(event);
        }

        @Override
        public void onBinderError(int error, String message) {

        }

        @Override
        public void onMemberRestored(ContactProfile result) {

        }

        @Override
        public void onRefreshError(int result, String message) {

        }

        @Override
        public void onBinderRenamed(BoardItem3 user,String message) {
                // startChat also calls this method to report that an existing binder was reused.
                UserEvent event = new UserEvent(20);
                event.setPayload(user);
                event.setLabel(message);
                EventBus.getInstance().post(event);
        }

        @Override
        public void onBinderActionError(int result, String userKey, String msg) {
            UserEvent event = new UserEvent(21);
            event.setFlags(result);
            event.setTag(userKey);
            event.setLabel(msg);
            EventBus.getInstance().post(event);
        }

        @Override
        public void onRefreshFailed() {

        }

        @Override
        public void onLoadError(int result, String message) {

        }

        @Override
        public void onBinderSelected(BoardItem3 user) {
            UserEvent event = new UserEvent(3);
            event.setPayload(user);
            EventBus.getInstance().post(event);
        }


        public List<ContactProfile> getContactList() {
            if (repository == null) {
                return null;
            }
            return repository.getMembers();
        }


        public List<BinderGroup> getTeamGroupList() {
            if (repository == null) {
                return null;
            }
            return repository.getGroups();
        }

        public List<ContactItem<?>> getContacts() {
            return contacts;
        }

        public List<ContactItem<?>> getTeamGroups() {
            return groupItems;
        }

        /**
         * Wraps a profile, uses its email as the custom name, sets kind 3, assigns an index group
         * from the first character of the item's name, and appends the item to contacts.
         */
        private ContactItem<ContactProfile> createContactInfo(ContactProfile nuiContact) {
            Logger.debug(TAG, "createContactInfo(), contact = " + nuiContact.getEmailAddress());
            ContactItem<ContactProfile> contactInfo = new ContactItem<ContactProfile>(nuiContact);
            String name = nuiContact.getEmailAddress();
            contactInfo.setCustomName(name);
            contactInfo.setKind(3);
            // The name must be at least one character long for substring(0, 1). For example,
            // "bob@x" gives group "B", a leading CJK ideograph gives the result of
            // ContactItem.getPinyinInitial, and "9am@x" gives "#".
            String firstChar = contactInfo.getName().substring(0, 1).toUpperCase();
            if (firstChar.matches("[A-Z]")) {
                contactInfo.setGroup(firstChar.toUpperCase());
            } else if (firstChar.matches("[\u4e00-\u9fa5]+")) {
                String letter = ContactItem.getPinyinInitial(firstChar);
                contactInfo.setGroup(letter);
            } else {
                contactInfo.setGroup("#");
            }

            // The item is appended with no duplicate check here. Callers look the profile up with
            // findContact first, so each profile object gets at most one item.
            contacts.add(contactInfo);
            return contactInfo;
        }


        /**
         * An item that already exists is reused, so posting event 4 twice for the same profile
         * still leaves a single entry in contacts.
         */
        @Override
        public void onMemberAdded(ContactProfile contact) {
            if (!enabled) {
                return;
            }
            synchronized (lock) {
                ContactItem<?> item = findContact(contact);
                if (item == null) {
                    item = createContactInfo(contact);
                }

                UserEvent event = new UserEvent(4);
                event.setPayload(item);
                EventBus.getInstance().post(event);

            }
        }

        @Override
        public void onMemberRemoved(ContactProfile user) {
            if (!enabled) {
                return;
            }
            UserEvent event = null;
            synchronized (lock) {
                // The group of the item that findContact() matches is recomputed and the item is
                // removed from the list. If nothing matches, null is posted.
                ContactItem<?> item = findContact(user);
                if (item != null) {
                    String firstChar = item.getName().substring(0, 1).toUpperCase();
                    if (firstChar.matches("[A-Z]")) {
                        item.setGroup(firstChar.toUpperCase());
                    } else if (firstChar.matches("[\u4e00-\u9fa5]+")) {
                        String letter = ContactItem.getPinyinInitial(firstChar);
                        item.setGroup(letter);
                    } else {
                        item.setGroup("#");
                    }
                    contacts.remove(item);
                }

                event = new UserEvent(5);
                event.setPayload(item);
                EventBus.getInstance().post(event);
            }
        }

        /**
         * Finds the item whose data is the same object as user, removes it from contacts, and
         * posts it as event 6.
         */
        @Override
        public void onMemberUpdated(ContactProfile user) {
            if (!enabled) {
                return;
            }
            synchronized (lock) {
                ContactItem<?> item = null;
                int size = contacts.size();
                for (int i = 0; i < size; i++) {
                    item = contacts.get(i);
                    if (item == null || item.getData() != user) {
                        continue;
                    }
                    contacts.remove(item);
                    break;
                }
                UserEvent event = new UserEvent(6);
                event.setPayload(item);
                EventBus.getInstance().post(event);
            }
        }

        @Override
        public void onRefreshed() {
            // pendingContact is cleared after posting, so one stored contact is reported by at
            // most one refresh or error event.
            UserEvent event = new UserEvent(11);
            event.setPayload(pendingContact);
            EventBus.getInstance().post(event);
            pendingContact=null;
        }

        @Override
        public void onMemberError(int result, String reason) {
            UserEvent event = new UserEvent(12);
            event.setPayload(pendingContact);
            event.setFlags(result);
            event.setTag(reason);
            EventBus.getInstance().post(event);
            pendingContact=null;
        }

        @Override
        public void onMemberFavorited(ContactProfile contact) {
            UserEvent event = new UserEvent(10);
            event.setPayload(contact);
            EventBus.getInstance().post(event);
        }

        @Override
        public void onEmailContactStateChanged(String contactName, BinderTypes.EmailContactState contactState) {
            UserEvent event = new UserEvent(13);
            // The payload is a two-element array holding the name first and the state second, and
            // receivers read it by position.
            event.setPayload(new Object[]{contactName,contactState});
            EventBus.getInstance().post(event);
        }

        @Override
        public void onEmailContactStateUpdated(String contactName, int role, BinderTypes.EmailContactState contactState) {
            // Only the contact name and the role, stored in flags, are put into this event.
            UserEvent event = new UserEvent(14);
            event.setPayload(contactName);
            event.setFlags(role);
            EventBus.getInstance().post(event);
        }

        @Override
        public void onBinderCreated(BoardItem3 binderItem) {
            UserEvent event = new UserEvent(15);
            event.setPayload(binderItem);
            EventBus.getInstance().post(event);
        }

        @Override
        public void onItemAdded(BoardItem todoItem) {
            UserEvent event = new UserEvent(16);
            event.setPayload(todoItem);
            EventBus.getInstance().post(event);
        }

        @Override
        public void onTodoCreateFailed(BoardItem todoItem, int result, String message) {
            UserEvent event = new UserEvent(17);
            event.setPayload(todoItem);
            event.setFlags(result);
            event.setTag(message);
            EventBus.getInstance().post(event);
        }

        @Override
        public void onItemRemoved(BoardItem todoItem) {
            UserEvent event = new UserEvent(18);
            event.setPayload(todoItem);
            EventBus.getInstance().post(event);
        }

        @Override
        public void onTodoUpdateFailed(BoardItem todoItem, int result, String message) {
            Logger.warn(TAG, "onUpdateBoardTodoFailed code=" + result + " message=" + message);
            UserEvent event = new UserEvent(19);
            event.setPayload(todoItem);
            event.setFlags(result);
            event.setTag(message);
            EventBus.getInstance().post(event);
        }

    @Override
    public void onGroupSelected(BinderGroup group) {
        UserEvent event = new UserEvent(24);
        event.setPayload(group);
        EventBus.getInstance().post(event);
        // The event is posted first, and then the group is dropped from groupItems. Nothing is
        // removed if groupItems is null.
        removeTeamGroup(group);
    }

    @Override
    public void onGroupUpdated(final BinderGroup group) {
        UserEvent event = new UserEvent(25);
        event.setPayload(group);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onGroupAdded(final BinderGroup group) {
        UserEvent event = new UserEvent(26);
        event.setPayload(group);
        EventBus.getInstance().post(event);
        // Posts first and then adds the group through addTeamGroup, which skips a group that is
        // already present.
        addTeamGroup(group);
    }

    @Override
    public void onGroupRemoved(BinderGroup group) {
        UserEvent event = new UserEvent(22);
        event.setPayload(group);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onGroupError(int result, String message) {
            Logger.warn(TAG, "onTeamGroupCreateFailed code=" + result + " message=" + message);
            UserEvent event = new UserEvent(23);
            event.setFlags(result);
            event.setTag(message);
            EventBus.getInstance().post(event);
    }

    @Override
    public void onGroupCreated(BinderGroup group) {
        UserEvent event = new UserEvent(27);
        event.setPayload(group);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onGroupAddFailed(BinderGroup group,int result, String message) {
            Logger.warn(TAG, "onTeamGroupUpdateFailed code=" + result + " message=" + message);
            UserEvent event = new UserEvent(28);
            event.setFlags(result);
            event.setTag(message);
            event.setPayload(group);
            EventBus.getInstance().post(event);
    }

    @Override
    public void onGroupDeleted(BinderGroup group) {
        UserEvent event = new UserEvent(29);
        event.setPayload(group);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onGroupRemoveFailed(BinderGroup group, int result, String message) {
            Logger.warn(TAG, "onTeamGroupDeleteFailed code=" + result + " message=" + message);
            UserEvent event = new UserEvent(30);
            event.setFlags(result);
            event.setTag(message);
            event.setPayload(group);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBinderGroupChanged(BoardItem3 user, BinderGroup group) {
        UserEvent event = new UserEvent(31);
        // The payload array holds the binder at index 0 and the group at index 1. The two handlers
        // below use the same order.
        event.setPayload(new Object[]{user,group});
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBinderGroupRemoved(BoardItem3 user, BinderGroup group) {
        UserEvent event = new UserEvent(32);
        event.setPayload(new Object[]{user,group});
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBinderGroupUpdated(BoardItem3 user, BinderGroup group) {
        UserEvent event = new UserEvent(33);
        event.setPayload(new Object[]{user,group});
        EventBus.getInstance().post(event);
    }

    /**
     * Passes the three strings to inviteContactByUid, with null as the fourth argument. Nothing is
     * sent when the repository is null.
     */
    public void sendMessage(String action, String action1, String action2) {
            if (repository != null) {
                repository.inviteContactByUid(action,action1,action2,null);
            }
        }

    /**
     * Returns false only for a null list. Any other list returns true, even when inviteUser skips
     * every id because it is empty or already a contact.
     */
    public boolean sendMessages(List<String> addPersonIds, String msg) {
            if (addPersonIds == null) {
                return false;
            }
            for (String addPersonId : addPersonIds) {
                inviteUser(addPersonId,msg);
            }
            return true;
        }

    public void sendText(String key, String msg, String error) {
            sendTextWithTag(key, msg, error, null);
        }

    /**
     * An empty key or a missing repository sends nothing. sendText reaches this method with a null
     * tag.
     */
    public void sendTextWithTag(String key, String msg, String error, String tag) {
            if (repository == null || TextUtils.isEmpty(key)) {
                return;
            }

            repository.inviteContact( key,msg,error, null, tag);
        }

    /**
     * Returns false for an empty key or for a key that already matches a contact's email.
     * Otherwise it returns true, even when the repository is null and no invite goes out. msg is
     * passed in the same argument position where sendTextWithTag passes its tag.
     */
    public boolean inviteUser(String key, String msg) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        boolean exists = isContactExists(key);
        if (exists) {
            return false;
        }
        if (repository != null) {
            repository.inviteContact(key, null, null, null, msg);
        }
        return true;
    }

    /**
     * Uses exact, case-sensitive matching through TextUtils.equals, so "a@b" matches "a@b" but not
     * "A@b". Profiles that are null or have no email are skipped. Going through getInstance can
     * start initialization.
     */
    public boolean isContactExists(String key) {
        List<ContactProfile> contactList = getInstance().getContactList();
        if (contactList == null || contactList.isEmpty()) {
            return false;
        }

        for (ContactProfile nuiContact : contactList) {
            if (nuiContact == null || TextUtils.isEmpty(nuiContact.getEmailAddress())) {
                continue;
            }
            if (TextUtils.equals(nuiContact.getEmailAddress(), key)) {
                return true;
            }
        }
        return false;
    }
        /**
         * Clears the selected flag on every contact and group item while holding lock. Both lists
         * must exist, which means initialize has run and cleanup has not.
         */
        public void clearSelections() {
            synchronized (lock) {
                ContactItem<?> item = null;
                int size = contacts.size();
                for (int i = 0; i < size; i++) {
                    item = contacts.get(i);
                    if (item == null) {
                        continue;
                    }

                    item.setSelected(false);
                }

                size = groupItems.size();
                for (int i = 0; i < size; i++) {
                    item = groupItems.get(i);
                    if (item == null) {
                        continue;
                    }

                    item.setSelected(false);
                }
            }
        }

        /**
         * Matches by reference identity, not equals. A different ContactProfile object describing
         * the same person is not found, and the caller then creates a second item for it.
         */
        private ContactItem<?> findContact(ContactProfile nuiContact) {
            synchronized (lock) {
                ContactItem<?> item = null;
                int size = contacts.size();
                for (int i = 0; i < size; i++) {
                    item = contacts.get(i);
                    if (item == null) {
                        continue;
                    }

                    if (nuiContact == item.getData()) {
                        return item;
                    }
                }
                return null;
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isLoading() {
            return loading;
        }

        /**
         * The added, removed and updated member callbacks read this flag and return early when it
         * is false. cleanup resets it.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public List<BoardItem3> getUsersWithId() {
            List<BoardItem3> users = new ArrayList<BoardItem3>();
            if (repository == null) {
                return users;
            }

            List<BoardItem3> mBookmarks = repository.getBinderList();
            for (BoardItem3 bookmark : mBookmarks) {
                // Binders whose last update time is 0 are left out.
                if (bookmark.getUpdatedTime() == 0L) {
                    continue;
                }
                users.add(bookmark);
            }
            return users;
        }

    /**
     * Passes the profile to the repository's deleteContact. Nothing happens when the repository is
     * null.
     */
    public void refreshContact(ContactProfile contactProfile) {
        if(repository!=null){
            repository.deleteContact(contactProfile);
        }
    }

    /**
     * Initializes lazily on first use, but only while the app is not signed out. When signed out,
     * the lists and repository stay null.
     */
    private void ensureInitialized(){
        if(!initialized){
            if(!ApplicationDelegate.isSignedOut()) {
                Logger.info(TAG, "Not initialized");
                initialize();
            }
        }
    }

    /**
     * Passes key to the repository's createTeamGroup and returns its int result. The repository
     * must be non-null, as it must for the next two methods as well.
     */
    public int countUsers(String key){
        return repository.createTeamGroup(key);
    }

    /**
     * Returns the int result of the repository's renameTeamGroup for this group and key.
     */
    public int countMembers(BinderGroup group, String key){
        return repository.renameTeamGroup(group,key);
    }

    /**
     * Returns the int result of the repository's deleteTeamGroup for this group.
     */
    public int countGroupUsers(BinderGroup group){
        return repository.deleteTeamGroup(group);
    }

    public List<BoardItem3> getUsersByFilters(List<String> memberSource, List<String> valuehelpSource, List<String> userIdSource){
        if(repository==null){
            return new ArrayList<>();
        }
        return repository.findBoardsByAnyMember(memberSource,valuehelpSource,userIdSource);
    }

    public void setUserKey(String query) {
        this.userKey = query;
    }

    public String getUserKey() {
        return userKey;
    }

    /**
     * Returns 500 when no userKey is stored or when the client's user state is not
     * USER_STATE_ONLINE. Otherwise it returns countUsers(userKey). For example, with userKey ""
     * the result is 500 without touching the repository.
     */
    public int getUnreadCount(Object key){
            if(TextUtils.isEmpty(userKey)){
                return 500;
            }
            if (ApplicationDelegate.getClient().getUserState()!= UserState.USER_STATE_ONLINE) {
                return 500;
            }
            return countUsers(userKey);
    }
    }
