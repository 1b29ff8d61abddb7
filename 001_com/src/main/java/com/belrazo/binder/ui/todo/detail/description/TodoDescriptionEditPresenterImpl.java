package com.belrazo.binder.ui.todo.detail.description;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.util.Log;

public class TodoDescriptionEditPresenterImpl extends MvpPresenterBase<TodoDescriptionEditView, BinderTodo> implements TodoDescriptionEditPresenter {
    private static final String tag = TodoDescriptionEditPresenterImpl.class.getSimpleName();
    private TodoProfileInteractor interactor;
    private BinderTodo todo;

    /**
     * Package-private factory, so a subclass in the same package can supply another interactor;
     * initialize calls it once per initialization.
     */
    TodoProfileInteractor createInteractor() {
        return new TodoProfileInteractorImpl();
    }

    @Override
    public void initialize(BinderTodo data) {
        todo=data;
        interactor=createInteractor();
        interactor.init(todo,null);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // The null check lets cleanup run twice, or without initialize, without failing.
        if(interactor!=null){
            interactor.cleanup();
            interactor=null;
        }
    }

    @Override
    public void updateNote(String note) {
        Log.i(tag, "updateNote called with: note = {}", note);
        showProgress();
        interactor.updateNote(note, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(tag, "onCompleted called with: response = {}", response);
                hideProgress();
                // The view may have been detached while the request ran, so closing is skipped
                // then; progress is hidden on both paths.
                if (mView != null) {
                    mView.closeView();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(tag, "onError called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                showError(message);
            }
        });
    }
}
