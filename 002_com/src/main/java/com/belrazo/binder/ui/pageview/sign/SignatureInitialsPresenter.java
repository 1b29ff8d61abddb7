/*
 * Presenter contract for the initials screen: reading and saving initials, loading, uploading and
 * clearing the profile signature, applying it to the signee, and subscribing to the binder's
 * signature files.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.MvpPresenter;

public interface SignatureInitialsPresenter extends MvpPresenter<SignatureInitialsView, SignatureFile> {

    String getInitials();

    void createInitials(String initials, boolean anonymousSign);

    void getSignaturePath();

    void createSignature(String path);

    void clearSignature();

    void updateSigneeSignature(String signaturePath);

    void setsSignatureFileCallback(BinderObject binder);
}
