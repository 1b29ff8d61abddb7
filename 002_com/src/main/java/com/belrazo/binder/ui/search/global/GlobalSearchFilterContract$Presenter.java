/*
 * Presenter side of the search filter MVP pair; it adds no methods.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.ui.base.MvpPresenter;

public interface GlobalSearchFilterContract$Presenter extends MvpPresenter<GlobalSearchFilterContract$View, Void> {
}
