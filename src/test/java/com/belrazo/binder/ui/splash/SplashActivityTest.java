package com.belrazo.binder.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;

import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.login.LoginActivity;
import com.belrazo.standin.core.HostBackend;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher, with nobody signed in, goes on to the login screen; a new user signs up
 * there and reaches the home with its timeline and tabs; an organization's log-in (SSO) comes back
 * to the login screen from the browser and signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherWithNobodySignedInReachesLogin() {
        // a test before this one in the same JVM may have left its user signed in
        if (ApplicationDelegate.isLoggedIn()) {
            MyProfileInteractorImpl.getInstance().logout(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(!ApplicationDelegate.isLoggedIn());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash starts a screen", next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("the splash hands off and finishes", splash.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the login screen is showing", !login.isFinishing());
    }

    @Test
    public void ssoRedirectFromTheBrowserSignsInOnTheLoginScreen() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the organization's log-in page redirects to this scheme with the user and a token of the server
        String token = HostBackend.newUserAccessToken("sso." + System.nanoTime() + "@example.com", "Sue", "Lee");
        String[] userId = new String[1];
        new LoginInteractorImpl().loginWithAccessToken(token, new Interactor.Callback<Void>() {
            @Override public void onCompleted(Void v) { userId[0] = SdkFactory.getBinderSdk().getUserId(); }
            @Override public void onError(int code, String description) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        MyProfileInteractorImpl.getInstance().logout(null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("belrazo-sso-login://?c_user=" + userId[0] + "&token=" + token))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0);
        assertEquals(LoginActivity.class.getName(), target.activityInfo.name);
        // the login screen that opened the browser is the one that gets the redirect
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.activityInfo.launchMode);
        login.newIntent(redirect);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ApplicationDelegate.isLoggedIn());
        assertEquals(MainActivity.class.getName(), shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewUserSignsUpFromTheStartAndReachesTheHome() {
        if (ApplicationDelegate.isLoggedIn()) {
            MyProfileInteractorImpl.getInstance().logout(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView signUp = (TextView) login.findViewById(R.id.btn_signup);
        assertEquals("Sign Up", signUp.getText().toString());
        assertEquals("Log In", ((TextView) login.findViewById(R.id.btn_login)).getText().toString());
        signUp.performClick();
        assertEquals(2, ((ViewFlipper) login.findViewById(R.id.flipper)).getDisplayedChild());

        View form = login.getSupportFragmentManager().findFragmentById(R.id.signup_fragment).getView();
        ((EditText) form.findViewById(R.id.edit_firstname)).setText("Ann");
        ((EditText) form.findViewById(R.id.edit_lastname)).setText("Lee");
        ((EditText) form.findViewById(R.id.edit_email)).setText("ann." + UUID.randomUUID() + "@example.com");
        EditText password = (EditText) form.findViewById(R.id.edit_password);
        password.setText("secret-1");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();

        Intent toHome = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toHome.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, toHome).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView timeline = (ListView) home.findViewById(android.R.id.list);
        assertTrue("the timeline shows a row", timeline.getChildCount() > 0 && timeline.getHeight() > 0);
        assertEquals("Ann Lee personal meet room",
                ((TextView) timeline.getChildAt(0).findViewById(R.id.text2)).getText().toString());
        TabLayout tabs = (TabLayout) home.findViewById(R.id.bottom_bar);
        assertEquals("Timeline", tabs.getTabAt(0).getText().toString());
        assertEquals("More", tabs.getTabAt(tabs.getTabCount() - 1).getText().toString());

        // the More tab builds its navbar and settings list
        ((ViewPager) home.findViewById(R.id.tabContent)).setCurrentItem(tabs.getTabCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the More tab shows its profile header", home.findViewById(R.id.rl_profile_me).isShown());
    }
}
