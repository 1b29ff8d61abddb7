/*
 * Actions the settings screen asks of its presenter: resending confirmation, updating the email,
 * and logging out.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.MvpPresenter;

public interface SettingsPresenter extends MvpPresenter<SettingsView, Void> {
    void resendConfirmation();

    void logout();

    void updateUserEmailAndResendConfirmation(String email);
}
