package com.belrazo.sdk.common.impl;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.FolderImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

/**
 * Bridges two SDK operations onto binder-layer calls and reports each outcome through an
 * ApiCallback. fetchAvatar downloads a user's 2x picture and passes back its local path.
 * importFileToChat sets up a file-import interactor for the chat's binder and uploads a local file
 * into it. In both, raw error codes are turned into an SDK code and message by ErrorCodeUtils
 * before they reach the caller, and results come through the listener, not as return values.
 */
public class MethodWrapper {
    private static final String TAG = MethodWrapper.class.getSimpleName();

    public static void fetchAvatar(@NonNull String objectId, @NonNull String itemId, @NonNull final ApiCallback<String> apiCallback) {
        Log.i(TAG, "fetchAvatar() called");
        // The UserObject is built from the two ids for this download only.
        final UserObject userObject = new UserObject(objectId, itemId);
        userObject.downloadPicture2x(new EntityBase.OnDownloadListener() {
            // Progress reports are dropped; the caller only hears of completion or failure.
            @Override
            public void onProgressUpdate(String requestId, long progress, long total) {
            }

            @Override
            public void onComplete(String requestId, String localPath) {
                Log.i(TAG, "fetchAvatar() onComplete(): path = {}", localPath);
                apiCallback.onCompleted(localPath);
            }

            @Override
            public void onError(String requestId, int errorCode, String message) {
                Log.e(TAG, "fetchAvatar(): onError() called with: errorCode = {}, message = {}", errorCode, message);
                // The message comes from the converted SDK code, not from the server's message,
                // which is only logged.
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }

        });

    }

    /**
     * Unlike fetchAvatar this is an instance method. chat must be a ChatImpl, and a non-null
     * folder must be a FolderImpl, since both are cast to reach their underlying binder objects.
     */
    public void importFileToChat(Chat chat, Folder folder, String filePath, String filename, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "importFile() called with filePath = {}, to folder = {}, callback = {}.", filePath, folder, apiCallback);

        FileImportInteractor fileImportInteractor = InteractorFactory.getInstance().makeFileImportInteractor();
        // The interactor is initialised with a BinderObject that carries only the chat's binder
        // id, before the upload starts.
        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(((ChatImpl)chat).getUserBinder().getBinderId());
        fileImportInteractor.init(binderObject);
        // A null folder leaves binderFolder null, and that null is passed as is to
        // uploadResourceFile.
        BinderFolder binderFolder = null;
        if(folder != null) {
            binderFolder = ((FolderImpl)folder).getBinderFolder();
        }

        fileImportInteractor.uploadResourceFile(binderFolder, filePath, filename, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                Log.i(TAG, "importFile() onCompleted with file name = {}", file.getName());
                // The uploaded BinderFile is only logged; the caller receives null on success.
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "importFile() onError called with: errorCode = {}, message = {}", errorCode, message);
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }
}
