/*
 * Finishes the email-based flow started by CreateSignatureFileByEmailCallback once the signee
 * exists on the server side. On success it sets the shared assignee to the actor of the returned
 * signee. It then hides progress and opens sign-now or assign-fields according to the parent's
 * signNow flag, using the file already stored on the presenter. On error it hides progress and
 * shows a generic error.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.util.Log;

class CreateSigneeByEmailCallback implements Interactor.Callback<BinderSignee> {

    final CreateSignatureFileByEmailCallback createFileCallback;

    CreateSigneeByEmailCallback(CreateSignatureFileByEmailCallback createFileCallback) {
        this.createFileCallback = createFileCallback;
    }

    @Override
    public void onCompleted(BinderSignee response) {
        // This replaces the email-only assignee set earlier with the signee's actor, and it runs
        // before the view check, so it happens even without a view.
        AnnotationDataMgr.getInstance().setAssignee(response.getActor());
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
