package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.util.PostActivityUtil;
import com.belrazo.util.Log;

/**
 * Finishes the copy started in processEvent. For a move, progress stays up and deleting the
 * original follows, and MoveTodoCallback completes it.
 *
 * Completes a copy or move of the to-do. On a move, the progress stays up while the source to-do
 * is deleted. On a copy, the progress ends here with a success message.
 */
class CopyTodoCallback implements Interactor.Callback<Void> {
    final UserBinder binder;
    final TodoDetailsPresenterImpl presenter;

    final TodoFlowEditorPresenterImpl editorPresenter;

    CopyTodoCallback(TodoDetailsPresenterImpl presenter, UserBinder binder) {
        this.presenter = presenter;
        this.binder = binder;
        this.editorPresenter = null;
    }

    CopyTodoCallback(TodoFlowEditorPresenterImpl presenter) {
        this.editorPresenter = presenter;
        this.presenter = null;
        this.binder = null;
    }

    @Override
    public void onCompleted(Void response) {
        if (editorPresenter != null) {
            Log.i(TodoFlowEditorPresenterImpl.TAG, "copyTodo: success");
            if (editorPresenter.isMove) {
                editorPresenter.profileInteractor.deleteTodo(new DeleteSourceCallback(this));
            } else {
                editorPresenter.hideProgress();
                if (editorPresenter.mView != null) {
                    editorPresenter.mView.showCopySuccessMessage();
                }
            }
            return;
        }
        Log.i(TodoDetailsPresenterImpl.TAG11, "copyTodo: success");

        if (presenter.isMove) {
            // Deletes the original through the same interactor. If that delete fails, the copy
            // stays in the target binder.
            presenter.todoInteractor.deleteTodo(new MoveTodoCallback(this));
        } else {
            PostActivityUtil.postCopyTodoActivityLog(presenter.mBinderObject.getUserBinder(),
                    binder, presenter.mBaseObject);
            presenter.hideProgress();
            if (presenter.mView != null) {
                presenter.mView.showCopySuccessMessage();
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        if (editorPresenter != null) {
            Log.e(TodoFlowEditorPresenterImpl.TAG, "copyTodo: errorCode = {}, message = {}", errorCode, message);
            editorPresenter.hideProgress();
            editorPresenter.showError(message);
            return;
        }
        Log.e(TodoDetailsPresenterImpl.TAG11, "copyTodo: errorCode = {}, message = {}", errorCode, message);
        presenter.hideProgress();
        presenter.showError(message);
    }
}
