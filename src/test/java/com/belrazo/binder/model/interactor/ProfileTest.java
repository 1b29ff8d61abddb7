package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.adapter.CellMenuRowItem;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.settings.SettingsFragment;
import com.belrazo.binder.ui.util.UserAvatarUtil;

import java.io.File;

import org.junit.Test;

/**
 * Job 14: the profile's name and organization alias edited, the avatar set and removed (then its
 * initials drawn), the signature and initials kept for signing (the password change:
 * ChangePasswordScreenTest); Vibrate switched off in the settings.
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
        int vibrate = 0;
        while (!(rows.getItem(vibrate) instanceof CellMenuRowItem)
                || !settings.getString(R.string.FR_Vibrate).equals(((CellMenuRowItem) rows.getItem(vibrate)).getProvidedLabel())) {
            vibrate++;
        }
        View row = rows.getView(vibrate, null, list);
        row.findViewById(R.id.btn_switch).performClick();
        idle();
        rows.getView(vibrate, row, list);
        idle();
        assertFalse(GlobalSettings.read("KEY_VIBRATE", true));
    }
}
