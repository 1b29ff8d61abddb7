/*
 * Finishes a move from the to-do details screen once the copy has succeeded and the source to-do
 * has been deleted: it posts the move activity log, hides progress, closes the view and shows the
 * move message. It reads copyCallback.presenter and copyCallback.binder, so it only works with a
 * CopyTodoCallback built by the details-presenter constructor, where both are set.
 */
package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.util.PostActivityUtil;
import com.belrazo.util.Log;

class MoveTodoCallback implements Interactor.Callback<Void> {
    final CopyTodoCallback copyCallback;

    MoveTodoCallback(CopyTodoCallback callback) {
        copyCallback = callback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(TodoDetailsPresenterImpl.TAG11, "onCompleted called with: response = {}", response);

        PostActivityUtil.postMoveTodoActivityLog(copyCallback.presenter.mBinderObject.getUserBinder(),
                copyCallback.binder, copyCallback.presenter.mBaseObject);
        copyCallback.presenter.hideProgress();
        // The view is closed before the move message is shown. Both steps are skipped when the
        // view is detached, but progress is still hidden.
        if (copyCallback.presenter.mView != null) {
            copyCallback.presenter.mView.closeView();
            copyCallback.presenter.mView.showMoveSuccessMessage();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(TodoDetailsPresenterImpl.TAG11, "onError called with: errorCode = {}, message = {}", errorCode, message);
        copyCallback.presenter.hideProgress();
        copyCallback.presenter.showError(message);
    }
}
