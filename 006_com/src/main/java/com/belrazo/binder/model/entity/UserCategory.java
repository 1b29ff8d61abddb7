/*
 * Describes a binder category whose kind comes from the category_type property; the binder count
 * is held locally and set by callers, not read from properties.
 */
package com.belrazo.binder.model.entity;

public class UserCategory extends EntityBase {

    private int                 mBinderCount;

    public UserCategory() {

    }

    public String getName() {
        return getProperty("name");
    }

    /**
     * Types are compared exactly: 0 is default, 20 is team and 30 is org, and any other value
     * makes all three checks false.
     */
    public boolean isDefault() {
        return getPropertyIntValue("category_type") == 0;
    }

    public boolean isOrg() {
        return getPropertyIntValue("category_type") == 30;
    }

    public boolean isTeam() {
        return getPropertyIntValue("category_type") == 20;
    }

    public String getTeamId() {
        return getProperty("id");
    }

    public int getBinderCount() {
        return mBinderCount;
    }

    public void setBinderCount(int aCount) {
        mBinderCount = aCount;
    }

    public boolean isOrgInvited() {
        return getPropertyBoolValue("is_org_invited");
    }
}
