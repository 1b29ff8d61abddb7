package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpView;

/**
 * A user profile view.
 */
public interface SettingsView extends MvpView {

    /**
     * Called when the view is created and again on every profile update.
     */
    void showUserInfo(UserObject userObject);

    /**
     * Set the user's organization name.
     */
    void setOrgName(UserObject userObject);

    /**
     * Shown when a resend is requested but the user has no email.
     */
    void promptEmailEmpty();

    void showLoginView();

    /**
     * Set account type string.
     */
    void setAccountType(String accountType);

    void setAutoJoinAudioEnabled(boolean enabled);

    /**
     * Show meeting in progress alert dialog to explain why user cannot logout.
     */
    void showMeetInProgressAlert();

    /**
     * Remove the email verify layout.
     */
    void removeEmailVerifyLayout();

    /**
     * Called only after the resend succeeds.
     */
    void onResendEmailSuccess();

    void showPersonalMeetURL(String url);

    void showUnits(String units);
}
