/*
 * Exposes a user record's team membership: the owner flag, team name and team id, each read from
 * stored properties.
 */
package com.belrazo.binder.model.entity;

public class TeamMember extends UserObject {

    public TeamMember(){

    }

    public boolean isOwner() {
        return getPropertyBoolValue("is_owner");
    }

    public String getTeamName() {
        return getProperty("team_name");
    }

    public String getTeamId() {
        return getProperty("group_id");
    }
}
