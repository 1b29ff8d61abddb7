/*
 * Callbacks the ringing screen's presenter uses to push call state and close the screen.
 */
package com.belrazo.binder.ui.call.uc;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.sdk.call.model.CallState;

public interface IncomingCallView extends MvpView {
    void onCallStateChanged(CallState state);

    void dismiss();
}
