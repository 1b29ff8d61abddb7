/*
 * Receives the resolved binders, signature file, assigner, dialogs and navigation that the
 * anonymous sign welcome presenter produces.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

public interface AnonymousSignWelcomeView extends MvpView {

    void setAccessBinderId(String accessBinderId);

    void setOrginBinder(UserBinder orginBinder);

    void setSignatureFile(SignatureFile signatureFile);

    void setAssigner(BinderMember assigner);

    /**
     * Receives a full `UserBinder` whose status is 10, despite the parameter name.
     */
    void showAcceptBinderDialog(UserBinder binderId);

    void showAddFileDialog(UserBinder binder);

    void showCreateBinderDialog();

    void openBinder(UserBinder binder);

    void showLoginView();
}
