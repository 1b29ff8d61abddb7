/*
 * Watches the signature files of one binder and tells the view when the file it shows is deleted.
 * initialize and setBinderObject have to run before onViewCreate, because the interactor is set up
 * there with the binder object. Created and updated events are ignored. A deletion is matched
 * against the tracked file with List.contains, which relies on SignatureFile equality.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.List;

public class SignStatusPresenterImpl extends MvpPresenterBase<SignStatusView, BinderFileVO> implements SignStatusPresenter, BinderFileFolderInteractor.OnSignatureFileCallback {

    private SignatureFile signatureFile;
    /**
     * Supplied by the fragment before onViewCreate and used to scope the interactor to that
     * binder.
     */
    private BinderObject binderObject;
    private BinderFileFolderInteractor fileInteractor;

    @Override
    public void initialize(BinderFileVO binderFileVO) {
        this.signatureFile = binderFileVO.toSignatureFile();
    }

    @Override
    public void setBinderObject(BinderObject binderObject) {
        this.binderObject = binderObject;
    }

    @Override
    public void onViewCreate(SignStatusView view) {
        super.onViewCreate(view);
        // Each view creation makes a new interactor bound to the binder, with this presenter as
        // the signature file callback, and then subscribes it.
        fileInteractor = new BinderFileFolderInteractorImpl();
        fileInteractor.init(binderObject, null, SignStatusPresenterImpl.this);
        fileInteractor.subscribeSignatureFiles(null);
    }

    @Override
    public void cleanup() {
        // The null check covers cleanup running before onViewCreate, when no interactor exists
        // yet.
        if (fileInteractor != null) {
            fileInteractor.cleanup();
        }
        super.cleanup();
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> files) {

    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {

    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        // Matching uses SignatureFile equality; the mView check skips the alert when no view is
        // attached.
        if (files.contains(signatureFile) && mView != null) {
            mView.showFileWasDeletedError();
        }
    }
}
