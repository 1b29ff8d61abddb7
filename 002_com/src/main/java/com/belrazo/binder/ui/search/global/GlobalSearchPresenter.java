package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the global search screen: what GlobalSearchFragment, SearchFragment ask of it.
 */
public interface GlobalSearchPresenter extends MvpPresenter<GlobalSearchView, Void> {

    void search(String queryStr);
}
