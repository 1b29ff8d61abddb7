/*
 * Drives the call screen: it places an outgoing call, joins an existing one, or shows one already
 * in progress, and feeds state, name and avatar to the UCCallView. initialize takes the call from
 * the parameters and any session already held by UCCallManager, and registers on three buses that
 * cleanup must unregister from again. Call updates and session events posted by UCCallManager
 * arrive on the main thread and are matched against this presenter's call before reaching the
 * view. Sessions created here are handed to UCCallManager, which keeps them after this presenter
 * is cleaned up.
 */
package com.belrazo.binder.ui.call.uc;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.call.AbsCallPresenter;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.hardware.MXAudioManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.call2.CallManager;
import com.belrazo.sdk2.meet.ReconnectableCallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UCCallPresenterImpl extends AbsCallPresenter<ReconnectableCallSession, UCCallView, UCCallPresenter.CallViewParam> {
    private final static String LOG_TAG = UCCallPresenterImpl.class.getSimpleName();

    /**
     * Null for an outgoing call until startCall completes; set from the parameters for an existing
     * call.
     */
    private Call call;

    @Override
    public void initialize(UCCallPresenter.CallViewParam arguments) {
        super.initialize(arguments);
        this.call = arguments.mCall;
        // Reuses a session already running, so returning to the screen of an ongoing call keeps
        // startCall and joinCall from opening a second one.
        this.mCallSession = UCCallManager.getInstance().getCallSession();
        MxMeetBusProvider.register(this);
        BusProvider.getInstance().register(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void cleanup() {
        MxMeetBusProvider.unregister(this);
        BusProvider.getInstance().unregister(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean isCallConnected() {
        // False before any call exists, so an outgoing call counts as connected only after
        // startCall has filled the call and it reports CONNECTED.
        return this.call != null && this.call.getCallState() == CallState.CONNECTED;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(UCCallManager.CallEvent event) {
        // INCOMING events are ignored here, and updates for other calls are filtered out through
        // equals.
        if (event.getEventType() == UCCallManager.CallEventType.UPDATE) {
            Log.i(LOG_TAG, "onCallsUpdated");
            if (this.call != null && this.call.equals(event.getCall())) {
                updateCallState(event.getCall().getCallState());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(UCCallManager.CallSessionEvent event) {
        UCCallManager.CallSessionEventType eventType = event.getEventType();
        Log.i(LOG_TAG, "onCallEvent: eventType={}", eventType);
        // A failed reconnect is shown as an ended call, and a started meet switches the view;
        // other session event types change nothing here.
        if (eventType == UCCallManager.CallSessionEventType.RECONNECT_FAILED) {
            Log.i(LOG_TAG, "onCallEvent: RECONNECT_FAILED");
            if (mView != null) {
                mView.onCallStateChanged(CallState.ENDED);
            }
        } else if (eventType == UCCallManager.CallSessionEventType.MEET_STARTED) {
            if (mView != null) {
                mView.switchToMeet(false);
            }
        }
    }

    @Override
    public void onViewCreate(UCCallView callView) {
        super.onViewCreate(callView);
        // An existing call shows its own state, name and avatar; otherwise the outgoing target is
        // resolved from the parameters and the state is shown as null since no call exists yet.
        if (this.call != null) {
            mView.onCallStateChanged(this.call.getCallState());
            String peerName = this.call.getDisplayName();
            if (!StringUtils.isEmpty(peerName)) {
                mView.showPeerName(peerName);
            } else {
                // Without a display name the shown name is cleared and an online search by the SIP
                // user name is started.
                mView.showPeerName(null);
                searchOnline(this.call.getSipUserName());
            }
            this.call.fetchPeerAvatar(new ApiCallback<String>() {
                @Override
                public void onCompleted(String avatarFilePath) {
                    if (mView != null) {
                        mView.showPeerAvatar(avatarFilePath);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // When the avatar cannot be fetched the view is told to show none.
                    if (mView != null) {
                        mView.showPeerAvatar(null);
                    }
                }
            });

        } else {
            User callee = null;
            // A given peer user wins over a lookup by phone number; whichever is found must be a
            // UserImpl for the cast below to succeed.
            if (mCallParam.mPeerUser != null) {
                callee = mCallParam.mPeerUser;
            } else {
                callee = CallManager.getInstance().getUserByPhoneNum(mCallParam.mPeerNumber);
            }
            if (callee != null) {
                UserObject calleeObj = ((UserImpl) callee).getUserObject();
                mView.showPeerName(calleeObj.getName());
                callee.fetchAvatar(new ApiCallback<String>() {
                    @Override
                    public void onCompleted(String avatarFilePath) {
                        if (mView != null) {
                            mView.showPeerAvatar(avatarFilePath);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (mView != null) {
                            mView.showPeerAvatar(null);
                        }
                    }
                });
            } else {
                // With no known user the number itself stands as the name and an online search for
                // it is started.
                mView.showPeerName(mCallParam.mPeerNumber);
                if (mView != null) {
                    mView.showPeerAvatar(null);
                }
                searchOnline(mCallParam.mPeerNumber);
            }
            mView.onCallStateChanged(null);
        }
    }


    @Override
    public void startCall() {
        Log.i(LOG_TAG, "startCall");
        // A session already held means a call is running, so a second start is refused.
        if (mCallSession != null) {
            Log.w(LOG_TAG, "startCall: already in a session");
            return;
        }
        ApiCallback<ReconnectableCallSession> callback = new ApiCallback<ReconnectableCallSession>() {
            @Override
            public void onCompleted(ReconnectableCallSession callSession) {
                mCallSession = callSession;
                // The manager gets the session too and becomes its listener, and the call is taken
                // from the session since an outgoing call had none before.
                UCCallManager.getInstance().setCallSession(callSession);
                UCCallPresenterImpl.this.call = callSession.getCall();
                if (mView != null) {
                    mView.onCallCreated(callSession);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(LOG_TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMessage);
                if (mView != null) {
                    mView.onCallFailed();
                }
            }
        };

        // Calling oneself fails right away
        if (mView != null && mCallParam != null && mCallParam.mPeerUser != null && mCallParam.mPeerUser.isMyself()) {
            mView.onCallStateChanged(CallState.FAILED);
            return;
        }

        //Backup the callback hash.
        UCCallManager.getInstance().setCallbackHash(callback.hashCode());
        Log.i(LOG_TAG, "startCall: callback hash={}", callback.hashCode());

        Log.i(LOG_TAG, "startCall: SIP_CALL");
        CallManager.getInstance().startPbxCall (mCallParam.mPeerUser, mCallParam.mPeerNumber, callback);
    }

    @Override
    public void joinCall() {
        if (mCallSession != null) {
            Log.w(LOG_TAG, "joinCall: already in a session");
            return;
        }
        Log.i(LOG_TAG, "joinCall");
        // Joins the call given in the parameters; unlike startCall the call field stays as it was,
        // and a failure passes the error code to the view.
        CallManager.getInstance().joinCall2(this.call, new ApiCallback<ReconnectableCallSession>() {
            @Override
            public void onCompleted(ReconnectableCallSession session) {
                Log.i(LOG_TAG, "joinCall: completed");
                mCallSession = session;
                UCCallManager.getInstance().setCallSession(session);
                if (mView != null) {
                    mView.onCallCreated(session);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(LOG_TAG, "joinCall: errorCode={}, errorMsg={}", errorCode, errorMessage);
                if (mView != null) {
                    mView.onJoinCallFailed(errorCode);
                }
            }
        });


    }

    @Override
    public void sendDtmfCode(String code) {
        // Only the first character is sent, so "12" sends '1'; an empty code or no session does
        // nothing.
        if (mCallSession != null && !StringUtils.isEmpty(code)) {
            mCallSession.sendDtmf(code.charAt(0));
        }
    }

    /**
     * Cancels by the hash stored in startCall; after a session has ended the manager holds 0 here.
     */
    @Override
    protected void cancelCall() {
        // cancel the call request
        CallManager.getInstance().cancelCall(UCCallManager.getInstance().getCallbackHash());
    }

    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(final ActionEvent evt) {
        // Only invite actions are handled; other ids fall through the switch.
        int id = evt.getId();
        switch (id) {
            case ActionEvent.ACTION_INVITEE_MEMBER_TO_CALL:
                onInvite(evt);
                break;
        }
    }

    private void updateCallState(CallState callState) {
        if(mView != null) {
            mView.onCallStateChanged(callState);
        }
    }

    @com.squareup.otto.Subscribe
    public void onAudioEvent(MxMeetBusProvider.AudioEvent evt) {
        // Only id 1793 is handled: it syncs the speaker button with the audio manager's current
        // speakerphone state.
        int id = evt.getId();
        switch (id) {
            case 1793:
                if (mView != null) {
                    mView.setSpeakerButtonChecked(MXAudioManager.getInstance().isSpeakerphoneOn());
                }
                break;
        }
    }

}
