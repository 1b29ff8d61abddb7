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
     * The two invite methods differ in how the contact is named: by email, with a source, or by
     * unique id.
     */
    abstract public int inviteContact(String email, String firstName, String lastName, String teamId, String source);

    abstract public int inviteContactByUid(String uniqueId, String firstName, String lastName, String teamId);

    /**
     * The three lists name the members by email, user id and unique id.
     */
    abstract public int createConversation(List<String> emails, List<String> ids, List<String> uniqueIds, String source);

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

    abstract public List<BoardItem3> findBinders(String email);

    /**
     * Searches by emails, user ids and unique ids together, in the same shape as
     * createConversation.
     */
    abstract public List<BoardItem3> findBoardsByAnyMember(List<String> emails, List<String> ids, List<String> uniqueIds);

    abstract public List<BoardItem3> findBoardsByEmails(List<String> emails, List<String> teamIds);

    abstract public List<BoardItem3> findBoardsByUniqueIds(List<String> emails, List<String> userIds, List<String> uniqueIds);

    abstract public int createTeamGroup(String name);

    abstract public int lookupEmail(String email);

    abstract public void unsubscribeBoard(BoardItem3 binder);
}
