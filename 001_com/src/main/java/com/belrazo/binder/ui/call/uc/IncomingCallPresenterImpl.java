/*
 * Presenter for an incoming-call screen. initialize stores the call and subscribes this object to
 * the default EventBus, and cleanup unsubscribes it, so the two calls must be paired. Update
 * events for the stored call are forwarded on the main thread to the attached view as call-state
 * changes. Declining asks CallManager to reject the call. The view is attached and detached
 * separately through onViewCreate and onViewDestroy, so events that arrive while no view is
 * attached are dropped.
 */
package com.belrazo.binder.ui.call.uc;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.call2.CallManager;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IncomingCallPresenterImpl implements IncomingCallPresenter {
    private static final String TAG = IncomingCallPresenterImpl.class.getSimpleName();
    private Call call;
    private IncomingCallView view;

    @Override
    public void initialize(Call data) {
        this.call = data;

        EventBus.getDefault().register(this);
    }

    @Override
    public void cleanup() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode=ThreadMode.MAIN)
    public void onCallEvent(final UCCallManager.CallEvent event) {
        if (event.getEventType() == UCCallManager.CallEventType.UPDATE) {
            Log.i(TAG, "onCallUpdated");
            // Only UPDATE events for a call equal to the stored one reach the view. Events for
            // other calls, and events before initialize or after onViewDestroy, are ignored.
            if (view != null && call != null && call.equals(event.getCall())) {//showing incoming call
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

    @Override
    public void declineCall() {
        CallManager.getInstance().rejectCall2(call, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "rejectCall: completed");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "rejectCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                // Only the error path dismisses the view from here. The callback can run after
                // onViewDestroy, which is why the view is null-checked.
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }
}
