/*
 * Handles the result of creating a signature file when the assignee is known only by an email
 * address. On success it stores the file on the presenter. With a non-empty email it records that
 * email in the shared annotation data and starts signee creation on the file's first page.
 * CreateSigneeByEmailCallback then reads this object's presenter and signNow to finish. With no
 * email it hides progress and opens the sign-now or assign-fields screen. Failures hide progress
 * and show a generic error, and every view call is skipped once the presenter has no view.
 */
package com.belrazo.binder.ui.pageview;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.util.Log;

class CreateSignatureFileByEmailCallback implements Interactor.Callback<SignatureFile> {

    final PagerPresenterImpl presenter;
    final String email;
    /**
     * True leads to the sign-now screen and false to assign-fields, here and again in
     * CreateSigneeByEmailCallback.
     */
    final boolean signNow;

    CreateSignatureFileByEmailCallback(PagerPresenterImpl presenter, String email, boolean signNow) {
        this.presenter = presenter;
        this.email = email;
        this.signNow = signNow;
    }

    @Override
    public void onCompleted(SignatureFile signatureFile) {
        Log.i(PagerPresenterImpl.TAG, "createSignatureFile() - onCompleted() called with: response = {}", signatureFile);
        // Stored before the view check, so the presenter keeps the file even when no view is
        // attached.
        presenter.signatureFile = signatureFile;
        if (presenter.view != null) {
            // TextUtils.isEmpty treats null and "" alike, so either one goes straight to the
            // screen choice below.
            if (!TextUtils.isEmpty(email)) {
                AnnotationDataMgr.getInstance().setAssigneeEmail(email);
                PageProfileInteractor interactor = new PageProfileInteractorImpl();
                // Progress is left showing here, and CreateSigneeByEmailCallback hides it when
                // signee creation ends.
                interactor.init(presenter.signatureFile.getFirstPage(), null);
                interactor.createSignee(email, new CreateSigneeByEmailCallback(this));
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
