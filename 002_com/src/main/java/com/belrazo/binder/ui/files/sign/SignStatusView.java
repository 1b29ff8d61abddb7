package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.ui.base.MvpView;

/**
 * View of the sign status screen: what its presenter asks of it.
 */
public interface SignStatusView extends MvpView {

    void showFileWasDeletedError();
}
