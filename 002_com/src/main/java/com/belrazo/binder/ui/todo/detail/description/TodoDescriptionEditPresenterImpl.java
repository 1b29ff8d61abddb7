/*
 * Saves a to-do's note through a to-do profile interactor and closes the view once the save
 * succeeds. initialize must run before updateNote because it creates the interactor, and it passes
 * a null profile callback, so no to-do change events reach this presenter. cleanup releases the
 * interactor and clears the field, so a later updateNote would throw a NullPointerException.
 */
package com.belrazo.binder.ui.todo.detail.description;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.util.Log;

/**
 * TodoDescriptionEditFragment presenter implementation
 */
public class TodoDescriptionEditPresenterImpl extends MvpPresenterBase<TodoDescriptionEditView, BinderTodo>
        implements TodoDescriptionEditPresenter {
    private static final String logTag = "TodoDescriptionEditPresenterImpl";

    private BinderTodo todo;
    private TodoProfileInteractor interactor;

    TodoProfileInteractor createInteractor() {
        return new TodoProfileInteractorImpl();
    }

    @Override
    public void initialize(BinderTodo todo) {
        this.todo = todo;
        interactor = createInteractor();
        interactor.init(todo, null);
    }

    @Override
    public void cleanup() {
        super.cleanup();

        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void updateNote(String note) {
        Log.i(logTag, "updateNote called with: note = {}", note);
        // Progress is hidden on both the success and the error path.
        showProgress();
        interactor.updateNote(note, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(logTag, "onCompleted called with: response = {}", response);
                hideProgress();
                // If the view has detached before the save completes, nothing is closed.
                if (mView != null) {
                    mView.closeView();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "onError called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                // On failure the view is left open so the user can try again.
                showError(message);
            }
        });
    }
}
