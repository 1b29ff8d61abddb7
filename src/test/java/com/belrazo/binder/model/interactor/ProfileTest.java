package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: the profile's name edited (the password change: ChangePasswordScreenTest). */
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
}
