/*
 * Deletes, copies or moves a to-do on behalf of its details view. A copy or move runs in two
 * stages. First, copyOrMoveTo stores whether this is a move and asks the view to pick a target
 * binder. The chosen binder then arrives as an Otto ActionEvent, and processEvent copies the to-do
 * there. The shared isMove field links the two stages, so copyOrMoveTo must run before the event
 * comes in. On a move, the original is deleted only after the copy succeeds.
 */
package com.belrazo.binder.ui.flow.puretodo;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.flow.AbsFlowDetailsPresenter;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

public class PureTodoDetailsPresenterImpl extends AbsFlowDetailsPresenter<PureTodoDetailsView, BinderTodo> {
    static final String TAG2 = PureTodoDetailsPresenterImpl.class.getSimpleName();
    /**
     * Set by copyOrMoveTo and read in CopyTodoCallback.onCompleted. The value used is whatever it
     * holds when the copy completes.
     */
    boolean isMove;

    public void deletePureTodo() {
        if (mBinderInteractor != null) {
            // The progress indicator is hidden on both success and error. The view is not told of
            // the result here.
            showProgress();
            mBinderInteractor.deleteTodo(mBinderFlow, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG2, "deletePureTodo errorCode = {}, message = {}", errorCode, errorMessage);
                    hideProgress();
                }
            });
        }
    }

    public void copyOrMoveTo(boolean isMove) {
        Log.i(TAG2, "copyOrMoveTo: isMove={}", isMove);
        this.isMove = isMove;
        if (mView != null) {
            // Only opens the chooser. No copy starts until the matching event arrives.
            mView.selectTargetBinder(isMove);
        }
    }

    /**
     * Otto delivers every ActionEvent posted to the bus here. Only the copy/move id is handled.
     */
    @Subscribe
    public void processEvent(ActionEvent event) {
        if (event.getId() == ActionEvent.ACTION_BINDER_PURE_TODO_COPY_MOVE) {
            showProgress();
            // The event source must be a UserBinder, or this cast fails.
            UserBinder targetBinder = (UserBinder) event.getSource();
            Log.i(TAG2, "ACTION_BINDER_PURE_TODO_COPY_MOVE: targetBinder={}", targetBinder);
            if (mBinderInteractor != null) {
                mBinderInteractor.copyTodo(mBinderFlow, targetBinder, new CopyTodoCallback(this));
            }
        }
    }

    /**
     * A static nested class holding an explicit presenter reference rather than an anonymous inner
     * class. The delete callback reaches the presenter through it.
     */
    private static class CopyTodoCallback implements Interactor.Callback<Void> {
        final PureTodoDetailsPresenterImpl presenter;

        CopyTodoCallback(PureTodoDetailsPresenterImpl presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onCompleted(Void response) {
            Log.i(TAG2, "copyTodo: success");
            // For a move, progress stays visible across the follow-up delete and is hidden by
            // DeleteAfterCopyCallback.
            if (presenter.isMove) {
                // The delete runs only after a successful copy. If it fails, the copy stays in the
                // target binder and only an error is shown.
                presenter.mBinderInteractor.deleteTodo(presenter.mBinderFlow, new DeleteAfterCopyCallback(this));
            } else {
                presenter.hideProgress();
                if (presenter.mView != null) {
                    presenter.mView.showCopySuccessMessage();
                }
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            Log.e(TAG2, "copyTodo: errorCode = {}, message = {}", errorCode, errorMsg);
            presenter.hideProgress();
            presenter.showError(errorMsg);
        }

        private static class DeleteAfterCopyCallback implements Interactor.Callback<Void> {
            final CopyTodoCallback copyCallback;

            DeleteAfterCopyCallback(CopyTodoCallback copyCallback) {
                this.copyCallback = copyCallback;
            }

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG2, "deletePureTodo onCompleted called with: response = {}", response);
                copyCallback.presenter.hideProgress();
                if (copyCallback.presenter.mView != null) {
                    copyCallback.presenter.mView.showMoveSuccessMessage();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG2, "deletePureTodo errorCode = {}, message = {}", errorCode, errorMsg);
                copyCallback.presenter.hideProgress();
                copyCallback.presenter.showError(errorMsg);
            }
        }
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
