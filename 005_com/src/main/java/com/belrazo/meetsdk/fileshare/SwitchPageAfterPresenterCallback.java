/*
 * Second step of startShareWithPage. Once ensurePresenter has given or confirmed the presenter
 * role, it switches the session to the chosen page and lets PageSwitchCallback report the result.
 * It holds the caller's callback and the page for that step.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

class SwitchPageAfterPresenterCallback implements Interactor.Callback<Boolean> {
    final FilePresentingProviderImpl presentingProvider;
    final ApiCallback callback;
    final BinderPage page;

    SwitchPageAfterPresenterCallback(
            FilePresentingProviderImpl filePresentingProvider, ApiCallback apiCallback, BinderPage binderPage) {
        this.presentingProvider = filePresentingProvider;
        this.callback = apiCallback;
        this.page = binderPage;
    }

    @Override
    public void onCompleted(Boolean success) {
        Log.i(FilePresentingProviderImpl.TAG, "force to be presenter successfully!");
        // The component may have been invalidated while the presenter request was pending. In that
        // case the caller gets error 260 and no page switch is started.
        if(!presentingProvider.componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }

        presentingProvider.sessionInteractor.switchToPage(page.getId(), new PageSwitchCallback(this));
    }

    @Override
    public void onError(int code, String message) {
        // Failing to get the presenter role is reported as error 770; the original code and
        // message are only logged.
        Log.e(FilePresentingProviderImpl.TAG, "Failed to get presenter and error code is " + code + ", error message is " + message);
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(770));
        }
    }
}
