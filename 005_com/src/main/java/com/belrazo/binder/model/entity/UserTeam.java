/*
 * Wraps a team entity: it reads the team's properties through the EntityBase getters, caching the
 * team id, name and member count in fields, and can request the member list from the SDK. Members
 * are fetched with a RETRIEVE_LIST request for group_users, addressed by team id. Each returned
 * entry becomes a TeamMember that points back at the team. The deleted flag is kept only locally
 * through its setter.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class UserTeam extends EntityBase {
    private static final String logTag = "UserTeam";
    private boolean deleted = false;
    private String name = null;
    private int memberCount = 0;
    private String teamId = null;

    public UserTeam() {
        super();
    }

    public UserTeam(String id, String objectId) {
        super(id, objectId);
    }

    public String getTeamId() {
        // Kept once non-empty; while it is empty or null, group_id is read again on each call.
        if(TextUtils.isEmpty(teamId)) {
            teamId = super.getProperty("group_id");
        }
        return teamId;
    }

    public String getName() {
        // Same caching rule as getTeamId, using group_name.
        if(TextUtils.isEmpty(name)) {
            name = super.getProperty("group_name");
        }
        return name;
    }

    /**
     * Sends a RETRIEVE_LIST request for group_users under a fresh random id. On a SUCCESS
     * response, each entry becomes a TeamMember whose id is the entry's id and whose object id is
     * this team's id. Any other response code, or a missing list, adds nothing.
     */
    public List<TeamMember> getMembers() {
        final List<TeamMember> members = new ArrayList<TeamMember>();

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(getTeamId());
        request.addDataItem("property", "group_users");
        Log.i(logTag, "getMembers(), request={}", request);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String itemId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // parse the data to list
                    List<JsonResponseData> groupUsers = response.getDatas().datasWithKey("group_users");
                    if (groupUsers != null) {
                        for (JsonResponseData data : groupUsers) {
                            String id = data.stringValueWithKey("id");
                            TeamMember member = new TeamMember();
                            member.setId(id);
                            member.setObjectId(getTeamId());
                            members.add(member);
                        }
                    }
                }
            }
        });
        return members;
    }

    public int getMemberCount(){
        // 0 doubles as "not yet read", so a team whose count really is 0 reads group_members_count
        // again on each call. The cast narrows the long value to int.
        if(memberCount == 0) {
            memberCount = (int)super.getPropertyLongValue("group_members_count");
        }
        return memberCount;
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("group_created_time");
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_group_owner");
    }

    public int getType() {
        return super.getPropertyIntValue("group_type");
    }

    public boolean isPublicTeam() {
        return super.getPropertyBoolValue("is_public_team");
    }

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public String getDescription() {
        return super.getProperty("group_description");
    }

    /**
     * The class must match exactly. After that, two teams are equal when they share both object id
     * and id, when they share a team id, or when EntityBase.equals holds; any one of these is
     * enough. Comparing may cache the team ids.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserTeam team = (UserTeam) o;

        if (Objects.equals(getObjectId(), team.getObjectId()) && Objects.equals(getId(), team.getId())) {
            return true;
        }
        if(Objects.equals(getTeamId(), team.getTeamId())) {
            return true;
        }
        return super.equals(o);
    }

    public boolean isACDTeam() {
        return super.getPropertyBoolValue("is_acd_team");
    }

    public boolean isSRTeam() {
        return super.getPropertyBoolValue("is_sr_team");
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Local flag only; it is not written to or read from the entity's properties.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
