/*
 * After ShowSignRunnable's delay, refreshes the fragment's sign progress, then moves to the next
 * sign element.
 */
package com.belrazo.binder.ui.pageview;

class NextSignRunnable implements Runnable {

    final ShowSignRunnable callback;

    NextSignRunnable(ShowSignRunnable callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.updateSignProgress();
        callback.fragment.onNextSign();
    }
}
