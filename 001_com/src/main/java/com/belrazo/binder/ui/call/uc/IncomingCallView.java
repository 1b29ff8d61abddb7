/*
 * View side of the incoming-call screen: it can be told to close or to show a new call state.
 */
package com.belrazo.binder.ui.call.uc;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.sdk.call.model.CallState;

public interface IncomingCallView extends MvpView {
    void dismiss();

    void onCallStateChanged(CallState state);
}
