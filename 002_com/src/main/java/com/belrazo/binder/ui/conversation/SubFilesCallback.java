/*
 * Receives the folder listing for checkReplaceFile and decides the name to continue with. It
 * computes both the unique variant and any own file that could be replaced; when a choice is
 * needed, a ReplaceFileChoice is registered and the view shows a prompt whose answer returns
 * through setReplaceFileAction. A listing failure is logged and aborts the upload with null.
 */
package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.util.Log;

import java.util.List;

class SubFilesCallback implements Callback<List<BinderFile>> {
    final BinderPresenterImpl presenter;
    final String fileName;
    final Callback callback;

    SubFilesCallback(BinderPresenterImpl presenter,
                     String fileName,
                     Callback callback) {
        this.presenter = presenter;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    public void onCompleted(List<BinderFile> data) {
        String uniqueFileName = BinderPresenterImpl.generateUniqueFileName(fileName, data);
        BinderFile fileToReplace = presenter.findOwnFileToReplace(fileName, data);
        // A file of the same name always makes the unique name differ, so this branch means the
        // name is free.
        if (fileToReplace == null && uniqueFileName.equals(fileName)) {
            callback.onCompleted(fileName);
        } else if (presenter.mView == null) {
            // No view to ask, so the upload is aborted as on a listing failure.
            callback.onCompleted(null);
        } else {
            ReplaceFileChoice choice = new ReplaceFileChoice(this, fileToReplace, uniqueFileName);
            BinderPresenterImpl.replaceFileActions.put(choice.toString(), choice);
            // The second argument says whether replacing is offered; it is false when the clash is
            // only with files the user cannot replace.
            presenter.mView.showReplaceFileView(fileName, fileToReplace != null, choice.toString());
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(BinderPresenterImpl.TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
        callback.onCompleted(null);
    }
}
