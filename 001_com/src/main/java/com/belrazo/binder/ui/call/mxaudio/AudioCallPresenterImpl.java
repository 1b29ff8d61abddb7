/*
 * Runs the audio call screen by keeping one CallSession, starting an outgoing call or joining a
 * meet through AudioCallModel, and pushing call state to an AudioCallView. The session is shared
 * through the AudioCallManager singleton, so a presenter created later picks up a call that is
 * already running. initialize registers the presenter on three buses and cleanup unregisters it
 * from the same three, so events only arrive between those two calls. Call state changes and meet
 * start come as greenrobot events on the main thread. Invite actions and speaker changes come as
 * otto events. The expected order is initialize, onViewCreate, then startCall or joinCall, with
 * cancelCall reading back the callback hash that startCall stored.
 */
package com.belrazo.binder.ui.call.mxaudio;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.call.AbsCallPresenter;
import com.belrazo.binder.ui.call.CallModel;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.hardware.MXAudioManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioCallPresenterImpl extends AbsCallPresenter<CallSession,
        AudioCallView, AudioCallPresenter.CallViewParam> {
    private static final String logTag = AudioCallPresenterImpl.class.getSimpleName();

    /**
     * Created in initialize; until then it is null, and startCall, joinCall and cancelCall do
     * nothing.
     */
    private CallModel callModel;

    @Override
    public void initialize(AudioCallPresenter.CallViewParam param) {
        super.initialize(param);
        callModel = new AudioCallModel();

        // Reuses any session the manager already holds, so a recreated screen resumes the live
        // call and its start/join guards refuse a second one; null means no call yet.
        mCallSession = AudioCallManager.getInstance().getCallSession();

        MxMeetBusProvider.register(this);
        EventBus.getDefault().register(this);
        BusProvider.getInstance().register(this);
    }

    @Override
    public boolean isCallConnected() {
        // No session counts as not connected.
        return mCallSession != null && mCallSession.getCallState() == CallState.CONNECTED;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(AudioCallManager.CallSessionEvent event) {
        AudioCallManager.CallSessionEventType eventType = event.getEventType();
        Log.i(logTag, "onCallEvent: eventType={}", eventType);
        if (eventType == AudioCallManager.CallSessionEventType.CALL_STATE_CHANGED) {
            CallState state = (CallState) event.getData();
            Log.i(logTag, "onCallEvent: state={}", state);
            if (mView != null) {
                mView.onCallStateChanged(state);
            }
        } else if (eventType == AudioCallManager.CallSessionEventType.MEET_STARTED) {
            if (mView != null) {
                mView.switchToMeet(false);
            }
        }
    }

    @Override
    public void onViewCreate(AudioCallView view) {
        super.onViewCreate(view);

        // The peer user is optional. Without one, no name or avatar is shown, but the current
        // state is still pushed below. An empty or null name is passed to the view as null.
        if (mCallParam.mPeerUser != null) {
            UserObject peer = ((UserImpl) mCallParam.mPeerUser).getUserObject();
            String peerName = peer.getName();
            if (!StringUtils.isEmpty(peerName)) {
                mView.showPeerName(peerName);
            } else {
                mView.showPeerName(null);
            }

            // The avatar arrives asynchronously, so both branches re-check mView. On error the
            // view gets a null avatar instead of nothing.
            mCallParam.mPeerUser.fetchAvatar(new ApiCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    if (mView != null) {
                        mView.showPeerAvatar(result);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (mView != null) {
                        mView.showPeerAvatar(null);
                    }
                }

            });
        }
        // Pushes the current state right away, or null when there is no session, so the view has a
        // state before any event arrives.
        mView.onCallStateChanged(mCallSession != null ? mCallSession.getCallState() : null);
    }

    @Override
    public void cleanup() {
        // Mirrors the three registrations in initialize; all three are needed or the presenter
        // keeps receiving events after teardown.
        MxMeetBusProvider.unregister(this);
        EventBus.getDefault().unregister(this);
        BusProvider.getInstance().unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(ActionEvent evt) {
        int id = evt.getId();
        switch (id) {
            case ActionEvent.ACTION_INVITEE_MEMBER_TO_CALL: {
                onInvite(evt);
                break;
            }

            default:
        }
    }

    @Override
    public void startCall() {
        Log.i(logTag, "startCall");
        if (mCallSession != null) {
            Log.w(logTag, "startCall: already in a session");
            return;
        }

        if (callModel != null) {
            ApiCallback<CallSession> callback = new ApiCallback<CallSession>() {

                @Override
                public void onCompleted(CallSession session) {
                    mCallSession = session;
                    AudioCallManager.getInstance().setCallSession(session);
                    if (mView != null) {
                        mView.onCallCreated(session);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(logTag, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);
                    if (mView != null) {
                        mView.onCallStateChanged(CallState.FAILED);
                    }
                }

            };
            // The callback's hash is stored in the manager before the request goes out, so
            // cancelCall can later name this pending request by reading it back.
            AudioCallManager.getInstance().setCallbackHash(callback.hashCode());
            Log.i(logTag, "startCall: callback hash={}", callback.hashCode());
            callModel.startCall(mCallParam.mPeerUser, callback);
        }
    }

    @Override
    public void joinCall() {
        Log.i(logTag, "joinCall");
        if (mCallSession != null) {
            Log.w(logTag, "joinCall: already in a session");
            return;
        }

        if (callModel != null) {
            if (mView != null) {
                mView.onCallStateChanged(CallState.CONNECTING);
            }

            callModel.joinCall(mCallParam.mMeet, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession session) {
                    Log.i(logTag, "joinCall: onCompleted");
                    mCallSession = session;
                    AudioCallManager.getInstance().setCallSession(session);
                    if (mView != null) {
                        mView.onCallStateChanged(CallState.CONNECTED);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(logTag, "joinCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                    if (mView != null) {
                        mView.onJoinCallFailed(errorCode);
                    }
                }

            });
        }
    }

    @Override
    protected void cancelCall() {
        if (callModel != null) {
            callModel.cancelCall(AudioCallManager.getInstance().getCallbackHash());
        }
    }

    @com.squareup.otto.Subscribe
    public void onAudioEvent(MxMeetBusProvider.AudioEvent event) {
        int id = event.getId();
        switch (id) {
            case 1793:
                if (mView != null) {
                    mView.setSpeakerButtonChecked(MXAudioManager.getInstance().isSpeakerphoneOn());
                }
                break;
            default:
                break;
        }
    }
}
