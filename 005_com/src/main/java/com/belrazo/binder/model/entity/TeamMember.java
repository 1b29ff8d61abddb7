/*
 * Reads a team membership's owner flag and its team and organization names and ids from the
 * member's entity properties.
 */
package com.belrazo.binder.model.entity;

public class TeamMember extends UserObject {

	public TeamMember() {}

	public TeamMember(String id, String objectId) {
		super(id, objectId);
	}

	public boolean isOwner() {
		return super.getPropertyBoolValue("is_owner");
	}

	public String getTeamName() {
		return  super.getProperty("team_name");
	}

	@Override
	public String getTeamId() {
		return  super.getProperty("team_id");
	}

	@Override
	public String getOrgId() {
		return super.getProperty("org_id");
	}

	@Override
	public String getOrgName() {
		return super.getProperty("org_name");
	}
}
