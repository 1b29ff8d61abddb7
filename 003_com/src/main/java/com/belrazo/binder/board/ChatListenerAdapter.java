/*
 * No-op implementation of every ChatListener callback, so a subclass can override just the events
 * it needs. Each method here ignores its arguments and returns at once, so an event left unhandled
 * is simply dropped.
 */
package com.belrazo.binder.board;

public class ChatListenerAdapter implements ChatListener {

    @Override
    public void onMemberAdded(BoardItem3 board) {
    }

    @Override
    public void onMemberRemoved(BoardItem3 board) {
    }

    @Override
    public void onMemberUpdated(BoardItem3 board) {
    }

    @Override
    public void onMembersUpdated() {
    }

    @Override
    public void onMembersUpdateFailed(int errorCode, String message) {
    }

    @Override
    public void onMeetUpdated() {
    }

    @Override
    public void onMeetUpdateFailed(int errorCode, String message) {
    }

    @Override
    public void onMeetScheduled(BoardItem3 board) {
    }

    @Override
    public void onMeetScheduleFailed(BoardItem3 board, int code, String message) {
    }

}
