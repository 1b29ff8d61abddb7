/*
 * Loads the user's binders into a chooser screen and creates new binders, reporting results to the
 * view through interactor callbacks. initialize registers with the event bus and builds the
 * interactor, and onViewCreate shows progress and starts the load. Picking a binder is posted on
 * the bus as an ActionEvent. cleanup releases the interactor and unregisters, so initialize must
 * run before loadBinders or createBinder use the interactor.
 */
package com.belrazo.binder.ui.chooser.binder;

import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.util.Log;

import java.util.Collection;

public class SelectBinderPresenterImpl extends MvpPresenterBase<SelectBinderView, Void> implements SelectBinderPresenter {
    private static final String TAG = "SelectBinderPresenterImpl";

    private UserBindersInteractor interactor;

    /* package */ UserBindersInteractor createInteractor() {
        return new UserBindersInteractorImpl();
    }

    @Override
    public void initialize(Void aVoid) {
        BusProvider.getInstance().register(this);
        interactor = createInteractor();

    }

    @Override
    public void cleanup() {
        super.cleanup();
        // The null check lets cleanup run before initialize or twice without failing.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(SelectBinderView view) {
        super.onViewCreate(view);
        // Progress shown here is hidden by both the success and the error callback of loadBinders.
        mView.showProgress();
        loadBinders();
    }

    @Override
    public void loadBinders() {
        interactor.retrieveBinders(true, new Interactor.Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                mView.hideProgress();
                mView.setListItems(binders);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Error when retrieveBinders: errorCode = {}, message = {}", errorCode, message);
                // On error the list keeps its previous items; only the progress is hidden.
                mView.hideProgress();
            }
        });
    }

    @Override
    public void onBoardSelected(UserBinder binder, Bundle options) {
        // options must not be null; a missing "action_id" key yields 0 from getInt, and the whole
        // bundle rides along as the event's tag.
        ActionEvent action = new ActionEvent(binder, options.getInt("action_id"));
        action.setTag(options);
        BusProvider.getInstance().post(action);
    }

    @Override
    public void createBinder(String name) {
        showProgress();
        interactor.createBinder(name, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                Log.i(TAG, "onCompleted called with: response = {}", binder);
                hideProgress();
                mView.onNewBinderCreateSuccess(binder);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                mView.onNewBinderCreateFailed(errorCode, message);
            }
        });
    }
}
