/*
 * Runs the in-call screen for a PBX call on top of AbsMeetFragment, which supplies the status,
 * duration, keypad, handler and presenter fields used here. The call comes from the "call_item"
 * argument or, failing that, from the CallSessionImpl that PBXCallManager holds. The presenter
 * wraps that same session. updateCallState maps each state to a status text, ring-back tone,
 * keypad state and closing step. onResume posts a delayed handler message 1004, and
 * updateCallDuration re-posts it one second ahead each time it runs.
 */
package com.belrazo.binder.ui.call.uc;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.View;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenterImpl;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.common.framework.R;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.PeerClientType;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;

import java.util.List;

public class PBXCallFragment extends AbsMeetFragment {
    private final static String TAG = PBXCallFragment.class.getSimpleName();
    private Call call;

    public static PBXCallFragment newInstance() {
        return new PBXCallFragment();
    }

    private Call getCallArgument() {
        Bundle args = super.getArguments();
        return args == null ? null : (Call) args.getParcelable("call_item");
    }

    private String getPeerNumberArgument() {
        Bundle args = super.getArguments();
        return args == null ? null : args.getString("call_peer_number");
    }

    /**
     * A null call counts as outgoing, so the outgoing-only texts and the ring-back tone apply when
     * no call could be found.
     */
    private boolean isOutgoingCall() {
        return call == null || call.isOutgoing();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity is closed and setup is skipped. mPresenter then stays null, which the
        // later null checks allow for.
        if (!ApplicationDelegate.isInitialized()) {
            if (!getActivity().isFinishing()) {
                getActivity().finish();
            }
            return;
        }

        // Retrieve the call object from the arguments
        call = getCallArgument();

        getPeerNumberArgument();
        Log.i(TAG, "onCreate: mCall={}", call);

        CallSession callSession = PBXCallManager.getInstance().getCallSession();
        // The session's call is used only when the session is a CallSessionImpl; otherwise call
        // stays null.
        if (call == null && callSession instanceof CallSessionImpl) {
            CallSessionImpl session = (CallSessionImpl) callSession;
            call = session.getCall();
        }

        // The session is whatever PBXCallManager holds, such as the one stored after a successful
        // join on the ringing screen.
        mPresenter = new LiveMeetPresenterImpl(callSession);
        mPresenter.initialize(null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List participants = LiveMeetManager.getInst().getAllParticipants();
        // A one-to-one call, with at most two participants, proceeds. For example, three
        // participants, or no longer being in the call, go to onCallUserExceed instead.
        if ((participants != null && participants.size() > 2) ||
                !LiveMeetManager.getInst().isInCall()) {
            // Too many participants or no longer in the call
            super.onCallUserExceed();
        } else {
            // Set up the call view if the meet control fragment isn't there yet
            Fragment meetControlFragment = FragmentUtil.findFragmentById(super.getRetainedChildFragmentManager(), R.id.meet_control_container);
            // The call view is built only when the retained child manager has no control fragment
            // yet. If one exists, it is reused and the keypad is left as it is.
            if (meetControlFragment == null) {
                onCallViewCreated();

                mBtnKeypad.setVisibility(View.VISIBLE);

                mBtnKeypad.setEnabled(true);
            }
        }

        // The presenter is attached only after the view is set up; it is null when onCreate
        // returned early.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void callDtmf(String code) {
        if (mPresenter != null) {
            mPresenter.sendDtmfCode(code);
        }
    }

    @Override
    public void playTone(int toneType, int toneDuration) {
        // do nothing
    }

    @Override
    public void stopTone() {
        // do nothing
    }

    @Override
    public void onResume() {
        // Restarts the duration refresh only for a connected call. The start time is taken from
        // the call, and the first tick is posted one second later.
        if (mHandler != null && call != null && call.getCallState() == CallState.CONNECTED) {
            mStartTime = call.getCallStartTime();
            Message msg = mHandler.obtainMessage(1004, 1004, 0);
            mHandler.sendMessageDelayed(msg, 1000);
        }
        super.onResume();
    }

    @Override
    protected void onPostQuitMeet() {
        // Closes immediately only when LiveMeetManager reports the call is over.
        if (!LiveMeetManager.getInst().isInCall()) {
            super.finishAtOnce();
        }
    }

    /**
     * Update call state
     * @param state
     */
    @Override
    protected void updateCallState(CallState state) {
        Log.i(TAG, "updateCallState: state={}", state);
        // A null state skips the switch but still reaches the ring-back and keypad steps below.
        // Those steps treat it as neither RINGING nor CONNECTED, so ring-back stops and the keypad
        // is hidden.
        if (state != null) {
            if (mTvStatus != null) {
                mTvStatus.setVisibility(View.VISIBLE);
            }
            switch (state) {
                case INITIALIZED:
                    break;
                case RINGING:
                    // The ringing, no-response, busy and canceled texts are shown only for
                    // outgoing calls. The ENDED and FAILED texts are shown for both directions.
                    if (mTvStatus != null && isOutgoingCall()) {
                        mTvStatus.setText(R.string.Ringing);
                    }
                    break;
                case ENDED:
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.UC_Call_ended);
                    }
                    // The PSTN peer ended the call
                    if (call != null &&
                            call.getPeerClientType() == PeerClientType.PHONE
                            && !mIsEndBySelf
                            && mPresenter != null) {
                        mPresenter.endCall();
                    }
                    // Terminal states call finish(0, 2000). An outgoing FAILED call instead waits
                    // for its alert to be cancelled and then calls finish(0, 0).
                    finish(0, 2000);
                    break;
                case NO_ANSWER:
                    if (mTvStatus != null && isOutgoingCall()) {
                        mTvStatus.setText(R.string.No_Response);
                    }
                    finish(0, 2000);
                    break;
                case DECLINED:
                    if (mTvStatus != null && isOutgoingCall()) {
                        mTvStatus.setText(R.string.Call_busy);
                    }
                    // Unlike isOutgoingCall, this needs a non-null call, so a missing call never
                    // triggers endCall.
                    if (call != null && call.isOutgoing() && mPresenter != null) {
                        mPresenter.endCall();
                    }
                    finish(0, 2000);
                    break;
                case CANCELED:
                    if (mTvStatus != null && isOutgoingCall()) {
                        mTvStatus.setText(R.string.UC_Call_canceled);
                    }
                    finish(0, 2000);
                    break;
                case FAILED:
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.Call_failed);
                    }
                    if (isOutgoingCall()) {
                        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Unable_to_make_the_call_Please_try_again_later),
                                new MXAlertDialog.OnAlertDialogListener() {
                                    @Override
                                    public void onCancelled() {
                                        PBXCallFragment.this.finish(0, 0);
                                    }
                                });
                    } else {
                        finish(0, 2000);
                    }
                    break;

                // CONNECTED and every state not listed above are handled by the base class.
                default:
                    super.updateCallState(state);
                    break;
            }
        }


        // Manage ring back tone
        if (isOutgoingCall()) {
            // Ring-back plays only while an outgoing call is RINGING; any other state stops it.
            if (state == CallState.RINGING) {
                playRingbackTone();
            } else {
                stopRingbackTone();
            }
        }

        boolean ready = (state == CallState.CONNECTED);
        if (call != null) {
            call.getPeerClientType();
        }

        if (mBtnKeypad != null) {
            // The keypad is visible and enabled only while the call is CONNECTED.
            mBtnKeypad.setVisibility(state != CallState.CONNECTED ? View.GONE : View.VISIBLE);
            mBtnKeypad.setEnabled(ready);
        }
    }

    /**
     * Shows the elapsed time in place of the status only when the call is connected and has a
     * positive start time. For example, a start 125000 ms ago gives 125 seconds, which
     * formatElapsedTime shows as "02:05". The 1004 message is re-posted whatever the state.
     */
    @Override
    protected void updateCallDuration() {
        // Returning here skips the re-post, so the one-second refresh stops when there is no call.
        if (call == null) {
            Log.w(TAG, "updateCallDuration: no call object");
            return;
        }

        if (mStartTime > 0 && call.getCallState() == CallState.CONNECTED) {
            if (mTvDuration != null) {
                long duration = System.currentTimeMillis() - mStartTime;
                String timeStamp = DateUtils.formatElapsedTime(duration / 1000);
                mTvDuration.setText(timeStamp);
                mTvDuration.setVisibility(View.VISIBLE);
            }
            if (mTvStatus != null) {
                mTvStatus.setVisibility(View.GONE);
            }
        } else {
            if (mTvDuration != null) {
                mTvDuration.setVisibility(View.GONE);
            }
            if (mTvStatus != null) {
                mTvStatus.setVisibility(View.VISIBLE);
            }
        }

        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(1004, 1004, 0);
            mHandler.sendMessageDelayed(msg, 1000);
        }
    }
}
