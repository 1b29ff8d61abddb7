/*
 * Starts the chain that reacts to a finished operation. When the current sharing page is a screen
 * share, it deletes that page, then StopSharingCallback stops page sharing and
 * StopSharingDoneCallback reports back. Otherwise it completes straight away. Each link reaches
 * the same caller callback, which may be null.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderPage;

class PageDeleteCallback implements Interactor.Callback<Void> {
    final Interactor.Callback callback;
    final LiveSessionInteractorImpl impl;

    PageDeleteCallback(LiveSessionInteractorImpl impl, Interactor.Callback callback) {
        this.impl = impl;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Void data) {
        BinderPage p = this.impl.getSharingPage();
        // A null page or a non-screen-share page leaves nothing to delete.
        if (p == null || !p.isScreenShare()) {
            Interactor.Callback callback = this.callback;
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            this.impl.deletePage(p, new StopSharingCallback(this));
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Interactor.Callback callback = this.callback;
        if (callback != null) {
            callback.onError(errorCode, errorMessage);
        }
    }
}
