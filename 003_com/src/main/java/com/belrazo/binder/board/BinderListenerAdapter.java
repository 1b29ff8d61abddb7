/*
 * Gives every BinderListener callback an empty body except onRefresh, which is routed to the
 * abstract refresh. A subclass therefore overrides only the callbacks it needs, but must supply
 * refresh.
 */
package com.belrazo.binder.board;

public abstract class BinderListenerAdapter implements BinderListener {
    /**
     * This is the only abstract method left, so every concrete subclass has to implement it.
     */
    public abstract void refresh();

    @Override
    public void onRefresh() {
        // A subclass that overrides onRefresh without calling super bypasses refresh entirely.
        refresh();
    }

    @Override
    public void onBoardAdded(PageElement be) {
    }

    @Override
    public void onBoardUpdated(PageElement be) {

    }

    @Override
    public void onBoardRemoved(PageElement be) {

    }

    @Override
    public void onPageAdded(PageComment pi) {

    }

    @Override
    public void onPageUpdated2(PageComment pi) {

    }

    @Override
    public void onPageRemoved(PageComment pi) {

    }

    @Override
    public void countVisibleItems() {
    }

    @Override
    public void onPageEvent(String be, String verifiedState, PageComment pi) {
    }

    @Override
    public void onPageEventCode(int be, String verifiedState, PageComment pi) {
    }

    @Override
    public void onItemMoved(PageItem item, long formId, long toId) {
    }

    @Override
    public void onItemChanged(Object item, long formId, long toId) {
    }

    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public void onMessage(int code, String message) {

    }

    /**
     * getPage and getBoardId return void, so these empty defaults give callers nothing back.
     */
    @Override
    public void getPage() {
    }

    @Override
    public void getBoardId() {
    }

    @Override
    public void onError(int code, String message) {

    }

}
