package com.belrazo.binder.ui.search.binder;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * What BinderSearchFragment ask of BinderSearchPresenterImpl.
 */
public interface BinderSearchPresenter extends MvpPresenter<BinderSearchView, BinderObject> {

    void search(String query);
}
