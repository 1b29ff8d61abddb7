package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.resource.ResourceCallback;

import java.util.List;

/**
 * Contract for binder list access built on a BinderSession. It implements request, model and
 * resource callbacks, so one subclass instance receives every kind of reply.
 */
public abstract class BinderListModel extends UserPresenter implements RequestCallback, FeedParent, ResourceCallback {

    public BinderListModel(BinderSession binderSession) {
        super(binderSession);
    }

    abstract public void addListener(ModelListener callback);

    abstract public List<BoardItem3> getBinders();

    /**
     * The two invite methods differ only in the number of query strings. Each string is
     * passed to the subclass as given.
     */
    abstract public int inviteContact(String binderQuery, String resolvedFilter, String entryFilter, String sort, String groupQuery);

    abstract public int inviteContactByUid(String entryFilter, String order, String typeQuery, String groupQuery);

    /**
     * The three lists and the filter are used together to narrow the count.
     */
    abstract public int createConversation(List<String> userList, List<String> emailList, List<String> contactList, String filter);

    abstract public int markBoard(BoardItem3 binderItem, boolean on);

    abstract public int markAsRead(BoardItem3 binderItem);

    abstract public BoardItem3 getBinderById(String binderId);

    abstract public int updateTodo(BoardItem item, boolean value);

    abstract public int setTodoCompleted(BoardItem item, boolean value);

    abstract public List<BinderGroup> getGroups();

    abstract public int deleteTeamGroup(BinderGroup group);

    abstract public int deleteContact(ContactProfile profile);

    abstract public int renameTeamGroup(BinderGroup group, String name);

    abstract public List<BoardItem3> getBinderList();

    abstract public List<ContactProfile> getMembers();

    abstract public List<ContactProfile> getTeams();

    abstract public List<BoardItem3> findBinders(String name);

    /**
     * Searches by users, emails and contacts together, in the same shape as createConversation.
     */
    abstract public List<BoardItem3> findBoardsByAnyMember(List<String> users, List<String> emails, List<String> contacts);

    abstract public List<BoardItem3> findBoardsByEmails(List<String> filters, List<String> order);

    abstract public List<BoardItem3> findBoardsByUniqueIds(List<String> binderQuery, List<String> groupQuery, List<String> entryFilter);

    abstract public int createTeamGroup(String memberId);

    abstract public int getBinderCount(String s);

    abstract public void unsubscribeBoard(BoardItem3 binder);
}
