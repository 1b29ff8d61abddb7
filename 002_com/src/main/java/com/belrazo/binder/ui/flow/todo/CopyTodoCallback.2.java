package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

/**
 * Completes a copy or move of the to-do. On a move, the progress stays up while the source to-do
 * is deleted. On a copy, the progress ends here with a success message.
 */
class CopyTodoCallback implements Interactor.Callback<Void> {

    final TodoFlowEditorPresenterImpl presenter;

    CopyTodoCallback(TodoFlowEditorPresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(TodoFlowEditorPresenterImpl.TAG, "copyTodo: success");
        if (presenter.isMove) {
            presenter.profileInteractor.deleteTodo(new DeleteSourceCallback(this));
        } else {
            presenter.hideProgress();
            if (presenter.mView != null) {
                presenter.mView.showCopySuccessMessage();
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(TodoFlowEditorPresenterImpl.TAG, "copyTodo: errorCode = {}, message = {}", errorCode, message);
        presenter.hideProgress();
        presenter.showError(message);
    }
}
