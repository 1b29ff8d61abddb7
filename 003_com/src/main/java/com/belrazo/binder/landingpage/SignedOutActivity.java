/*
 * Screen shown while signed out. It inflates its layout, adds LandingPageFragment to the content
 * container, keeps phones in portrait and, on a fresh start with meet enabled, opens
 * UpdateNoticeFragment in a stack activity. Pressing back ends the whole process.
 */
package com.belrazo.binder.landingpage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.BoardInviteDialogActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.home.MainActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.FragmentUtils;

public class SignedOutActivity extends BoardInviteDialogActivity {
    protected View rootView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.older_activity_signed_out);
        rootView = super.findViewById(R.id.MX_RootView);

        // add the landing page only if the container has no fragment yet
        if (findFragmentById(R.id.layout_content_container) == null) {
            FragmentUtils.addFragment(getSupportFragmentManager(), new LandingPageFragment(), null);
        }

        if (AndroidUtils.isPhone(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // This runs only on a fresh start, not on recreation, so the update notice activity is
        // opened once.
        if (savedInstanceState == null && isMeetEnabled()) {
            AppUtils.startStackActivity(this, MXStackActivity.class, UpdateNoticeFragment.class.getName(), null);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Kills the app process after the default back handling, so back here ends the whole app,
        // not just this screen.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing for a null activity. Otherwise it opens MainActivity with
     * show_invite_contacts_for_first_user set to true and finishes the caller, so back doesn't
     * return to it.
     */
    public static void launchInviteContacts(FragmentActivity activity) {
        if (activity == null)
            return;

        Intent intent = new Intent(activity, MainActivity.class);

        intent.putExtra("show_invite_contacts_for_first_user", true);
        activity.startActivity(intent);
        activity.finish();
    }


}
