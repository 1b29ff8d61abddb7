/*
 * Declares team-list operations: subscribe and retrieveTeams each deliver a collection of UserTeam
 * through a Callback, createTeam takes a team name, and a registered OnUserTeamCallback receives
 * teams grouped as created, deleted or updated, with cleanup as a separate call.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserTeam;

import java.util.Collection;

public interface UserTeamsInteractor extends Interactor {
    /**
     * Register OnUserTeamCallback to receive team list updates.
     *
     * @param callback {@link OnUserTeamCallback}
     */
    void setOnUserTeamCallback(OnUserTeamCallback callback);

    void subscribe(Callback<Collection<UserTeam>> callback);

    void retrieveTeams(Callback<Collection<UserTeam>> callback);

    void createTeam(String name, Callback<UserTeam> callback);

    void cleanup();

    interface OnUserTeamCallback {
        void onTeamsCreated(Collection<UserTeam> teams);

        void onTeamsDeleted(Collection<UserTeam> teams);

        void onTeamsUpdated(Collection<UserTeam> teams);
    }
}
