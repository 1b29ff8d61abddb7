/*
 * Hosts the live meeting screen. On first creation it starts the meet service if the feature flag
 * allows. It attaches a single LiveMeetFragment that receives the launch intent's extras as
 * arguments, and it routes the volume keys to the voice-call stream. When the activity finishes
 * after being launched with the foreground-notification extra, onPause rebuilds or returns to the
 * parent activity, so a parent screen follows the meet.
 */
package com.belrazo.binder.ui.meet;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.FragmentUtil;

public class LiveMeetActivity extends MXActivity {
    private final static String TAG = LiveMeetActivity.class.getSimpleName();
    /**
     * Read from the "meet_foreground_notification" extra in onCreate, defaulting to false when the
     * intent lacks it.
     */
    private boolean foregroundNotification;

    /**
     * Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
     * context, so the flag is added only for an Application context.
     */
    public static Intent getStartIntent(Context context, Bundle extras) {
        Intent it = new Intent(context, Navigator.getActivity(Navigator.LIVE_MEET_ACTIVITY));
        if (context instanceof Application) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (extras != null) {
            it.putExtras(extras);
        }
        return it;
    }

    /**
     * Unlike the Bundle variant, this one writes the "panel_id" and "floating_orientation" extras
     * directly.
     */
    public static Intent getStartIntent(Context context, int panelType, int orientation) {
        Intent it = new Intent(context, Navigator.getActivity(Navigator.LIVE_MEET_ACTIVITY));
        if (context instanceof Application) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        it.putExtra("panel_id", panelType);
        it.putExtra("floating_orientation", orientation);
        return it;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh start rather than a recreation such as after rotation, so
        // the service is not started twice.
        if (savedInstanceState == null) {
            // only start the meet service first time
            if (Flaggr.getInstance().isEnabled(R.bool.enable_meet_service)) {
                LiveMeetManager.getInst().startMeetService(this);
            }
        }

        super.setContentView(R.layout.activity_live_meet);

        Bundle argument = null;
        Intent it = getIntent();
        if (it != null) {
            foregroundNotification = it.getBooleanExtra("meet_foreground_notification", false);
            argument = it.getExtras();
        }

        // After recreation the FragmentManager restores the earlier fragment, and reusing it
        // avoids stacking a second copy.
        LiveMeetFragment fr = (LiveMeetFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(), R.id.MX_RootView);
        if (fr == null) {
            Fragment fragment = new LiveMeetFragment();
            FragmentUtil.addFragmentById(getSupportFragmentManager(), fragment, argument, R.id.MX_RootView);
        }

        // volume keys control the voice call stream while in the meet
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a finishing activity that was opened from the foreground notification restores a
        // parent screen; ordinary pauses skip this.
        if (super.isFinishing() && foregroundNotification) {
            Intent parent = NavUtils.getParentActivityIntent(this);
            if (parent == null) {
                return;
            }
            // A fresh back stack is built when the parent belongs to another task or this activity
            // is the task root. Otherwise the existing parent is navigated up to.
            if (NavUtils.shouldUpRecreateTask(this, parent) || super.isTaskRoot()) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(parent)
                        .startActivities();
            } else {
                NavUtils.navigateUpTo(this, parent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Returns the volume keys to their default stream once the meet screen is gone.
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
