/*
 * Reads a user's flow record from properties and builds lightweight BinderFlow and InnerBinder
 * objects that point at the flow's inner binder.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

public class UserFlow extends EntityBase {

    /**
     * Cached and rebuilt only when the "user_flow_flow" id differs from the cached flow's id.
     */
    private BinderFlow flow;

    private String binderIdCache;

    private String getInnerBinderId() {
        return super.getProperty("user_flow_board");
    }

    public BinderFlow getFlow() {
        // rebuild the cached flow when the flow id has changed
        String flowId = super.getProperty("user_flow_flow");
        // An empty flow id keeps any earlier flow, so the result is null if no id has ever been
        // seen.
        if (!StringUtils.isEmpty(flowId)
                && (flow == null || !StringUtils.equals(flow.getId(), flowId))) {
            flow = new BinderFlow();
            flow.setId(flowId);
            flow.setObjectId(getInnerBinderId());
            // Called for its side effect of filling binderIdCache; the returned value is unused.
            getBinderId();
        }
        return flow;
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getLastFeedUpdatedTime() {
        return super.getPropertyLongValue("timestamp");
    }

    public String getBinderId() {
        // Only null triggers a lookup, so an empty value, once cached, is kept.
        if (binderIdCache == null) {
            binderIdCache = super.getProperty("user_flow_board_id");
        }
        return binderIdCache;
    }

    /**
     * A new InnerBinder is built on every call and carries only the object id.
     */
    public InnerBinder getInnerBinder() {
        InnerBinder binder = new InnerBinder();
        binder.setObjectId(getInnerBinderId());
        return binder;
    }

    public boolean isBookmarked() {
        return super.getPropertyBoolValue("is_bookmarked");
    }
}
