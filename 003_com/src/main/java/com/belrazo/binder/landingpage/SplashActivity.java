/*
 * Splash screen that waits at least two seconds and for the SDK to be ready, then opens the main
 * screen for a signed-in user or the signed-out screen otherwise. A delayed Handler message marks
 * the wait as over and tries to proceed; an event-bus message with what 3 also tries, but only
 * after that wait. Either attempt navigates only once isSdkReady is true.
 */
package com.belrazo.binder.landingpage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.home.MainActivity;
import com.belrazo.binder.util.AndroidUtils;

public class SplashActivity extends DialogStackActivity {
    /**
     * Set only by the delay message; bus events before then are ignored.
     */
    private boolean delayFinished = false;
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    delayFinished = true;
                    proceed();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void proceed() {
        if (!ApplicationDelegate.isSdkReady())
            return;
        if (ApplicationDelegate.isSignedIn()) {
            startMainActivity();
        } else {
            startLoginActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BelrazoSplashActivity", "onCreate start");
        super.onCreate(savedInstanceState);

        if (AndroidUtils.isPhone(this))
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.setContentView(R.layout.activity_splash);
        EventBus.getInstance().register(this);
        contentView = super.findViewById(R.id.MX_RootView);
        // Message 0 after 2000 ms ends the minimum splash time.
        delayHandler.sendEmptyMessageDelayed(0, 2000L);
        Log.d("BelrazoSplashActivity", "onCreate end");
    }

    @Override
    protected void onDestroy() {
        // The pending delay message is removed when the activity is finishing, so it cannot
        // navigate afterwards.
        if (super.isFinishing())
            delayHandler.removeMessages(0);
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("BelrazoSplashActivity", "onResume");
    }

    @com.squareup.otto.Subscribe
    public void onProcessBelrazoEvent(com.belrazo.binder.event.Message message) {
        if (message.getWhat() == 3)
            if (delayFinished) proceed();
    }

    public void startLoginActivity() {
        Intent intent = new Intent(this, SignedOutActivity.class);
        // CLEAR_TOP drops activities above an existing target instance; finish takes the splash
        // off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void startMainActivity() {
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent(this,
                    MainActivity.class);
        } else {
            // A copy of the launch intent keeps its action, data and extras and is retargeted to
            // MainActivity, passing on whatever opened the splash.
            intent = new Intent(intent);
            intent.setClass(SplashActivity.this,
                    MainActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
