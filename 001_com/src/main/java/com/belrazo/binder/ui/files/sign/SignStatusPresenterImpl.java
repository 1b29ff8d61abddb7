/*
 * Holds the signature file shown by the view and watches the binder's signature files through an
 * interactor, reacting only to deletions. setBinderObject and initialize must run before
 * onViewCreate, which creates the interactor with the stored binder and subscribes. cleanup
 * releases the interactor before the base cleanup.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.List;

/**
 * Implement {@link SignStatusPresenter}.
 */

public class SignStatusPresenterImpl extends MvpPresenterBase<SignStatusView, BinderFileVO>
        implements BinderFileFolderInteractor.OnSignatureFileCallback,
        SignStatusPresenter {

    /**
     * Compared against deleted files with List.contains, so matching follows SignatureFile's
     * equals.
     */
    private SignatureFile signatureFile;
    private BinderFileFolderInteractor interactor;
    private BinderObject binderObject;

    public SignStatusPresenterImpl() {
    }

    @Override
    public void initialize(BinderFileVO data) {
        this.signatureFile = data.toSignatureFile();
    }

    @Override
    public void setBinderObject(BinderObject binderObject) {
        this.binderObject = binderObject;
    }

    @Override
    public void onViewCreate(SignStatusView view) {
        super.onViewCreate(view);
        interactor = new BinderFileFolderInteractorImpl();
        // This presenter is registered as the callback, so deletions reach
        // onSignatureFilesDeleted.
        interactor.init(binderObject, null, this);
        interactor.subscribeSignatureFiles(null);
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
        }
        super.cleanup();
    }

    /**
     * Creation and updates leave this screen unchanged; only deletion triggers a reaction.
     */
    @Override
    public void onSignatureFilesCreated(List<SignatureFile> signatureFiles) {

    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> signatureFiles) {

    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> signatureFiles) {
        // The view check skips the alert when no view is attached.
        if (signatureFiles.contains(signatureFile) && mView != null) {
            mView.showFileWasDeletedError();
        }
    }
}
