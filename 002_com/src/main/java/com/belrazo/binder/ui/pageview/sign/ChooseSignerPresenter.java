/*
 * Contract between the signer list and its presenter: the file is set before view creation,
 * choices go out through postData or postEmail, and privileges are read to enable rows.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.ui.base.MvpPresenter;

public interface ChooseSignerPresenter extends MvpPresenter<ChooseSignerView, BinderObject> {

    void postData(UserObject userObject);

    void postEmail(String email);

    void setSignatureFile(SignatureFile file);

    BinderMemberPrivileges getBinderMemberPrivileges();
}
