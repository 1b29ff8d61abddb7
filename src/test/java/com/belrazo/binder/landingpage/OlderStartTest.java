package com.belrazo.binder.landingpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belrazo.binder.board.OpenBoardTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.account.SettingsActivity;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.contacts.PeopleListFragment;
import com.belrazo.binder.home.MainActivity;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.standin.board.BoardServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The older client's start: the program's Application sets its session going; its splash, with
 * nobody signed in, shows for 2 s once the session is ready, then goes on to the signed-out screen,
 * whose Log In shows its login form: a wrong password is refused with a message, and the right one
 * opens the older home, whose drawer opens the contacts and Settings, which signs the user out; its
 * Sign Up form signs a new user up and opens the older home too.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderStartTest {

    @Test
    public void splashWithNobodySignedInReachesTheSignedOutScreenWhoseLoginSignsIn() throws Exception {
        try (BoardServer server = new BoardServer()) {
            server.registerUser("ann@example.com", "s3cret", "Ann Lee");
            SignedOutActivity signedOut = signedOutScreen(server);

            // Log In flips the landing page to its login form
            signedOut.findViewById(R.id.btn_login).performClick();
            View login = form(signedOut, 2, R.id.login_fragment);
            ((TextView) login.findViewById(R.id.edt_email)).setText("ann@example.com");
            ((TextView) login.findViewById(R.id.edt_password)).setText("wrong");
            login.findViewById(R.id.button_login).performClick();
            await(() -> shadowOf(signedOut).peekNextStartedActivity() != null);
            Intent refused = shadowOf(signedOut).getNextStartedActivity();
            assertEquals(MXAlertDialog.class.getName(), refused.getComponent().getClassName());
            assertEquals(signedOut.getString(R.string.Incorrect_email_or_password_Please_verify_and_try_again),
                    refused.getStringExtra("@alert_dialog_param_message@"));

            ((TextView) login.findViewById(R.id.edt_password)).setText("s3cret");
            login.findViewById(R.id.button_login).performClick();
            await(() -> shadowOf(signedOut).peekNextStartedActivity() != null);
            Intent opened = shadowOf(signedOut).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            assertTrue(ApplicationDelegate.isSignedIn());

            // the home's menu key opens its drawer (settled once drawn): Ann's name over the rows that
            // the home reads by position; its Contacts row opens the contacts
            MainActivity home = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
            View decor = home.getWindow().getDecorView();
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(((DrawerLayout) home.findViewById(R.id.drawer)).isDrawerOpen(Gravity.START));
            ListView rows = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.left_sliding_panel)).getListView();
            assertEquals("Ann Lee", rows.getItemAtPosition(0));
            assertEquals("Settings", rows.getItemAtPosition(5));
            rows.performItemClick(rows.getChildAt(6), 6, 6);
            assertEquals(PeopleListFragment.class.getName(), shadowOf(home).getNextStartedActivity().getStringExtra("primary_fragment_clazz"));

            // its Settings row opens Settings with Ann's name and email and her account type, whose Logout (the last row
            // above the footer), confirmed, signs the session out to the signed-out screen
            rows.performItemClick(rows.getChildAt(5), 5, 5);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            assertEquals("Ann Lee", ((TextView) settings.findViewById(R.id.tv_name)).getText().toString());
            assertEquals("ann@example.com", ((TextView) settings.findViewById(R.id.tv_email)).getText().toString());
            ListView items = (ListView) settings.findViewById(android.R.id.list);
            // its Account Type row reads Business: Ann is a member of the server's organization
            TextView accountType = (TextView) items.getAdapter().getView(items.getHeaderViewsCount(), null, items)
                    .findViewById(R.id.tv_row_provided_value);
            assertEquals(View.VISIBLE, accountType.getVisibility());
            assertEquals("Business", accountType.getText().toString());
            items.performItemClick(null, items.getCount() - 2, 0);
            assertEquals(Integer.valueOf(1), shadowOf(settings).getLastShownDialogId());
            // the host's showDialog creates a dialog through onCreateDialog(id) alone, a device's through onCreateDialog(id, args)
            AlertDialog confirm = ReflectionHelpers.callInstanceMethod(settings, "onCreateDialog",
                    ClassParameter.from(int.class, 1), ClassParameter.from(Bundle.class, null));
            confirm.show();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> shadowOf(home).peekNextStartedActivity() != null);
            assertEquals(SignedOutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertFalse(ApplicationDelegate.isSignedIn());
        }
    }

    @Test
    public void signingUpOnTheSignedOutScreenOpensTheOlderHome() throws Exception {
        Locale device = Locale.getDefault();
        try (BoardServer server = new BoardServer()) {
            SignedOutActivity signedOut = signedOutScreen(server);
            // on a Turkish device, where a capital I lower-cases to a dotless one
            Locale.setDefault(new Locale("tr", "TR"));
            signedOut.findViewById(R.id.btn_signup).performClick();
            View signup = form(signedOut, 1, R.id.signup_fragment);
            ((TextView) signup.findViewById(R.id.edit_firstname)).setText("Ida");
            ((TextView) signup.findViewById(R.id.edit_lastname)).setText("Kaya");
            ((TextView) signup.findViewById(R.id.edit_email)).setText("Ida@example.com");
            ((TextView) signup.findViewById(R.id.edit_password)).setText("pass1234");
            signup.findViewById(R.id.btn_signup).performClick();
            await(() -> shadowOf(signedOut).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
            assertTrue(ApplicationDelegate.isSignedIn());
            assertEquals("ida@example.com", UserProfileModel.getInstance().getAccountEmail());
        } finally {
            Locale.setDefault(device);
        }
    }

    /**
     * Sets the Application's session going again against this server and starts the older client
     * from its splash, which goes on to the signed-out screen 2 s after the session is ready.
     */
    private static SignedOutActivity signedOutScreen(BoardServer server) throws Exception {
        // as each of the program's own screens does on its creation, before an older one shows
        com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().initInternalSDK();
        await(ApplicationDelegate::isSdkReady);
        ApplicationDelegate.getInstance().destroy();
        SDKConstant.BOARD_DOMAIN_WSS = server.getUrl();
        SDKConstant.BOARD_DOMAIN_URL = server.getHttpUrl();
        ApplicationDelegate.getInstance().initialize2(RuntimeEnvironment.getApplication(), new HashMap<String, String>(), true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(ApplicationDelegate::isSdkReady);
        await(ApplicationDelegate.getClient()::isConnected);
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
        return signedOut;
    }

    /** The landing page's form that its flipper shows (as child index), by its fragment's id. */
    private static View form(SignedOutActivity signedOut, int index, int id) {
        Fragment landing = signedOut.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
        assertEquals(index, ((ViewFlipper) landing.getView().findViewById(R.id.flipper)).getDisplayedChild());
        return landing.getChildFragmentManager().findFragmentById(id).getView();
    }
}
