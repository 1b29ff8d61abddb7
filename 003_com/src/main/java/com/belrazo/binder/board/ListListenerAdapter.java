/*
 * Gives an empty body to every ListListener callback, so a subclass overrides only the events it
 * handles and inherits silent no-ops for the rest. Because of this, a callback added to
 * ListListener also needs an empty override here, or every subclass of this adapter stops
 * compiling.
 */
package com.belrazo.binder.board;

public class ListListenerAdapter implements ListListener {
    /**
     * Like every method in this class, it deliberately does nothing; the overriding subclass
     * decides the behaviour.
     */
    @Override
    public void onReset() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onMemberAdded(MemberItem item) {
    }

    @Override
    public void onMemberRemoved(MemberItem item) {
    }

    @Override
    public void onMemberUpdated(MemberItem item) {
    }

    @Override
    public void onMemberSelected(MemberItem item) {
    }

    @Override
    public void onItemAdded(BoardItem3 item) {
    }

    @Override
    public void onItemRemoved(BoardItem3 item) {
    }

    @Override
    public void onItemUpdated(BoardItem3 item) {
    }

    @Override
    public void onLoadComplete() {
    }

    /**
     * The level and response arguments are ignored here, so any subclass that needs them must
     * override this method.
     */
    @Override
    public void onStatusChanged(int sevLevel, String response) {
    }

    @Override
    public void onEmpty() {
    }

    @Override
    public void onWarning(int sevLevel, String response) {
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onInfo(int sevLevel, String response) {
    }

    @Override
    public void onDone() {
    }

    @Override
    public void onDebug(int sevLevel, String response) {
    }

    @Override
    public void onTrace(int sevLevel, String response) {
    }
}
