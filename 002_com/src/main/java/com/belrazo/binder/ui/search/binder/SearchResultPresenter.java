package com.belrazo.binder.ui.search.binder;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * What SearchResultFragment ask of SearchResultPresenterImpl.
 */
public interface SearchResultPresenter extends MvpPresenter<ResultView, Void> {
}
