package com.belrazo.binder.ui.home;

import com.belrazo.binder.ui.base.MvpView;

/**
 * View of the left sliding screen: what its presenter asks of it.
 */
public interface LeftSlidingView extends MvpView {
}
