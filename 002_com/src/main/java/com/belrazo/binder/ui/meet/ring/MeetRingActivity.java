/*
 * Runs the full-screen incoming-call screen for a meet: it shows the caller or the meet, rings and
 * vibrates while in the foreground, and offers accept and decline buttons. onCreate reads the
 * binder from the intent extras, records it in RingManager and hands it to MeetRingPresenterImpl.
 * Decline goes to the presenter. Accept either defers to a registered MeetRingController accept
 * listener, or requests microphone or camera permissions and continues in
 * AcceptPermissionListener. While the screen is paused and still ringing, a notification can
 * reopen it; onDestroy clears that notification, the RingManager entry, the receiver and the
 * player.
 */
package com.belrazo.binder.ui.meet.ring;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.meetroom.AnonymousWaitingRoomFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetRingControllerImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.parceler.Parcels;

public class MeetRingActivity extends MXActivity implements MeetRingView, View.OnClickListener {
    final static String TAG = MeetRingActivity.class.getSimpleName();

    /**
     * Package-private so AcceptPermissionListener can call checkJoin; set in onCreate and nulled
     * in onDestroy, hence the null checks before each use.
     */
    MeetRingPresenter presenter;

    private TextView callerName;
    private ImageView meetAvatar;
    private MXAvatarImageView avatar;
    private FancyButton declineButton;
    private FancyButton acceptButton;
    private TextView statusText;
    private TextView declineText;
    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;

    /**
     * Package-private for AcceptPermissionListener; built from the UserBinderVO intent extra in
     * onCreate.
     */
    UserBinder binder;

    /**
     * True until finish runs; onPause posts the ring notification only while this is set, so a
     * finishing screen does not post one.
     */
    private boolean ringing = true;

    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, Navigator.getActivity(Navigator.MEET_RING_ACTIVITY));
        // Starting an activity from a non-activity context such as the Application requires
        // FLAG_ACTIVITY_NEW_TASK; an activity context starts it in its own task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String error) {

    }

    /**
     * dismiss and stopRing call MXActivity's finish directly, bypassing this class's finish
     * override, so ringing stays set and the task is not cleared; the ring notification is still
     * cancelled later in onDestroy.
     */
    @Override
    public void dismiss() {
        super.finish();
    }

    @Override
    public void stopRing() {
        super.finish();
    }

    @Override
    public void onMeetEnded() {
        stopRing();
    }

    @Override
    public void navigateToMeet() {
        Navigator.navigateToMeet(this, null);
    }

    private void acceptCall(View v) {
        // Without a loaded binder, accepting does nothing.
        if (binder == null) {
            return;
        }

        MeetRingControllerImpl mInstance = (MeetRingControllerImpl) ActionListenerManager.getInstance().getObject(null, "MeetRingController");
        if (mInstance != null) {
            // a registered controller takes over the accept action
            if (mInstance.getAcceptActionListener() != null) {
                mInstance.getAcceptActionListener().onAction(v, new MeetImpl(binder));
                super.finish();
            }
            // Returns even when the controller has no accept listener, which leaves the ring
            // screen open.
            return;
        }

        // Requests only what the join will use: RECORD_AUDIO for auto-join VOIP or any UC meet,
        // and CAMERA for auto-start video. For example, a UC meet with auto-start video off asks
        // for RECORD_AUDIO alone.
        List<String> needRequestPerm = new ArrayList<>();
        if (MXUIFeatureConfig.hasAutoJoinVOIP() || binder.isUCMeet()) {
            needRequestPerm.add(Manifest.permission.RECORD_AUDIO);
        }
        if (MXUIFeatureConfig.hasAutoStartVideo()) {
            needRequestPerm.add(Manifest.permission.CAMERA);
        }
        String[] perms = new String[needRequestPerm.size()];
        perms = needRequestPerm.toArray(perms);
        // The result goes to AcceptPermissionListener, which joins or checks the meet once all
        // requested permissions are granted.
        mPermissionHelper.checkAndRequestPermissions(this, perms, 8210, new AcceptPermissionListener(this));
    }

    final void joinAudioCall() {
        // Called from AcceptPermissionListener for UC meets; any non-null result from
        // checkMeetPreconditions aborts the join.
        if (LiveMeetManager.getInst().checkMeetPreconditions(null) != null) {
            return;
        }

        if (binder != null) {
            final MeetImpl meet = new MeetImpl(binder);
            LiveMeetManager.getInst().joinAudioCall(meet, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession callSession) {
                    Log.i(TAG, "joinAudioCall: completed");
                    // Stores the session with MXAudioCallManager before navigating, and passes the
                    // binder owner as the call peer under call_peer_user.
                    MXAudioCallManager.getInstance().setCallSession(callSession);

                    Bundle args = new Bundle();
                    args.putParcelable("call_peer_user", new UserImpl(binder.getOwner()));
                    Navigator.navigateToAudioCall(MeetRingActivity.this, meet, args);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // Failures are only logged; no UI is shown for them.
                    Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }
    }

    private void keepScreenOn() {
        // Paired with clearScreenOn in onPause, so the display is held awake only while the ring
        // screen is resumed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void clearScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showRingNotification() {
        // Posted from onPause while still ringing so the user can return to the call screen. It
        // uses id 4112, which finish and cancelNotification remove.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ApplicationDelegate.getInstance().getNotificationChannelID())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.mx_notification_small_icon)
                .setColor(OrgBranding.getInstance().getBrandingColor())
                .setContentTitle(getString(R.string.mx_notification_title))
                .setContentText(getString(R.string.MIM, callerName.getText().toString()));
        builder.setAutoCancel(true);
        builder.setTicker(getString(R.string.MIM, callerName.getText().toString()));
        builder.setLights(0xFF00FF00, 1000, 1000);

        Intent launchIntent = new Intent(this, Navigator.getActivity(Navigator.MEET_RING_ACTIVITY));
        // Tapping the notification reopens this activity with auto_launch set to false;
        // FLAG_UPDATE_CURRENT replaces the extras of an already existing matching PendingIntent.
        launchIntent.putExtra("auto_launch", false);
        PendingIntent pendingMeet = PendingIntent.getActivity(this, 4112, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingMeet);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        Notification notification = builder.build();
        // Plays the same raw meetcalling sound that the ringtone player loops, resolved through an
        // android.resource URI for this package.
        notification.sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.meetcalling);
        notificationManager.notify(4112, notification);
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(4112);
        // Besides the ring notification, this cancels one whose id is the binder's session key
        // parsed as an int; for example, key "123" cancels id 123. A non-numeric key throws
        // NumberFormatException, which is caught so onDestroy continues.
        if (binder != null) {
            try {
                notificationManager.cancel(Integer.valueOf(binder.getSessionKey()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enables both buttons, which onCreate leaves disabled. With ring true it styles a one-to-one
     * call: decline background, end-call icon and a Decline label. With ring false it shows a
     * neutral background, the dismiss icon and a Dismiss label.
     */
    private void updateButtons(boolean ring) {
        if (declineButton != null) {
            declineButton.setBackgroundColor(ring ? ApplicationDelegate.getColor(R.color.meet_ring_decline_bg) : ApplicationDelegate.getColor(R.color.mxCommon1_50));
            if (ring) {
                declineButton.setIconResource(R.drawable.tel_end_call);
            } else {
                Drawable d = ApplicationDelegate.getDrawable(R.drawable.tel_calling_dismiss);
                // LightingColorFilter multiplies each RGB channel by 0 and adds 255, so the icon
                // is drawn solid white whatever its own colors.
                d.setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFFFFFF));
                declineButton.setIconResource(d);
            }
            declineButton.setEnabled(true);
        }
        if (declineText != null) {
            declineText.setText(ring ? R.string.Decline : R.string.Dismiss);
        }

        if (acceptButton != null) {
            acceptButton.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the ring screen appear over the lock screen and wake the display for an incoming
        // call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_ringing);
        // The UserBinderVO extra must be present; getStartIntent does not add it, so the caller
        // has to put it on the intent before starting.
        UserBinderVO binderVO = Parcels.unwrap(getIntent().getParcelableExtra("UserBinderVO"));
        binder = binderVO.toUserBinder();

        // Stays the current ring call until onDestroy resets it to null.
        RingManager.getInstance().setLastRingCall(binder);

        ringing = true;
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Unregistered in onDestroy; turning the screen off ends the ring screen through stopRing.
        this.registerReceiver(screenOffReceiver, intentFilter);
        ringtonePlayer = MediaPlayer.create(this, R.raw.meetcalling);
        // MediaPlayer.create can return null, so every later use of the player is null-checked; it
        // loops until paused in onPause or released in onDestroy.
        if (ringtonePlayer != null) {
            ringtonePlayer.setLooping(true);
        }
        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        RippleBackground rippleAnimation = findViewById(R.id.ripple);
        meetAvatar = findViewById(R.id.iv_meet_avatar);
        callerName = findViewById(R.id.tv_caller_name);
        statusText = findViewById(R.id.tv_status);
        declineButton = findViewById(R.id.btn_decline);
        declineButton.setOnClickListener(this);
        // The buttons stay disabled until updateButtons runs, which happens only when a binder is
        // present.
        declineButton.setEnabled(false);
        Drawable d = ApplicationDelegate.getDrawable(R.drawable.tel_calling_dismiss);
        d.setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFFFFFF));
        declineButton.setIconResource(d);

        acceptButton = findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(this);
        acceptButton.setEnabled(false);

        avatar = findViewById(R.id.iv_avatar);
        declineText = findViewById(R.id.tv_decline);

        presenter = new MeetRingPresenterImpl();
        presenter.initialize(binder);
        presenter.onViewCreate(this);

        if (binder != null) {
            // A UC meet with at most two members is treated as a one-to-one call, showing the
            // owner's avatar and name. Everything else shows the meet avatar, the status line and
            // the binder name, or Unknown when that name is empty.
            if (binder.isUCMeet() && binder.getMemberCount() <= 2) {
                updateButtons(true);
                acceptButton.setBackgroundColor(ApplicationDelegate.getColor(R.color.meet_ring_accept_bg));
                statusText.setVisibility(View.GONE);
                avatar.setBorderWidth(2);
                BinderMember owner = binder.getOwner();
                // Without an owner, the default avatar is shown and the name line is hidden.
                if (owner == null) {
                    avatar.setAvatarPictureResource(R.drawable.user_default_avatar);
                } else {
                    String cachedAvatarFilePath = UserAvatarUtil.getCachedAvatar4x(owner);
                    String userName = UserNameUtil.getInitials(owner.getFirstName(), owner.getLastName());
                    avatar.setAvatarPicture2x(cachedAvatarFilePath, userName);
                }
                if (owner == null || TextUtils.isEmpty(owner.getName())) {
                    callerName.setVisibility(View.GONE);
                } else {
                    callerName.setText(owner.getName());
                    callerName.setVisibility(View.VISIBLE);
                }
            } else {
                updateButtons(false);
                acceptButton.setBackgroundColor(OrgBranding.getInstance().getMeetColor());
                statusText.setVisibility(View.VISIBLE);
                avatar.setVisibility(View.GONE);
                meetAvatar.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(binder.getName())) {
                    callerName.setText(R.string.Unknown);
                } else {
                    callerName.setText(binder.getName());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();

        // Vibrates only when the device's vibrate setting is on. The pattern waits 0 ms, vibrates
        // 1000 ms and pauses 1000 ms; repeat index 0 restarts it from the beginning, so it runs
        // until cancelled in onPause.
        if (AndroidUtils.isVibrateOn(this) && vibrator.hasVibrator()) {
            long[] pattern = {0, 1000, 1000};
            vibrator.vibrate(pattern, 0);
        }

        // The isPlaying check keeps a running player from being started again; after a pause in
        // onPause, start resumes from the paused position.
        if (AndroidUtils.isRingerOn(this) && ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearScreenOn();

        // finish clears ringing before onPause runs, so the notification is posted only when the
        // screen is left while still ringing.
        if (ringing) {
            showRingNotification();
        }

        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }

        // Cancelling on each pause stops the repeating pattern started in onResume.
        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (presenter != null) {
            presenter.onViewDestroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases what onCreate acquired: the RingManager entry, the screen-off receiver, the
        // notifications, the ringtone player and the presenter.
        RingManager.getInstance().setLastRingCall(null);
        this.unregisterReceiver(screenOffReceiver);
        cancelNotification();

        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }

        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        ImageRecycler.recycle(avatar);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_accept) {
            acceptCall(v);
        } else if (id == R.id.btn_decline) {
            if (presenter != null) {
                presenter.dismiss();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed so a key press cannot leave the call screen; the buttons or
        // turning the screen off end it.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Clears ringing so the following onPause posts no notification, and cancels notification
        // 4112. When this activity is the task root, it closes the whole task through Navigator
        // instead of only this activity.
        ringing = false;
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(4112);
        if (isTaskRoot()) {
            Navigator.finishAndClearTask(this);
        } else {
            super.finish();
        }
    }


    @Override
    public void enterWaitingRoom(final BinderObject binderObject, final String sessionCode) {
        // Copies the BinderObject into a parcelable BinderObjectVO, then opens
        // AnonymousWaitingRoomFragment with the session code and the auto video and audio
        // settings, and closes the ring screen.
        Bundle args = new Bundle();
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binderObject);
        args.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        args.putString("sessioncode", sessionCode);
        args.putBoolean("isVideoOn", MXUIFeatureConfig.hasAutoStartVideo());
        args.putBoolean("isAudioOn", MXUIFeatureConfig.hasAutoJoinVOIP());
        UIDevice.showAdaptiveUI(this, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                AnonymousWaitingRoomFragment.class.getName(), args);
        dismiss();
    }

    @Override
    public void showNotAvailable(BinderObject binderObject) {
        Bundle args = new Bundle();
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binderObject);
        args.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        // Opens the same fragment as enterWaitingRoom, but with a type argument and without a
        // session code or media settings.
        args.putInt("type", 2);
        UIDevice.showAdaptiveUI(this, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                AnonymousWaitingRoomFragment.class.getName(), args);
        dismiss();
    }

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check filters the broadcast, though the receiver is registered only for
            // ACTION_SCREEN_OFF.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                stopRing();
            }
        }
    };
}
