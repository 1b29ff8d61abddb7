/*
 * Wraps a UserTeam entity as the SDK's Team, copying its id and name and turning its members into
 * UserImpl objects once, at construction. The owner is found by a second pass over the same member
 * list, so the owner and the matching entry in members are separate UserImpl instances built from
 * the same TeamMember. Parceling keeps only the entity's id and object id, and the Creator
 * rebuilds a TeamImpl from a new UserTeam holding just those two values.
 */
package com.belrazo.sdk.common.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.sdk.common.model.Team;
import com.belrazo.sdk.common.model.User;

import java.util.ArrayList;
import java.util.List;

public class TeamImpl implements Team {
    private final UserTeam userTeam;
    private final String teamId;
    private final List<User> members;
    private final User owner;
    private final String teamName;

    /**
     * The userTeam field must be set before buildMembers and findOwner run, because both read it.
     */
    public TeamImpl(UserTeam userTeam) {
        this.userTeam = userTeam;
        this.teamId = this.userTeam.getTeamId();
        this.teamName = this.userTeam.getName();
        this.members = buildMembers();
        this.owner = findOwner();
    }

    @Override
    public String getTeamId() {
        return teamId;
    }

    @Override
    public List<User> getMembers() {
        return members;
    }

    @Override
    public User getOwner() {
        return owner;
    }

    @Override
    public String getTeamName() {
        return teamName;
    }

    /**
     * Returns a new list with one UserImpl per TeamMember, in the entity's order, or an empty list
     * when userTeam is null.
     */
    private List<User> buildMembers() {
        List<User> users = new ArrayList<>();
        if (userTeam == null) {
            return users;
        }
        List<TeamMember> members = userTeam.getMembers();
        for (TeamMember teamMember : members) {
            User user = new UserImpl(teamMember);
            users.add(user);
        }
        return users;
    }

    /**
     * Returns a UserImpl for the first member flagged as owner, or null when no member is.
     */
    private User findOwner() {
        List<TeamMember> members = userTeam.getMembers();
        for (TeamMember teamMember : members) {
            if (teamMember.isOwner()) {
                return new UserImpl(teamMember);
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these two strings are written, and createFromParcel must read them back in this
        // same order.
        dest.writeString(userTeam.getId());
        dest.writeString(userTeam.getObjectId());
    }

    public static final Parcelable.Creator<TeamImpl> CREATOR = new Parcelable.Creator<TeamImpl>() {
        public TeamImpl createFromParcel(Parcel in) {
            String id = in.readString();
            String objectId = in.readString();

            UserTeam userTeam = new UserTeam();
            userTeam.setId(id);
            userTeam.setObjectId(objectId);

            return new TeamImpl(userTeam);
        }

        public TeamImpl[] newArray(int size) {
            return new TeamImpl[size];
        }
    };
}
