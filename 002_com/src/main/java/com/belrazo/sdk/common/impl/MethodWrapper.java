/*
 * Wraps lower-level binder calls behind the SDK's ApiCallback interface: fetching a user's avatar
 * file, building TransactionData from a transaction step and button, and uploading a local file
 * into a chat folder. Both asynchronous paths log the call and pass success on to the callback. On
 * failure they run the raw code through ErrorCodeUtils twice, first to an SDK code and then to its
 * message, before calling onError.
 */
package com.belrazo.sdk.common.impl;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.FolderImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

public class MethodWrapper {

    private static final String TAG = "MethodWrapper";

    /**
     * Downloads the 2x avatar for this user in the given binder and reports the local path; the
     * listener's key argument is ignored.
     */
    public static void fetchAvatar(@NonNull String binderId, @NonNull String userId, @NonNull final ApiCallback<String> callback) {
        Log.i(TAG, "fetchAvatar() called");
        UserObject userObject = new UserObject(binderId, userId);
        UserAvatarUtil.downloadAvatar2x(userObject, new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete(String key, String path) {
                Log.i(TAG, "fetchAvatar() onComplete(): path = {}", path);
                callback.onCompleted(path);
            }

            // Progress events are dropped, so the callback hears only completion or failure.
            @Override
            public void onProgressUpdate(String key, long current, long total) {
            }

            @Override
            public void onError(String key, int errCode, String errMessage) {
                Log.e(TAG, "fetchAvatar(): onError() called with: errorCode = {}, message = {}", errCode, errMessage);
                int resultCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                String resultMessage = ErrorCodeUtils.convertToSDKErrorMessage(resultCode);
                callback.onError(resultCode, resultMessage);
            }
        });
    }

    /**
     * Returns null only when the transaction or step is missing; an empty buttonId is logged as an
     * error, but the data is still built with it.
     */
    public static TransactionData getTransactionData(BinderTransaction binderTransaction, BinderTransaction.Step step, String buttonId, String payload) {
        Log.i(TAG, "getTransactionData() called with binderTransaction = {}, step = {}, buttonId = {}, , payload = {}.", binderTransaction, step, buttonId, payload);
        if (binderTransaction == null || step == null || StringUtils.isEmpty(buttonId)) {
            Log.e(TAG, "getTransactionData() error with unsatisfied data.");
            if (binderTransaction == null || step == null) {
                return null;
            }
        }
        // Only the step id is converted, to a string; the object id, sequence, callback URL and
        // step timeout come straight from the transaction.
        return new TransactionData(binderTransaction.getObjectId(), binderTransaction.getSequence(),
                String.valueOf(step.getStepId()), buttonId, payload, binderTransaction.getCallbackUrl(), binderTransaction.getStepTimeout());
    }

    public void importFileToChat(Chat chat, Folder folder, String filePath, String name, @NonNull final ApiCallback<Void> callback) {
        Log.i(TAG, "importFile() called with filePath = {}, to folder = {}, callback = {}.", filePath, folder, callback);
        // A true result means the file is rejected before any upload, with code 4 and a localized
        // size-limit message instead of the message convertToSDKErrorMessage would give.
        if (UserCapUtil.checkFileSize(filePath)) {
            if (callback != null) {
                callback.onError(4, ApplicationDelegate.getString(R.string.Upload_file_size_limitation_alert_info));
            }
            return;
        }
        FileImportInteractor interactor = InteractorFactory.getInstance().makeFileImportInteractor();
        BinderObject binderObject = new BinderObject();
        // The casts require chat to be a ChatImpl and folder, when given, to be a FolderImpl;
        // other implementations throw ClassCastException. Only the binder id goes into the new
        // BinderObject used to initialise the interactor.
        binderObject.setObjectId(((ChatImpl) chat).getUserBinder().getBinderId());
        interactor.init(binderObject);
        // A null folder is passed on as a null BinderFolder.
        BinderFolder binderFolder = null;
        if (folder != null) {
            binderFolder = ((FolderImpl) folder).getBinderFolder();
        }
        interactor.uploadResourceFile(binderFolder, filePath, name, false, null, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "importFile() onCompleted with file name = {}", binderFile.getName());
                // The uploaded BinderFile is only logged, and the caller receives null.
                callback.onCompleted(null);

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "importFile() onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                int resultCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String resultMessage = ErrorCodeUtils.convertToSDKErrorMessage(resultCode);
                callback.onError(resultCode, resultMessage);
            }
        });
    }
}
