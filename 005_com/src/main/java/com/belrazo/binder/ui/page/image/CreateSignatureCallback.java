/*
 * Handles the server's reply to creating a signature element and continues according to the sign
 * stage held by AnnotationDataMgr. In stage 1 it assigns the new element to the assignee, records
 * the signee, then uploads the first resource or completes the caller's callback. In stage 4 it
 * assigns the element and then signs it through AssignSignatureCallback. Failures reach the
 * presenter's showError together with the caller's callback. The names and paths lists are read in
 * parallel, and only their first entries are used.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.List;

class CreateSignatureCallback implements Interactor.Callback<BinderPageElement> {
    final ImagePagePresenterImpl presenter;
    /**
     * Id given to createElement, which is mapped to the server-assigned element id through
     * view.idMap.
     */
    final String id;
    final UserObject assignee;
    /**
     * Raw lists of resource names and paths matched by index. Only index 0 of each is read.
     */
    final List names;
    final String svgTag;
    final List paths;
    final Interactor.Callback callback;

    CreateSignatureCallback(ImagePagePresenterImpl presenterImpl,
                            String id,
                            UserObject assignee,
                            List names,
                            String svgTag,
                            List paths,
                            Interactor.Callback callback) {
        super();
        this.presenter = presenterImpl;
        this.id = id;
        this.assignee = assignee;
        this.names = names;
        this.svgTag = svgTag;
        this.paths = paths;
        this.callback = callback;
    }

    @Override
    public void onCompleted(final BinderPageElement response) {
        Log.i(ImagePagePresenterImpl.TAG, "createSignatureElement() - onCompleted called with: response = {}", response);
        // The id map is updated here except for signature or initials elements in stage 4; for
        // those, SignElementOfflineCallback maps the id after signing succeeds.
        if (AnnotationDataMgr.getInstance().getSignStage() != 4
                || (response.getType() != Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_SIGNATURE
                && response.getType() != Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_INITIALS)) {

            if (presenter.view != null) {
                presenter.view.idMap(id, response.getId());
            }
        }
        // Captured as finals so the anonymous assignment callback below can use them.
        final String elementId = response.getId();
        final BinderSignatureElement signature = response.toSignatureElement();

        // Stage 1 assigns only when no signee is recorded yet for this element id. An element with
        // a recorded signee matches neither branch, so nothing more happens here.
        if (AnnotationDataMgr.getInstance().getSignStage() == 1 &&
                AnnotationDataMgr.getInstance().getSignee(elementId) == null) {
            if (assignee != null && !TextUtils.isEmpty(assignee.getId())) {
                presenter.interactor.assignSignatureElementTo(response, assignee, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // The signee is stored locally only after the server accepted the
                        // assignment.
                        AnnotationDataMgr.getInstance().setSignee(elementId, assignee);
                        if (presenter.view != null) {
                            presenter.view.checkSigneeHasElement(response);
                        }
                        Log.i(ImagePagePresenterImpl.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", response);
                        // The upload receives the caller's callback, so the upload reports
                        // completion. With no names, the callback completes here instead. paths is
                        // indexed together with names, so it needs at least one entry whenever
                        // names does.
                        if (names != null && !names.isEmpty()) {
                            presenter.interactor.uploadSignatureElementResource(signature, svgTag,
                                    (String) names.get(0), (String) paths.get(0), false, callback);
                        } else if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(ImagePagePresenterImpl.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                        presenter.showError(errorCode, message, callback);
                    }
                });
            } else {
                // Without an assignee id nothing is assigned or signed, and the caller's callback
                // is not invoked.
                Log.e(ImagePagePresenterImpl.TAG, "Assignee should not be null");
            }
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
            // The page is gone once the view detached: cleanup has released the interactor too.
            if (presenter.view == null) {
                return;
            }
            // The network is checked again after the create round trip; a disconnect is reported
            // as the standard connection error.
            if (!presenter.view.isNetworkAvailable()) {
                presenter.showError(SdkErrors.CONNECTION_ERROR_DISCONNECTED, null, callback);
                return;
            }
            // assign the element, then sign it
            final String name;
            // Either list may be null or empty. A null name or path later stops
            // SignElementOfflineCallback from reloading the element's resource.
            if (names != null && names.size() > 0) {
                name = (String) names.get(0);
            } else {
                name = null;
            }
            final String path;
            if (paths != null && paths.size() > 0) {
                path = (String) paths.get(0);
            } else {
                path = null;
            }
            final BinderSignatureElement signatureElement = response.toSignatureElement();
            // Copies the locally tracked signed status for the caller's id onto the element before
            // it is assigned.
            signatureElement.setLocalSigned(AnnotationDataMgr.getInstance().isLocalSignStatus(id));

            presenter.interactor.assignSignatureElementTo(signatureElement, assignee, new AssignSignatureCallback(CreateSignatureCallback.this, signatureElement, name, path, response, elementId));
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(ImagePagePresenterImpl.TAG, "createSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
        presenter.showError(errorCode, message, callback);
    }
}
