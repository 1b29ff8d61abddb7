/*
 * Declares a board subscription: subscribe starts it for a binder id, the LoadCallback gets the
 * sync state, the ready listener signals a usable board, and cleanup ends it.
 */
package com.belrazo.binder.todo;

import android.support.annotation.NonNull;

import com.belrazo.binder.sdk.SyncState;

public interface BoardSubscriber extends ResourceLoader {
    public void setStateListener(BoardReadyListener callback);

    public void subscribe(@NonNull String binderId, final LoadCallback<SyncState> callback);

    public void cleanup();

    public static interface BoardReadyListener {
        void onReady();
    }
    public final class BoardEventHelper {

    }
}
