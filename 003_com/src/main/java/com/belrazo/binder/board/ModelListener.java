/*
 * Callback contract a board list model uses to report changes to whoever registered through
 * BinderListModel.addListener. It covers members (ContactProfile), boards (BoardItem3), items
 * within a board (BoardItem) and groups (BinderGroup), each with success callbacks and failure
 * callbacks that carry an integer error code and a message. An implementer must provide every
 * method, including the several error callbacks that share the same (int, String) shape but differ
 * in name.
 */
package com.belrazo.binder.board;

public interface ModelListener {

    void onMemberAdded(ContactProfile memberPresenter);

    void onMemberRemoved(ContactProfile memberPresenter);

    void onMemberUpdated(ContactProfile memberPresenter);

    void onBinderAdded(BoardItem3 binderPresenter);

    void onBinderRemoved(BoardItem3 binderPresenter);

    void onBinderUpdated(BoardItem3 binderPresenter);

    /**
     * Status changes and action failures carry an extra string beside the contact or error, whose
     * meaning this interface does not fix.
     */
    void onMemberStatusChanged(ContactProfile memberPresenter, String s);

    void onMemberActionFailed(int errorCode, String errorMsg, String s);

    void onContactDeleted(ContactProfile memberPresenter);

    void onBinderError(int errorCode, String errorMsg);

    void onMemberRestored(ContactProfile memberPresenter);

    void onRefreshError(int nCode, String nMsg);

    void onRefreshed();

    void onRefreshFailed();

    void onMemberError(int errorCode, String errorMsg);

    void onBinderRenamed(BoardItem3 binderPresenter, String oldName);

    void onBinderActionError(int errorCode, String errorMsg, String s);

    void onLoadError(int errorCode, String errorMsg);

    void onBinderSelected(BoardItem3 binderPresenter);

    void onMemberFavorited(ContactProfile memberPresenter);

    /**
     * Email contacts have two forms of report: a plain state change, and an update that also
     * carries a count.
     */
    void onEmailContactStateChanged(String email, BinderTypes.EmailContactState contactState);

    void onEmailContactStateUpdated(String email, int count, BinderTypes.EmailContactState contactState);

    void onBinderCreated(BoardItem3 binderPresenter);

    void onItemAdded(BoardItem boardItem);

    void onTodoCreateFailed(BoardItem boardItem, int errorCode, String errorMsg);

    void onItemRemoved(BoardItem boardItem);

    void onTodoUpdateFailed(BoardItem boardItem, int errorCode, String errorMsg);

    void onGroupAdded(BinderGroup binderGroup);

    void onGroupRemoved(BinderGroup binderGroup);

    void onGroupUpdated(BinderGroup binderGroup);

    void onGroupSelected(BinderGroup binderGroup);

    void onGroupError(int nErrorCode, String nMsg);

    void onGroupCreated(BinderGroup binderGroup);

    void onGroupAddFailed(BinderGroup binderGroup, int nErrorCode, String nMsg);

    void onGroupDeleted(BinderGroup group);

    void onGroupRemoveFailed(BinderGroup binderGroup, int nErrorCode, String nMsg);

    /**
     * These three callbacks pass both the board and the group involved, so a listener can update
     * one without looking up the other.
     */
    void onBinderGroupChanged(BoardItem3 binderPresenter, BinderGroup binderGroup);

    void onBinderGroupRemoved(BoardItem3 binderPresenter, BinderGroup binderGroup);

    void onBinderGroupUpdated(BoardItem3 binderPresenter, BinderGroup binderGroup);
}
