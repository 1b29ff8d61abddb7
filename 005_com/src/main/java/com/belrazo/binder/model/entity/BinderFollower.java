/*
 * Links a follower record to the user in its actor property and to the flow in its current_flow
 * property. Each is cached and replaced only when its id changes. Access time and the bookmark
 * flag are read by key.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

public class BinderFollower extends EntityBase {

    /**
     * User who followed current flow
     */
    private UserObject actor;

    private BinderFlow flow;

    public UserObject getActor() {
        String userId = super.getProperty("actor");
        if (!StringUtils.isEmpty(userId)) {
            if (actor == null || !StringUtils.equals(actor.getId(), userId)) {
                // Built with the two-argument UserObject constructor; an empty actor clears the
                // cache and returns null.
                actor = new UserObject(mObjectId, userId);
            }

        } else {

            actor = null;
        }

        return actor;
    }

    public BinderFlow getFlow() {
        String flowId = super.getProperty("current_flow");
        if (!StringUtils.isEmpty(flowId)) {
            if (flow == null || !StringUtils.equals(flow.getId(), flowId)) {
                flow = new BinderFlow();
                flow.setId(flowId);
                flow.setObjectId(mObjectId);
            }

        } else {

            flow = null;
        }

        return flow;
    }

    public long getAccessTime() {
        return super.getPropertyLongValue("accessed_time");
    }

    public boolean isBookmarked() {
        return super.getPropertyBoolValue("is_bookmarked");
    }
}
