/*
 * Drives the audio call screen for one peer. A Meet read from the arguments under call_item means
 * joining an existing call; without one the screen starts an outgoing call. Peer and meet go into
 * an AudioCallPresenterImpl, and showKeypad starts or joins only after the phone-in-use check and
 * the microphone permission step. Call state changes land in updateCallState, which sets status
 * text, closes or offers to close the screen on terminal states and refreshes the buttons, while
 * message 1004, re-posted every second, keeps the duration label current. Collapsing hands mute,
 * speaker and peer name to the floating window through AudioCallManager.
 */
package com.belrazo.binder.ui.call.mxaudio;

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
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.MeetActions;
import com.belrazo.util.Log;

public class AudioCallFragment extends AbsCallFragment implements AudioCallView {
    private static final String TAG = AudioCallFragment.class.getSimpleName();

    /**
     * Null for an outgoing call until onCallCreated supplies the session's meet.
     */
    private Meet meet;

    public static AudioCallFragment newInstance() {
        return new AudioCallFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        meet = hideKeypad();
        // An existing session's user replaces the inherited mPeer; otherwise mPeer keeps the value
        // it already had.
        CallSession callSession = AudioCallManager.getInstance().getCallSession();
        AudioCallPresenter.CallViewParam callViewParam = new AudioCallPresenter.CallViewParam();
        if (callSession != null && callSession.getUser() != null) {
            mPeer = callSession.getUser();
        }
        callViewParam.mPeerUser = mPeer;
        callViewParam.mMeet = meet;
        // The presenter must exist before onActivityCreated, because showKeypad calls startCall or
        // joinCall on it.
        mPresenter = new AudioCallPresenterImpl();
        mPresenter.initialize(callViewParam);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (meet == null) {
            mTvStatus.setText(R.string.Calling_);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skipped when state was restored or when returning from the floating window, so a call
        // already running is not started or joined a second time.
        if (savedInstanceState == null && !super.isBackFromFloating()) {
            showKeypad();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 104: {
                // Request code 104 is the RECORD_AUDIO request from showKeypad; a first result of
                // 0 (PERMISSION_GRANTED) re-runs it, while a denial starts no call. The
                // READ_PHONE_STATE result with code 116 falls to default.
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    showKeypad();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs its checks in order: while the system phone is in use an alert is shown and cancelling
     * it finishes the screen; when checkSelfPermission returns true for RECORD_AUDIO it requests
     * that permission and returns, and onRequestPermissionsResult re-runs this on grant;
     * READ_PHONE_STATE is requested without returning, so the call start below runs alongside that
     * request.
     */
    private void showKeypad() {
        // 检查通话状态，如果正在打电话，则不启动呼叫
        if (AndroidUtils.isPhoneInUse(getContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Unable_to_access_microphone), new MXAlertDialog.OnAlertDialogListener() {
                        @Override
                        public void onCancelled() {
                            AudioCallFragment.this.finish(0, 0);
                        }
                    });
            return;
        }

        if (AndroidUtils.checkSelfPermission(ApplicationDelegate.getContext(), "android.permission.RECORD_AUDIO")) {
            Log.i(TAG, "Request RECORD_AUDIO permission.");
            requestPermissions(new String[]{"android.permission.RECORD_AUDIO"},
                    104);
            return;
        }

        if (AndroidUtils.checkSelfPermission(ApplicationDelegate.getContext(), "android.permission.READ_PHONE_STATE")) {
            Log.i(TAG, "Request PHONE_STATE permission.");
            requestPermissions(new String[]{ "android.permission.READ_PHONE_STATE" },
                    116);
        }


        if (meet == null) {
            // Ringback plays only for outgoing calls; updateCallState stops it for the host.
            playRingbackTone();
            mPresenter.startCall();
        } else {
            mPresenter.joinCall();
        }
    }

    @Override
    public void switchToFloating() {
        AudioCallManager.getInstance().setCallActive(false);
        super.switchToFloating();
    }

    @Override
    public void onResume() {
        // Coming back to an already connected meet, the timer restarts from the meet's start time
        // instead of zero, with the first tick posted one second later.
        if (mHandler != null && meet != null && mPresenter.isCallConnected()) {
            mStartTime = meet.getStartTime();
            // start duration timer
            Message uiMsg = mHandler.obtainMessage(1004,
                    1004, 0);
            mHandler.sendMessageDelayed(uiMsg, 1000);
        }

        super.onResume();
    }

    @Override
    public void callDtmf(String inputText) {

    }

    @Override
    public void playTone(int toneType, int duration) {

    }

    @Override
    public void stopTone() {

    }

    @Override
    protected void updateCallDuration() {
        // For example, with mStartTime 75,000 ms ago the label reads formatElapsedTime(75) =
        // "01:15"; before connection, or after ENDED resets mStartTime to 0, the status text shows
        // instead.
        if (mStartTime > 0 && mPresenter != null && mPresenter.isCallConnected()) {
            mTvDuration.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - mStartTime) / 1000));
            mTvDuration.setVisibility(View.VISIBLE);
            mTvStatus.setVisibility(View.GONE);
        } else {
            mTvDuration.setVisibility(View.GONE);
            mTvStatus.setVisibility(View.VISIBLE);
        }

        // Each tick posts the next one, so the loop runs once a second for as long as mHandler
        // exists, whether or not the call is connected.
        if (mHandler != null) {
            Message uiMsg = mHandler.obtainMessage(1004, 1004, 0);
            mHandler.sendMessageDelayed(uiMsg, 1000);
        }
    }

    @Override
    protected void updateCallState(CallState state) {
        Log.i(TAG, "updateCallState: state={}", state);

        // Host means the meet's host is the current user; with no meet or no host it stays false.
        boolean isHost = false;
        if (meet != null) {
            User host = meet.getHost();
            isHost = (host != null && host.isMyself());
        }

        if (state != null) {
            if (mTvStatus != null) {
                mTvStatus.setVisibility(View.VISIBLE);
            }

            switch (state) {
                case INITIALIZED:
                    break;
                case FAILED:
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.Call_failed);
                    }
                    // The host gets a dialog and the screen closes when it is cancelled; a
                    // non-host calls finish(0, 2000) straight away.
                    if (isHost) {
                        MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                                ApplicationDelegate.getString(R.string.Unable_to_make_the_call_Please_try_again_later), new MXAlertDialog.OnAlertDialogListener() {
                                    @Override
                                    public void onCancelled() {
                                        AudioCallFragment.this.finish(0, 0);
                                    }
                                });
                    } else {
                        finish(0, 2000);
                    }
                    break;
                case CANCELED:
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.UC_Call_canceled);
                    }
                    finish(0, 2000);
                    break;
                case NO_ANSWER:
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.No_Response);
                    }
                    finish(0, 2000);
                    break;
                case ENDED:
                    // Zeroing the start time makes later duration ticks hide the duration label.
                    mStartTime = 0;
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.UC_Call_ended);
                    }
                    finish(0, 2000);
                    break;
                default:
                    // Every state not listed here, CONNECTED included, goes to the base class.
                    super.updateCallState(state);
                    break;
            }
        }

        if (isHost) {
            // A null state skips the switch above, so for the host this is the only status text
            // set; ringback stops on every update for the host.
            if (state == null) {
                mTvStatus.setText(R.string.Calling_);
            }
            stopRingbackTone();
        }

        // update UI state
        boolean isConnected = (state == CallState.CONNECTED);
        // The meet, audio and mute buttons get true only for CONNECTED; a null state passes false.
        updateMeetButtons(isConnected);
        updateAudioButtons(isConnected);
        updateMuteButton(isConnected);
    }

    @Override
    public void onCallCreated(MeetActions session) {
        // The session is cast to CallSession, so any other MeetActions type would throw
        // ClassCastException.
        meet = ((CallSession) session).getMeet();
    }

    @Override
    protected void clickOnCollapse() {
        // The activity is finished first; the arguments are copied into a new Bundle so the extras
        // added for the floating window leave the fragment's own arguments unchanged.
        getActivity().finish();
        Bundle args = super.getArguments() != null ? new Bundle(super.getArguments()) : new Bundle();
        args.putBoolean("call_is_muted", mBtnMute.isChecked());
        if (mPeer != null) {
            args.putString("call_peer_name", mPeer.getFirstName());
        }
        args.putBoolean("call_speaker_on", mBtnSpeaker.isChecked());
        AudioCallManager.getInstance().showFloatWindow(getActivity(), args);
    }

    private Meet hideKeypad() {
        // Returns the Meet stored under call_item, or null when there are no arguments or no such
        // entry.
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getParcelable("call_item");
    }
}
