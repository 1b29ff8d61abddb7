package com.belrazo.binder.ui.pageview.annotation.signature;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the signature edit screen: what SignatureFragment asks of it.
 */
public interface SignatureEditPresenter extends MvpPresenter<SignatureEditView, Boolean> {

    void saveSignature(String filePath);

    void deleteSignature(Interactor.Callback<Void> callback);

    void saveInitials(String filePath);

    void deleteInitials(Interactor.Callback<Void> callback);
}
