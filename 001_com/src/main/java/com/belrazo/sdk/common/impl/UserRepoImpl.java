/*
 * Serves the SDK's user and team lists from two interactors created when the repository is
 * constructed. Each request subscribes a callback that turns every delivered contact into a
 * UserImpl, or every team into a TeamImpl, and passes a freshly built list to the caller. Errors
 * are mapped to SDK codes and messages before they are passed on. cleanup releases both
 * interactors and clears the fields, so the list methods have to be called before it.
 */
package com.belrazo.sdk.common.impl;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserContactsInteractor;
import com.belrazo.binder.model.interactor.UserTeamsInteractor;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.Team;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.common.repo.UserRepo;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserRepoImpl implements UserRepo {
    private static final String logTag = UserRepoImpl.class.getSimpleName();

    private UserContactsInteractor contactsInteractor;
    private UserTeamsInteractor teamsInteractor;

    public UserRepoImpl() {
        contactsInteractor = InteractorFactory.getInstance().makeUserContactsInteractor();
        // Only the contacts interactor is initialized here, with the binder SDK and a null second
        // argument.
        contactsInteractor.init(SdkFactory.getBinderSdk(), null);

        teamsInteractor = InteractorFactory.getInstance().makeUserTeamsInteractor();
    }

    @Override
    public void getUserList(@NonNull final ApiCallback<List<User>> apiCallback) {
        Log.i(logTag, "getUserList() called with: apiCallback = {}", apiCallback);
        // Each onCompleted builds a new list, so separate deliveries never share a list.
        contactsInteractor.subscribe(new Interactor.Callback<Collection<UserContact>>() {
            @Override
            public void onCompleted(Collection<UserContact> userContacts) {
                Log.i(logTag, "getUserList: onCompleted with User size = {}", userContacts.size());
                final List<User> users = new ArrayList<>();
                for (UserContact contact : userContacts) {
                    // UserContact is passed straight to UserImpl, which copies its fields at this
                    // moment.
                    users.add(new UserImpl(contact));
                }
                apiCallback.onCompleted(users);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(logTag, "getUserList: onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                // The raw code is converted first, and the message is then looked up from the
                // converted code, replacing errMsg.
                errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void getTeamList(@NonNull final ApiCallback<List<Team>> apiCallback) {
        Log.i(logTag, "getTeamList() called with: apiCallback = {}", apiCallback);
        teamsInteractor.subscribe(new Interactor.Callback<Collection<UserTeam>>() {
            @Override
            public void onCompleted(Collection<UserTeam> userTeams) {
                Log.i(logTag, "getTeamList: onCompleted with User size = {}", userTeams.size());
                final List<Team> teams = new ArrayList<>();
                for (UserTeam userTeam : userTeams) {
                    // TeamImpl builds its members and owner in its constructor, so this loop does
                    // that work for every team.
                    teams.add(new TeamImpl(userTeam));
                }
                apiCallback.onCompleted(teams);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(logTag, "getUserList: onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }
        });
    }

    @Override
    public void cleanup() {
        // The null checks make a second cleanup call do nothing.
        if (contactsInteractor != null) {
            contactsInteractor.cleanup();
            contactsInteractor = null;
        }

        if (teamsInteractor != null) {
            teamsInteractor.cleanup();
            teamsInteractor = null;
        }
    }
}
