/*
 * Contract for turning chosen users into signees of a signature file, toggling signing by order,
 * and supplying the file these calls act on.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpPresenter;

import java.util.List;

public interface SelectSignerPresenter extends MvpPresenter<SelectSignerView, BinderObject> {

    void createSignees(List<UserObject> users);

    void setSignByOrder(boolean byOrder);

    void setSignatureFile(SignatureFile signatureFile);
}
