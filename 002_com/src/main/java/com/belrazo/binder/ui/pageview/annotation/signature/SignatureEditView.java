package com.belrazo.binder.ui.pageview.annotation.signature;

import com.belrazo.binder.ui.base.MvpView;

/**
 * View of the signature edit screen: what its presenter asks of it.
 */
public interface SignatureEditView extends MvpView {

    void showSignature(String path);
}
