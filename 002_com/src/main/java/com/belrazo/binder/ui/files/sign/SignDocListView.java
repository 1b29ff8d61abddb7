package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the sign doc list screen: what its presenter asks of it.
 */
public interface SignDocListView extends MvpView {

    void navToContinuePrepSign(BinderObject bo, SignatureFile signFile);

    void navToSign(BinderObject bo, SignatureFile signFile);

    void setListItems(List<SignatureFile> files);

    void showFileWasDeletedError();

    void showGenericError();

    void close();
}
