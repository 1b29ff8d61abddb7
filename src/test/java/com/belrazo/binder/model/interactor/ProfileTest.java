package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Job 14: the profile's name edited, the avatar set and removed (the password change: ChangePasswordScreenTest). */
public class ProfileTest extends SignedInTest {

    @Test
    public void nameIsEdited() {
        String email = signUp("Pat");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        Outcome<Void> renamed = new Outcome<>();
        profile.updateUserInfo("Patricia", "Moss", null, renamed);
        done(renamed);
        assertEquals("Patricia Moss", profile.getCurrentUser().getName());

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
    }
}
