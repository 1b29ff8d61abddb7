package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;

import org.apache.commons.lang3.StringUtils;

import java.util.UUID;

public class GroupBinder  extends EntityBase {
    private BinderFeed lastFeed;
    /**
     * Guards downloadCover so at most one cover request is in flight.
     */
    private boolean coverDownloading = false;

    public GroupBinder(MxBinderSdk binderSdk, String objectId, String id) {
        super(binderSdk,objectId,id);
    }

    // get the inner binder ID of binder integration
    private String getInnerBinderId(){
        return super.getProperty("inner_board_id");
    }

    /**
     * Downloads the cover; only one download runs at a time.
     */
    public void downloadCover(final EntityBase.OnDownloadListener callback) {
        // Calls made while a download is running are ignored, and their callbacks receive nothing.
        if (coverDownloading == false) {
            coverDownloading = true;
            super.getPropertyValueAsync("cover_path", UUID.randomUUID().toString(), new DownloadAdapter("cover_path", callback) {
                @Override
                public void onResponse(final JsonResponse response, final String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        // Reset happens only on completion. A request that never completes blocks
                        // every later cover download.
                        coverDownloading = false;
                    }
                }
            });
        }
    }

    /**
     * The user binder id of this group binder.
     */
    public String getBinderId(){
        return super.getProperty("board_id");
    }

    /**
     * Path of the cover image.
     */
    public String getCoverPath(){
        return super.getProperty("cover_path");
    }

    /**
     * The time when group binder was created
     */
    public long getCreatedTime(){
        return super.getPropertyLongValue("created_time");
    }

    /**
     * the unique identifier of binder integration
     */
    public long getIntegrationSequence(){
        return super.getPropertyLongValue("group_board_sequence");
    }

    /**
     * the last feed(activity) of binder
     */
    public BinderFeed getLastFeed(){
        String inner_board_id = getInnerBinderId();
        // The last feed belongs to the inner binder, so it is read with the inner board id as the
        // object id and an empty item id.
        String last_feed_id = mBinderSdk.getPropertyStringValue(inner_board_id, "" , "last_feed");
        if (!StringUtils.isEmpty(last_feed_id)) {
            // The existing BinderFeed is reused while its id still matches, so repeated calls
            // return the same instance. A changed id replaces it.
            if (lastFeed == null || !StringUtils.equals(lastFeed.getId(), last_feed_id)) {
                lastFeed = new BinderFeed();
                lastFeed.setId(last_feed_id);
                lastFeed.setObjectId(inner_board_id);
            }
        } else {
            // An empty last_feed id drops the cached feed, so null is returned.
            lastFeed = null;
        }

        return lastFeed;
    }

    /**
     * the timestamp of the binder's last feed.
     */
    public long getLastUpdatedTime(){
        return super.getPropertyLongValue("last_feed_timestamp");
    }

    /**
     * the name of binder.
     */
    public String getName(){
        return super.getProperty("name");
    }

    /**
     * the time the binder was last updated.
     */
    public long getUpdatedTime(){
        return super.getPropertyLongValue("updated_time");
    }

    /**
     * Check if binder has cover or not
     */
    public boolean hasCover(){
        return super.getPropertyBoolValue("has_cover");
    }

    /**
     * an integrated binder must have integration sequence, otherwise it is just a normal Binder
     */
    public boolean hasIntegration(){
        // A zero sequence means a normal binder.
        return (getIntegrationSequence() != 0);
    }

    public boolean isFreeSubscription() {
        // The binder counts as free when the force flag is false. A missing flag therefore reads
        // as free.
        return !super.getPropertyBoolValue("is_force_subscirbe");
    }

    public boolean isSubscribed() {
        return super.getPropertyBoolValue("has_subscribe");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(GroupBinder.class.getSimpleName());
        sb.append("{name='").append(getName()).append('\'');
        sb.append(",binderId='").append(getBinderId()).append('\'');
        sb.append(",objectId='").append(getId()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
