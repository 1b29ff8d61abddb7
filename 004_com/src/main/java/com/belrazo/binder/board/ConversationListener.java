package com.belrazo.binder.board;

import com.belrazo.binder.board.BinderTypes.EmailContactState;

/**
 * Hears of the conversations and contacts of the signed-in user and of the outcome of the
 * requests {@link ConversationManager} sends. Failures carry a numeric code and a message.
 */
public interface ConversationListener {

    public void onBoardCreated(BoardItem item);

    public void onBoardDeleted(BoardItem item);

    public void onBoardUpdated(BoardItem item);

    public void onBoardSessionChanged(BoardItem item);

    public void onBoardPublicChanged(BoardItem item);

    public void onBoardMemberRequestSucceeded();

    public void onBoardMemberRequestFailed(int errorCode, String errorMessage);

    public void onContactAdded(ContactItem item);

    public void onContactRemoved(ContactItem item);

    public void onContactUpdated(ContactItem item);

    public void onContactStatusChanged(ContactItem item);

    public void onContactRequestSucceeded();

    public void onContactRequestFailed(int errorCode, String errorMessage);

    public void onContactUpdateSucceeded(ContactItem item);

    public void onContactUpdateFailed(int errorCode, String errorMessage);

    public void onContactDeleteSucceeded(ContactItem item);

    public void onContactDeleteFailed(int errorCode, String errorMessage);

    public void onContactInvited(ContactItem item, String source);

    public void onContactInviteFailed(int errorCode, String errorMessage, String source);

    /**
     * The board may not be known yet, so item can be null.
     */
    public void onConversationCreated(BoardItem item, String source);

    public void onCreateConversationFailed(int errorCode, String errorMessage, String source);

    public void onEmailStatus(String email, EmailContactState status);

    public void onEmailLookupFailed(String email, int errorCode, EmailContactState status);

    public void onTodoCompleted(TodoItem item);

    public void onTodoCompleteFailed(TodoItem item, int errorCode, String errorMessage);

    public void onTodoUpdated(TodoItem item);

    public void onTodoUpdateFailed(TodoItem item, int errorCode, String errorMessage);
}
