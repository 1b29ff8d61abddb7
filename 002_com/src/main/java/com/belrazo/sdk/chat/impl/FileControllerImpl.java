/*
 * Opens the page viewer for a chat file, choosing between a regular view and a signature view by
 * the file's runtime type. Each start method returns without acting when the file is of the other
 * kind.
 */
package com.belrazo.sdk.chat.impl;

import android.content.Intent;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.sdk.chat.controller.FileController;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.util.Log;

public class FileControllerImpl implements FileController {
    private static final String TAG = FileControllerImpl.class.getSimpleName();
    private final File file;

    public FileControllerImpl(File files) {
        this.file = files;
    }

    @Override
    public void startFileActivity() {
        Log.i(TAG, "startFileActivity() called with files = {}", file);
        if(file instanceof SignFile) {
            return;
        }

        // The binder object carries only the chat id as its object id, and the file is passed
        // separately; a non-sign file that is not a FileImpl makes the cast throw
        // ClassCastException.
        BinderObject bo = new BinderObject();
        bo.setObjectId(file.getChat().getId());
        Navigator.navigateToPageView(ApplicationDelegate.getContext(), bo, ((FileImpl) file).getBinderFile());
    }

    @Override
    public void startSignFileActivity() {
        Log.i(TAG, "startSignFileActivity() called with files = {}", file);
        if(file instanceof SignFile) {
            SignatureFile signatureFile = ((SignFileImpl)file).getSignatureFile();
            // Both the object id and the binder id come from the signature file, and the viewer
            // opens in the VIEW stage, launched from the application context.
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(signatureFile.getObjectId());
            binderObject.setId(signatureFile.getBinderId());
            Intent intent = PagerActivity.getSignAtPageStartIntent(ApplicationDelegate.getContext(), binderObject, signatureFile,
                    PagerActivity.ViewSignStage.VIEW,false,false,null);
            ApplicationDelegate.getContext().startActivity(intent);
        }
    }

    @Override
    public void cleanup() {

    }
}
