package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.UserBinderVO;

/**
 * Presenter of the sign doc list screen: what SignDocListFragment asks of it.
 */
public interface SignDocListPresenter extends MvpPresenter<SignDocListView, UserBinderVO> {

    void startSign(SignatureFile signatureFile);

    void continuePrepareDoc(SignatureFile signatureFile);

    BinderObject getBinderObject();

    void discardFile(SignatureFile signatureFile);

    void declineSign(SignatureFile signatureFile, String reason);
}
