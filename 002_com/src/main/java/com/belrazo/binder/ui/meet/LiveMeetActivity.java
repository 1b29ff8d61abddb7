/*
 * Hosts a call screen and picks its fragment from the call_type extra: 0 for audio, 1 for PBX, and
 * the meet fragment for any other or missing value. On a fresh start it can start the meet
 * service, and while alive it routes the volume keys to the voice call stream. On pause it hides
 * screen sharing; on resume it shows it again. If it finishes while the foreground-notification
 * flag is set, it opens its parent activity.
 */
package com.belrazo.binder.ui.meet;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.webkit.WebView;

import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.call.mxaudio.AudioCallFragment;
import com.belrazo.binder.ui.call.uc.PBXCallFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.common.framework.R;

public class LiveMeetActivity extends MXActivity {

    private boolean foregroundNotification;

    /**
     * Both builders add FLAG_ACTIVITY_NEW_TASK when given the Application context, because an
     * activity started from a non-activity context needs a new task. Any extras given here reach
     * the hosted fragment as its arguments through getExtras in onCreate.
     */
    public static Intent getStartIntent(final Context context, final Bundle extras, int type) {
        Intent intent = new Intent(context, Navigator.getActivity(Navigator.LIVE_MEET_ACTIVITY));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("call_type", type);
        return intent;
    }

    /**
     * Stores a panel id and a floating orientation instead of a caller bundle; these also reach
     * the fragment along with the other extras.
     */
    public static Intent getStartIntent(Context context, int panelId, int floatingOrientation, int type) {
        Intent intent = new Intent(context, Navigator.getActivity(Navigator.LIVE_MEET_ACTIVITY));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("panel_id", panelId);
        intent.putExtra("floating_orientation", floatingOrientation);
        intent.putExtra("call_type", type);
        return intent;
    }

    // defaults to the meet call type (2)
    private int getCallType(Intent intent) {
        if (intent == null) {
            return 2;
        }
        return intent.getIntExtra("call_type", 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start, so a rotation or a restore from saved state does not start the
        // meet service a second time.
        if (savedInstanceState == null) {
            if (Flaggr.getInstance().isEnabled(R.bool.enable_meet_service)) {
                LiveMeetManager.getInst().startMeetService(this);
            }
        }

        // Allow web views to draw the whole document, not only the visible part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        super.setContentView(R.layout.activity_live_meet);

        Bundle bundle = null;
        Intent intent = getIntent();
        if (intent != null) {
            // Kept for onPause, which opens the parent activity when this flag was set by the
            // caller.
            foregroundNotification = intent.getBooleanExtra("meet_foreground_notification", false);
            bundle = intent.getExtras();
        }

        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only when the container is empty.
        AbsMeetFragment fragment = (AbsMeetFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(), R.id.MX_RootView);
        if (fragment == null) {
            int callType = getCallType(intent);
            switch (callType) {
                // audio call
                case 0:
                    FragmentUtil.addFragmentById(getSupportFragmentManager(),
                            new AudioCallFragment(), bundle, AudioCallFragment.class.getSimpleName(), R.id.MX_RootView);
                    break;
                // PBX call
                case 1:
                    FragmentUtil.addFragmentById(getSupportFragmentManager(),
                            new PBXCallFragment(), bundle, PBXCallFragment.class.getSimpleName(), R.id.MX_RootView);
                    break;
                default:
                    FragmentUtil.addFragmentById(getSupportFragmentManager(),
                            new LiveMeetFragment(), bundle, LiveMeetFragment.class.getSimpleName(), R.id.MX_RootView);
                    break;
            }
        }
        // Hardware volume keys adjust the call stream while this activity is shown; onDestroy
        // hands them back to the default stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without a parent intent this returns early, which also skips the hideScreenSharing call
        // below.
        if (isFinishing() && foregroundNotification) {
            final Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent == null) {
                return;
            }

            // isTaskRoot covers the case where nothing sits below this activity in its task, so a
            // back stack is built from the parent chain rather than navigating up to nothing.
            if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
                // Rebuild the back stack from the parent activity.
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                // Navigate up within the same task
                NavUtils.navigateUpTo(this, upIntent);
            }
        }
        // Paired with onResume: screen sharing is hidden while this screen is paused and shown
        // again when it resumes.
        LiveMeetManager.getInst().hideScreenSharing(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        LiveMeetManager.getInst().hideScreenSharing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
