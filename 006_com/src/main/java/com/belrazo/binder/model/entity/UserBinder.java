/*
 * Wraps a user's binder entry. Most fields are read on demand from the property store inherited
 * from EntityBase, and child entities are built for its inner binder, meet recording, category and
 * tags. Two ids are cached lazily in atomic references: the binder id and the inner binder id. The
 * inner binder id keys the meet record lookup, the inner binder object and the tag request. Each
 * child object is reused until the id it was built from changes, rebuilt when it does, and dropped
 * when that id is empty, while markAsRead and getTags send JSON requests through the SDK and
 * handle the answer in a response listener.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class UserBinder extends EntityBase {

    /**
     * Cached board id; it stays null until a lookup returns non-null, so a missing property is
     * looked up again on each call.
     */
    private AtomicReference<String>   mBinderId   = new AtomicReference();
    private AtomicReference<String>   mInnerBinderId   = new AtomicReference();
    /**
     * Last inner binder built by getInnerBinder, reused while its object id matches the current
     * inner binder id.
     */
    private InnerBinder               mBinderObject;
    private BinderResource            mMeetRecordResource;
    private UserCategory              mCategory;

    public UserBinder() {

    }

    /**
     * Once a non-null value is cached, later changes to the board_id property are not seen by this
     * getter.
     */
    public String getBinderId() {
        if (mBinderId.get() == null) {
            mBinderId.set(getProperty("board_id"));
        }
        return mBinderId.get();
    }

    public String getName() {
        return getProperty("name");
    }

    public int getStatus() {
        return getPropertyIntValue("status");
    }

    public int getOpenedTodoCount() {
        return (int) getPropertyLongValue("total_open_todos");
    }

    public long getUpdatedTime() {
        return getPropertyLongValue("updated_time");
    }

    public long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    public long getLastFeedTimestamp() {
        return getPropertyLongValue("last_feed_timestamp");
    }

    public boolean isFavorite() {
        return getPropertyBoolValue("is_favorite");
    }

    public int getUnreadFeedCount() {
        return (int) getPropertyLongValue("feed_unread_count");
    }

    public boolean isNotificationOff() {
        return getPropertyBoolValue("is_notification_off");
    }

    public boolean isSendNotificationOff() {
        return getPropertyBoolValue("is_send_notification_off");
    }

    public boolean isMeet() {
        return getPropertyBoolValue("is_meet");
    }

    public boolean isMeetStarted() {
        return getPropertyBoolValue("is_meet_started");
    }

    public boolean isMeetEnded() {
        return getPropertyBoolValue("is_meet_ended");
    }

    public long getMeetStartTime() {
        return getPropertyLongValue("meet_start_time");
    }

    public long getMeetEndTime() {
        return getPropertyLongValue("meet_end_time");
    }

    public long getScheduledStartTime() {
        return getPropertyLongValue("scheduled_start_time");
    }

    public long getScheduledEndTime() {
        return getPropertyLongValue("scheduled_end_time");
    }

    public String getSessionKey() {
        return getProperty("meet_session_key");
    }

    public String getAgenda() {
        return getProperty("meet_agenda");
    }

    public String getMeetUrl() {
        return getProperty("meet_url");
    }

    /**
     * Reads the record id from the inner binder's property via the SDK, not from this entry's own
     * properties. The cached resource is kept when its id equals the value, rebuilt when it
     * differs, and cleared when the value is null or empty; for example, a value changing from A
     * to B yields a new resource with id B owned by the inner binder.
     */
    public BinderResource getMeetRecordResource() {
        String innerBinId = getInnerBinderId();
        String value = mBinderSdk.getPropertyStringValue(innerBinId, "", "meet_record_resource");
        if (!StringUtils.isEmpty(value)) {
            if (mMeetRecordResource == null || !StringUtils.equals(mMeetRecordResource.getId(), value)) {
                mMeetRecordResource = new BinderResource();
                mMeetRecordResource.setId(value);
                mMeetRecordResource.setObjectId(innerBinId);
            }
        } else {
            mMeetRecordResource = null;
        }
        return mMeetRecordResource;
    }

    public boolean isOwner() {
        return getPropertyBoolValue("is_owner");
    }

    public boolean isBusinessLibrary() {
        return getPropertyBoolValue("is_business_library");
    }

    public boolean isConversation() { return getPropertyBoolValue("isconversation"); }

    public String getThumbnailPath() {
        return getProperty("cover_path");
    }

    public long getLastAccessedTime() {
        return getPropertyLongValue("accessed_time");
    }

    public int getAccessType() {
        return getPropertyIntValue("access_type");
    }

    public boolean hasCover() {
        return getPropertyBoolValue("has_cover");
    }

    public int getMemberCount() {
        return (int) getPropertyLongValue("total_members");
    }

    public int getPageCount() {
        return (int) getPropertyLongValue("total_pages");
    }

    /**
     * Same reuse rule as the meet record: a null or empty inner id yields null, and a new
     * InnerBinder is built only when the id differs from the cached one's object id.
     */
    public InnerBinder getInnerBinder() {
        String innerBinId = getInnerBinderId();
        if (StringUtils.isNotEmpty(innerBinId)) {
            if (mBinderObject == null || !StringUtils.equals(mBinderObject.getObjectId(), innerBinId)) {
                mBinderObject = new InnerBinder();
                mBinderObject.setObjectId(innerBinId);
            }
        } else {
            mBinderObject = null;
        }
        return mBinderObject;
    }

    /**
     * Threshold check on the raw access type: 200 or any higher value allows writing, while 199 or
     * lower does not.
     */
    public boolean canWrite() {
        return getAccessType() >= 200;
    }

    /**
     * The category is owned by this entry's object id, unlike the meet record and inner binder,
     * which use the inner binder id; an empty category property clears the cached category.
     */
    public UserCategory getCategory() {
        String categoryId = getProperty("category");
        if (!StringUtils.isEmpty(categoryId)) {
            if (mCategory == null || !StringUtils.equals(mCategory.getId(), categoryId)) {
                mCategory = new UserCategory();
                mCategory.setId(categoryId);
                mCategory.setObjectId(mObjectId);
            }
        } else {
            mCategory = null;
        }
        return mCategory;
    }

    /**
     * Clears the unread badge by sending the request under this entry's object id, with its own id
     * as userboard_id. The callback may be null; when given, it receives onCompleted(null) on a
     * SUCCESS code and onError with the response's code and description otherwise.
     */
    public void markAsRead(Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mObjectId);
        req.addDataItem("userboard_id", mId);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Returns the list at once and fills it inside the response listener, so its contents depend
     * on when the SDK answers. Each tag entry becomes a BinderTag with its id and the inner binder
     * id as owner. A failed request, or a response without data or a tags list, leaves the list
     * empty with no error reported.
     */
    public List<BinderTag> getTags() {
        final List<BinderTag> tags = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        final String objectId = getInnerBinderId();
        req.setObjectId(objectId);
        req.addDataItem("property", "tags");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> tagDatas = datas.datasWithKey("tags");
                        if (tagDatas != null) {
                            for (JsonResponseData data : tagDatas) {
                                BinderTag tag = new BinderTag();
                                tag.setId(data.stringValueWithKey("id"));
                                tag.setObjectId(objectId);
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });
        return tags;
    }

    /**
     * Lazily caches inner_board_id in the same way as getBinderId; this cached value is what every
     * inner-binder lookup in this class uses.
     */
    private String getInnerBinderId() {
        if (mInnerBinderId.get() == null) {
            mInnerBinderId.set(getProperty("inner_board_id"));
        }
        return mInnerBinderId.get();
    }
}
