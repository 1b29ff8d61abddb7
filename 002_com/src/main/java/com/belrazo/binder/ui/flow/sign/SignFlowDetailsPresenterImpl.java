package com.belrazo.binder.ui.flow.sign;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.bbcode.BBCodeMaps;
import com.belrazo.binder.ui.flow.AbsFlowDetailsPresenter;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Map;

public class SignFlowDetailsPresenterImpl extends AbsFlowDetailsPresenter<SignFlowDetailsView, SignatureFile>
        implements BinderFileFolderInteractor.OnSignatureFileCallback {

    private static final String LOG_TAG = SignFlowDetailsPresenterImpl.class.getSimpleName();
    private BinderFileFolderInteractor fileFolderInteractor;

    @Override
    public void initialize(BinderFlow data) {
        super.initialize(data);

        // createFileFolderInteractor() is package-private and overridable, so a subclass in this package can
        // supply another interactor.
        fileFolderInteractor = createFileFolderInteractor();
        fileFolderInteractor.init(mBinderObject, null, this);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> files) {
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {
        // Only the first file in the list is checked. The view refreshes only when that file is
        // the one shown here.
        if (null != files && files.size() > 0) {
            SignatureFile file = files.get(0);
            if (null != mBaseObject && mBaseObject.equals(file)) {
                Log.i(LOG_TAG, "onSignatureFilesUpdated: the signature file is updated.");
                if (mView != null) {
                    mView.notifyUI();
                }
            }
        }
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        if (files != null && files.size() > 0) {
            SignatureFile file = files.get(0);
            // If the file shown here is deleted, the screen closes.
            if (null != mView && null != mBaseObject
                    && mBaseObject.equals(file)) {
                Log.w(LOG_TAG, "onSignatureFilesDeleted: the signature file is deleted!");
                mView.onClose();
            }
        }
    }

    @Override
    public void onViewCreate(SignFlowDetailsView view) {
        super.onViewCreate(view);
    }

    @Override
    public void onBinderLoadSuccess(boolean fromRemote) {
        super.onBinderLoadSuccess(fromRemote);

        // Subscription waits for the binder to load. The null check covers the case where
        // initialize has not run.
        if (fileFolderInteractor != null) {
            fileFolderInteractor.subscribeSignatureFiles(null);
        }
    }

    void declineSignature(String reason) {
        Log.i(LOG_TAG, "declineSign() called with: signatureFile = {}, reason = {}", mBaseObject, reason);
        // Progress is hidden on both success and error.
        showProgress();
        if (mBinderInteractor != null) {
            mBinderInteractor.declineSignatureFile(mBaseObject, reason, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(LOG_TAG, "declineSignatureFile - onCompleted() called with: response = {}", aVoid);
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(LOG_TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}",
                            errorCode, errorMsg);
                    hideProgress();
                    if (mView != null) {
                        // Only this exact case-sensitive pair counts as a deleted file. Any other
                        // 400, or other wording, gets the generic error.
                        if (errorCode == 400 && "item object not found".equals(errorMsg)) {
                            mView.showFileWasDeletedError();
                        } else {
                            mView.showGenericError();

                        }
                    }
                }
            });
        }
    }

    BinderFileFolderInteractor createFileFolderInteractor() {
        return new BinderFileFolderInteractorImpl();
    }

    public void deleteFiles(SignatureFile signatureFile) {
        if (signatureFile != null && mBinderInteractor != null) {
            // Success needs no handling here. Errors are only logged.
            mBinderInteractor.deleteSignatureFile(signatureFile, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(LOG_TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}",
                            errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void sendTextMessage(String text, List<String> mentionedIds) {
        if (mBinderFeedsInteractor != null) {
            // text must be non-null.
            String filteredText = text;
            String originalText = filteredText;
            Map<String, String> map = BBCodeMaps.getFilterMap();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Each map key is used as a regex and each value as a replacement, where '$' and
                // '\' are special. They are applied in the map's iteration order, so one
                // replacement's output can be matched by a later key.
                filteredText = filteredText.replaceAll(entry.getKey(), entry.getValue());
            }
            // The original is sent only when filtering changed the text. Otherwise null is passed.
            if (filteredText.equals(originalText)) originalText = null;
            mBinderFeedsInteractor.sendTextMessage(filteredText, originalText, mentionedIds, null, mBaseObject,
                    new Interactor.Callback<BinderFeed>() {
                        @Override
                        public void onCompleted(BinderFeed feed) {
                            Log.i(LOG_TAG, "sendTextMessage success");
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(LOG_TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, errorMsg);
                        }
                    });
        }
    }

    @Override
    public void sendVoiceMessage(String fileName, long duration, String description) {
        Log.i(LOG_TAG, "sendVoiceMessage: audio feed:{}", mAudioFeed);
        if (mBinderFeedsInteractor != null) {
            mBinderFeedsInteractor.sendVoiceMessage(mAudioFeed, fileName, duration, description, mBaseObject,
                    new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {

                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            // On error the feed is reset again. It was already reset at the end of
                            // the method.
                            resetAudioFeed();
                        }

                    });
        }
        // Runs right after the send call is handed mAudioFeed, whatever the outcome, and also when
        // there is no feeds interactor.
        resetAudioFeed();
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
