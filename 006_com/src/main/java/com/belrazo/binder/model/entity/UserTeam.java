/*
 * Represents a team with its name, counts and ownership read from properties, plus a member list
 * fetched from the server. getMembers clears a single list held by the team and sends a
 * RETRIEVE_LIST request for group_users keyed by the team id. Inside the response listener it adds
 * one TeamMember per returned user, each owned by the team id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UserTeam extends EntityBase {
    private static final Logger logger = LoggerFactory.getLogger(UserTeam.class);

    /**
     * A single list reused across calls; each getMembers call empties it, which also empties any
     * reference a caller kept.
     */
    private List<TeamMember> mMembers;

    public UserTeam() {

    }

    public UserTeam(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * The team id comes from the id property, which getMembers uses both as the request's object
     * id and as each member's object id.
     */
    public String getTeamId() {
        return getProperty("id");
    }

    public String getName() {
        return getProperty("name");
    }

    /**
     * The returned list is filled only when the listener runs, so its size right after return
     * depends on the SDK's timing; a non-SUCCESS response leaves it empty.
     */
    public List<TeamMember> getMembers() {
        if (mMembers == null) {
            mMembers = new ArrayList<>();
        }
        mMembers.clear();
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(getTeamId());
        req.addDataItem("property", "group_users");
        logger.info("getMembers(), request={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    List<JsonResponseData> teamUsers = datas.datasWithKey("group_users");
                    if (teamUsers != null) {
                        for (JsonResponseData userInfo : teamUsers) {
                            String id = userInfo.stringValueWithKey("id");
                            TeamMember userItem = new TeamMember();
                            userItem.setId(id);
                            userItem.setObjectId(getTeamId());
                            mMembers.add(userItem);
                        }
                    }
                }
            }
        });
        return mMembers;
    }

    /**
     * members_count is a stored property and need not match the size of the list from getMembers.
     */
    public int getMemberCount() {
        return (int) getPropertyLongValue("members_count");
    }

    public long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    public boolean isOwner() {
        return getPropertyBoolValue("is_owner");
    }

    public int getType() {
        return getPropertyIntValue("type");
    }
}
