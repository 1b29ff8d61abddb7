/*
 * Exposes the signature files of one chat through a BinderFileFolderInteractor bound to that
 * chat's inner binder. Change notifications and fetch results both turn SignatureFile lists into
 * SignFileImpl wrappers before passing them on. The chat must be a ChatImpl, because the
 * constructor and setOnChangedListener cast it to reach its binder. After cleanup the interactor
 * field is null, so no other method may be called on that instance.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.chat.repo.SignFileRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SignFileRepoImpl implements SignFileRepo {

    private static final String TAG = "SignFileRepoImpl";

    private final Chat chat;
    private BinderFileFolderInteractor fileFolderInteractor;

    public SignFileRepoImpl(Chat chat) {
        this.chat = chat;
        this.fileFolderInteractor = InteractorFactory.getInstance().makeBinderFileFolderInteractor();
        // The interactor is initialised immediately with no signature callback.
        // setOnChangedListener later initialises it again with one.
        this.fileFolderInteractor.init(((ChatImpl) chat).getUserBinder().getInnerBinder(), null, null);
    }

    /**
     * A null input gives an empty list rather than null, so listeners and callbacks always receive
     * a list.
     */
    private List<SignFile> toSignFiles(List<SignatureFile> signatureFiles) {
        List<SignFile> signFiles = new ArrayList<>();
        if (signatureFiles != null) {
            for (SignatureFile signatureFile: signatureFiles) {
                signFiles.add(new SignFileImpl(signatureFile));
            }
        }

        return signFiles;
    }

    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<SignFile> changedListener) {
        Log.i(TAG, "setOnChangedListener() called with listener = {}", changedListener);
        // Each call runs init again with a new callback, so only the most recently set listener is
        // notified. A null listener still installs the callback, but the null checks below drop
        // every event.
        fileFolderInteractor.init(((ChatImpl)chat).getUserBinder().getInnerBinder(), null, new BinderFileFolderInteractor.OnSignatureFileCallback() {
            @Override
            public void onSignatureFilesCreated(List<SignatureFile> signatureFiles) {
                Log.i(TAG, "onSignatureFilesCreated() with size = {}", signatureFiles.size());
                if (changedListener != null) {
                    changedListener.onCreated(toSignFiles(signatureFiles));
                }
            }

            @Override
            public void onSignatureFilesUpdated(List<SignatureFile> signatureFiles) {
                Log.i(TAG, "onSignatureFilesUpdated() with size = {}", signatureFiles.size());
                if (changedListener != null) {
                    changedListener.onUpdated(toSignFiles(signatureFiles));
                }
            }

            @Override
            public void onSignatureFilesDeleted(List<SignatureFile> signatureFiles) {
                Log.i(TAG, "onSignatureFilesDeleted() with size = {}", signatureFiles.size());
                if (changedListener != null) {
                    changedListener.onDeleted(toSignFiles(signatureFiles));
                }
            }
        });
    }

    @Override
    public void fetchSignFiles(final ApiCallback<List<SignFile>> apiCallback) {
        Log.i(TAG, "getList() called with apiCallback = {}", apiCallback);
        // Results arrive only through the callback. getList refuses to act as a synchronous
        // alternative.
        fileFolderInteractor.subscribeSignatureFiles(new Interactor.Callback<List<SignatureFile>>() {

            @Override
            public void onCompleted(List<SignatureFile> signatureFiles) {
                Log.i(TAG, "getList() onCompleted with signatureFiles size = {}", signatureFiles.size());
                apiCallback.onCompleted(toSignFiles(signatureFiles));
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "getList() onError() with errorCode={}, message={}", errorCode, message);
                // The message is derived from the already converted SDK code, so the code
                // conversion must run first. The interactor's own message is only logged.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, message);
            }
        });
    }

    @Override
    public List<SignFile> getList() {
        throw new UnsupportedOperationException("Use API fetchSignFiles() instead.");
    }

    @Override
    public void cleanup() {
        // The null check makes repeated cleanup calls harmless.
        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }
    }

    public Chat getChat() {
        return chat;
    }
}
