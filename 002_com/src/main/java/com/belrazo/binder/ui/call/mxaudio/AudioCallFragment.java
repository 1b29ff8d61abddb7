/*
 * Drives the audio call screen from the single call session held by MXAudioCallManager. On create
 * it reads the meet and peer from that session, falling back to the fragment arguments for the
 * peer, and builds a presenter over it. When the view is created it either takes the base class's
 * over-limit path or builds the call controls once. On resume it schedules a message (what 1004)
 * one second out, and updateCallDuration posts that same message again each time it runs, showing
 * elapsed time only while the session is connecting or connected. updateCallState turns each call
 * state into status text, logs a missed call once, closes the screen, and drives the ringback tone
 * when the current user hosts the meet.
 */
package com.belrazo.binder.ui.call.mxaudio;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.View;

import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenterImpl;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.PostActivityUtil;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;

import java.util.List;

public class AudioCallFragment extends AbsMeetFragment {
    private static final String TAG = AudioCallFragment.class.getSimpleName();

    private boolean missedCallLogged = false;
    private Meet meet;

    public static AudioCallFragment newInstance() {
        return new AudioCallFragment();
    }

    /**
     * True only when a session exists and its state is CONNECTED or CONNECTING; with no session
     * the call counts as inactive, so updateCallDuration hides the elapsed time.
     */
    private boolean isCallActive() {
        boolean isActive = false;
        CallSession callSession = MXAudioCallManager.getInstance().getCallSession();
        if (callSession != null) {
            isActive = callSession.getCallState() == CallState.CONNECTED
                    || callSession.getCallState() == CallState.CONNECTING;
        }
        return isActive;
    }

    /**
     * Returns null when the fragment has no arguments, which is the case for an instance made by
     * newInstance alone.
     */
    private User getPeerFromArguments() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("call_peer_user");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an initialized application nothing below runs, so meet and mPresenter keep their
        // defaults; the null checks on both in later methods cover this case.
        if (!ApplicationDelegate.isInitialized()) {
            return;
        }

        CallSession callSession = MXAudioCallManager.getInstance().getCallSession();
        if (callSession != null) {
            meet = callSession.getMeet();
            mPeer = callSession.getPeer();
            // fall back to the peer passed in the arguments
            if (mPeer == null) {
                mPeer = getPeerFromArguments();
            }
        }

        // The presenter is built even when callSession is null; meet then stays null, which stops
        // onResume from scheduling the timer and leaves isAdmin false in updateCallState.
        mPresenter = new LiveMeetPresenterImpl(callSession);
        mPresenter.initialize(null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<?> participants = LiveMeetManager.getInst().getAllParticipants();
        // Example: three participants, or no call in progress according to LiveMeetManager, sends
        // the screen to the base class's over-limit handling instead of building controls.
        if ((participants != null && participants.size() > 2) || !LiveMeetManager.getInst().isInCall()) {
            super.onCallUserExceed();
        } else {
            Fragment childFragment = FragmentUtil.findFragmentById(getRetainedChildFragmentManager(), R.id.meet_control_container);
            // Controls are built only when the retained child manager has no fragment in the
            // control container, so a recreated view does not get a second set.
            if (childFragment == null) {
                onCallViewCreated();
            }
        }
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onResume() {
        // mStartTime is refreshed from the meet's start timestamp on every resume; with no meet,
        // no tick is scheduled here.
        if (mHandler != null && meet != null) {
            mStartTime = LiveMeetManager.getInst().getMeetStartedTimestamp();
            Message msg = mHandler.obtainMessage(1004, 1004, 0);
            mHandler.sendMessageDelayed(msg, 1000);
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void updateCallDuration() {
        if (isCallUi()) {
            if (mStartTime > 0 && isCallActive()) {
                // Example: mStartTime 1000 and now 66500 gives 65500 ms, divided by 1000 is 65
                // seconds, which formatElapsedTime renders as 01:05.
                long duration = (System.currentTimeMillis() - mStartTime) / 1000;
                mTvDuration.setText(DateUtils.formatElapsedTime(duration));
                mTvDuration.setVisibility(View.VISIBLE);
                mTvStatus.setVisibility(View.GONE);
            } else {
                mTvDuration.setVisibility(View.GONE);
                mTvStatus.setVisibility(View.VISIBLE);
            }
        } else {
            // Outside the call layout only the meet time view is toggled, and that view may be
            // absent.
            if (mTvMeetTime != null) {
                if (mStartTime > 0 && isCallActive()) {
                    long duration = (System.currentTimeMillis() - mStartTime) / 1000;
                    mTvMeetTime.setText(DateUtils.formatElapsedTime(duration));
                    mTvMeetTime.setVisibility(View.VISIBLE);
                } else {
                    mTvMeetTime.setVisibility(View.GONE);
                }
            }
        }
        // The message is posted again whatever the state, so while a handler exists the display
        // keeps refreshing each second; a zeroed mStartTime just keeps the time hidden.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(1004, 1004, 0);
            mHandler.sendMessageDelayed(msg, 1000);
        }
    }

    @Override
    protected void onPostQuitMeet() {
        // Closes right away only when no call remains in progress.
        if (!LiveMeetManager.getInst().isInCall()) {
            finishAtOnce();
        }
    }

    @Override
    protected void updateCallState(CallState callState) {
        Log.i(TAG, "updateCallState: state={}", callState);
        // State updates are dropped once the fragment has no activity or is not showing the call
        // layout.
        if (getActivity() == null) {
            return;
        }
        if (!isCallUi()) {
            return;
        }

        // The current user counts as host only when the meet's host is themselves; only then does
        // the code below show the failure dialog and play or stop the ringback tone.
        boolean isAdmin = false;
        if (meet != null) {
            User host = meet.getHost();
            if (host != null && host.isMyself()) {
                isAdmin = true;
            }
        }

        if (callState != null) {
            if (mTvStatus != null) {
                // The status view is made visible for every non-null state, including INITIALIZED,
                // which otherwise changes nothing.
                mTvStatus.setVisibility(View.VISIBLE);
            }
            switch (callState) {
                case INITIALIZED:
                    break;
                case CANCELED:
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.UC_Call_canceled);
                    }

                    // missedCallLogged is shared with the NO_ANSWER case, so at most one
                    // missed-call entry is posted per fragment; an unknown host or peer gives an
                    // empty name.
                    if (meet != null && !missedCallLogged) {
                        missedCallLogged = true;
                        User host = meet.getHost();
                        User peer = mPeer;
                        String hostName = host == null ? "" : CoreStringUtil.getFullName(
                                host.getFirstName(),
                                host.getLastName(),
                                host.getEmail(),
                                "");
                        String peerName = peer == null ? "" : CoreStringUtil.getFullName(
                                peer.getFirstName(),
                                peer.getLastName(),
                                peer.getEmail(),
                                "");
                        PostActivityUtil.postMissedCallActivityLog(hostName, peerName, meet.getID());
                    }
                    finish(0, 2000);
                    break;
                case DECLINED:
                    // Zeroing mStartTime makes the next tick hide the duration; unlike ENDED, this
                    // case does not close the screen.
                    mStartTime = 0;
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.Call_declined);
                    }
                    break;
                case ENDED:
                    mStartTime = 0;
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.UC_Call_ended);
                    }
                    finish(0, 2000);
                    break;
                case FAILED:
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.Call_failed);
                    }
                    // The host gets a dialog and the screen closes with 0L only when that dialog
                    // is cancelled; other users close the same way as the other end states.
                    if (isAdmin) {
                        MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                                ApplicationDelegate.getString(R.string.Unable_to_make_the_call_Please_try_again_later), new MXAlertDialog.OnAlertDialogListener() {
                                    @Override
                                    public void onCancelled() {
                                        finish(0, 0L);
                                    }
                                });
                    } else {
                        finish(0, 2000);
                    }
                    break;
                case NO_ANSWER:
                    if (mTvStatus != null) {
                        mTvStatus.setText(R.string.No_Response);
                    }
                    if (meet != null && !missedCallLogged) {
                        missedCallLogged = true;
                        User host = meet.getHost();
                        User peer = mPeer;
                        String hostName = host == null ? "" : CoreStringUtil.getFullName(
                                host.getFirstName(),
                                host.getLastName(),
                                host.getEmail(),
                                "");
                        String peerName = peer == null ? "" : CoreStringUtil.getFullName(
                                peer.getFirstName(),
                                peer.getLastName(),
                                peer.getEmail(),
                                "");
                        PostActivityUtil.postMissedCallActivityLog(hostName, peerName, meet.getID());
                    }
                    finish(0, 2000);
                    break;
                default:
                    // States not listed here, such as CONNECTED and CONNECTING, fall through to
                    // the base class.
                    super.updateCallState(callState);
                    break;
            }
        }
        // Also computed for a null state, which counts as not connected.
        boolean callConnected = callState == CallState.CONNECTED
                || callState == CallState.CONNECTING;
        if (isAdmin) {
            // For the host, a null state means the call is still being placed, so the status shows
            // the calling text and the ringback tone starts.
            if (callState == null) {
                mTvStatus.setText(R.string.Calling_);
                playRingbackTone();
            }
            // Once the call is connecting or connected, the host's ringback stops and the
            // unavailable notice is hidden.
            if (callConnected) {
                stopRingbackTone();
                hideUserUnavailable();
            }
        }
    }

    @Override
    public void onCallUserExceed() {
        super.onCallUserExceed();
        // Stops the ringback as well, so no tone keeps playing after the over-limit handling.
        stopRingbackTone();
    }

}
