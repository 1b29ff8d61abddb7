package com.belrazo.binder.ui.home;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the left sliding screen.
 */
public interface LeftSlidingPresenter extends MvpPresenter<LeftSlidingView, Void> {
}
