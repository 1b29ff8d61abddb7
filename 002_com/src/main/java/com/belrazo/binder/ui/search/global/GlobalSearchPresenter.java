package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * What GlobalSearchContract, GlobalSearchFragment, SearchFragment ask of GlobalSearchPresenterImpl.
 */
public interface GlobalSearchPresenter extends MvpPresenter<GlobalSearchView, Void> {

    void search(String queryStr);
}
