package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

/**
 * Presenter of the pager view.
 */
public interface CorePagerPresenter {

    /**
     * Initialize this presenter
     */
    void initialize(CorePagerVO value);

    /**
     * Destroy this presenter
     */
    void cleanup();

    /**
     * Called when the view is ready to start displaying.
     */
    void onViewCreate(CorePagerView view);

    /**
     * Called when the view is destroyed.
     */
    void onViewDestroy();

    /**
     * Fetches the pages of the opened folder and reports them, or an error code and message, to
     * callback.
     */
    void reload(Interactor.Callback<List<EntityBase>> callback);

}
