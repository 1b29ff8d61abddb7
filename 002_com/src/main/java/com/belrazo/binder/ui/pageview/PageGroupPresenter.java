package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the page group screen: what PageGroupFragment asks of it.
 */
public interface PageGroupPresenter extends MvpPresenter<PageGroupView, BinderFile> {
}
