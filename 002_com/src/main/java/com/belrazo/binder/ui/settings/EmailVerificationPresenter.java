package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the email verification screen: what EmailVerificationActivity asks of it.
 */
public interface EmailVerificationPresenter extends MvpPresenter<EmailVerificationView, Void> {

    void resendConfirmation(boolean isShowResult);

    void logout();

    void changeEmail(String newEmail);
}
