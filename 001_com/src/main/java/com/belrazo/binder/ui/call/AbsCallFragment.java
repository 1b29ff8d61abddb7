/*
 * Runs the screen for an audio call and its in-call meet actions. It inflates one layout, wires
 * the buttons and forwards user actions to an AbsCallPresenter, which a subclass must assign
 * before onViewCreated calls mPresenter.onViewCreate(this). Results come back through the CallView
 * and share-file callbacks, and state changes and timer ticks are funnelled onto mHandler, where
 * messages 1002, 1004 and 2 update the call state, refresh the duration and finish the activity.
 * Call parameters come from fragment arguments, and onDestroy undoes the window flags set in
 * onActivityCreated and releases the player, share helper and presenter.
 */
package com.belrazo.binder.ui.call;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.hardware.MXAudioManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ShareFileHelper;
import com.belrazo.binder.ui.meet.floating.MeetFloatingViewMgr;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.RoundedImageView;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Abstract fragment for call UI
 */

public abstract class AbsCallFragment extends MXFragment implements View.OnClickListener,
        CallView, KeypadView.OnKeypadListener,
        ShareFileHelper.OnShareFileCallback {

    private static final String LOG_TAG = AbsCallFragment.class.getSimpleName();

    protected static final int REQUEST_CODE_CALL_OVERLAY_PERMISSION = 100;
    protected static final int REQUEST_CODE_MEET_OVERLAY_PERMISSION = 101;

    /**
     * Created in onCreate with this fragment as both host and callback. It receives the permission
     * and activity results this class does not consume itself, and is cleaned up and nulled in
     * onDestroy.
     */
    private ShareFileHelper mShareFileHelper;

    private View mCallContainer;
    private View mBottomCallContainer;

    /**
     * Its icon is tinted white in onViewCreated, and clicks reach the subclass through
     * clickOnCollapse.
     */
    protected ImageButton mBtnCollapse;
    private RoundedImageView mAvatarView;
    private TextView mTvCalleeName;
    protected TextView mTvStatus;
    /**
     * Initialised in onViewCreated to formatElapsedTime(0), which renders as 00:00, and hidden
     * until something shows it.
     */
    protected TextView mTvDuration;
    // voice call buttons
    protected CheckableImageButton mBtnMute;
    /**
     * Clicks on this button use their own listener rather than onClick, and the checked state
     * drives both the audio route and auto screen-off.
     */
    protected CheckableImageButton mBtnSpeaker;
    // meet buttons
    private CallButton mBtnShareFile;
    private CallButton mBtnShareScreen;
    private CallButton mBtnShareWhiteboard;
    private CallButton mBtnAddUser;
    private CallButton mBtnVideo;
    //option buttons
    protected CallButton mBtnKeypad;
    /**
     * Routed through onClick to clickOnEnd, so tapping it ends the call.
     */
    private FancyButton mBtnDialpadAction;

    /**
     * Child 1 is the keypad; child 0 is the default page that hideKeypad returns to.
     */
    private ViewFlipper mFlipper;
    private KeypadView mKeypadView;

    /**
     * Not created here, so a subclass must set it before onViewCreated runs. Because onDestroy
     * nulls it, most later callbacks check for null before using it.
     */
    protected AbsCallPresenter mPresenter;
    protected static final String AUDIO_CALL_WAKE_LOCK = "audio_call_wake";

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * every posted runnable and message runs there. Messages are dropped once the fragment has no
     * activity.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                // Sent with a delay by finish(resultCode, delay) when the delay is positive.
                case 2: {
                    getActivity().finish();
                    break;
                }
                // Duration tick; onPause removes any pending 1004 messages, so ticks stop while
                // paused.
                case 1004:
                    updateCallDuration();
                    break;
                // Posted by onCallStateChanged, so updateCallState runs on the handler thread
                // whatever thread reported the change.
                case 1002:
                    updateCallState((CallState) msg.obj);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    };

    /**
     * Created lazily and looping in playRingbackTone; released and nulled in stopRingbackTone, so
     * the next play builds a new player.
     */
    private MediaPlayer ringbackPlayer;

    /**
     * Set on the first CONNECTED state while it is 0, and reset to 0 in onPause.
     */
    protected long mStartTime;
    /**
     * Set in clickOnEnd before the presenter is asked to end the call.
     */
    protected boolean mIsEndBySelf; // mark it if the call was ended by me.
    /**
     * Read once in onCreate from the "call_peer_user" argument; it is null when there are no
     * arguments.
     */
    protected User mPeer;
    /**
     * Becomes true on the first tap of the speaker button. On phones it decides whether CONNECTED
     * keeps the current speakerphone state or forces the speaker off.
     */
    protected boolean mIsTurnOnSpeakerManually;

    /**
     * Invoked on each 1004 message and whenever the state becomes CONNECTED.
     */
    protected abstract void updateCallDuration();

    /**
     * Enables or disables all five meet buttons together; onViewCreated must have run, since the
     * fields are assigned there.
     */
    protected void updateMeetButtons(boolean enable) {
        mBtnShareFile.setEnabled(enable);
        mBtnShareScreen.setEnabled(enable);
        mBtnShareWhiteboard.setEnabled(enable);
        mBtnAddUser.setEnabled(enable);
        mBtnVideo.setEnabled(enable);
    }

    /**
     * Only the mute button is affected; the speaker button keeps its own enabled state.
     */
    protected void updateAudioButtons(boolean enable) {
        mBtnMute.setEnabled(enable);
    }

    // utility method to get argument from fragment::getArguments()
    protected boolean isMuted() {
        // Returns false when there are no arguments or "call_is_muted" is absent.
        if (getArguments()==null)
            return false;
        else
            return getArguments().getBoolean("call_is_muted", false);
    }

    /**
     * Syncs the button to the muted argument only once connected; before that, the button keeps
     * whatever state it has.
     */
    protected void updateMuteButton(boolean connected) {
        if (mBtnMute != null && connected) {
            mBtnMute.setChecked(isMuted());
        }
    }

    @Override
    public void showSwitchFailed(int error) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.UC_Switch_Failed);
                }
            });
        }
    }

    @Override
    public void onCallStateChanged(CallState state) {
        // Message.obtain takes a pooled message targeted at mHandler, and the state rides in obj
        // until case 1002 unpacks it.
        Message msg = Message.obtain(mHandler, 1002);
        msg.obj = state;
        msg.sendToTarget();
    }

    /**
     * Repeated calls reuse the one looping player until stopRingbackTone releases it.
     */
    protected void playRingbackTone() {
        if (ringbackPlayer == null) {
            ringbackPlayer = MediaPlayer.create(getContext(), R.raw.ringback_tone);
            ringbackPlayer.setLooping(true);
        }
        ringbackPlayer.start();
    }

    protected void stopRingbackTone() {
        // The player is released rather than stopped, and nulling the field forces the next
        // playRingbackTone to create a fresh one.
        if (ringbackPlayer != null) {
            ringbackPlayer.release();
            ringbackPlayer = null;
        }
    }

    /**
     * Only CONNECTING and CONNECTED act here; every other state, including FAILED from
     * onJoinCallFailed, is ignored at this level.
     */
    protected void updateCallState(CallState state) {
        if (state == null)
            return;
        switch (state) {
            case CONNECTING:
                if (mTvStatus != null) {
                    mTvStatus.setText(R.string.Joining);
                }
                break;
            case CONNECTED:
                // Tablets follow isSpeakerEnabled. On phones, a user who never tapped speaker gets
                // turnOnSpeaker(false) even if "call_speaker_on" was true, while a user who tapped
                // it keeps the current speakerphone state.
                if (AndroidUtils.isTablet(getActivity())) {
                    MXAudioManager.getInstance().turnOnSpeaker(MXAudioManager.getInstance().isSpeakerEnabled());
                } else {
                    MXAudioManager.getInstance().turnOnSpeaker(mIsTurnOnSpeakerManually ? MXAudioManager.getInstance().isSpeakerphoneOn() : false);
                }
                // Guarded so a repeated CONNECTED does not restart the duration count.
                if (mStartTime == 0L) {
                    mStartTime = System.currentTimeMillis();
                }
                updateCallDuration();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so fields such as mPresenter,
        // mStartTime and the ringback player outlive activity recreation.
        super.setRetainInstance(true);
        mPeer = getPeerUser();
        Log.i(LOG_TAG, "onCreate: mPeer={}", mPeer);
        mShareFileHelper = new ShareFileHelper(this, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Stored in the inherited mRootView field as well as returned.
        mRootView = inflater.inflate(R.layout.fragment_uc_call, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBtnCollapse = (ImageButton) view.findViewById(R.id.btn_collapse);
        Drawable drawable = ApplicationDelegate.getDrawable(R.drawable.tel_minimize);
        // LightingColorFilter multiplies each colour channel by the black multiplier (0) and then
        // adds the white value (255), so every pixel becomes white while its alpha is kept.
        LightingColorFilter lightingColorFilter = new LightingColorFilter(Color.BLACK, Color.WHITE);
        drawable.setColorFilter(lightingColorFilter);
        mBtnCollapse.setImageDrawable(drawable);
        mBtnCollapse.setOnClickListener(this);
        mCallContainer = view.findViewById(R.id.call_container);
        mBottomCallContainer = view.findViewById(R.id.bottom_call_container);
        mFlipper = (ViewFlipper) view.findViewById(R.id.flipper);

        // init keypad buttons.
        mKeypadView = (KeypadView) mFlipper.getChildAt(1);
        mKeypadView.setOnKeypadListener(this);
        Button btnHide = mKeypadView.getHideButton();
        btnHide.setOnClickListener(this);
        mKeypadView.getEndButton().setOnClickListener(this);

        // init action buttons.
        mBtnShareFile = (CallButton) view.findViewById(R.id.btn_share_file);
        mBtnShareFile.setIcon(R.drawable.selector_tel_share_file);
        mBtnShareFile.setText(R.string.Share_Pages);
        mBtnShareFile.setOnClickListener(this);

        mBtnShareScreen = (CallButton) view.findViewById(R.id.btn_share_screen);
        mBtnShareScreen.setIcon(R.drawable.selector_tel_screen_share);
        mBtnShareScreen.setText(R.string.Share_Screen);
        mBtnShareScreen.setOnClickListener(this);
        mBtnShareWhiteboard = (CallButton) view.findViewById(R.id.btn_share_whiteboard);
        mBtnShareWhiteboard.setIcon(R.drawable.selector_tel_whiteboard);
        mBtnShareWhiteboard.setText(R.string.Whiteboard);
        mBtnShareWhiteboard.setOnClickListener(this);
        mBtnAddUser = (CallButton) view.findViewById(R.id.btn_add_user);
        mBtnAddUser.setIcon(R.drawable.selector_tel_add_user);
        mBtnAddUser.setText(R.string.Invite);
        mBtnAddUser.setOnClickListener(this);
        mBtnVideo = (CallButton) view.findViewById(R.id.btn_video);
        mBtnVideo.setIcon(R.drawable.selector_tel_video);
        mBtnVideo.setText(R.string.Video_File);
        mBtnVideo.setOnClickListener(this);

        mBtnKeypad = (CallButton) view.findViewById(R.id.btn_keypad);
        mBtnKeypad.setEnabled(false);
        mBtnKeypad.setIcon(R.drawable.selector_tel_keypad_line);
        mBtnKeypad.setText(R.string.UC_keypad);
        mBtnKeypad.setOnClickListener(this);

        mBtnDialpadAction = (FancyButton) view.findViewById(R.id.dialpad_floating_action_button);
        mBtnDialpadAction.setOnClickListener(this);

        mBtnSpeaker = (CheckableImageButton) view.findViewById(R.id.btn_speaker);
        // The value passed is the inverse of the checked state: speaker on calls
        // toggleAutoScreenOff(false), and speaker off calls it with true.
        mBtnSpeaker.setOnCheckedChangeListener(new CheckableImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableImageButton buttonView, boolean isChecked) {
                LiveMeetManager.getInst().toggleAutoScreenOff(!isChecked);
            }
        });
        mBtnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records a manual choice so that a later CONNECTED keeps the speakerphone state
                // instead of forcing it off on phones.
                mIsTurnOnSpeakerManually = true;
                MXAudioManager.getInstance().turnOnSpeaker(mBtnSpeaker.isChecked());
            }
        });
        Log.d(LOG_TAG, "onViewCreated====");
        // Applies the "call_speaker_on" argument. Doing so before mBtnMute is found is fine,
        // because setSpeakerButtonChecked only touches mBtnSpeaker.
        setSpeakerButtonChecked(isSpeakerOnByDefault());
        mBtnMute = (CheckableImageButton) view.findViewById(R.id.btn_mute);
        mBtnMute.setOnClickListener(this);

        mTvCalleeName = (TextView) view.findViewById(R.id.tv_callee_name);
        mTvStatus = (TextView) view.findViewById(R.id.tv_status);
        mAvatarView = (RoundedImageView) view.findViewById(R.id.iv_avatar);
        mTvDuration = (TextView) view.findViewById(R.id.tv_duration);
        // formatElapsedTime(0) yields 00:00.
        mTvDuration.setText(DateUtils.formatElapsedTime(0));
        mTvDuration.setVisibility(View.GONE);

        // Called last, so every view field is assigned before the presenter receives this view.
        mPresenter.onViewCreate(this);
    }

    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            // The presenter is detached before the views are torn down by super.
            mPresenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        stopRingbackTone();
        // Clears the keep-screen-on, show-when-locked and dismiss-keyguard flags that
        // onActivityCreated added.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (mShareFileHelper != null) {
            mShareFileHelper.cleanup();
            mShareFileHelper = null;
        }
        if (mPresenter != null) {
            mPresenter.cleanup();
            mPresenter = null;
        }
        super.onDestroy();
    }

    /**
     * Returns false when there are no arguments or "back_from_floating" is absent.
     */
    protected boolean isBackFromFloating() {
        if (super.getArguments() == null) {
            return false;
        } else {
            return super.getArguments().getBoolean("back_from_floating");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the system alert permission request through AndroidUtils, then keeps the screen
        // on and lets the call window show over the lock screen and dismiss the keyguard.
        AndroidUtils.requestSystemAlertPermission(this);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 110 is the code startMyVideo uses for its camera request, so a grant retries
            // starting video.
            case 110:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMyVideo();
                }
                break;
            default:
                break;
        }

        // Every result, 110 included, is also forwarded to the share helper.
        if (mShareFileHelper != null) {
            mShareFileHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onShareWhiteboard() {
        if (mPresenter != null) {
            // Builds a title of the Whiteboard string, an underscore and the local date-time
            // string, unlike the whiteboard button, which passes null.
            String title = ApplicationDelegate.getString(R.string.Whiteboard) + "_" + DateFormatUtil.getLocalDateTimeString(getActivity());
            mPresenter.startWhiteBoard(title);
        }
    }

    @Override
    public void onShareFile(String path) {
        if (mPresenter != null) {
            mPresenter.startShareFile(path);
        }
    }

    @Override
    public void onShareVideoFile(ImageProcessor.VideoInfo info) {
        if (mPresenter != null) {
            mPresenter.startShareVideoFile(info);
        }
    }

    @Override
    public void onShareGeoLocation(ImageProcessor.BitmapInfo map, String code) {
        if (mPresenter != null) {
            mPresenter.startShareGeoLocation(map, code);
        }
    }

    @Override
    public void onShareWebUrl(String webUrl, String content) {
        if (mPresenter != null) {
            mPresenter.startShareUrlFile(webUrl, content);
        }
    }

    @Override
    public void onShareWebNote(String webNote, String content) {
        if (mPresenter != null) {
            mPresenter.startShareWebNote(webNote, content);
        }
    }

    @Override
    public void onShareBinderFiles(String binderId, List<BinderFile> binderfileList) {
        if (mPresenter != null) {
            mPresenter.startShareBinderFiles(binderId, binderfileList);
        }
    }

    @Override
    public void onShareRemoteDesktopFile(XeAgent agent, Entry computerFile, UserBinder userBinder) {
        if (mPresenter != null) {
            mPresenter.startShareAgentFiles(agent, computerFile, userBinder);
        }
    }

    @Override
    public void onMuteFailed(int errorCode, String errorMsg) {
        Log.w(LOG_TAG, "onMuteFailed: errorCode={}, errorMsg={}", errorCode, errorMsg);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                mBtnMute.setChecked(!mBtnMute.isChecked());
            }
        });
    }

    @Override
    public void onPause() {
        // Resetting the start time and removing pending 1004 ticks halts the duration display
        // while the fragment is paused.
        mStartTime = 0L;
        if (mHandler != null) {
            mHandler.removeMessages(1004);
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; the speaker button is not here because it has its own listener,
        // and ids not listed are ignored.
        int id = v.getId();
        if (id == R.id.btn_share_file) {
            showShareFileSelector();
        } else if (id == R.id.btn_share_screen
                || id == R.id.btn_share_whiteboard
                || id == R.id.btn_video
                || id == R.id.btn_add_user) {
            handleActionClick(v);
        } else if (id == R.id.btn_mute) {
            clickOnMute();
        } else if (id == R.id.dialpad_floating_action_button) {
            clickOnEnd();
        } else if (id == R.id.btn_collapse) {
            clickOnCollapse();
        } else if (id == R.id.btn_keypad) {
            showKeypad();
        } else if (id == R.id.hideKeypadButton) {
            hideKeypad();
        }
    }

    protected abstract void clickOnCollapse();

    /**
     * Sends the button's checked state at click time as the requested mute state; onMuteFailed
     * flips it back on failure.
     */
    protected void clickOnMute() {
        if (mPresenter != null) {
            mPresenter.mute(mBtnMute.isChecked());
        }
    }

    protected void clickOnEnd() {
        Log.d(LOG_TAG, "Click end button.");
        // Flagged before endCall so the flag is already set by the time the presenter acts on the
        // end request.
        mIsEndBySelf = true;
        if (mPresenter != null) {
            mPresenter.endCall();
        }
    }

    private void handleActionClick(View view) {
        // Screen share and whiteboard go straight to the presenter, invite opens the invite screen
        // with an "invite_type" of 18, and video goes through startMyVideo for the camera
        // permission check.
        int id = view.getId();
        if (id == R.id.btn_share_screen) {
            if (mPresenter != null) {
                mPresenter.startScreenShare();
            }
        } else if (id == R.id.btn_share_whiteboard) {
            if (mPresenter != null) {
                mPresenter.startWhiteBoard(null);
            }
        } else if (id == R.id.btn_add_user) {
            Bundle bundle = new Bundle();
            bundle.putInt("invite_type", 18);
            UIDevice.showAdaptiveUI(getActivity(),
                    Navigator.getActivity(Navigator.INVITE_ACTIVITY),
                    bundle);
        } else if (id == R.id.btn_video) {
            startMyVideo();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 109 only logs the overlay permission outcome, and only on Android M or later where
        // canDrawOverlays exists; every other code is passed to the share helper.
        switch (requestCode) {
            case 109:
                if (AndroidUtils.isAndroidM()) {
                    if (Settings.canDrawOverlays(getContext())) {
                        Log.i(LOG_TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                    } else {
                        Log.w(LOG_TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                    }
                }
                break;
            default:
                if (mShareFileHelper != null) {
                    mShareFileHelper.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    public void onJoinCallFailed(int errorCode) {
        Log.i(LOG_TAG, "onJoinCallFailed: errorCode={}", errorCode);
        // For 3000, an alert is posted and dismissing it finishes with RESULT_CANCELED and no
        // delay. Any other code calls updateCallState(FAILED) directly on the calling thread
        // rather than through mHandler.
        if (errorCode == 3000) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                                ApplicationDelegate.getString(R.string.Unable_to_Join_the_Meet),
                                new MXAlertDialog.OnAlertDialogListener() {
                                    @Override
                                    public void onCancelled() {
                                        AbsCallFragment.this.finish(Activity.RESULT_CANCELED, 0);
                                    }
                                });
                    }
                });
            }
        } else {
            updateCallState(CallState.FAILED);
        }
    }

    @Override
    public void onSelectInvitees(List<ContactInfo> inviteeList) {
        // The invitee list is forwarded as given, without filtering.
        if (mPresenter != null) {
            mPresenter.inviteToMeet(inviteeList);
        }
    }

    @Override
    public void setSpeakerButtonChecked(boolean checked) {
        Log.d(LOG_TAG, "speakerButtonChecked==" + checked);
        if (mBtnSpeaker != null) {
            // On tablets the button is enabled only when isSpeakerEnabled is false.
            if (AndroidUtils.isTablet(getActivity())) {
                mBtnSpeaker.setEnabled(!MXAudioManager.getInstance().isSpeakerEnabled());
            }
            // When checked already matches the button, the auto screen-off toggle is applied here
            // directly; otherwise the change is left to setChecked and the listener set in
            // onViewCreated.
            if (checked==mBtnSpeaker.isChecked())
                LiveMeetManager.getInst().toggleAutoScreenOff(!checked);

            mBtnSpeaker.setChecked(checked);
        }
    }

    @Override
    public void showPeerName(String name) {
        if (mTvCalleeName != null) {
            // A null or empty name falls back to the Unknown string.
            if (!TextUtils.isEmpty(name)) {
                mTvCalleeName.setText(name);
            } else {
                mTvCalleeName.setText(R.string.Unknown);
            }
        }
    }

    @Override
    public void showPeerAvatar(String url) {
        if (mAvatarView != null) {
            // A null or empty URL falls back to the default avatar drawable.
            if (!TextUtils.isEmpty(url)) {
                MXImageLoader.loadAvatar2x(mAvatarView, url);
            } else {
                mAvatarView.setImageResource(R.drawable.user_default_avatar);
            }
        }
    }

    @Override
    public void onMuteSuccess() {
        Log.i(LOG_TAG, "onMuteSuccess");
    }

    protected void startMyVideo() {
        // When AndroidUtils.checkSelfPermission returns true, a camera request with code 110 is
        // made and onRequestPermissionsResult calls back into startMyVideo on grant; otherwise the
        // presenter starts video.
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)) {
            Log.i(LOG_TAG, "Request CAMERA permission.");
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 110);
        } else {
            if (mPresenter != null) {
                mPresenter.startMyVideo();
            }
        }
    }

    @Override
    public void switchToFloating() {
        // Runs synchronously, not through mHandler: the floating view is set up first, then the
        // activity is finished if still attached.
        MeetFloatingViewMgr.getInstance().switchToFloating(0, getActivity());
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void switchToMeet(final boolean showMeetUI) {
        Log.i(LOG_TAG, "switchToMeet: showMeetUI={}", showMeetUI);
        if (mHandler != null) {
            // Posted to the handler thread; it optionally opens the meet screen and then finishes
            // this activity.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (showMeetUI) {
                        Navigator.navigateToMeet(getContext(), null);
                    }
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        }
    }

    private boolean mFinished;

    /**
     * Sets the activity result at once. With a positive delay, message 2 finishes the activity
     * later, for example 1000 ms after the call; with 0 it finishes immediately. It does nothing
     * once the fragment is detached.
     */
    protected void finish(int resultCode, long delay) {
        Log.i(LOG_TAG, "finish(resultCode = " + resultCode + ", delay = " + delay + "ms)...");
        if (getActivity() == null) {
            Log.w(LOG_TAG, "finish: activity finished");
            return;
        }
        Log.i(LOG_TAG, "finish");
        mFinished = true;
        getActivity().setResult(resultCode);
        if (delay > 0) {
            mHandler.sendEmptyMessageDelayed(2, delay);
        } else {
            getActivity().finish();
        }
    }

    private void showKeypad() {
        if (mFlipper != null) {
            mFlipper.setDisplayedChild(1);
        }
    }

    private void hideKeypad() {
        if (mFlipper != null) {
            // Switches back only when the keypad is not already hidden.
            if (mFlipper.getDisplayedChild() != 0) {
                mFlipper.setDisplayedChild(0);
            }
        }
    }

    private void showShareFileSelector() {
        if (mShareFileHelper != null) {
            // Uses the inherited retained child fragment manager to host the selector.
            mShareFileHelper.showFileSelector(getRetainedChildFragmentManager());
        }
    }

    private boolean isSpeakerOnByDefault() {
        // Returns false when there are no arguments or "call_speaker_on" is absent.
        if (super.getArguments() == null) {
            return false;
        } else {
            return super.getArguments().getBoolean("call_speaker_on", false);
        }
    }

    private User getPeerUser() {
        // Returns null when there are no arguments; otherwise it returns the "call_peer_user"
        // parcelable, read once in onCreate.
        if (getArguments() == null)
            return null;
        else
            return getArguments().getParcelable("call_peer_user");
    }

}
