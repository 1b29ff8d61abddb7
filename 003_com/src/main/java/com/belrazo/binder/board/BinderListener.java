package com.belrazo.binder.board;

/**
 * Callbacks for changes to a binder, its boards and its pages. BinderListenerAdapter gives empty
 * bodies for all but onRefresh.
 */
public interface BinderListener {
    /**
     * refresh the binder
     */
    public void onRefresh();

    /**
     * binder status changed
     * 
     * @param status
     */
    public void onStatusChanged(int status);

    /**
     * on board added
     *
     */
    void onBoardAdded(PageElement be);

    /**
     * on board updated
     *
     */
    void onBoardUpdated(PageElement be);

    /**
     * on board removed
     *
     */
    void onBoardRemoved(PageElement be);

    /**
     * on page added
     *
     * @param pi
     */
    void onPageAdded(PageComment pi);

    /**
     * page updated
     *
     * @param pi
     */
    void onPageUpdated2(PageComment pi);

    /**
     * page removed
     *
     * @param pi
     */
    void onPageRemoved(PageComment pi);

    /**
     * update visible count
     */
    public void countVisibleItems();

    /**
     * page event with two strings
     *
     * @param be
     * @param verifiedState
     * @param pi
     */
    void onPageEvent(String be, String verifiedState, PageComment pi);

    /**
     * page event with a code and a string
     * 
     * @param be
     * @param verifiedState
     * @param pi
     */
    void onPageEventCode(int be, String verifiedState, PageComment pi);

    /**
     * item moved
     * 
     * @param item
     * @param formId
     * @param toId
     */
    void onItemMoved(PageItem item, long formId, long toId);

    /**
     * item changed
     * 
     * @param item
     * @param formId
     * @param toId
     */
    void onItemChanged(Object item, long formId, long toId);

    /**
     * error callback
     *
     * @param code
     * @param message
     */

    void onError(int code, String message);

    /**
     * message
     * 
     * @param code
     * @param message
     */

    void onMessage(int code, String message);

    /**
     * get page
     */
    void getPage();

    /**
     * get board id
     */
    void getBoardId();

}
