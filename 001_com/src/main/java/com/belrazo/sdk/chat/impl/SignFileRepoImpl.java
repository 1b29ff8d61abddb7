/*
 * Turns a chat's signature-file data into SignFile objects for SDK callers. The constructor takes
 * one folder interactor from the shared factory, and both paths use it. setOnChangedListener inits
 * that interactor on the chat's inner binder and relays batches of created, updated and deleted
 * signature files to the listener. fetchSignFiles subscribes through the same interactor and
 * returns either one converted list or an error mapped to SDK form. Every outgoing list comes from
 * toSignFiles, and cleanup releases the interactor and drops the reference.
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

/**
 * Implementation of {@link SignFileRepo}
 */
public class SignFileRepoImpl implements SignFileRepo {
    private static final String LOG_TAG = SignFileRepoImpl.class.getSimpleName();

    private final Chat chat;
    private BinderFileFolderInteractor binderFileFolderInteractor;



    public SignFileRepoImpl(Chat chat) {
        this.chat = chat;
        // Created once per repo and shared by listener setup and fetching; cleanup later sets it
        // to null.
        binderFileFolderInteractor = InteractorFactory.getInstance().makeBinderFileFolderInteractor();
    }


    /**
     * Set the Sign file event listener
     */
    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<SignFile> listener) {
        Log.i(LOG_TAG, "setOnChangedListener() called with listener = {}", listener);
        // The cast requires the chat given to the constructor to be a ChatImpl, or a
        // ClassCastException is thrown here. Each call runs init again with a new callback that
        // wraps the listener passed in.
        binderFileFolderInteractor.init(((ChatImpl)chat).getUserBinder().getInnerBinder(), null, new BinderFileFolderInteractor.OnSignatureFileCallback() {
            @Override
            public void onSignatureFilesCreated(List<SignatureFile> signatureFileList) {
                Log.i(LOG_TAG, "onSignatureFilesCreated() with size = {}", signatureFileList.size());
                // With a null listener, events are still logged but are not forwarded.
                if (listener != null) {
                    listener.onCreated(toSignFiles(signatureFileList));
                }
            }

            @Override
            public void onSignatureFilesUpdated(List<SignatureFile> signatureFileList) {
                Log.i(LOG_TAG, "onSignatureFilesUpdated() with size = {}", signatureFileList.size());
                if (listener != null) {
                    listener.onUpdated(toSignFiles(signatureFileList));
                }
            }

            @Override
            public void onSignatureFilesDeleted(List<SignatureFile> signatureFileList) {
                Log.i(LOG_TAG, "onSignatureFilesDeleted() with size = {}", signatureFileList.size());
                if (listener != null) {
                    listener.onDeleted(toSignFiles(signatureFileList));
                }
            }
        });
    }

    /**
     * Fetches the sign file list.
     * @param apiCallback the callback when get list complete
     */
    @Override
    public void fetchSignFiles(final ApiCallback<List<SignFile>> apiCallback) {
        Log.i(LOG_TAG, "getList() called with apiCallback = {}", apiCallback);

        // The callback has two outcomes: converted signature files go to onCompleted, and back-end
        // failures go to onError after their code is mapped.
        binderFileFolderInteractor.subscribeSignatureFiles(new Interactor.Callback<List<SignatureFile>>() {

            // Plain helper inside the anonymous callback; onCompleted delegates to it so that
            // logging and conversion stay in one place.
            public void handleSignatureFiles(List<SignatureFile> signatureFiles) {
                Log.i(LOG_TAG, "getList() onCompleted with signatureFiles size = {}",
                        signatureFiles.size());
                apiCallback.onCompleted(toSignFiles(signatureFiles));
            }

            @Override
            public void onCompleted(List<SignatureFile> signatureFiles) {
                this.handleSignatureFiles(signatureFiles);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "getList() onError() with errorCode={}, message={}",
                        errorCode, message);
                // The back-end code is mapped first, and the message is then derived from the SDK
                // code rather than from the original message, so the back-end text appears only in
                // the log.
                int errorCodeSdk = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMessageSdk = ErrorCodeUtils.convertToSDKErrorMessage(errorCodeSdk);
                apiCallback.onError(errorCodeSdk, errorMessageSdk);
            }
        });
    }

    @Override
    public List<SignFile> getList() {
        throw new UnsupportedOperationException("Use API fetchSignFiles() instead.");
    }
    /**
     * Clean up resource. DO NOT use it anymore
     */
    @Override
    public void cleanup() {
        // The null check makes cleanup repeatable: a second call finds the field already null and
        // does nothing.
        if (binderFileFolderInteractor != null) {
            binderFileFolderInteractor.cleanup();
            binderFileFolderInteractor = null;
        }
    }
    /**
     * Gets the conversation of Sign file
     *
     * @return the conversation of Sign file
     */
    public Chat getChat() {
        return chat;
    }





    /**
     * A null input gives an empty list rather than null. Two signature files in give two
     * SignFileImpl objects out, in the same order.
     */
    private List<SignFile> toSignFiles(List<SignatureFile> signatureFileList) {
        List<SignFile> signFiles = new ArrayList<>();
        if (signatureFileList != null) {
            for (SignatureFile signatureFile : signatureFileList) {
                signFiles.add(new SignFileImpl(signatureFile));
            }
        }
        return signFiles;
    }
}
