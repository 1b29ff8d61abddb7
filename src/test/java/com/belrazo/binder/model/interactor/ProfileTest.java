package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belrazo.binder.model.SdkErrors;

import org.junit.Test;

/** Job 14: the profile's name edited and the password changed (the old one no longer logs in). */
public class ProfileTest extends SignedInTest {

    @Test
    public void nameIsEditedAndThePasswordChanged() {
        String email = signUp("Pat");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        Outcome<Void> renamed = new Outcome<>();
        profile.updateUserInfo("Patricia", "Moss", null, renamed);
        done(renamed);
        assertEquals("Patricia Moss", profile.getCurrentUser().getName());

        Outcome<Void> changed = new Outcome<>();
        profile.changePassword(PASSWORD, "secret-2", changed);
        done(changed);
        signOut();
        Outcome<Void> oldPassword = new Outcome<>();
        login.loginWithEmail(email, PASSWORD, oldPassword);
        idle();
        assertFalse(oldPassword.completed);
        assertEquals(SdkErrors.SDK_ERROR_INVALID_TOKEN, oldPassword.errorCode);
        Outcome<Void> newPassword = new Outcome<>();
        login.loginWithEmail(email, "secret-2", newPassword);
        done(newPassword);
        assertEquals("Patricia Moss", MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
    }
}
