package com.belrazo.binder.ui.pageview.widget;

/**
 * Told by the page action panel how long the running recording has lasted.
 */
public interface OnRecordStatusListener {

    /**
     * @param second the recording's length so far, in seconds
     */
    void onRecordTimeTick(int second);
}
