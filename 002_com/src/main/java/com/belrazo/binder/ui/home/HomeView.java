/*
 * Declares the screen-side operations of the home screen, which HomePresenter is typed against as
 * its view. The interface holds no state or method bodies, so any call order comes from its
 * implementation and from the presenter that drives it.
 */
package com.belrazo.binder.ui.home;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.sdk2.meet.model.Call;

import java.util.List;

/**
 * Define the interface of actions with view in a Android Activity lifecycle.
 *
 */
public interface HomeView extends MvpView {

    void showLoginView(Intent b);

    /**
     * Only asks the user; the presenter's matching logoutConfirmed takes an Intent of the same
     * kind that showLoginView accepts.
     */
    void showLogoutConfirm();

    void intentToOpenBinder(UserBinder userBinder, Bundle b);

    void startConversation(UserBinder userBinder);

    void openBinder(UserBinder userBinder);

    void navigateToMeet(Call call);

    void showAvatar(UserObject user);

    void onBadgeChanged(int badge);

    void onIncomingCall(Call call);

    /**
     * These confirm dialogs take a Bundle rather than typed entities, so the keys inside it are
     * fixed by whoever builds that Bundle.
     */
    void showAddFileConfirm(Bundle data);

    void showCreateBinderConfirm(Bundle data);

    void showAccountMisMatch(Bundle data);

    void showFileNotExist(String str);

    void showAcceptBinderConfirm(Bundle data);

    void showAcceptBinderOpen(Bundle data);

    void openPageView(BinderObject binderObject, BinderFile binderFile);

    /**
     * Call it when the current user was invited to an Organization
     */
    void showJoinOrg(UserObject user);

    void showJoinBinderConfirm(UserBinder available);

    void showTokenExpired();

    /**
     * Unlike the presenter method of the same name, this one also receives a jwt alongside the
     * version.
     */
    void getServerVersion(String version, String jwt);

    void showJoinMeetingRoomDialog(List<SessionRoster> roster);

    void showHighlightsBadge(boolean enable);

    /**
     * Has a matching hideUserUpgrading below, so callers are expected to pair a show with a later
     * hide.
     */
    void showUserUpgrading();

    void hideUserUpgrading();

}
