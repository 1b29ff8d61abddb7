/*
 * Call screen built on AbsCallFragment. It reads the call and peer number from its arguments and
 * hands them to a UCCallPresenterImpl. On first creation it either starts a new call or joins a
 * ringing phone call, after checking that the system phone is free and that the microphone
 * permission is granted. State changes arrive through updateCallState, which sets status text, the
 * ringback tone and button states, and finishes the screen on terminal states. A self-rescheduling
 * handler message 1004 drives the duration display while connected. Collapsing hands the
 * arguments, mute state and peer name to UCCallManager's floating window.
 */
package com.belrazo.binder.ui.call.uc;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.AbsCallFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk2.meet.MeetActions;
import com.belrazo.sdk2.meet.ReconnectableCallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.PeerClientType;
import com.belrazo.util.Log;

public class UCCallFragment extends AbsCallFragment implements UCCallView {
    private static final String TAG = UCCallFragment.class.getSimpleName();
    /**
     * Null means a new outgoing call that does not exist yet; onCallCreated fills it in from the
     * session.
     */
    private Call call;
    private String peerNumber;

    public static UCCallFragment newInstance() {
        return new UCCallFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are read before the presenter is built so it receives them. Each is null
        // when the fragment has no arguments.
        call = getCallArgument();
        peerNumber = getPeerNumberArgument();
        Log.i(TAG, "onCreate: mCall={}", call);

        mPresenter = new UCCallPresenterImpl();
        UCCallPresenter.CallViewParam param = new UCCallPresenter.CallViewParam();
        param.mCall = call;
        param.mPeerUser = mPeer;
        param.mPeerNumber = peerNumber;
        mPresenter.initialize(param);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The keypad starts enabled, and updateCallState later enables it only while CONNECTED.
        mBtnKeypad.setEnabled(true);
        if (call == null) {
            mTvStatus.setText(R.string.Calling_);
        }

        // Collapse is offered only once a call object exists, because clickOnCollapse reads the
        // call's display name.
        mBtnCollapse.setVisibility((call != null) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void callDtmf(String str) {
        if (mPresenter != null) {
            mPresenter.sendDtmfCode(str);
        }
    }

    @Override
    public void playTone(int toneGenerator, int toneTime) {
    }

    @Override
    public void stopTone() {
    }

    @Override
    public void switchToFloating() {
        UCCallManager.getInstance().setCallActive(false);
        super.switchToFloating();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skipped when restoring from saved state or returning from the floating window, so an
        // existing call is not started or joined a second time.
        if (savedInstanceState == null && !super.isBackFromFloating()) {
            startOrJoinCall();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 104 is the RECORD_AUDIO request. On grant the whole start sequence runs again.
            // The phone-state request (116) has no case here, so its result does not restart
            // anything.
            case 104: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startOrJoinCall();
                }
            }
            break;
        }
    }

    //////////////////////////////////////////////////////
    //          Private Methods
    //////////////////////////////////////////////////////
    private void startOrJoinCall() {
        // While the system phone is in use, an alert is shown and the fragment finishes once the
        // alert is cancelled.
        if (AndroidUtils.isPhoneInUse(getContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showAlert(
                    ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Unable_to_access_microphone),
                    new MXAlertDialog.OnAlertDialogListener() {
                        @Override
                        public void onCancelled() {
                            UCCallFragment.this.finish(0, 0);
                        }
                    });
           return;
        }

        if(getActivity() == null) {
            Log.w(TAG,"startOrJoinCall(), the current fragment is detached!");
            return;
        }
        // A true result here leads to a permission request and a return. The call then resumes
        // from onRequestPermissionsResult with code 104.
        if (AndroidUtils.checkSelfPermission(ApplicationDelegate.getContext(), Manifest.permission.RECORD_AUDIO)) {
            Log.i(TAG, "Request RECORD_AUDIO permission.");
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    104);
            return;
        } else if (AndroidUtils.checkSelfPermission(ApplicationDelegate.getContext(), Manifest.permission.READ_PHONE_STATE)) {
            Log.i(TAG, "Request PHONE_STATE permission.");
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                    116);
        }

        Log.i(TAG, "startOrJoinCall");
        // A null call starts an outgoing call and a ringing phone call is joined. Any other
        // existing call is left untouched.
        if (call == null) {
            mPresenter.startCall();
        } else if (call.isPhoneCall() && call.getCallState() == CallState.RINGING) {
            mPresenter.joinCall();
        }
    }

    @Override
    protected void clickOnCollapse() {
        getActivity().finish();
        // The arguments are copied so the extras added for the floating window do not change this
        // fragment's own arguments.
        Bundle bundle = new Bundle(super.getArguments());
        bundle.putBoolean("call_is_muted", mBtnMute.isChecked());
        bundle.putString("call_peer_name", call.getDisplayName());
        UCCallManager.getInstance().showFloatWindow(getActivity(), bundle);
    }

    //////////////////////////////////////////////////////
    //          Override from AbsCallFragment
    //////////////////////////////////////////////////////
    @Override
    public void onCallCreated(final MeetActions session) {
        // The session must be a ReconnectableCallSession. Storing its call lets state handling,
        // collapse and the duration timer work on an outgoing call.
        call = ((ReconnectableCallSession)session).getCall();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            Log.d(TAG, "onCallCreated");
            }
        });
    }

    @Override
    public void onCallFailed() {
        if (mHandler != null) {
            // The FAILED state is applied through the handler, and it is skipped when the handler
            // is gone.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateCallState(CallState.FAILED);
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Restarts the duration timer after the screen returns. The start time is restored from
        // the call and message 1004 is scheduled one second later.
        if (mHandler != null && call != null && call.getCallState() == CallState.CONNECTED) {
            mStartTime = call.getCallStartTime();
            Message msg = mHandler.obtainMessage(1004, 1004, 0);
            mHandler.sendMessageDelayed(msg, 1000L);
        }
        super.onResume();
    }

    @Override
    protected void updateCallState(CallState state) {
        Log.i(TAG, "updateCallState: state={}", state);

        if (state != null) {
            if (mTvStatus != null) {
                mTvStatus.setVisibility(View.VISIBLE);
            }

            // Terminal states finish after 2000 ms so the final status stays readable. FAILED on a
            // UC or not-yet-created call instead shows an alert and finishes when it is cancelled.
            switch (state) {
                case INITIALIZED:
                    break;
                case RINGING: {
                    if (mTvStatus != null && isUcCallOrNull()) {
                        mTvStatus.setText(R.string.Ringing);
                    }
                }
                break;
                case FAILED: {
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.Call_failed);
                    }

                    if (isUcCallOrNull()) {
                        MXAlertDialog.showAlert(
                                ApplicationDelegate.getContext(),
                                ApplicationDelegate.getString(R.string.Unable_to_make_the_call_Please_try_again_later),
                                new MXAlertDialog.OnAlertDialogListener() {
                                    @Override
                                    public void onCancelled() {
                                        UCCallFragment.this.finish(0, 0);
                                    }
                                });
                    } else {
                        finish(0, 2000L);
                    }
                }
                break;
                case CANCELED: {
                    if (mTvStatus != null && isUcCallOrNull()) {
                        mTvStatus.setText(R.string.UC_Call_canceled);
                    }
                    finish(0, 2000L);
                }
                break;
                case DECLINED: {
                    if (mTvStatus != null && isUcCallOrNull()) {
                        mTvStatus.setText(R.string.Call_busy);
                    }

                    // A declined UC call is also ended through the presenter before the screen
                    // closes.
                    if (call != null && call.isUcCall() && mPresenter != null) {
                        mPresenter.endCall();
                    }
                    finish(0, 2000L);
                }
                break;
                case ENDED: {
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.UC_Call_ended);
                    }

                    // When the peer is a phone and this side did not end the call, the presenter
                    // ends it too.
                    if (call != null && call.getPeerClientType() == PeerClientType.PHONE &&
                            !mIsEndBySelf && mPresenter != null) {
                        mPresenter.endCall();
                    }

                    finish(0, 2000L);
                }
                break;
                case NO_ANSWER: {
                    if (mTvStatus != null && isUcCallOrNull()) {
                        mTvStatus.setText(R.string.No_Response);
                    }
                    finish(0, 2000L);
                }
                break;
                default: {
                    // States not handled here, such as CONNECTED, go to the base class.
                    super.updateCallState(state);
                }
                break;
            }
        }

        // The ringback tone applies only to UC or not-yet-created calls. It plays during RINGING
        // and stops for every other state, including null.
        if(isUcCallOrNull()) {
            if (state == CallState.RINGING) {
                playRingbackTone();
            } else {
                stopRingbackTone();
            }
        }

        if (mBtnCollapse != null) {
            mBtnCollapse.setVisibility((call != null) ? View.VISIBLE : View.GONE);
        }

        // Example: a CONNECTED UC call enables the meet, audio, mute and keypad buttons. A
        // CONNECTED phone call enables all of these except the meet buttons. Any other state
        // disables them all.
        boolean isConnected = (state == CallState.CONNECTED);
        boolean isUCCall = (call != null && call.getPeerClientType() == PeerClientType.UC);
        updateMeetButtons(isConnected && isUCCall);
        updateAudioButtons(isConnected);
        updateMuteButton(isConnected);
        if (mBtnKeypad != null) {
            mBtnKeypad.setEnabled(isConnected);
        }
    }

    @Override
    protected void updateCallDuration() {
        // With no call, the method returns before rescheduling, so the timer stops.
        if(null == call) {
            Log.w(TAG, "updateCallDuration: no call object");
            return;
        }

        // Example: if mStartTime is 65,000 ms before now, 65 seconds are formatted as "01:05".
        // Before connection, or with no start time, the status text shows instead.
        if (mStartTime > 0 && call.getCallState() == CallState.CONNECTED) {
            String elapseStr = DateUtils.formatElapsedTime((System.currentTimeMillis() - mStartTime) / 1000);
            mTvDuration.setText(elapseStr);
            mTvDuration.setVisibility(View.VISIBLE);
            mTvStatus.setVisibility(View.GONE);
        } else {
            mTvDuration.setVisibility(View.GONE);
            mTvStatus.setVisibility(View.VISIBLE);
        }

        // Schedules the next tick one second later, so the display refreshes each second while a
        // call exists.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(1004, 1004, 0);
            mHandler.sendMessageDelayed(msg, 1000L);
        }
    }

    //////////////////////////////////////////////////////
    //          Getter methods
    //////////////////////////////////////////////////////
    private Call getCallArgument() {
        if (super.getArguments() == null) {
            return null;
        }

        // Uses the same call_item key that UCCallActivity.getStartIntent puts in the intent
        // extras.
        return super.getArguments().getParcelable("call_item");
    }

    private String getPeerNumberArgument() {
        if (super.getArguments() == null) {
            return null;
        }

        return super.getArguments().getString("call_peer_number");
    }

    /**
     *
     * @return true means the call is UC-Call or null call object.
     */
    private boolean isUcCallOrNull() {
        return (call == null || call.isUcCall());
    }
}
