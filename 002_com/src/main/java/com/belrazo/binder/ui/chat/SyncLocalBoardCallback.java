/*
 * Handles the string result of a local board sync. It logs the result and passes it as the binder
 * id to queryBinder on a new user binders interactor. The QueryBinderCallback it creates keeps a
 * reference back to this object.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

class SyncLocalBoardCallback implements Interactor.Callback<String> {
    /**
     * Read by QueryBinderCallback to get the current binder id for the switch event.
     */
    final ChatPresenterImpl presenter;

    SyncLocalBoardCallback(ChatPresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCompleted(String response) {
        Log.i(ChatPresenterImpl.TAG, "syncLocalBoard: response={}", response);
        InteractorFactory.getInstance().makeUserBindersInteractor()
                .queryBinder(response, new QueryBinderCallback(SyncLocalBoardCallback.this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // An error ends the chain here, and no binder query is made.
        Log.e(ChatPresenterImpl.TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, errorMsg);
    }
}
