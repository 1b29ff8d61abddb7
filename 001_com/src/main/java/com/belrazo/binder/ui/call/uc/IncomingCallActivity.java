/*
 * Shows the full-screen ringing UI for an incoming call, which is passed in as the parcelable
 * extra "call_item". On create it records the call as the last ringing call, cancels that call's
 * notification, fills in the caller's name and avatar, and hands the call to an
 * IncomingCallPresenter. The ringtone loops only while the activity is resumed, and the
 * keep-screen-on flag follows the same lifecycle. Accepting checks meeting preconditions, opens
 * the call screen and finishes. Declining goes through the presenter, which reports back through
 * onCallStateChanged, and that closes the screen once the call proceeds or ends. onDestroy clears
 * the last ringing call and releases the presenter and the player.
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

import com.belrazo.binder.R;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.widget.RoundedImageView;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import mehdi.sakout.fancybuttons.FancyButton;

public class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener, IncomingCallView {
    private static final String logTag = IncomingCallActivity.class.getSimpleName();

    private RoundedImageView avatarView;
    private TextView callerNameView;
    private TextView statusView;

    private MediaPlayer ringtonePlayer;

    private FancyButton declineButton;
    private FancyButton acceptButton;
    private TextView declineTextView;
    private Call call;
    private IncomingCallPresenter presenter;

    /**
     * NEW_TASK lets this be started from a context that is not an activity. A null call adds no
     * extra, and onCreate then reads a null call.
     */
    public static Intent getStartIntent(Context context, Call call) {
        Intent intent = new Intent(context, Navigator.getActivity(Navigator.INCOMING_CALL_ACTIVITY));
        if (call != null) {
            intent.putExtra("call_item", call);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the ringing screen appear over the lock screen, waking the display and dismissing
        // the keyguard.
        super.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED  |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // A touch outside the window must not dismiss an incoming call.
        super.setFinishOnTouchOutside(false);
        super.setContentView(R.layout.activity_call_ringing);

        // May be null. In that case the name, avatar and notification steps are skipped, and the
        // presenter still receives null.
        call = getIntent().getParcelableExtra("call_item");
        // Registered for as long as this screen lives; onDestroy clears it again.
        UCCallManager.getInstance().setLastRingCall(call);
        cancelNotification();

        // Created once, looping. Playback starts in onResume and pauses in onPause.
        ringtonePlayer = MediaPlayer.create(this, R.raw.meetcalling);
        ringtonePlayer.setLooping(true);

        callerNameView = (TextView) super.findViewById(R.id.tv_caller_name);
        statusView = (TextView) super.findViewById(R.id.tv_status);

        declineButton = (FancyButton) super.findViewById(R.id.dialpad_floating_action_button);
        declineButton.setOnClickListener(this);

        acceptButton = (FancyButton) super.findViewById(R.id.dialpad_floating_action_button2);
        acceptButton.setOnClickListener(this);

        avatarView = (RoundedImageView) super.findViewById(R.id.iv_avatar);
        declineTextView = (TextView) super.findViewById(R.id.tv_decline);

        if (call != null) {
            final String peerName = call.getDisplayName();
            if (!TextUtils.isEmpty(peerName)) {
                callerNameView.setText(peerName);
            }else {
                callerNameView.setText(R.string.Unknown);
            }
            // The default avatar stays in place until the fetch succeeds; a failed fetch only logs
            // and keeps it.
            avatarView.setImageResource(R.drawable.user_default_avatar);
            call.fetchPeerAvatar(new ApiCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    Log.i(logTag, "fetchPeerAvatar: completed");
                    MXImageLoader.loadAvatar2x(avatarView, result);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(logTag, "fetchPeerAvatar: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }

            });
        }

        // Set up after the views are bound, with the same call object the screen shows.
        presenter = new IncomingCallPresenterImpl();
        presenter.initialize(call);
        presenter.onViewCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the call already finished before the screen became visible, for example while it
        // waited to start, the activity closes at once instead of ringing.
        if (call != null) {
            CallState state = call.getCallState();
            Log.i(logTag, "onStart: state={}", state);
            if (state != null && state.isFinished()) {
                super.finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();

        if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        allowScreenOff();

        // Pause rather than stop keeps the player ready, so onResume can simply start it again.
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown, so the manager no longer points at a call whose screen is gone.
        UCCallManager.getInstance().setLastRingCall(null);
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dialpad_floating_action_button2) {
            acceptCall();
        } else if (id == R.id.dialpad_floating_action_button) {
            declineCall();
        }
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String errorMsg) {

    }

    @Override
    public void onCallStateChanged(CallState state) {
        Log.i(logTag,"onCallStateChanged: status={}", state);
        // Finishes for ending states and also for CONNECTING and CONNECTED, so the ringing screen
        // closes as soon as the call moves on. Any other state keeps it open.
        if (state == CallState.ENDED
                || state == CallState.FAILED
                || state == CallState.CONNECTED
                || state == CallState.CONNECTING
                || state == CallState.DECLINED
                || state == CallState.NO_ANSWER
                || state == CallState.CANCELED) {
            super.finish();
        }
    }

    @Override
    public void dismiss() {
        super.finish();
    }

    private void acceptCall() {
        SessionError err;
        // If the meeting preconditions report an error, the tap does nothing and the screen keeps
        // ringing.
        if ((err = LiveMeetManager.getInst().checkMeetPreconditions(null)) != null) {
            return;
        }
        // Opens the call screen with this call, then closes the ringing screen.
        Navigator.navigateToCall(this, call, null);
        super.finish();
    }

    private void declineCall() {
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

    private void cancelNotification() {
        if (call != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The sequence is narrowed to int, keeping only its low 32 bits, to form the
            // notification id that is cancelled.
            int id = (int) call.getSequence();
            nm.cancel(id);
        }
    }
}
