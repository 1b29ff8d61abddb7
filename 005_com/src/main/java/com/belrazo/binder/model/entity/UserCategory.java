/*
 * Reads a user's category from stored properties and keeps a binder count that callers set
 * themselves. The type checks each read "category_type" afresh.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.Constants;

public class UserCategory extends EntityBase {

    /**
     * Not backed by a property; it holds whatever setBinderCount last stored and starts at 0.
     */
    private int binderCount;

    public String getName() {
        return super.getProperty("name");
    }

    public boolean isDefault() {
        return super.getPropertyIntValue("category_type") == Constants.UserCategoryType.DEFAULT;
    }

    public boolean isOrg() {
        return super.getPropertyIntValue("category_type") == Constants.UserCategoryType.BUSINESS_ORG;
    }

    public boolean isTeam() {
        return super.getPropertyIntValue("category_type") == Constants.UserCategoryType.TEAM;
    }

    public String getTeamId() {
        return super.getProperty("group_id");
    }

    public int getBinderCount() {
        return binderCount;
    }

    public void setBinderCount(int count) {
        binderCount = count;
    }

    public boolean isOrgInvited() {
        return super.getPropertyBoolValue("is_org_invited");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }
}
