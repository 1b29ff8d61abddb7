package com.belrazo.binder.landingpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belrazo.binder.ApplicationDelegate;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The older client's start: the program's Application sets its session going; its splash, with
 * nobody signed in, shows for 2 s once the session is ready, then goes on to the signed-out screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderStartTest {

    @Test
    public void splashWithNobodySignedInReachesTheSignedOutScreenAfterTwoSeconds() throws Exception {
        // as each of the program's own screens does on its creation, before an older one shows
        com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().initInternalSDK();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (long end = System.currentTimeMillis() + 10000; !ApplicationDelegate.isSdkReady() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the Application's session gets ready", ApplicationDelegate.isSdkReady());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull("the splash stays for 2 s", shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SignedOutActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        SignedOutActivity signedOut = Robolectric.buildActivity(SignedOutActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the signed-out screen is showing", !signedOut.isFinishing());
    }
}
