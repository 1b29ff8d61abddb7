/*
 * Callback set for list changes: reset and refresh, member and item add, remove and update, load
 * completion, and messages at several levels that each carry an int level and a response string.
 */
package com.belrazo.binder.board;

public interface ListListener {
    void onReset();

    void onRefresh();

    void onMemberAdded(MemberItem item);

    void onMemberRemoved(MemberItem item);

    void onMemberUpdated(MemberItem item);

    void onMemberSelected(MemberItem item);

    void onItemAdded(BoardItem3 item);

    void onItemRemoved(BoardItem3 item);

    void onItemUpdated(BoardItem3 item);

    void onLoadComplete();

    void onStatusChanged(int sevLevel, String response);

    void onEmpty();

    void onWarning(int sevLevel, String response);

    void onClear();

    void onInfo(int sevLevel, String response);

    void onDone();

    void onDebug(int sevLevel, String response);

    void onTrace(int sevLevel, String response);
}
