/*
 * Read-only view of a team group: name, ids, title, description, email, team and pending-invite
 * flags, and a token.
 */
package com.belrazo.binder.board;

public interface TeamGroupInfo {

    abstract String getName();
    abstract String getGroupId();
    abstract String getOwnerId();
    abstract String getTitle();
    abstract String getDescription();
    abstract String getEmail();
    abstract boolean isTeam();
    abstract boolean isPendingInvite();
    abstract String getToken();
}
