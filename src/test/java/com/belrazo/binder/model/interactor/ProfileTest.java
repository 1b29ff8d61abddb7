package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.ui.adapter.CellMenuRowItem;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.settings.ProfileEditorFragment;
import com.belrazo.binder.ui.settings.SettingsFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The profile's name and organization alias edited, the avatar set and removed (then its
 * initials drawn), a picked avatar cropped and stored in its own colours, the signature and
 * initials kept for signing (the password change: ChangePasswordScreenTest); Vibrate switched off
 * in the settings; the notification settings.
 */
public class ProfileTest extends SignedInTest {

    @Test
    public void nameIsEdited() {
        String email = signUp("Pat");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        Outcome<Void> renamed = new Outcome<>();
        profile.updateUserInfo("Patricia", "Moss", null, renamed);
        done(renamed);
        assertEquals("Patricia Moss", profile.getCurrentUser().getName());
        Outcome<Void> aliased = new Outcome<>();
        profile.setOrgUserAlias("patm", aliased);
        done(aliased);
        assertEquals("patm", profile.getOrgUserAlias());

        signOut();
        signIn(email);
        assertEquals("Patricia Moss", MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
    }

    @Test
    public void avatarIsSetAndRemoved() throws Exception {
        signUp("Ava");
        String picture = File.createTempFile("avatar", ".png").getPath();
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        Outcome<Void> set = new Outcome<>();
        profile.updateUserProfilePicture(picture, picture, picture, set);
        done(set);
        assertTrue(profile.getCurrentUser().hasPicture());
        assertEquals(picture, profile.getCurrentUser().getPicture());

        Outcome<Void> cleared = new Outcome<>();
        profile.clearUserProfilePicture(cleared);
        done(cleared);
        assertFalse(profile.getCurrentUser().hasPicture());
        assertEquals("", profile.getCurrentUser().getPicture());
        // without a picture the avatar is the core's drawing of the initials
        assertTrue(new File(UserAvatarUtil.getCachedAvatar(profile.getCurrentUser())).isFile());
    }

    /** Edit Profile: avatar, Choose picture, the gallery's picture cropped, Done: stored in its own colours. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedAvatarIsCroppedAndStoredInItsOwnColours() throws Exception {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Ada");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        UIDevice.showAdaptiveUI(app, MXStackActivity.class, ProfileEditorFragment.class, null);
        Activity editor = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        editor.findViewById(R.id.avatar_layout).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.choose_picture));
        File picture = new File(app.getCacheDir(), "green.jpg");
        Bitmap green = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.rgb(30, 160, 60));
        try (OutputStream out = new FileOutputStream(picture)) {
            green.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertNotNull("the crop screen is declared", app.getPackageManager().resolveActivity(crop, 0));
        Activity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropScreen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        idleUntil(cropScreen::isFinishing); // the crop's own thread
        shadowOf(editor).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        idle();
        Bitmap stored = BitmapFactory.decodeFile(MyProfileInteractorImpl.getInstance().getCurrentUser().getPicture4x());
        int colour = stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2);
        assertTrue(Integer.toHexString(colour), Color.green(colour) > 140 && Color.red(colour) < 60);
    }

    @Test
    public void signatureAndInitialsAreKeptForSigningAndCleared() throws Exception {
        signUp("Sid");
        String drawn = File.createTempFile("signature", ".png").getPath();
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        Outcome<Void> signature = new Outcome<>();
        profile.updateUserSignature(drawn, 2, signature);
        done(signature);
        Outcome<Void> initials = new Outcome<>();
        profile.updateUserInitials(drawn, "SL", initials);
        done(initials);
        assertTrue(profile.hasSignature() && profile.hasInitials() && profile.hasInitialsText());
        assertEquals(drawn, profile.getSignature());
        assertEquals(2, profile.getSignatureStyle());
        assertEquals("SL", profile.getInitialsText());

        Outcome<Void> cleared = new Outcome<>();
        profile.clearUserSignature(cleared);
        done(cleared);
        assertFalse(profile.hasSignature());
    }

    @Test
    public void vibrateSwitchedOffStaysOffWhenItsRowIsBoundAgain() {
        signUp("Val");
        SettingsFragment settings = ContactsTeamsTest.tab(ContactsTeamsTest.home().get(), SettingsFragment.class);
        ListView list = settings.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        int vibrate = row(settings, R.string.FR_Vibrate);
        View row = rows.getView(vibrate, null, list);
        row.findViewById(R.id.btn_switch).performClick();
        idle();
        rows.getView(vibrate, row, list);
        idle();
        assertFalse(GlobalSettings.read("KEY_VIBRATE", true));
    }

    /**
     * Settings, Notifications: the meet switch turned off is stored as the user's meet level; while
     * the system blocks the app's notifications, the screen leads to the system settings instead.
     */
    @Test
    public void notificationSettingsStoreTheMeetLevelOrLeadToTheSystemSettings() throws InterruptedException {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Nia");
        SettingsFragment settings = ContactsTeamsTest.tab(ContactsTeamsTest.home().get(), SettingsFragment.class);
        ListView list = settings.getView().findViewById(android.R.id.list);
        int row = row(settings, R.string.Notifications);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        Application app = RuntimeEnvironment.getApplication();
        Intent notifications = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(MXStackActivity.class, notifications).setup().get();
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        screen.findViewById(R.id.switch_meet).performClick();
        idleUntil(() -> me.getMeetNotificationLevel() == 20);
        assertEquals(20, me.getMeetNotificationLevel());

        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        screen = Robolectric.buildActivity(MXStackActivity.class, notifications).setup().get();
        assertTrue(screen.findViewById(R.id.line_go_settings).isShown());
        assertFalse(screen.findViewById(R.id.switch_meet).isShown());
    }

    /** The position of the settings list's row of that label. */
    private static int row(SettingsFragment settings, int label) {
        ListAdapter rows = ((ListView) settings.getView().findViewById(android.R.id.list)).getAdapter();
        int row = 0;
        while (!(rows.getItem(row) instanceof CellMenuRowItem)
                || !settings.getString(label).equals(((CellMenuRowItem) rows.getItem(row)).getProvidedLabel())) {
            row++;
        }
        return row;
    }
}
