package com.belrazo.binder.ui.timeline.create;

import com.belrazo.binder.ui.base.MvpView;

/**
 * View of the create binder screen: what its presenter asks of it.
 */
public interface CreateBinderView extends MvpView {

    void back();

    void showPreview();
}
