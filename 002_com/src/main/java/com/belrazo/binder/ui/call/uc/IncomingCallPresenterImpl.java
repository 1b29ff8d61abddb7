/*
 * Holds the call shown by the ringing screen and forwards state updates for that call to the
 * attached view through the default EventBus. initialize registers with the bus and cleanup
 * unregisters, so the two must be called in pairs. Declining rejects the call through
 * ChatClientImpl, and the view is closed directly only when that request fails.
 */
package com.belrazo.binder.ui.call.uc;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IncomingCallPresenterImpl implements IncomingCallPresenter {
    private final static String TAG = "IncomingCallPresenterImpl";

    private Call call;
    private IncomingCallView view;

    @Override
    public void initialize(Call call) {
        this.call = call;
        EventBus.getDefault().register(this);
    }

    @Override
    public void cleanup() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery runs this on the UI thread, so the view can be updated directly. Only UPDATE
     * events for a call equal to the held one are passed on. Nothing is forwarded once
     * onViewDestroy has cleared the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(PBXCallManager.CallEvent event) {
        PBXCallManager.CallEventType type = event.getEventType();
        if (type == PBXCallManager.CallEventType.UPDATE) {
            Log.i(TAG, "onCallUpdated");
            if (view != null && call != null && call.equals(event.getCall())) {
                view.onCallStateChanged(event.getCall().getCallState());
            }
        }
    }

    @Override
    public void onViewCreate(IncomingCallView view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    /**
     * Success is only logged. The screen stays until a DECLINED update arrives through
     * onCallEvent, which makes the view dismiss itself.
     */
    @Override
    public void declineCall() {
        ChatClientImpl.getInstance().rejectCall(call, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "rejectCall: completed");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "rejectCall: errorCode={}, errorMsg", errorCode, errorMsg);
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }
}
