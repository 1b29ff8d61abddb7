/*
 * Read-only view of a channel entity whose values come from EntityBase properties, plus one
 * associated UserBinder that callers attach with setACDBinder.
 */
package com.belrazo.binder.model.entity;

public class ACDChannel extends EntityBase {
    private UserBinder acdBinder;

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public String getName() {
        return getProperty("name");
    }

    public String getDescription() {
        return getProperty("description");
    }

    /**
     * The order number is returned as the raw property string and is not parsed.
     */
    public String getOrderNum() {
        return getProperty("order_num");
    }

    public long getPictureSequence() {
        return getPropertyLongValue("picture_sequence");
    }

    public UserBinder getACDBinder() {
        return acdBinder;
    }

    /**
     * The binder held here is only what a caller stored; it is not looked up from the "binder" id
     * that getBinderId returns.
     */
    public void setACDBinder(UserBinder acdBinder) {
        this.acdBinder = acdBinder;
    }

    public String getBinderId() {
        return getProperty("binder");
    }

    // whether to include all admins
    public boolean isAllAdmins() {
        return getPropertyBoolValue("include_all_admins");
    }

    // whether allow unassigned client only
    public boolean isUnAssignedClientOnly() {
        return getPropertyBoolValue("unassigned_client_only");
    }

    /**
     * check if ACD channel is deleted
     *
     * @return true if deleted, false otherwise
     */
    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }
}
