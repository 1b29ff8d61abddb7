/*
 * Shows a full-screen incoming meet call over the lock screen, ringing and vibrating until the
 * user accepts or declines, or the call is stopped. applyIntent builds the whole screen on create
 * and again on each new intent. It picks a meet-style or caller-style layout from the subclass's
 * isNormalMeet, getMeetTopic and getOwner. Subclasses supply the meet id and the accept and
 * decline actions. The MeetRingPresenter in mPresenter supplies privacy and display-ID settings
 * and calls back through the MeetRingView methods. Sound and vibration start in onResume and stop
 * in onPause, and onDestroy releases the player, the receiver, the notifications and the
 * presenter.
 */
package com.belrazo.binder.ui.meet.ring;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.meetroom.AnonymousWaitingRoomFragment;
import com.belrazo.binder.ui.notification.MEPNotificationHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.util.MEPUIUtil;
import com.belrazo.util.Log;
import com.skyfishjy.library.RippleBackground;

import mehdi.sakout.fancybuttons.FancyButton;

import org.parceler.Parcels;

public abstract class AbsRingerActivity extends MXActivity implements MeetRingView, View.OnClickListener {
    private static final String TAG = AbsRingerActivity.class.getSimpleName();
    protected static final int RC_ACCEPT = 8210;
    private boolean isShowing = true;
    /**
     * Null-checked before every use and set to null in onDestroy after cleanup. Until it is
     * assigned, the privacy and display-ID checks below return false.
     */
    protected MeetRingPresenter mPresenter;

    private FancyButton declineButton;

    protected TextView mTvBrandName;
    protected Space mSpace4;

    private FancyButton acceptButton;

    private MediaPlayer ringtonePlayer;

    private Vibrator vibrator;

    private MXAvatarImageView avatarView;

    private ImageView meetAvatarView;
    private TextView callerNameView;
    private TextView callerSubtitleView;
    private Space subtitleSpace;
    private TextView statusView;
    private TextView declineLabelView;

    protected View mRootView;

    // Intent extra: accept the call as soon as the ringer screen is set up.
    public static final String EXTRA_AUTO_ACCEPT = "auto_accept";

    /**
     * The target activity is chosen by whether meetId is empty, so a null or empty id and a real
     * id open different screens.
     */
    public static Intent getStartIntent(Context context, String meetId) {
        Intent intent = new Intent(context,
            Navigator.getActivity(TextUtils.isEmpty(meetId) ? 5 : 22));
        // Starting an activity from a non-activity context such as the Application requires
        // FLAG_ACTIVITY_NEW_TASK. Callers passing an Activity keep the existing task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        applyIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        applyIntent(intent);
    }

    /**
     * Runs from both onCreate and onNewIntent, so every new intent re-inflates the layout and
     * re-fetches all view fields. Any view state set earlier is lost.
     */
    private void applyIntent(Intent intent) {
        // API 27 and up use the Activity methods for showing over the lock screen and waking the
        // screen. Older releases rely on window flags. The legacy flags below are added on every
        // release.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps a touch outside the window from closing the ringer, so it ends only through the
        // buttons, a screen-off, or presenter callbacks.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_ringing);
        mRootView = findViewById(R.id.MX_RootView);

        isShowing = true;

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Turning the screen off finishes the ringer through stopRing; see screenOffReceiver.
        registerReceiver(screenOffReceiver, intentFilter);

        // MediaPlayer.create returns null when the sound cannot be prepared. Every later use of
        // ringtonePlayer checks for null, so the ringer then runs silently.
        ringtonePlayer = MediaPlayer.create(this, R.raw.meetcalling);
        if (ringtonePlayer != null) {
            // Looping keeps the ring going until onPause pauses it or onDestroy releases it.
            ringtonePlayer.setLooping(true);
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        RippleBackground rippleBackground = (RippleBackground) findViewById(R.id.ripple);
        meetAvatarView = (ImageView) findViewById(R.id.iv_meet_avatar);
        callerNameView = (TextView) findViewById(R.id.tv_caller_name);
        callerSubtitleView = (TextView) findViewById(R.id.tv_caller_subtitle);
        subtitleSpace = (Space) findViewById(R.id.space3);
        statusView = (TextView) findViewById(R.id.tv_status);

        declineButton = (FancyButton) findViewById(R.id.btn_decline);
        declineButton.setOnClickListener(this);
        // Both buttons start disabled. updateButtons, called in both layout branches below, turns
        // them on once the labels and colors are set.
        declineButton.setEnabled(false);
        Drawable d = ApplicationDelegate.getDrawable(R.drawable.tel_calling_dismiss);
        // Multiplies every channel by black and adds white, so the dismiss icon is drawn all white
        // whatever its original colors.
        d.setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));
        declineButton.setIconResource(d);

        acceptButton = (FancyButton) findViewById(R.id.btn_accept);
        acceptButton.setBackgroundColor(ApplicationDelegate.getColor(R.color.meet_ring_accept_bg));
        acceptButton.setOnClickListener(this);
        acceptButton.setEnabled(false);

        avatarView = (MXAvatarImageView) findViewById(R.id.iv_avatar);
        declineLabelView = (TextView) findViewById(R.id.tv_decline);
        mTvBrandName = (TextView) findViewById(R.id.tv_caller_brand_name);
        mTvBrandName.setVisibility(View.VISIBLE);
        mSpace4 = (Space) findViewById(R.id.space4);

        // Meet-style layout: shows the status line and the meet avatar, with the meet topic as the
        // caller name. Caller-style layout: shows the owner's avatar, name and subtitle.
        if (isNormalMeet()) {
            updateButtons();
            statusView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            meetAvatarView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(getMeetTopic())) {
                callerNameView.setText(R.string.Unknown);
            } else {
                // With privacy push on, a generic "someone is calling" text replaces the real
                // topic.
                if (isPrivacyPushEnabled()) {
                    Log.i(TAG, "onNewIntent: privacy push enabled");
                    callerNameView.setText(R.string.Someone_is_calling_you);
                } else {
                    callerNameView.setText(getMeetTopic());
                }
            }
        } else {
            updateButtons();
            statusView.setVisibility(View.GONE);
            BinderMember owner = getOwner();
            // With site names enabled, the meet avatar stands in for the owner's picture, even
            // when an owner exists.
            if (AndroidUtils.isSiteNameEnabled(this)) {
                meetAvatarView.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.GONE);
            } else {
                meetAvatarView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
                avatarView.setBorderWidth(2);
                // A missing owner falls back to the default avatar picture. Otherwise the cached
                // avatar is used, with the owner's initials.
                if (owner == null) {
                    avatarView.setAvatarPictureResource(R.drawable.user_default_avatar);
                } else {
                    String path = UserAvatarUtil.getCachedAvatar4x(owner);
                    avatarView.setAvatarPicture2x(path, UserNameUtil.getInitials(owner.getFirstName(), owner.getLastName()));
                }
            }
            // The name row is hidden when there is no owner or the owner's name is empty. With
            // privacy push on it shows the generic text instead of the name.
            if (owner != null && !TextUtils.isEmpty(owner.getName())) {
                if (isPrivacyPushEnabled()) {
                    Log.i(TAG, "onNewIntent: privacy push enabled");
                    callerNameView.setText(R.string.Someone_is_calling_you);
                } else {
                    callerNameView.setText(owner.getName());
                }

                callerNameView.setVisibility(View.VISIBLE);
            } else {
                callerNameView.setVisibility(View.GONE);
            }
            // The subtitle can reveal identity, so it is left unset under privacy push. It is also
            // skipped when there is no owner.
            if (owner != null && !isPrivacyPushEnabled()) {
                updateSubtitle(owner);
            }
        }

        // Auto-accept runs last, after updateButtons has enabled accept. It calls onAccept
        // directly rather than through onClick, so MEPNotificationHelper.handleRingingMeet is not
        // called on this path.
        if (intent != null && intent.getBooleanExtra(EXTRA_AUTO_ACCEPT, false)) {
            onAccept(acceptButton);
        }
    }

    protected boolean isPrivacyPushEnabled() {
        return mPresenter != null ? mPresenter.isPrivacyPushEnabled() : false;
    }
    protected boolean canShowDisplayID() {
        return mPresenter != null ? mPresenter.canShowDisplayID() : false;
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

    public static void navigateToMeet(Context context) {
        Log.d(TAG, "navigateToMeet: ");
        Navigator.navigateToMeet(context, null);
    }

    /**
     * Registered in every applyIntent call and unregistered in onDestroy.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                stopRing();
            }
        }
    };

    /**
     * dismiss and stopRing call the superclass finish directly, skipping this class's finish
     * override. Notification 4112 is still cancelled later in onDestroy.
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
        navigateToMeet(this);
        stopRing();
    }

    /**
     * Called on every return to the foreground, so sound and vibration resume after each onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();

        if (AndroidUtils.isVibrateOn(this) && vibrator.hasVibrator()) {
            // Vibrator pattern entries alternate off and on durations in milliseconds: wait 0,
            // vibrate 1000, pause 1000. Repeat index 0 loops from the start, giving one second on
            // and one second off until cancel().
            long[] pattern = {0, 1000, 1000};
            vibrator.vibrate(pattern, 0);
        }

        // The isPlaying check keeps start() from running on a player that is already playing.
        // After a pause, start() resumes from where it stopped.
        if (AndroidUtils.isRingerOn(this) && ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearKeepScreenOn();
        // Pausing rather than stopping keeps the player prepared, so onResume can start it again
        // without re-creating it.
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }

        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the ring call stored in RingManager, so it no longer refers to this screen once
        // it is gone.
        RingManager.getInstance().setLastRingCall(null);
        unregisterReceiver(screenOffReceiver);
        cancelRingNotification();

        if (ringtonePlayer != null) {
            // Releasing frees the native player. The null assignment makes later null checks skip
            // it.
            ringtonePlayer.release();
            ringtonePlayer = null;
        }

        if (mPresenter != null) {
            // The presenter is cleaned up and dropped here, so the privacy and display-ID checks
            // return false afterwards.
            mPresenter.cleanup();
            mPresenter = null;
        }

        ImageRecycler.recycle(avatarView);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Cancels two notifications: the fixed id 4112 and one whose id is the meet id parsed as an
     * int.
     */
    private void cancelRingNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(4112);
        // Cancel the meet's own notification, whose id is the meet id
        try {
            // A non-numeric or null meet id makes parseInt throw NumberFormatException. It is
            // caught and printed, so the fixed-id cancel above still takes effect.
            manager.cancel(Integer.parseInt(getMeetId()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    protected abstract boolean isNormalMeet();

    protected abstract String getMeetTopic();

    protected abstract BinderMember getOwner();

    /**
     * The decline button gets its decline color and end-call icon, replacing the recolored dismiss
     * icon set in applyIntent.
     */
    private void updateButtons() {

        if (declineButton != null) {
            declineButton.setBackgroundColor(ApplicationDelegate.getColor(R.color.meet_ring_decline_bg));
            declineButton.setIconResource(R.drawable.tel_end_call);
            declineButton.setEnabled(true);
        }

        if (declineLabelView != null) {
            // "Dismiss" is shown for a normal meet or when isLoggedOut is true; isLoggedOut is
            // false unless a subclass overrides it. "Decline" is shown otherwise.
            if (isNormalMeet() || isLoggedOut()) {
                declineLabelView.setText(R.string.Dismiss);
            } else {
                declineLabelView.setText(R.string.Decline);
            }
        }

        if (acceptButton != null) {
            acceptButton.setEnabled(true);
        }
    }

    /**
     * The subtitle text and its spacer are shown or hidden together, so no empty gap remains when
     * MEPUIUtil returns an empty subtitle.
     */
    private void updateSubtitle(BinderMember member) {
        String subtitle = MEPUIUtil.getIdentitySubtitle(member, canShowDisplayID());
        if (TextUtils.isEmpty(subtitle)) {
            if (callerSubtitleView != null) {
                callerSubtitleView.setVisibility(View.GONE);
            }
            if (subtitleSpace != null) {
                subtitleSpace.setVisibility(View.GONE);
            }
        } else {
            if (callerSubtitleView != null) {
                callerSubtitleView.setVisibility(View.VISIBLE);
                callerSubtitleView.setText(subtitle);
            }
            if (subtitleSpace != null) {
                subtitleSpace.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each button runs the subclass action first and then reports the meet id to
        // MEPNotificationHelper.
        if (id == R.id.btn_accept) {
            onAccept(v);
            MEPNotificationHelper.getInstance().handleRingingMeet(getMeetId());
        } else if (id == R.id.btn_decline) {
            onDecline(v);
            MEPNotificationHelper.getInstance().handleRingingMeet(getMeetId());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Consuming BACK returns true without passing it on, so the ringer cannot be backed out
        // of. HOME gets the same treatment if it is delivered.
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_HOME:
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // isShowing is set back to true by each applyIntent call.
        isShowing = false;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(4112);
        super.finish();
    }

    protected abstract String getMeetId();

    protected boolean isLoggedOut() {
        return false;
    }

    protected abstract void onAccept(View view);

    @Override
    public void enterWaitingRoom(BinderObject binderObject, String sessionCode) {
        Bundle bundle = new Bundle();
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binderObject);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        bundle.putString("sessioncode", sessionCode);
        bundle.putBoolean("isVideoOn", MXUIFeatureConfig.hasAutoStartVideo());
        bundle.putBoolean("isAudioOn", MXUIFeatureConfig.hasAutoJoinVOIP());
        UIDevice.showAdaptiveUI(this, Navigator.getActivity(Navigator.STACK_ACTIVITY),
            AnonymousWaitingRoomFragment.class.getName(),
            bundle);
        // The ringer closes right after the waiting room is requested, so it does not stay over
        // the lock screen behind it.
        dismiss();
    }

    @Override
    public void showNotAvailable(BinderObject binderObject) {
        Bundle bundle = new Bundle();
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binderObject);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        // Uses the same fragment as enterWaitingRoom; the type value selects a different mode in
        // it and no session code is passed.
        bundle.putInt("type", 2);
        UIDevice.showAdaptiveUI(this, Navigator.getActivity(Navigator.STACK_ACTIVITY),
            AnonymousWaitingRoomFragment.class.getName(),
            bundle);
        dismiss();
    }

    protected void showSessionExpiredDialog(Activity activity, String userId) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}, userId={}", activity, userId);
        // Only a null activity is rejected here. The intent below is built with this ringer as its
        // context, not with the activity passed in.
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return;
        }

        Intent intent = new Intent("com.belrazo.action.ACCEPT_TO_JOIN_MEET");
        intent.setClass(this, Navigator.getActivity(24));
        intent.putExtra("meetId", getMeetId());
        intent.putExtra("userId", userId);
        // The intent is handed to MEPUIUtil.forceCheckingSessionTimeout rather than started here;
        // it carries the meet id and user id for joining the meet.
        MEPUIUtil.forceCheckingSessionTimeout(intent);
    }

    protected abstract void onDecline(View decline);

    @Override
    public void setBrandName(String brandName) {
        Log.d(TAG, "setBrandName: name={}", brandName);
        // The brand row appears only when a non-empty name arrives and site names are enabled.
        // Otherwise both the text and its spacer are hidden, overriding the VISIBLE set in
        // applyIntent.
        if (!TextUtils.isEmpty(brandName) && AndroidUtils.isSiteNameEnabled(this)) {
            mTvBrandName.setText(brandName);
            mTvBrandName.setVisibility(View.VISIBLE);
            mSpace4.setVisibility(View.VISIBLE);
        } else {
            mTvBrandName.setVisibility(View.GONE);
            mSpace4.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUserJoined() {
        // When launched with fromNormalMIA, another user joining leaves the ringer open. In all
        // other cases it stops ringing and closes.
        if (isFromNormalMIA()) {
            Log.d(TAG, "onUserJoined: ignore user joined event");
        } else {
            stopRing();
        }
    }

    protected boolean isFromNormalMIA() {
        // Reads the extra from getIntent(). onNewIntent here passes the new intent only to
        // applyIntent and does not call setIntent.
        if (getIntent() == null) {
            return false;
        }
        return getIntent().getBooleanExtra("fromNormalMIA", false);
    }

}
