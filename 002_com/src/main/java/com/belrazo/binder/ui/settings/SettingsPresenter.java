package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Drives a SettingsView and takes no init data.
 */
public interface SettingsPresenter extends MvpPresenter<SettingsView, Void> {

    /**
     * Resend user's email confirmation.
     */
    void resendConfirmation();

    void logout();

    /**
     * Changes the email, then resends confirmation once the change succeeds.
     */
    void updateUserEmailAndResendConfirmation(String email);

    /**
     * Request to create a personal meet.
     */
    void createPersonalRoom(String meetTopic);

    /**
     * Update the user's alias name for personal meet room.
     *
     * @param newAlias the new alias name.
     */
    void updateUserAlias(String newAlias);
}
