/*
 * Finishes a scheduled audio or UC meet start when the unique-tag request returns. It starts the
 * meet with the prepared config and both callbacks, then cleans up the interactor.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.interactor.Interactor;

class UniqueTagsCallback implements Interactor.Callback<Void> {

    final ScheduledMeetBinderCallback callback;

    UniqueTagsCallback(ScheduledMeetBinderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(Void aVoid) {
        callback.manager.startMeet(callback.config, null, false, callback.startCallback,
                callback.audioCallback);
        if (callback.interactor != null) {
            callback.interactor.cleanup();
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        // A tag error is handled like success, so the meet starts whether or not the tag request
        // worked.
        onCompleted(null);
    }
}
