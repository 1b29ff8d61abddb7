package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.MvpView;

/**
 * View of the email verification screen: what its presenter asks of it.
 */
public interface EmailVerificationView extends MvpView {

    void onClose();

    void onResendEmailFailed();

    void onResendEmailSuccess();

    void setEmail(String email);

    void showLoginView();

    void showMeetInProgressAlert();
}
