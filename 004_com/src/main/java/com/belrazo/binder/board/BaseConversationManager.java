package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.merge.BoardSnapshot;
import com.belrazo.binder.progress.ProgressListener;
import com.belrazo.binder.transport.ResponseCallback;
import com.belrazo.proto.Protocol.FeedItem;

import java.util.List;

/**
 * The conversations and contacts of the signed-in user, as {@link ConversationManager}, the one
 * implementation, reads them from the user's session; {@link BinderClient#createMessageHandler()}
 * creates it.
 */
public abstract class BaseConversationManager implements ResponseCallback, ObjectListener, ProgressListener {

    protected BinderClient binderClient = null;
    /**
     * The session of the signed-in user, read when the listener is set; null before that or when
     * no user is signed in.
     */
    protected BoardSnapshot snapshot = null;
    /**
     * Receives the changes of the user object.
     */
    protected ObjectListener owner = null;

    public BaseConversationManager(BinderClient client) {
        this.binderClient = client;
    }

    /**
     * Sets who receives the user's changes and reads the current session of the user.
     */
    public void setBaseListener(ObjectListener listener) {
        this.owner = listener;
        if (binderClient != null) {
            this.snapshot = binderClient.getSession().getCurrentSession();
        }
    }

    public void release() {
        this.owner = null;
        this.snapshot = null;
    }

    public abstract void setListener(ConversationListener listener);

    public abstract List<ContactItem> getContacts();

    public abstract List<BoardItem> searchBoards(String userId);

    public abstract String sendCommand(String command, String to, Object userdata);

    public abstract FeedItem getBoardById(long boardId);

    public abstract FeedItem getBoardByEmail(String email);

    public abstract FeedItem getBoardByUniqueId(long uids);

    public abstract List<ContactItem> getAddressBook();

    public abstract List<BoardItem> getActiveBoards();

    public abstract int inviteContact(String email, String firstName, String lastName, String msg, String source);

    public abstract int inviteContactByUserId(String userId, String firstName, String lastName, String msg);

    public abstract int lookupEmail(String email);

    public abstract int createConversation(List<String> emails, List<String> ids, List<String> uNames);

    public abstract int createConversationWithSource(List<String> emails, List<String> ids, List<String> uNames, String source);

    public abstract List<BoardItem> findBoardByMembers(List<String> emails, List<String> ids);

    public abstract int markBoard(BoardItem item, boolean marked);

    public abstract BoardItem getBoardByIdString(String id);

    public abstract List<BoardItem> getMemberBoards();

    public abstract int updateBoardTodo(TodoItem item, boolean flagged);

    public abstract int setTodoCompleted(TodoItem item, boolean completed);

    public abstract void persistBoard(BoardItem item);

    public abstract int deleteContact(ContactItem contact);
}
