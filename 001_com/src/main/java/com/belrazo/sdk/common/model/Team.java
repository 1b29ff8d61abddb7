package com.belrazo.sdk.common.model;

import android.os.Parcelable;

import java.util.List;

/**
 *  The Team interface represents team
 */
public interface Team extends Parcelable {
    /**
     * Get the ID of team
     *
     * @return The ID of team
     */
    String getTeamId();

    /**
     * Get the name of team
     *
     * @return The name of team
     */
    String getTeamName();

    /**
     * Get the team owner
     *
     * @return User object of team owner
     */
    User getOwner();

    /**
     * Get the member list of this team.
     *
     * @return List of {@link User} of this team
     */
    List<User> getMembers();
}
