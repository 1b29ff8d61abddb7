/*
 * Registers the fragment as board listener on an AsyncTask background thread; it returns nothing
 * and reports no progress.
 */
package com.belrazo.binder.conversation;

import android.os.AsyncTask;

class LoadPagesTask extends AsyncTask<Void, Integer, Void> {
    final DelayedLoadRunnable runnable;

    LoadPagesTask(DelayedLoadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    protected Void doInBackground(Void... none) {
        runnable.outerFragment.registerBoardListener();

        return null;
    }
}
