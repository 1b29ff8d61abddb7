/*
 * Declares the screen operations SettingsPresenterImpl drives: profile, account type and units
 * display, email-verification prompts and the meet-in-progress alert.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpView;

public interface SettingsView extends MvpView {

    void showUserInfo(UserObject user);

    void promptEmailEmpty();
    void showLoginView();
    void setAccountType(String name);
    void setAutoJoinAudioEnabled(boolean enabled);
    void showMeetInProgressAlert();
    void removeEmailVerifyLayout();
    void onResendEmailSuccess();
    void showUnits(String units);

}
