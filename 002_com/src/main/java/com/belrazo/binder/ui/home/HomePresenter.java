package com.belrazo.binder.ui.home;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpPresenter;

import java.util.List;

/**
 * Define the action with Service in a Android Activity lifecycle.
 *
 */
public interface HomePresenter extends MvpPresenter<HomeView, Void> {

    /**
     * Takes no Intent; the Intent for the login view is supplied only to logoutConfirmed.
     */
    void logout();

    /**
     * Logout Confirmed by user
     *
     * @param b the Intent with extra info passed to the login view
     */
    void logoutConfirmed(Intent b);

    void loadUserBinder(String action, Bundle bundle);

    void startPrivateChat(Intent data);

    //Process Create Binder
    void createBinder(Bundle data);

    //Start a Meet
    void startMeet(UserObject meetObj);

    /**
     * copyFileToBinder, acceptBinderAndCopy and createPrivateChatAndCopyFile share the same
     * trailing action, objectId, eId and access_token parameters.
     */
    void copyFileToBinder(String action, UserBinder binder, String objectId, String eId, String access_token);

    void acceptBinderAndCopy(String action, UserBinder binder, String objectId, String eId, String access_token);

    void acceptBinderAndOpen(UserBinder binder, String teamName, String eId, String access_token);

    void createPrivateChatAndCopyFile(Intent data, String action, String objectId, String eId, String access_token);

    /**
     * Call it when user want to join a Binder.
     *
     * @param binder the Binder which user want to join
     */
    void joinBinder(UserBinder binder);

    void declineBinder(UserBinder userBinder);

    /**
     * Takes only the version; HomeView.getServerVersion receives the version together with a jwt.
     */
    void getServerVersion(String version);

    void startPersonRoomMeet(String sessionKey);

    void onDenied(List<SessionRoster> roster);
}
