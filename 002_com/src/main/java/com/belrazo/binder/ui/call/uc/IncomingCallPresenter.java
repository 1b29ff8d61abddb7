package com.belrazo.binder.ui.call.uc;

import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.sdk2.meet.model.Call;

/**
 * What IncomingCallActivity ask of IncomingCallPresenterImpl.
 */
public interface IncomingCallPresenter extends MvpPresenter<IncomingCallView, Call> {

    void declineCall();
}
