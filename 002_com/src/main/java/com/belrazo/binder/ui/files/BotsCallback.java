/*
 * Passes the bot list fetched after a binder load to the presenter's view. Errors are ignored.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

class BotsCallback implements Interactor.Callback<List<Bot>> {
    final BinderLoadCallback callback;

    BotsCallback(BinderLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(List<Bot> response) {
        // A view destroyed before the result arrives gets nothing.
        if (callback.presenter.view != null) {
            callback.presenter.view.reloadBots(response);
        }
    }

    @Override
    public void onError(int errorCode, String message) {

    }
}
