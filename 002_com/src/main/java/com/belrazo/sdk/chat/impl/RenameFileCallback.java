/*
 * First stage of renaming a file: once the binder has loaded, it builds the full name by appending
 * the file's existing extension to the requested name. It then binds the interactor to the binder
 * and asks it to rename. RenameFileInteractorCallback later reads this object's newName and
 * callback to finish.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

class RenameFileCallback implements ApiCallback<BinderObject> {
    final ApiCallback callback;
    final FileRepoImpl repo;
    final String newName;
    final File file;

    RenameFileCallback(FileRepoImpl repo,
            String newName,
            File file,
            ApiCallback callback) {

        this.repo = repo;
        this.newName = newName;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject binderObject) {

        Log.i(FileRepoImpl.TAG, "renameFile() and loadBinder() success!");
        // Loaded binder now, rename the file keeping its extension
        String name = newName;
        // The file must be a FileImpl, since that cast is how the underlying BinderFile is
        // reached.
        BinderFile binderFile = ((FileImpl) file).getBinderFile();
        // isEmpty treats null and "" alike, so a file without an extension keeps the name as
        // given. For newName "report" and extension "pdf", the name sent is "report.pdf".
        if (!StringUtils.isEmpty(binderFile.getExtension())) {
            name = name + "." + binderFile.getExtension();
        }
        repo.fileFolderInteractor.init(repo.binderInteractor.getBinder(), repo.changeCallback, null);
        repo.fileFolderInteractor.renameFile(binderFile,
                name,
                new RenameFileInteractorCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

        Log.e(FileRepoImpl.TAG,
                "renameFile() and loadBinder() failed with errorCode={}, message={}",
                errorCode,
                errorMsg);
        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(code);
        callback.onError(code, msg);
    }
}
