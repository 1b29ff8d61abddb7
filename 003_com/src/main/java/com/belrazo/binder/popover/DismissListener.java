/*
 * Receives a fragment's request to be dismissed, as sent by PopViewFragment's right button.
 */
package com.belrazo.binder.popover;

import android.support.v4.app.Fragment;

public interface DismissListener {
    public void onDismissRequested(Fragment fragment);
}
