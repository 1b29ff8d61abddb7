/*
 * Ends a move operation on the presenter that the given CopyTodoCallback holds, through its
 * editorPresenter field. On completion it hides the progress indicator and, if a view is still
 * attached, closes it and shows the move success message. On error it hides progress and shows the
 * error message.
 */
package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class DeleteSourceCallback implements Interactor.Callback<Void> {

    final CopyTodoCallback callback;

    DeleteSourceCallback(CopyTodoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(TodoFlowEditorPresenterImpl.TAG, "onCompleted called with: response = {}", response);
        callback.editorPresenter.hideProgress();
        // Progress is hidden before this check, so a view that detached while the request ran
        // still leaves no spinner state behind.
        if (callback.editorPresenter.mView != null) {
            callback.editorPresenter.mView.closeView();
            callback.editorPresenter.mView.showMoveSuccessMessage();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(TodoFlowEditorPresenterImpl.TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
        callback.editorPresenter.hideProgress();
        callback.editorPresenter.showError(message);
    }
}
