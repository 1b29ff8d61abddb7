/*
 * Shows a full-screen ringing screen for the call passed in the start intent. A looping ringtone
 * plays while the activity is in the foreground, and the screen is kept on during that time. The
 * caller's name and avatar come from the Call. Join checks the meet preconditions, joins through
 * LiveMeetManager and hands the session to PBXCallManager before opening the call page. Decline
 * goes through the presenter, which relays state updates for this same call. PBXCallManager's last
 * ring call is set in onCreate and cleared in onDestroy.
 */
package com.belrazo.binder.ui.call.uc;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.widget.RoundedImageView;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;

import mehdi.sakout.fancybuttons.FancyButton;

public class IncomingCallActivity extends AppCompatActivity implements IncomingCallView, View.OnClickListener {

    private static final String TAG = IncomingCallActivity.class.getSimpleName();
    private MediaPlayer ringtonePlayer;
    private TextView nameView;
    private RoundedImageView avatarView;
    private FancyButton declineButton;
    private FancyButton joinButton;

    private IncomingCallPresenter presenter;
    private Call call;

    /**
     * The activity class is resolved through Navigator instead of being named here. A null call
     * leaves out the "call_item" extra, so the activity reads a null call and skips the name,
     * avatar and notification steps. NEW_TASK allows starting it from a non-activity context.
     */
    public static Intent getStartIntent(Context context, Call call) {
        Intent intent = new Intent(context, Navigator.getActivity(Navigator.INCOMING_CALL_ACTIVITY));
        if (call != null) {
            intent.putExtra("call_item", call);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * A precondition error returns silently and leaves the ringing screen open. On success the
     * session is stored in PBXCallManager before navigating, because the call page reads it from
     * there. Either outcome of the join closes this screen.
     */
    private void joinPbxCall() {
        SessionError error = LiveMeetManager.getInst().checkMeetPreconditions(null);
        if (error != null) {
            return;
        }
        LiveMeetManager.getInst().joinPBXCall(call, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                PBXCallManager.getInstance().setCallSession(callSession);
                // Navigate to meet page
                Navigator.navigateToPBXCall(IncomingCallActivity.this, call, null);
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                finish();
            }
        });
    }

    private void declineIncomingCall() {
        if (presenter != null) {
            presenter.declineCall();
        }
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The notification id is the call's long sequence cast to int, so any high bits are dropped.
     * The same cast must be used wherever that notification is posted, or it will not be found.
     */
    private void cancelRingNotification() {
        if (call != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel((int) call.getSequence());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the ringing screen appear over the lock screen and wake the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_call_ringing);

        call = getIntent().getParcelableExtra("call_item");
        PBXCallManager.getInstance().setLastRingCall(call);

        cancelRingNotification();

        // Play ring tone
        ringtonePlayer = MediaPlayer.create(this, R.raw.meetcalling);
        // The player is only set to loop here; onResume starts it and onPause pauses it.
        ringtonePlayer.setLooping(true);

        nameView = (TextView) findViewById(R.id.tv_caller_name);
        TextView statusView = (TextView) findViewById(R.id.tv_status);
        // The plain id is the decline button and the "2" id is the join button, matching the
        // branches in onClick.
        declineButton = (FancyButton) super.findViewById(R.id.dialpad_floating_action_button);
        declineButton.setOnClickListener(this);

        joinButton = (FancyButton) super.findViewById(R.id.dialpad_floating_action_button2);
        joinButton.setOnClickListener(this);
        avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);
        TextView declineTv = (TextView) findViewById(R.id.tv_decline);
        if (call != null) {
            String callerName = call.getDisplayName();
            if (!TextUtils.isEmpty(callerName)) {
                nameView.setText(callerName);
            } else {
                nameView.setText(R.string.Unknown);
            }
            // The default avatar stays in place until fetchPeerAvatar completes, and it remains if
            // the fetch fails.
            avatarView.setImageResource(R.drawable.user_default_avatar);
            call.fetchPeerAvatar(new ApiCallback<String>() {
                @Override
                public void onCompleted(String avatarPath) {
                    Log.i(TAG, "fetchPeerAvatar: completed");
                    MXImageLoader.loadAvatar2x(avatarView, avatarPath);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "fetchPeerAvatar: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }

        // initialize registers the presenter on the event bus before onViewCreate attaches this
        // view. Events that arrive in between are dropped by the presenter's null check on the
        // view.
        presenter = new IncomingCallPresenterImpl();
        presenter.initialize(call);
        presenter.onViewCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Closes at once if the call already reached a finished state before the screen came to
        // the front.
        if (call != null) {
            CallState state = call.getCallState();
            Log.i(TAG, "onStart: state={}", state);
            if (state != null && state.isFinished()) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();
        // The isPlaying checks keep start and pause balanced across repeated resume and pause
        // cycles.
        if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        allowScreenOff();
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter detaches the view and unregisters from the bus, so no state callback
        // reaches a destroyed activity. The player is released and nulled so the checks in
        // onResume and onPause skip it.
        PBXCallManager.getInstance().setLastRingCall(null);
        if (presenter != null) {
            presenter.onViewDestroy();
            presenter.cleanup();
        }

        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        super.onDestroy();
    }

    /* MvpView Implementations */
    @Override
    public void showProgress() {
        // do nothing
    }

    @Override
    public void hideProgress() {
        // do nothing
    }

    @Override
    public void showError(String error) {
        // do nothing
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dialpad_floating_action_button2) {
            joinPbxCall();
        } else if (id == R.id.dialpad_floating_action_button) {
            declineIncomingCall();
        }
    }

    @Override
    public void onCallStateChanged(CallState state) {
        Log.i(TAG, "onCallStateChanged: status={}", state);
        // CONNECTED and CONNECTING close the screen as well as the end states, so ringing stops
        // once the call starts connecting. RINGING and any other state leave the screen shown.
        if (state == CallState.ENDED
                || state == CallState.FAILED
                || state == CallState.CONNECTED
                || state == CallState.CONNECTING
                || state == CallState.DECLINED
                || state == CallState.NO_ANSWER
                || state == CallState.CANCELED) {
            dismiss();
        }
    }

    /**
     * Called both for state changes and from the presenter when rejecting the call fails.
     */
    @Override
    public void dismiss() {
        finish();
    }
}
