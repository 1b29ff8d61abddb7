/*
 * Declares the presenter contract for a pager: setup and teardown with a CorePagerVO, attaching
 * and detaching a CorePagerView, and reloading entities.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

public interface CorePagerPresenter {

    void initialize(CorePagerVO vo);
    void cleanup();

    void onViewCreate(CorePagerView view);
    void onViewDestroy();

    /**
     * Results come back through the callback as a list of EntityBase, not as a return value.
     */
    void reload(Interactor.Callback<List<EntityBase>> callback);

    void disableAutoReload();
}
