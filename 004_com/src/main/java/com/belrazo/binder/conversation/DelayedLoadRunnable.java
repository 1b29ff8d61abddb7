/*
 * Posted by runDelayed; when it runs, it starts a LoadPagesTask for the fragment it holds.
 */
package com.belrazo.binder.conversation;

class DelayedLoadRunnable implements Runnable {
    final BinderPageFragment outerFragment;

    DelayedLoadRunnable(BinderPageFragment fragment) {
        outerFragment = fragment;
    }

    @Override
    public void run() {
        new LoadPagesTask(this).execute();
    }
}
