/*
 * Carries the signer's initials and signature onto the current signee of a signature file.
 * initialize must run first, since it keeps the file, its creator's display name, the signee and
 * the profile interactor that later methods use. The view is attached and detached with
 * onViewCreate and onViewDestroy, and every view call checks mView first. Accepting runs a chain:
 * updateUserInitials on the profile (skipped when anonymous), then updateSigneeInitials, then
 * updateSigneeSignature. The chain ends in gotoSign or showSomeError. A file-folder subscription
 * reports the deletion of this file to the view.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.util.Log;

import java.util.List;

public class SignatureInitialsPresentImpl extends MvpPresenterBase<SignatureInitialsView, SignatureFile> implements SignatureInitialsPresenter, BinderFileFolderInteractor.OnSignatureFileCallback {
    public static final String TAG = SignatureInitialsPresentImpl.class.getSimpleName();
    /**
     * Set in initialize from createProfileInteractor, which returns the shared
     * MyProfileInteractorImpl instance.
     */
    MyProfileInteractor profileInteractor;
    private BinderFileFolderInteractorImpl fileFolderInteractor;
    private BinderSignee signee;
    private SignatureFile signatureFile;
    private String displayName;

    @Override
    public void initialize(SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
        // The creator's display name is kept for the deleted-file alert.
        displayName = UserNameUtil.getDisplayName(signatureFile.getCreator());
        signee = signatureFile.getCurrentSignee();
        this.profileInteractor = createProfileInteractor();
    }

    @Override
    public void setsSignatureFileCallback(BinderObject binder) {
        // Builds a new file-folder interactor on the binder with this presenter as its callback
        // and subscribes it to signature files; cleanup tears it down.
        fileFolderInteractor = new BinderFileFolderInteractorImpl();
        fileFolderInteractor.init(binder, null, this);
        fileFolderInteractor.subscribeSignatureFiles(null);
    }

    @Override
    public void cleanup() {
        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }
    }

    @Override
    public void onViewCreate(SignatureInitialsView view) {
        this.mView = view;
    }

    @Override
    public void onViewDestroy() {
        this.mView = null;
    }

    MyProfileInteractor createProfileInteractor() {
        return MyProfileInteractorImpl.getInstance();
    }

    @Override
    public String getInitials() {
        return profileInteractor.getInitialsText();
    }

    @Override
    public void createInitials(final String initials, final boolean anonymous) {
        if (mView != null) {
            // The progress shown here is hidden by whichever callback ends the chain, whether it
            // fails or succeeds.
            mView.showProgress();
        }
        // Anonymous signers skip saving the initials to the user profile and go straight to the
        // signee update.
        if (anonymous) {
            updateSigneeInitials(initials, anonymous);
        } else {
            profileInteractor.updateUserInitials(initials, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    updateSigneeInitials(initials, anonymous);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showSomeError();
                    }
                }
            });
        }

    }

    @Override
    public void getSignaturePath() {
        // A profile signature path that is already known is passed to the view at once. Otherwise
        // the signature is downloaded and its path is passed when the download completes. Download
        // errors are ignored, which leaves the view without a signature.
        String path = profileInteractor.getSignature();
        if (!StringUtils.isEmpty(path)) {
            if (mView != null) {
                mView.showSignature(path);
            }
        } else {
            profileInteractor.downloadUserSignature(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String requestId, long bytesRead, long contentLength) {

                }

                @Override
                public void onComplete(String requestId, String signaturePath) {
                    if (mView != null) {
                        mView.showSignature(signaturePath);
                    }
                }

                @Override
                public void onError(String requestID, int errorCode, String error) {

                }
            });
        }
    }

    @Override
    public void createSignature(String path) {
        // Uploads the path with the profile's current signature style and, on success, downloads
        // the signature again. That download only logs its outcome. Upload errors are dropped.
        profileInteractor.updateUserSignature(path, profileInteractor.getSignatureStyle(), new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                downloadMySignature();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> signatureFileList) {

    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> signatureFileList) {

    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> signatureFileList) {
        // Each deleted file is compared with this presenter's file by equals, and the view is
        // alerted once for each match, using the creator's display name.
        if (signatureFileList != null) {
            for (SignatureFile file : signatureFileList) {
                if (signatureFile.equals(file)) {
                    if (mView != null) {
                        mView.showFileWasDeletedError(displayName);
                    }
                }
            }
        }
    }

    public void downloadMySignature() {
        MyProfileInteractorImpl.getInstance().downloadUserSignature(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String requestId, long bytes, long total) {

            }

            @Override
            public void onComplete(String downloadId, String filePath) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", downloadId, filePath);
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, errorCode, errorMessage);
            }

        });
    }

    @Override
    public void clearSignature() {
        if (mView != null) {
            mView.showProgress();
        }
        // On success, the shared signature path is cleared before the view is told, so the view's
        // accept-button check sees no signature. This happens only while a view is attached.
        profileInteractor.clearUserSignature(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (mView != null) {
                    mView.hideProgress();
                    AnnotationDataMgr.getInstance().setMySignaturePath(null);
                    mView.clearSignatureResult(true);
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.clearSignatureResult(false);
                }
            }
        });
    }

    @Override
    public void updateSigneeSignature(final String signImage) {
        // A new page interactor on the file's first page applies the image as both signature
        // arguments, using the profile's style. Success hides the progress and moves on through
        // gotoSign.
        PageProfileInteractorImpl interactor = new PageProfileInteractorImpl();
        interactor.init(signatureFile.getFirstPage(), null);
        interactor.updateSigneeSignature(signee, signImage, signImage, null, profileInteractor.getSignatureStyle(), new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.gotoSign();
                }
            }

            @Override
            public void onError(int i, String s) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.showSomeError();
                }
            }
        });
    }

    /**
     * This is the second step of accepting. It writes the initials to the signee and records them
     * in AnnotationDataMgr. It then passes on the signature path: the one in AnnotationDataMgr for
     * anonymous signers, otherwise the profile's.
     */
    private void updateSigneeInitials(final String initials, final boolean anonymous) {
        PageProfileInteractorImpl interactor = new PageProfileInteractorImpl();
        interactor.init(signatureFile.getFirstPage(), null);
        interactor.updateSigneeInitials(signee, initials, profileInteractor.getSignatureStyle(), false, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                AnnotationDataMgr.getInstance().setInitialsText(initials);
                updateSigneeSignature(anonymous ? AnnotationDataMgr.getInstance().getMySignaturePath() : profileInteractor.getSignature());
            }

            @Override
            public void onError(int i, String s) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.showSomeError();
                }
            }
        });
    }
}
