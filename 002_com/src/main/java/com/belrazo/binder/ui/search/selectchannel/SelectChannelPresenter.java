/*
 * Loads the user's binders through an interactor and hands them to the attached view. initialize
 * must run first to create the interactor, and onViewCreate attaches the view and starts the load.
 * Callbacks check the view, so results that arrive after onViewDestroy are dropped. cleanup
 * releases the interactor.
 */
package com.belrazo.binder.ui.search.selectchannel;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;

import java.util.Collection;

/**
 * 选择群组Presenter实现
 */

public class SelectChannelPresenter implements SelectChannelContract$Presenter {

    private SelectChannelContract$View view;

    private UserBindersInteractor binderInteractor;

    @Override
    public void initialize(Void aVoid) {
        binderInteractor = createInteractor();
    }

    @Override
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    @Override
    public void onViewCreate(SelectChannelContract$View view) {
        this.view = view;
        loadBinders();
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    /**
     * Does nothing if initialize has not run or cleanup has already run. On error it only hides
     * progress, so the view's list stays as it was.
     */
    private void loadBinders() {
        if (binderInteractor != null) {
            if (view != null) {
                view.showProgress();
            }

            binderInteractor.retrieveBinders(true, new Interactor.Callback<Collection<UserBinder>>() {

                @Override
                public void onCompleted(Collection<UserBinder> binders) {
                    if (view != null) {
                        view.setListItems(binders);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });

        }
    }

    /**
     * Package-private, so a subclass in the same package can supply a different interactor.
     */
    UserBindersInteractor createInteractor() {
        return new UserBindersInteractorImpl();
    }
}
