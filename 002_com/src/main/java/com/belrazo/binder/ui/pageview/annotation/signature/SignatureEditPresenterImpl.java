/*
 * Drives the signature editor in one of two modes chosen by the Boolean passed to initialize: true
 * edits initials, false edits the full signature. initialize must run first. It fetches the
 * profile interactor that the save and delete methods use, and tells the view which image path to
 * show, where null means drawing mode. Saving uploads the file through the interactor and, on
 * success, downloads the user's copy again. Download results are only logged. The delete methods
 * wrap the clear call with progress and error display, then pass the result on to the caller's
 * callback.
 */
package com.belrazo.binder.ui.pageview.annotation.signature;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.util.Log;

public class SignatureEditPresenterImpl extends MvpPresenterBase<SignatureEditView, Boolean>
        implements SignatureEditPresenter {
    private static final String TAG = "SignatureEditPresenterImpl";

    /**
     * Null until initialize runs, so save and delete depend on initialize being called first.
     */
    MyProfileInteractor profileInteractor;
    private boolean initialsMode;

    /**
     * A subclass in this package can override this to supply a different interactor.
     */
    MyProfileInteractor getProfileInteractor() {
        return MyProfileInteractorImpl.getInstance();
    }

    /**
     * Picks what the view shows. If the profile has no item and the sign is not anonymous, it
     * passes null. Otherwise initials mode passes the cached initials path, and signature mode
     * passes the cached signature path, falling back to the profile signature when that path is
     * empty.
     */
    @Override
    public void initialize(Boolean model) {
        profileInteractor = getProfileInteractor();
        initialsMode = model;
        if (initialsMode) {
            // When the sign is anonymous this test fails even with no stored initials, so the
            // cached path is shown. That path may be empty or null.
            if (!profileInteractor.hasInitials() && !AnnotationDataMgr.getInstance().isAnonymousSign()) {
                mView.showSignature(null);
            } else {
                //view has signature image
                mView.showSignature(AnnotationDataMgr.getInstance().getMyInitialPath());
            }
        } else {
            if (!profileInteractor.hasSignature() && !AnnotationDataMgr.getInstance().isAnonymousSign()) {
                mView.showSignature(null);
            } else {
                //view has signature image
                if (TextUtils.isEmpty(AnnotationDataMgr.getInstance().getMySignaturePath())) {
                    mView.showSignature(profileInteractor.getSignature());
                } else {
                    mView.showSignature(AnnotationDataMgr.getInstance().getMySignaturePath());
                }
            }
        }
    }

    /**
     * The progress indicator is shown before the asynchronous clear and hidden in both outcomes
     * before the caller is notified. The callback is invoked without a null check, so it must not
     * be null.
     */
    @Override
    public void deleteSignature(final Interactor.Callback<Void> callback) {
        Log.i(TAG, "deleteSignature() called with: callback = {}", callback);
        showProgress();
        profileInteractor.clearUserSignature(new Interactor.Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteSignature - onError() called with: errorCode = {}, message = {}",
                        errorCode, message);
                hideProgress();
                showError(message);
                callback.onError(errorCode, message);
            }

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "deleteSignature - onCompleted() called with: response = {}", response);
                hideProgress();
                callback.onCompleted(response);

            }
        });
    }

    @Override
    public void saveSignature(String filePath) {
        // Keeps the signature style already on the profile. No progress is shown, and an error is
        // only logged.
        profileInteractor.updateUserSignature(filePath, profileInteractor.getSignatureStyle(), new Interactor.Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateUserSignature - onError() called with: errorCode = {}, message = {}", errorCode, message);
            }

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "updateUserSignature - onCompleted() called with: response = {}", response);
                // Refreshes the user's signature from the service after a successful upload.
                downloadMySignature();
            }
        });
    }

    @Override
    public void deleteInitials(final Interactor.Callback<Void> callback) {
        Log.i(TAG, "deleteInitials() called with: callback = {}", callback);
        showProgress();
        profileInteractor.clearUserInitials(new Interactor.Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteInitials - onError() called with: errorCode = {}, message = {}",
                        errorCode, message);
                hideProgress();
                showError(message);
                callback.onError(errorCode, message);
            }

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "deleteInitials - onCompleted() called with: response = {}", response);
                hideProgress();
                callback.onCompleted(response);
            }
        });
    }

    @Override
    public void saveInitials(String filePath) {
        // Initials are uploaded with an empty style string. Success triggers a fresh download of
        // the initials.
        profileInteractor.updateUserInitials(filePath, "", new Interactor.Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateUserInitials - onError() called with: errorCode = {}, message = {}", errorCode, message);
            }

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "updateUserInitials - onCompleted() called with: response = {}", response);
                downloadMyInitials();
            }
        });
    }

    /**
     * Calls the singleton directly rather than profileInteractor, so it does not depend on
     * initialize. Progress is ignored, and completion and error are only logged.
     */
    public void downloadMySignature() {
        MyProfileInteractorImpl.getInstance().downloadUserSignature(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String requestId, long total, long current) {
            }

            @Override
            public void onComplete(String requestId, String result) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, errorCode, errorMessage);

            }
        });
    }

    /**
     * Mirrors downloadMySignature for initials. Its outcome is only logged.
     */
    public void downloadMyInitials() {
        MyProfileInteractorImpl.getInstance().downloadUserInitials(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String requestId, long total, long current) {
            }

            @Override
            public void onComplete(String requestId, String result) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, errorCode, errorMessage);
            }
        });
    }

}
