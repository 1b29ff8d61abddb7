/*
 * Handles the result of syncing a local binder. It queries the binder by the returned string and
 * passes the folder name on to QueryBinderCallback. Errors are only logged, and no folder is
 * created then.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

class SyncLocalBoardCallback implements Interactor.Callback<String> {
    final FilesPresenterImpl presenter;
    final String folderName;

    SyncLocalBoardCallback(FilesPresenterImpl presenter, String folderName) {
        this.presenter = presenter;
        this.folderName = folderName;
    }

    @Override
    public void onCompleted(String response) {
        Log.i(FilesPresenterImpl.TAG, "syncLocalBoard: response={}", response);
        // The sync response is used as the binder id for the query.
        InteractorFactory.getInstance().makeUserBindersInteractor().queryBinder(response, new QueryBinderCallback(this));

    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(FilesPresenterImpl.TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message);
    }
}
