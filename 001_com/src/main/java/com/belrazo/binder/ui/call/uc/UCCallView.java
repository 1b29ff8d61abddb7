/*
 * Adds a callback the presenter invokes when starting a call fails.
 */
package com.belrazo.binder.ui.call.uc;

import com.belrazo.binder.ui.call.CallView;

public interface UCCallView extends CallView {
    void onCallFailed();
}
