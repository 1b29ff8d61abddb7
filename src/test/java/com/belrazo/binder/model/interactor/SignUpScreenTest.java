package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.login.PasswordRuleAdapter;
import com.belrazo.binder.ui.login.SignUpPresenterImpl;
import com.belrazo.binder.ui.login.SignUpView;
import com.belrazo.binder.ui.vo.PasswordRuleVo;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign up through the sign-up screen's presenter; the new user is logged in, with a personal
 * meet room. The server's password rule reaches the screen, whose check enables sign-up.
 */
public class SignUpScreenTest extends SignedInTest {

    /** Records what the presenter shows. */
    static class Screen implements SignUpView {
        boolean newUserToMain;
        String signUpError;
        List<PasswordRuleVo> rules;

        @Override public void showSignUpError(String errorMsg) { signUpError = errorMsg; }
        @Override public void navigateToMain(boolean isNewUser) { newUserToMain = isNewUser; }
        @Override public void setPasswordRules(List<PasswordRuleVo> rules) { this.rules = rules; }
        @Override public void showLoginError(int errorCode) { }
        @Override public void navigateToMain() { }
        @Override public void navigateToEmailVerification() { }
        @Override public void retry() { }
        @Override public void showProgress() { }
        @Override public void hideProgress() { }
        @Override public void showError(String message) { }
    }

    @Test
    public void signUpOpensTheMainScreenAsTheNewUser() {
        SignUpPresenterImpl presenter = new SignUpPresenterImpl();
        Screen screen = new Screen();
        presenter.initialize(null);
        presenter.onViewCreate(screen);
        presenter.getPasswordRule();
        idle();
        PasswordRuleAdapter rule = new PasswordRuleAdapter(RuntimeEnvironment.getApplication());
        rule.setPasswordRuleVos(screen.rules);
        assertFalse(rule.updatePassword("short"));
        assertTrue(rule.updatePassword(PASSWORD));
        // a rule of two digits is met by digits anywhere in the password, as its message says
        rule.setPasswordRuleVos(Collections.singletonList(new PasswordRuleVo("digit", 2)));
        assertTrue(rule.updatePassword("1secret-2"));
        String email = "ann." + UUID.randomUUID() + "@example.com";
        presenter.signUp(email, "Ann", "Lee", PASSWORD, "%s's Room");
        idle();
        assertEquals(null, screen.signUpError);
        assertTrue(screen.newUserToMain);
        assertEquals("Ann Lee", MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
        assertEquals(email, MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail());
        assertEquals("Ann Lee's Room", MyProfileInteractorImpl.getInstance().getPersonalRoom().getName());
    }
}
