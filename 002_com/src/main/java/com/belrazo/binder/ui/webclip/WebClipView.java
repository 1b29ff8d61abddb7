package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.ui.base.MvpView;

/**
 * View of the web clip screen: what its presenter asks of it.
 */
public interface WebClipView extends MvpView {
}
