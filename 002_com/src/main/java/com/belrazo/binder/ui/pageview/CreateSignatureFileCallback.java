/*
 * Handles the result of creating a signature file when an assignee may be given as a user object.
 * On success the file is stored on the presenter. With an assignee, that user is recorded in the
 * shared annotation data and a signee is created for them on the file's first page, and
 * CreateSigneeCallback then reads this object's presenter and signNow to open the next screen.
 * Without an assignee, progress is hidden and either sign-now or assign-fields opens at once.
 * Errors hide progress and show a generic error, and all view calls wait on the presenter still
 * having a view.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.util.Log;

class CreateSignatureFileCallback implements Interactor.Callback<SignatureFile> {

    final PagerPresenterImpl presenter;
    final UserObject assignee;
    /**
     * Chooses the final screen: true opens sign-now, false opens assign-fields;
     * CreateSigneeCallback reads it too.
     */
    final boolean signNow;

    CreateSignatureFileCallback(PagerPresenterImpl presenter, UserObject assignee, boolean signNow) {
        this.presenter = presenter;
        this.assignee = assignee;
        this.signNow = signNow;
    }

    @Override
    public void onCompleted(SignatureFile signatureFile) {
        Log.i(PagerPresenterImpl.TAG, "createSignatureFile() - onCompleted() called with: response = {}", signatureFile);
        // Set even when the view is gone, so the presenter holds the new file whichever branch
        // follows.
        presenter.signatureFile = signatureFile;
        if (presenter.view != null) {
            if (assignee != null) {
                AnnotationDataMgr.getInstance().setAssignee(assignee);

                PageProfileInteractor interactor = new PageProfileInteractorImpl();
                // The interactor works on the new file's first page, and progress stays visible
                // until CreateSigneeCallback returns.
                interactor.init(presenter.signatureFile.getFirstPage(), null);
                interactor.createSignee(assignee, new CreateSigneeCallback(this));
            } else {
                presenter.view.hideProgress();
                if (signNow) {
                    presenter.view.startSignNow(presenter.signatureFile);
                } else {
                    presenter.view.startAssignFields(presenter.signatureFile);
                }
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(PagerPresenterImpl.TAG, "createSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
        if (presenter.view != null) {
            presenter.view.hideProgress();
            presenter.view.showGenericError();
        }
    }
}
