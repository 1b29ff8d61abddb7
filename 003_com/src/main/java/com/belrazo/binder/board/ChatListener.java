package com.belrazo.binder.board;

public interface ChatListener {

    /**
     * A chat was created
     *
     * @param board chat can be null if creation failed
     */
    void onMeetScheduled(BoardItem3 board);

    /**
     * A chat schedule was failed
     *
     * @param board
     * @param code the failed code
     * @param message the message
     */
    void onMeetScheduleFailed(BoardItem3 board, int code, String message);

    /**
     * Chat was updated
     */
    void onMeetUpdated();

    /**
     * Chat Update failed
     *
     * @param errorCode the code of updating failed
     * @param message
     */
    void onMeetUpdateFailed(int errorCode, String message);

    void onMemberAdded(BoardItem3 joiner);

    void onMemberRemoved(BoardItem3 leaver);

    void onMemberUpdated(BoardItem3 joiner);

    void onMembersUpdated();

    void onMembersUpdateFailed(int errorCode, String message);
}
