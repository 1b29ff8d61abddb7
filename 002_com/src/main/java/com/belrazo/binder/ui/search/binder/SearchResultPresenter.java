package com.belrazo.binder.ui.search.binder;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the search result screen: what SearchResultFragment asks of it.
 */
public interface SearchResultPresenter extends MvpPresenter<ResultView, Void> {
}
