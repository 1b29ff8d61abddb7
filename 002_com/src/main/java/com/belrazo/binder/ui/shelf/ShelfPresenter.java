package com.belrazo.binder.ui.shelf;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the categories tab.
 */
public interface ShelfPresenter extends MvpPresenter<ShelfView, Void> {

    /**
     * The binder that the next category picked (bus event 130) is assigned to.
     */
    void setTargetBinder(UserBinder binder);
}
