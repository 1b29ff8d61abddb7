/*
 * Updates the fragment's sharing button after a sharing request completes. When a file is being
 * shared, it first refreshes the sharing state and updates the button only once that refresh
 * succeeds.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;

class SharingCallback implements ApiCallback<Void> {
    final AbsMeetFragment fragment;

    SharingCallback(AbsMeetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompleted(Void result) {
        // During file sharing, the button update waits for refreshSharingState to report
        // completion; otherwise it happens at once.
        if (fragment.isFileSharing()) {
            fragment.refreshSharingState(
                    new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            fragment.updateSharingButton(fragment.mBtnSharing);
                        }

                        // A failed refresh leaves the button as it was.
                        @Override
                        public void onFailed(SessionError error) {
                        }
                    });
        } else {
            fragment.updateSharingButton(fragment.mBtnSharing);
        }
    }

    /**
     * A failed sharing request changes nothing on the fragment.
     */
    @Override
    public void onFailed(SessionError error) {
    }
}
