/*
 * Finishes the user-based flow begun by CreateSignatureFileCallback after a signee has been
 * created. It reads everything through the parent callback: the presenter, its stored signature
 * file and the signNow flag. On success it hides progress and opens sign-now when the flag is
 * true, else assign-fields. On error it hides progress and shows a generic error. Unlike the email
 * variant, it leaves the shared assignee as the parent set it.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class CreateSigneeCallback implements Interactor.Callback<BinderSignee> {

    final CreateSignatureFileCallback createFileCallback;

    CreateSigneeCallback(CreateSignatureFileCallback createFileCallback) {
        this.createFileCallback = createFileCallback;
    }

    @Override
    public void onCompleted(BinderSignee response) {
        Log.i(PagerPresenterImpl.TAG, "createSignee - onCompleted() called with: response = {}", response);
        if (createFileCallback.presenter.view != null) {
            createFileCallback.presenter.view.hideProgress();
            if (createFileCallback.signNow) {
                createFileCallback.presenter.view.startSignNow(createFileCallback.presenter.signatureFile);
            } else {
                createFileCallback.presenter.view.startAssignFields(createFileCallback.presenter.signatureFile);
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.i(PagerPresenterImpl.TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
        if (createFileCallback.presenter.view != null) {
            createFileCallback.presenter.view.hideProgress();
            createFileCallback.presenter.view.showGenericError();
        }
    }
}
