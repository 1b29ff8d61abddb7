/*
 * Declares the call presenter for this screen, whose parameters carry an existing call, a peer
 * user or a peer number.
 */
package com.belrazo.binder.ui.call.uc;

import com.belrazo.binder.ui.call.CallPresenter;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.meet.model.Call;

public interface UCCallPresenter extends CallPresenter<UCCallView, UCCallPresenter.CallViewParam> {
    class CallViewParam {
        public Call mCall;
        public User mPeerUser;
        public String mPeerNumber;
    }
}
