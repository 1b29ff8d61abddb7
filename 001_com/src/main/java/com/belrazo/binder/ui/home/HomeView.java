/*
 * Callbacks the home presenter drives: tab selection, logout confirmation and login screen,
 * opening binders and conversations, meets and incoming calls, avatar, unread badge and the server
 * version result, several of them from asynchronous callbacks.
 */
package com.belrazo.binder.ui.home;

import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.sdk2.meet.model.Call;

/**
 * Interface definitions of home activity
 */
public interface HomeView extends MvpView {

    void setCurrentTab(int tab, Bundle bundle);

    void showLogoutConfirm();

    void showLoginView();

    void intentToOpenBinder(UserBinder binder, Bundle bundle);

    void startConversation(UserBinder binder);

    void openBinder(UserBinder binder);

    void navigateToMeet(Call call);

    void showAvatar(UserObject user);

    void onBadgeChanged(int unreadNumber);

    void onIncomingCall(Call call);

    void getServerVersion(String version, String name);
}
