package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

/**
 * The OrgPublicBinder class represents an org public binder.
 */
public class OrgPublicBinder extends UserBinder {
    /**
     * Construct an org public binder of the given ID for the given organization.
     *
     * @param orgId    the ID of the organization whom the target org public binder belongs to.
     * @param binderId the ID of the target org public binder.
     */
    public OrgPublicBinder(String orgId, String binderId) {
        // The object ID holds the org ID, which is what getOrgId returns.
        super(orgId, binderId);
    }

    /**
     * Build an OrgPublicBinder from the given UserBinder.
     *
     * @param binder the UserBinder object.
     * @return an OrgPublicBinder object.
     */
    public static OrgPublicBinder fromUserBinder(@NonNull UserBinder binder) {
        // The source binder's object ID becomes the org ID.
        return new OrgPublicBinder(binder.getObjectId(), binder.getId());
    }

    @Override
    public boolean isOrgPublicBinder() {
        return true;
    }

    @Override
    public boolean isOwner() {
        return getPropertyBoolValue("is_board_owner");
    }

    @Override
    public void markAsRead(final Interactor.Callback<Void> listener) {
        JsonRequest request = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        // The request targets the SDK user's object with this binder as the item; accessed_time is
        // sent as 0.
        request.setObjectId(mBinderSdk.getUserId());
        request.setItemId(getId());
        request.addDataItem("accessed_time", 0L);

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Any code other than SUCCESS goes to onError. A null listener means the result is
                // dropped.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (listener != null) {
                        listener.onCompleted(null);
                    }
                } else if (listener != null) {
                    listener.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Does the given user follow the target binder?
     *
     * @return true if the given user follows the target binder; false otherwise.
     */
    public boolean isFollowed() {
        return getPropertyBoolValue("is_follow");
    }

    public String getOrgId() {
        return mObjectId;
    }

    /**
     * Did the user have unread feed in org public binder?
     *
     * @return true if there are any unread feeds.
     */
    public boolean hasUnreadFeeds() {
        // Has new update since last time accessed?
        if (getLastAccessedTime() < getLastFeedTimestamp()) {
            // Only a feed newer than the last access counts, and only if that last feed was sent
            // by someone else. A missing inner binder or feed gives false.
            BinderObject innerBinder = getInnerBinder();
            if (innerBinder != null) {
                BinderFeed feed = innerBinder.getLastFeed();
                if (feed != null) {
                    return !feed.isSentFromMyself();
                }
            }
        }

        return false;
    }
}
