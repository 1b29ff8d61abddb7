package com.belrazo.binder.board;

public class ChatListenerAdapter implements ChatListener {

    @Override
    public void onMemberAdded(BoardRef board) {
    }

    @Override
    public void onMemberRemoved(BoardRef board) {
    }

    @Override
    public void onMemberUpdated(BoardRef board) {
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
    public void onMeetScheduled(BoardRef board) {
    }

    @Override
    public void onMeetScheduleFailed(BoardRef board, int code, String message) {
    }

}
