package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.ui.settings.ChangePassContract;
import com.belrazo.binder.ui.settings.ChangePassPresenterImpl;
import com.belrazo.binder.ui.vo.PasswordRuleVo;

import java.util.List;

import org.junit.Test;

/** The password changed through the change-password screen's presenter. */
public class ChangePasswordScreenTest extends SignedInTest {

    /** Records what the presenter shows. */
    static class Screen implements ChangePassContract.View {
        boolean succeeded;
        String alert;

        @Override public void showAlert(int errCode, String message) { alert = errCode + " " + message; }
        @Override public void onSuccess() { succeeded = true; }
        @Override public void setPasswordRules(List<PasswordRuleVo> passwordRuleVos) { }
        @Override public void showProgress() { }
        @Override public void hideProgress() { }
        @Override public void showError(String message) { }
    }

    @Test
    public void theOldPasswordNoLongerLogsIn() {
        String email = signUp("Pat");
        ChangePassPresenterImpl presenter = new ChangePassPresenterImpl();
        Screen screen = new Screen();
        presenter.initialize(null);
        presenter.onViewCreate(screen);
        presenter.save(PASSWORD, "secret-2");
        idle();
        assertEquals(null, screen.alert);
        assertTrue(screen.succeeded);

        signOut();
        Outcome<Void> oldPassword = new Outcome<>();
        login.loginWithEmail(email, PASSWORD, oldPassword);
        idle();
        assertFalse(oldPassword.completed);
        assertEquals(SdkErrors.SDK_ERROR_INVALID_TOKEN, oldPassword.errorCode);
        Outcome<Void> newPassword = new Outcome<>();
        login.loginWithEmail(email, "secret-2", newPassword);
        done(newPassword);
    }
}
