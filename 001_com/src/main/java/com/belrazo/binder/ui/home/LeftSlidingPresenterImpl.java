/*
 * Presenter for the left sliding panel: it holds the view between onViewCreate and onViewDestroy
 * and, as LeftSlidingProvider, reads the current user straight from the profile interactor
 * singleton.
 */
package com.belrazo.binder.ui.home;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

public class LeftSlidingPresenterImpl implements LeftSlidingPresenter, LeftSlidingProvider {

    private final static String TAG = LeftSlidingPresenterImpl.class.getSimpleName();

    private LeftSlidingView view;

    @Override
    public void initialize(Void data) {
    }

    @Override
    public void onViewCreate(LeftSlidingView view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public UserObject getUserObject() {
        // Read on each call, so the panel gets the latest current user.
        UserObject user = MyProfileInteractorImpl.getInstance().getCurrentUser();

        return user;
    }
}
