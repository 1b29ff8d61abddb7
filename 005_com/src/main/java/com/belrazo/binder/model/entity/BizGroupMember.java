/*
 * Represents a group member as a user entity whose status, roles and order number are read from
 * properties. It also keeps a checked flag held only in memory. getACL parses the "acl" JSON into
 * a UserRole. It falls back to a role built without data when the property is empty or malformed.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.Constants;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BizGroupMember extends UserObject {

    private boolean checked;

    @Deprecated
    public BizGroupMember() {
        super();
    }

    public BizGroupMember(String binderId, String orgId) {
        super(binderId, orgId);
    }

    @Override
    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public boolean isPending() {
        // Pending means the member's status equals the invited status.
        return super.getPropertyIntValue("status") == Constants.GroupMemberStatus.INVITED;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public float getOrderNumber() {
        // A member without an order number reads as Float.MAX_VALUE, larger than any set order
        // number.
        return super.getPropertyFloatValue("order_number", Float.MAX_VALUE);
    }

    public int getStatus() {
        return getPropertyIntValue("status");
    }

    public boolean isTeamAdmin() {
        return getPropertyBoolValue("is_group_admin");
    }

    public boolean isTeamOwner() {
        return getPropertyBoolValue("is_group_owner");
    }

    public UserRole getACL() {
        String aclString = getProperty("acl");
        if (!StringUtils.isEmpty(aclString)) {
            try {
                JSONObject json = new JSONObject(aclString);
                // The role also depends on whether the member is an internal user.
                return UserRole.from(new JsonResponseData(json), isInternalUser());
            } catch (JSONException e) {
                Log.e("BizGroupMember", "getACL failed");
            }
        }

        // Reached when acl is empty or its JSON fails to parse.
        return UserRole.from(null, isInternalUser());
    }
}
