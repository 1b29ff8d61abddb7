package com.belrazo.binder.ui.meet;

import com.belrazo.binder.ui.base.MvpView;

/**
 * Implementations re-read getController() and isPresenter() from the presenter on every call.
 */
public interface CoBrowseContract$View extends MvpView {

    /**
     * Updates view for controller permission.
     */
    void updateControllerView();
}
