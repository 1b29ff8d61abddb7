/*
 * After the clashing file is deleted for a replace, continues the upload under the original name;
 * a failed delete aborts it by passing null.
 */
package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.interactor.Interactor.Callback;

class DeleteFilesCallback implements Callback<Void> {
    final ReplaceFileChoice choice;

    DeleteFilesCallback(ReplaceFileChoice choice) {
        this.choice = choice;
    }

    @Override
    public void onCompleted(Void data) {
        choice.subFilesCallback.callback.onCompleted(choice.subFilesCallback.fileName);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        choice.subFilesCallback.callback.onCompleted(null);
    }
}
