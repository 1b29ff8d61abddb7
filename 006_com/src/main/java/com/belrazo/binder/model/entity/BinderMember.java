/*
 * Exposes a binder member's access type, status, team name and kind by comparing the base type
 * with member-type constants, and lazily resolves the member's team.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.Constants;
import org.apache.commons.lang3.StringUtils;

public class BinderMember extends UserObject {

    private UserTeam mTeam;

    public int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public boolean isOrg() {
        return super.getType() == Constants.MemberType.ORG;
    }

    public boolean isTeam() {
        return super.getType() == Constants.MemberType.TEAM;
    }

    public boolean isOrgMember() {
        return super.getType() == Constants.MemberType.ORG_MEMBER;
    }

    /**
     * True for any type that is neither TEAM nor ORG, so ORG_MEMBER counts as personal.
     */
    public boolean isPersonal() {
        return !isTeam() && !isOrg();
    }

    public String getTeamName() {
        return super.getProperty("team_name");
    }

    /**
     * Keeps the cached team while the 'group' id is unchanged and replaces it when the id differs.
     * An empty id clears the cache and returns null. The team is keyed by the current user id.
     */
    public UserTeam getTeam() {
        String teamId = super.getProperty("group");
        if (!StringUtils.isEmpty(teamId)) {
            if (mTeam == null || !StringUtils.equals(mTeam.getId(), teamId)) {
                mTeam = new UserTeam();
                mTeam.setId(teamId);
                mTeam.setObjectId(mBinderSdk.getUserId());
            }
        } else {
            mTeam = null;
        }
        return mTeam;
    }

}
