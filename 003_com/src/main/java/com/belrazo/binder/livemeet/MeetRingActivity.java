/*
 * Shows an incoming meet call over the lock screen, plays a looping ringtone while in front, and
 * fills the caller's name and avatar from the board held by MeetRingManager. The ring ends on
 * decline, after a 60-second timeout, on a stop_ring intent, or once another activity is in front
 * after accepting. While paused and not finishing it posts notification 4112, which reopens this
 * screen. onDestroy cancels that notification, sets ringing to false and releases the session and
 * the player.
 */
package com.belrazo.binder.livemeet;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem2;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.MeetSession;
import com.belrazo.binder.board.TeamGroupApi;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.XeCallback;
import com.belrazo.binder.conversation.MeetRingManager;
import com.belrazo.binder.util.ActivityLifecycleMonitor;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.RoundedImageView;

import java.net.URI;

public class MeetRingActivity extends Activity implements View.OnClickListener {
    /**
     * Session listener for the current board; stays null when no board is set, so the cleanup in
     * onDestroy checks for null.
     */
    private TeamGroupApi callProcessor = null;
    private MediaPlayer ringtonePlayer = null;
    private Handler handler = new Handler();
    /**
     * Held in a field so the runnable can name itself to schedule its next run or remove itself.
     */
    private Runnable finishCheckRunnable;
    private TextView callerNameView;
    private RoundedImageView avatarView;
    /**
     * Cleared by finish() so that the onPause which follows finishing posts no ringing
     * notification for a call that has ended.
     */
    private boolean showNotification = true;
    private static final String STR_INTENT_ACTION_START_RING = "start_ring";
    private static final String STR_INTENT_ACTION_STOP_RING = "stop_ring";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the ringing screen wake the device and appear above the keyguard.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // A tap outside a dialog-styled window does not close it, so only the buttons, the timeout
        // or a stop intent end the ring.
        this.setFinishOnTouchOutside(false);
        setContentView(R.layout.dialog_ringing);
        showNotification = true;

        Intent intent = getIntent();
        String action = intent.getAction();
        // A stop_ring intent that starts a fresh instance finishes at once, and the return skips
        // creating the player, so the later lifecycle methods must handle a null player.
        if (STR_INTENT_ACTION_STOP_RING.equals(action)) {
            finish();
            return;
        }

        // stop ringing when the board gets a new feed or is reset
        final BoardItem3 currentBoard = MeetRingManager.getInstance().getCurrentBoard();
        if (currentBoard != null) {
            callProcessor = new MeetSession(ApplicationDelegate.getClient());
            // Each callback reads the manager's current board when it fires rather than using the
            // currentBoard captured here.
            callProcessor.setSessionId(new XeCallback() {
                @Override
                public void onCallbackAdded(BoardItem2 feed) {
                    MeetRingManager.getInstance().stopRing(ApplicationDelegate.getContext(), MeetRingManager.getInstance().getCurrentBoard());
                }

                @Override
                public void onCallbackRemoved(BoardItem2 feed) {

                }

                @Override
                public void onCallbackDone() {

                }

                @Override
                public void onCallbackReset() {
                    MeetRingManager.getInstance().stopRing(ApplicationDelegate.getContext(), MeetRingManager.getInstance().getCurrentBoard());
                }

                @Override
                public void onError(int i, String s) {

                }
            }, currentBoard.getSessionToken());
        }

        // Created here but started in onResume and paused in onPause, so it sounds only while this
        // screen is in front.
        ringtonePlayer = MediaPlayer.create(this, R.raw.meetcalling);
        ringtonePlayer.setLooping(true);

        callerNameView = (TextView) findViewById(R.id.tv_caller_name);

        Button btnDecline = (Button) findViewById(R.id.btn_decline);
        btnDecline.setOnClickListener(this);

        Button btnAccept = (Button) findViewById(R.id.btn_accept);
        btnAccept.setOnClickListener(this);

        avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);

        // Declines automatically after 60000 ms, one minute, if no button is pressed.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismiss();

            }
        }, 60000);

        // The launch intent takes the same path as intents delivered later through onNewIntent.
        processIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent with neither action, such as the one built by showRingingNotification, changes
        // nothing in processIntent.
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        if (intent == null) {
            Logger.error("RingService", "processIntent(), intent is null");
            return;
        }

        String action = intent.getAction();
        if (STR_INTENT_ACTION_START_RING.equals(action)) {
            // Ringing is set before the null checks, so it is true even when the board or owner is
            // missing and the views keep their layout defaults.
            MeetRingManager.getInstance().setRinging(true);
            final BoardItem3 boardItem = MeetRingManager.getInstance().getCurrentBoard();
            if (boardItem == null) {
                return;
            }

            UserProfile userProfile = boardItem.getOwner();
            if (userProfile == null) {
                return;
            }

            if (callerNameView != null) {
                // A null or empty display name hides the view rather than showing blank text.
                if (TextUtils.isEmpty(userProfile.getDisplayName())) {
                    callerNameView.setVisibility(View.GONE);
                } else {
                    callerNameView.setText(userProfile.getDisplayName());
                    callerNameView.setVisibility(View.VISIBLE);
                }
            }
            if (avatarView != null) {
                URI avatar = userProfile.getProfileImageUri();
                // With no profile image URI the bundled default avatar is shown; otherwise only
                // the path part of the URI is passed to the loader.
                if (avatar == null) {
                    avatarView.setImageResource(R.drawable.user_default_avatar2);
                } else {
                    ImageLoader.loadSecondaryAvatar(avatarView, avatar.getPath());
                }
            }

        } else if (STR_INTENT_ACTION_STOP_RING.equals(action)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        keepScreenOn();
        if (ringtonePlayer != null)
            if (!ringtonePlayer.isPlaying()) {
                ringtonePlayer.start();
            }
    }

    @Override
    protected void onPause() {
        super.onPause();
        allowScreenOff();

        // True only while not finishing, for example when the user switches to another app while
        // it rings.
        if(showNotification) {
            showRingingNotification();
        }

        if (ringtonePlayer != null)
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.pause();
            }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes notification 4112 if showRingingNotification posted it.
        cancelNotification();
        // The board is cleared only when finishing; a destroy without finishing, such as on a
        // configuration change, keeps it.
        if (isFinishing()) {
            MeetRingManager.getInstance().clearBoard();
        }

        // Cleared in every case, even when the board is kept.
        MeetRingManager.getInstance().setRinging(false);

        if (callProcessor != null)
            callProcessor.cleanup();

        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        ViewRecycler.releaseViews(avatarView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept:
                acceptCall();
                break;
            case R.id.btn_decline:
                dismiss();
                break;
            default:
                break;
        }

    }

    private void dismiss() {
        finish();
    }

    private void acceptCall() {
        // After joining, this screen stays until ActivityLifecycleMonitor reports some other
        // activity as current.
        MeetRingManager.joinMeet(MeetRingActivity.this);
        // let activity exit once another activity is in front

        final Handler finishHandler = new Handler();
        // Runs at once, then every 2000 ms while this screen is still current. If the meet screen
        // comes to the front after 3 s, the checks run at 0, 2 and 4 s, and the activity finishes
        // at 4 s.
        finishCheckRunnable = new Runnable() {

            @Override
            public void run() {

                Activity curAct = ActivityLifecycleMonitor.getInstance().getCurrentActivity();
                if (!(curAct instanceof MeetRingActivity)) {
                    //exit when left MeetRingActivity
                    Logger.info("MeetRingActivity", "Finish the MeetRingActivity.");
                    // Drops any repeat still queued so no further check runs after finish.
                    finishHandler.removeCallbacks(finishCheckRunnable);
                    finish();
                }else {
                    finishHandler.postDelayed(finishCheckRunnable, 2000);
                }
            }
        };
        finishCheckRunnable.run();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home key events are consumed here, so the user must answer, decline or wait for
        // the timeout.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Set before super.finish() so the onPause that follows finishing skips the notification.
        showNotification = false;
        super.finish();
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showRingingNotification() {
        // The text comes from callerNameView at this moment, so it holds the layout's own text if
        // processIntent never set a name.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.mx_notification_small_icon)
                        .setContentTitle(getString(R.string.mx_notification_title))
                        .setContentText(getString(R.string.MIM, callerNameView.getText().toString()));
        mBuilder.setAutoCancel(true);
        mBuilder.setTicker(getString(R.string.MIM, callerNameView.getText().toString()));
        mBuilder.setLights(Color.GREEN, 1000, 1000);
        Intent intent = new Intent(this, MeetRingActivity.class);
        intent.putExtra("auto_launch", false);
        // Request code 4112 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
        // updates its extras, and notify with id 4112 replaces an earlier ringing notification
        // instead of adding a second one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 4112, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // Set on the built Notification, so it plays the same raw resource as the in-app ringtone.
        notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.meetcalling);

        mNotificationManager.notify(4112, notification);
    }

    private void cancelNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(4112);
    }
}
