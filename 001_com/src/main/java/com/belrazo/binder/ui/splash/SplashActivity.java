/*
 * Routes an app launch. onCreate locks phones to portrait, checks login state, hands the launching
 * intent to the Navigator for either the timeline or the login screen, and then finishes.
 * openLogin and openTimeline both end with finish, so the splash screen is not left behind the
 * screen it opens.
 */
package com.belrazo.binder.ui.splash;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

/**
 * @Description :This is splash screen for application start.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    // Phones are locked to portrait, then the user is sent on to the timeline or the login screen.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() start");
        super.onCreate(savedInstanceState);
        if (AndroidUtils.isPhone(this))
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent i = super.getIntent();
        if (ApplicationDelegate.isLoggedIn()) {
            openTimeline(i);
        } else {
            openLogin(i);
        }
        Log.d(TAG, "onCreate() end");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the recorded top activity while this screen is showing, rather than registering
        // the splash screen itself.
        ApplicationDelegate.setTopActivity(null);

    }

    /**
     * finish runs after navigating, so pressing back from the next screen does not return here.
     */
    private void openLogin(Intent srcIntent) {
        Navigator.navigateToLogin(this, srcIntent);
        super.finish();
    }

    private void openTimeline(Intent srcIntent) {
        Navigator.navigateToTimeline(this, srcIntent);
        super.finish();
    }
}
