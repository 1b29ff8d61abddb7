/*
 * Wraps one user's binder record held by the binder SDK and reads each attribute on demand as a
 * keyed property of this entity. A few identifiers are always memoized on first read: the binder
 * id, inner binder id, meet flag and session key. Meet timing, topic, owner, member and
 * feed-timestamp values are memoized only after setMeetCacheEnable(true), and clearCache drops
 * them. Related objects such as the inner binder, category and meet recording resource are rebuilt
 * only when the id they point at changes. Tags, transactions and the unread-badge reset go through
 * JSON requests sent to the SDK, and their results arrive through response listeners.
 */
package com.belrazo.binder.model.entity;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBinder extends EntityBase {

    private static final String LOG_TAG = "UserBinder";

    /**
     * Request id of the cover download in flight. While it is non-empty, further
     * downloadThumbnailPath calls do nothing until the response reports that the request is done.
     */
    private String coverDownloadId;

    /**
     * Last InnerBinder built by getInnerBinder, reused as long as its object id still equals the
     * current inner binder id.
     */
    private InnerBinder innerBinder;

    /**
     * When true, the meet getters keep the first value they read in the cached fields below; when
     * false they read the property on every call. setMeetCacheEnable is the only writer, and it
     * also empties those caches.
     */
    private boolean meetCacheEnabled = false;

    /**
     * Reused by getMeetRecordResource while the recorded resource id stays the same, so callers
     * keep getting the same instance.
     */
    private BinderResource meetRecordResource;

    /**
     * Each reference holds null until its getter first loads it, so null means "not loaded".
     * Setting one to null forces the next call to read the property again. This one and
     * cachedInnerBinderId are used whatever meetCacheEnabled says, and clearCache never resets
     * them.
     */
    private AtomicReference<String> cachedBinderId = new AtomicReference<>();
    private AtomicReference<String> cachedInnerBinderId = new AtomicReference<>();
    /**
     * Memoized by isMeet regardless of meetCacheEnabled and left untouched by clearCache; only
     * setIsMeet can change or reset it.
     */
    private AtomicReference<Boolean> cachedMeetFlag = new AtomicReference<>();
    /**
     * From here down to cachedMeetMembers, clearCache resets every reference. All of them except
     * cachedSessionKey are consulted only while meetCacheEnabled is true.
     */
    private AtomicReference<Long> cachedLastFeedTimestamp = new AtomicReference<>();
    private AtomicReference<String> cachedMeetTopic = new AtomicReference<>();
    private AtomicReference<Boolean> cachedMeetStarted = new AtomicReference<>();
    private AtomicReference<Boolean> cachedMeetEnded = new AtomicReference<>();
    private AtomicReference<Long> cachedMeetStartTime = new AtomicReference<>();
    private AtomicReference<Long> cachedMeetEndTime = new AtomicReference<>();
    private AtomicReference<Long> cachedScheduledStartTime = new AtomicReference<>();
    private AtomicReference<Long> cachedScheduledEndTime = new AtomicReference<>();
    private AtomicReference<BinderMember> cachedOwner = new AtomicReference<>();
    /**
     * Unlike its neighbours, getSessionKey memoizes this even when meetCacheEnabled is false, yet
     * clearCache still empties it.
     */
    private AtomicReference<String> cachedSessionKey = new AtomicReference<>();
    private AtomicReference<Integer> cachedMemberCount = new AtomicReference<>();
    private AtomicReference<List<BinderMember>> cachedMeetMembers = new AtomicReference<>();

    /**
     * Category instance handed out by getCategory, rebuilt only when the category id property
     * changes.
     */
    private UserCategory category;

    /**
     * Lazily loaded flags where null means not yet read. localFlag, transactionFlag, acdFlag,
     * sessionRecordingFlag, subscriptionFlag and socialType are read once and then kept for the
     * life of this object, because clearCache does not touch them. conversationFlag and
     * relationFlag follow their own reload rules in isConversation and isRelation.
     */
    private Boolean localFlag;
    private Boolean transactionFlag;
    private Boolean conversationFlag;
    private Boolean relationFlag;
    private Boolean acdFlag;
    private Boolean sessionRecordingFlag;
    private Boolean subscriptionFlag;
    private Integer socialType;

    /**
     * Leaves the object id and item id unset; getOriginalRecurringMeet uses this form and then
     * sets both.
     */
    public UserBinder() {
    }

    public UserBinder(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * Memoized on the first call whatever meetCacheEnabled says. Later changes to board_id are not
     * seen unless setBinderId replaces or nulls the cached value.
     */
    public String getBinderId() {
        String value = cachedBinderId.get();
        if (value == null) {
            value = super.getProperty("board_id");
            cachedBinderId.set(value);
        }
        return value;
    }

    /**
     * Overrides only the cached value, not the stored property; passing null makes the next
     * getBinderId read board_id again.
     */
    public void setBinderId(String binderId) {
        cachedBinderId.set(binderId);
    }

    public String getOriginalBinderId() {
        return super.getProperty("meet_original_board_id");
    }

    public long getRevision() {
        return super.getPropertyLongValue("revision");
    }

    /**
     * For a meet, a non-empty meet topic wins over the name; an empty or null topic falls back to
     * the name property, as does any non-meet binder.
     */
    public String getName() {
        String name;
        if (isMeet()) {
            String topic = getMeetTopic();
            name = TextUtils.isEmpty(topic) ? super.getProperty("name") : topic;
        } else {
            name = super.getProperty("name");
        }
        return name;
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public int getTotalTodoCount() {
        // The long property is cast to int, so a value outside int range would wrap rather than
        // clamp.
        return (int) super.getPropertyLongValue("total_todos");
    }

    public int getOpenedTodoCount() {
        return (int) super.getPropertyLongValue("total_open_todos");
    }

    /**
     * getInnerBinder never returns null, so this always asks an InnerBinder. When the inner binder
     * id is empty, that InnerBinder is a fresh one with no object id.
     */
    public int getAssignedToMeTodoCount() {
        InnerBinder innerBinder = getInnerBinder();
        return innerBinder != null ? innerBinder.getAssignedToMeTodoCount() : 0;
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    /**
     * With the cache on, the first read or a value from setLastFeedTimestamp is returned until
     * clearCache. With it off, the property is read on every call and the cached value is ignored.
     */
    public long getLastFeedTimestamp() {
        if (meetCacheEnabled) {
            Long value = cachedLastFeedTimestamp.get();
            if (value == null) {
                value = super.getPropertyLongValue("last_feed_timestamp");
                cachedLastFeedTimestamp.set(value);
            }
            return value;
        } else {
            return super.getPropertyLongValue("last_feed_timestamp");
        }
    }

    /**
     * Writes only the cache, which the getter consults only while meetCacheEnabled is true.
     * Because setMeetCacheEnable clears the cache, a value set before enabling it is discarded.
     * Null makes the next cached read load the property.
     */
    public void setLastFeedTimestamp(Long lastFeedTimestamp) {
        cachedLastFeedTimestamp.set(lastFeedTimestamp);
    }

    public boolean isFavorite() {
        return super.getPropertyBoolValue("is_favorite");
    }

    /**
     * An inactivated binder always reports zero unread feeds, whatever feed_unread_count holds.
     */
    public int getUnreadFeedCount() {
        if (isInactivated())
            return 0;

        return (int) super.getPropertyLongValue("feed_unread_count");
    }

    public boolean isNotificationOff() {
        // True only when the level equals PUSH_NOTIFICATION_LEVEL_NOTHING; every other level
        // counts as notifications on.
        return getNotificationLevel() == Constants.PushNotificationLevel.PUSH_NOTIFICATION_LEVEL_NOTHING;
    }

    public boolean isSendNotificationOff() {
        return super.getPropertyBoolValue("is_send_notification_off");
    }

    // Meet related APIs.

    public boolean isMeet() {
        // Memoized regardless of meetCacheEnabled. getName and isProjectBinder depend on it, so a
        // stale cached flag affects both.
        Boolean value = cachedMeetFlag.get();
        if (value == null) {
            value = super.getPropertyBoolValue("is_meet");
            cachedMeetFlag.set(value);
        }
        return value;
    }

    /**
     * Overrides the cached flag without writing the property; null makes the next isMeet reread
     * is_meet.
     */
    public void setIsMeet(Boolean flag) {
        cachedMeetFlag.set(flag);
    }

    public boolean isRecurringMeet() {
        return getPropertyBoolValue("is_recurring_meet");
    }

    public boolean isExceptionMeet() {
        // A non-recurring binder is never an exception meet, even if is_exception_meet is set.
        return isRecurringMeet() && super.getPropertyBoolValue("is_exception_meet");
    }

    public String getRRule() {
        return super.getProperty("rrule");
    }

    public String getMeetExDate() {
        return super.getProperty("exdate");
    }

    /**
     * Same pattern as the other meet getters below: with meetCacheEnabled the first read is kept
     * until clearCache, otherwise the property is read on each call.
     */
    public boolean isMeetStarted() {
        if (meetCacheEnabled) {
            Boolean value = cachedMeetStarted.get();
            if (value == null) {
                value = super.getPropertyBoolValue("is_meet_started");
                cachedMeetStarted.set(value);
            }
            return value;
        } else {
            return super.getPropertyBoolValue("is_meet_started");
        }
    }

    public boolean isMeetEnded() {
        if (meetCacheEnabled) {
            Boolean value = cachedMeetEnded.get();
            if (value == null) {
                value = super.getPropertyBoolValue("is_meet_ended");
                cachedMeetEnded.set(value);
            }
            return value;
        } else {
            return super.getPropertyBoolValue("is_meet_ended");
        }
    }

    public long getMeetStartTime() {
        if (meetCacheEnabled) {
            Long value = cachedMeetStartTime.get();
            if (value == null) {
                value = super.getPropertyLongValue("meet_start_time");
                cachedMeetStartTime.set(value);
            }
            return value;
        } else {
            return super.getPropertyLongValue("meet_start_time");
        }
    }

    public long getMeetEndTime() {
        if (meetCacheEnabled) {
            Long value = cachedMeetEndTime.get();
            if (value == null) {
                value = super.getPropertyLongValue("meet_end_time");
                cachedMeetEndTime.set(value);
            }
            return value;
        } else {
            return super.getPropertyLongValue("meet_end_time");
        }
    }

    public long getScheduledStartTime() {
        if (meetCacheEnabled) {
            Long value = cachedScheduledStartTime.get();
            if (value == null) {
                value = super.getPropertyLongValue("scheduled_start_time");
                cachedScheduledStartTime.set(value);
            }
            return value;
        } else {
            return super.getPropertyLongValue("scheduled_start_time");
        }
    }

    public long getScheduledEndTime() {
        if (meetCacheEnabled) {
            Long value = cachedScheduledEndTime.get();
            if (value == null) {
                value = super.getPropertyLongValue("scheduled_end_time");
                cachedScheduledEndTime.set(value);
            }
            return value;
        } else {
            return super.getPropertyLongValue("scheduled_end_time");
        }
    }

    /**
     * Memoized even when meetCacheEnabled is false, but cleared by clearCache and therefore also
     * by setMeetCacheEnable.
     */
    public String getSessionKey() {
        String value = cachedSessionKey.get();
        if (value == null) {
            value = super.getProperty("meet_session_key");
            cachedSessionKey.set(value);
        }
        return value;
    }

    public String getAgenda() {
        return super.getProperty("meet_agenda");
    }

    public String getMeetUrl() {
        return super.getProperty("meet_url");
    }

    /**
     * The resource id is a property of the inner binder object, read through the SDK rather than
     * this entity. A matching id reuses the existing BinderResource; an empty id drops it and
     * returns null.
     */
    public BinderResource getMeetRecordResource() {
        String inner_board_id = getInnerBinderId();
        String resource_id = mBinderSdk.getPropertyStringValue(inner_board_id, "", "meet_record_resource");

        if (!StringUtils.isEmpty(resource_id)) {
            if (meetRecordResource == null || !StringUtils.equals(meetRecordResource.getId(), resource_id)) {
                meetRecordResource = new BinderResource();
                meetRecordResource.setId(resource_id);
                meetRecordResource.setObjectId(inner_board_id);
            }
        } else {
            meetRecordResource = null;
        }

        return meetRecordResource;
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_owner");
    }

    /**
     * The owner comes from the inner binder. Since null means "not loaded", a null owner is never
     * memoized and is looked up again on every cached call.
     */
    public BinderMember getOwner() {
        BinderMember owner;
        if (meetCacheEnabled) {
            owner = cachedOwner.get();
            if (owner == null) {
                owner = getInnerBinder().getOwner();
                cachedOwner.set(owner);
            }
        } else {
            owner = getInnerBinder().getOwner();
        }
        return owner;
    }

    public boolean isBusinessLibrary() {
        return super.getPropertyBoolValue("is_business_library");
    }

    public boolean isConversation() {
        // Rereads the property while the flag is unknown or true, so only a false result sticks.
        // For example, reads of true then false leave false cached, and later calls skip the
        // property.
        if (conversationFlag == null || conversationFlag) {
            conversationFlag = getPropertyBoolValue("isconversation");
        }
        return conversationFlag;
    }

    public String getThumbnailPath() {
        return super.getProperty("cover_path");
    }

    /**
     * A call made while a download is pending is ignored, and its listener receives nothing.
     * DownloadAdapter handles each response, and the guard id is cleared only once a response
     * reports the request done, so responses that are not final keep the guard in place.
     */
    public void downloadThumbnailPath(OnDownloadListener listener) {
        if (StringUtils.isEmpty(coverDownloadId)) {
            coverDownloadId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("cover_path", coverDownloadId,
                    new DownloadAdapter("cover_path", listener) {
                        @Override
                        public void onResponse(JsonResponse response, String requestId) {
                            super.onResponse(response, requestId);

                            if (response.isRequestDone()) {
                                coverDownloadId = null;
                            }
                        }
                    });
        }
    }

    public long getLastAccessedTime() {
        return super.getPropertyLongValue("accessed_time");
    }

    public int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    public boolean canWrite() {
        // Compares numerically, so any access type at or above BOARD_READ_WRITE counts as
        // writable.
        return getAccessType() >= Constants.BinderAccessType.BOARD_READ_WRITE;
    }

    public boolean hasCover() {
        return super.getPropertyBoolValue("has_cover");
    }

    /**
     * Cached as an Integer after the same long-to-int cast used when caching is off.
     */
    public int getMemberCount() {
        if (meetCacheEnabled) {
            Integer value = cachedMemberCount.get();
            if (value == null) {
                value = (int) super.getPropertyLongValue("total_members");
                cachedMemberCount.set(value);
            }
            return value;
        } else {
            return (int) super.getPropertyLongValue("total_members");
        }
    }

    public int getPageCount() {
        return (int) super.getPropertyLongValue("total_pages");
    }

    public boolean isJBHEnabled() {
        return super.getPropertyBoolValue("is_jbh_meet");
    }

    public String getMeetTopic() {
        if (meetCacheEnabled) {
            String value = cachedMeetTopic.get();
            if (value == null) {
                value = super.getProperty("meet_topic");
                cachedMeetTopic.set(value);
            }
            return value;
        } else {
            return super.getProperty("meet_topic");
        }
    }

    /**
     * Returns the same instance while the inner binder id matches. With an empty id it builds a
     * new InnerBinder on every call and never stores an object id, so nothing set on that instance
     * persists between calls.
     */
    public InnerBinder getInnerBinder() {
        String inner_board_id = getInnerBinderId();
        if (StringUtils.isNotEmpty(inner_board_id)) {
            if (innerBinder == null || !StringUtils.equals(innerBinder.getObjectId(), inner_board_id)) {
                innerBinder = new InnerBinder();
                innerBinder.setObjectId(inner_board_id);
            }
        } else {
            innerBinder = new InnerBinder();
        }
        return innerBinder;
    }

    /**
     * The category takes this binder's object id. An empty category property clears the held
     * instance and returns null.
     */
    public UserCategory getCategory() {
        String category_id = super.getProperty("category");

        if (!StringUtils.isEmpty(category_id)) {
            if (category == null || !StringUtils.equals(category.getId(), category_id)) {
                category = new UserCategory();
                category.setId(category_id);
                category.setObjectId(mObjectId);
            }
        } else {
            category = null;
        }

        return category;
    }

    public void markAsRead(final Interactor.Callback<Void> callback) {
        markAsRead(false, callback);
    }

    /**
     * Org public binders are handed to OrgPublicBinder and no request is sent here. Otherwise the
     * badge-clear request names this item id under the entity's object id. The callback may be
     * null, and any code other than SUCCESS goes to onError with the response's code and
     * description.
     */
    public void markAsRead(boolean keepUnreadFeedTimestamp, final Interactor.Callback<Void> callback) {
        if (isOrgPublicBinder()) {
            OrgPublicBinder orgPublicBinder = OrgPublicBinder.fromUserBinder(this);
            orgPublicBinder.markAsRead(keepUnreadFeedTimestamp, callback);
            return;
        }

        final JsonRequest req = new JsonRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mObjectId);
        req.addDataItem("userboard_id", mId);
        req.addDataItem("keep_unread_feed_timestamp", keepUnreadFeedTimestamp);
        Log.d(LOG_TAG, "markAsRead(), req={}", req);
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
     * Requires an API_MXCallFlag tag whose value is exactly "true"; hasCallFlag below only needs
     * the tag to exist.
     */
    public boolean isUCMeet() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) {
                    continue;
                }

                if ("API_MXCallFlag".equals(tag.getName()) && Boolean.TRUE.toString().equals(tag.getValue())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the long value of the first API_REOPEN tag found, or 0 when there are no tags or
     * none match.
     */
    public long getReopenTime() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) {
                    continue;
                }

                if ("API_REOPEN".equals(tag.getName())) {
                    return tag.getLongValue();
                }
            }
        }

        return 0;
    }

    /**
     * Presence of the tag alone decides this, whatever its value.
     */
    public boolean hasCallFlag() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) {
                    continue;
                }

                if ("API_MXCallFlag".equals(tag.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each video and mute check below treats only the value "1" as on. Every call goes through
     * getTags and therefore sends its own request.
     */
    public boolean hasHostVideoOn() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) {
                    continue;
                }

                if ("API_host_video_on".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same "1" test as hasHostVideoOn, applied to the participant video tag.
     */
    public boolean hasParticipantVideoOn() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) {
                    continue;
                }

                if ("API_participant_video_on".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same "1" test, applied to the mute-on-entry tag.
     */
    public boolean hasHostMuteParticipantOn() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) {
                    continue;
                }

                if ("API_mute_participants_upon_entry".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same "1" test, applied to the tag that hides the recording control.
     */
    public boolean isMeetDisableRecordingCtrl() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) {
                    continue;
                }

                if ("API_sdk_hide_recording_ctrl".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same "1" test, applied to the all-video tag.
     */
    public boolean hasAllVideoOn() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) {
                    continue;
                }

                if ("API_all_video_on".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the SDK for the inner binder's tag list. Each BinderTag is created with only its id and
     * the inner binder's object id. The list is filled inside the listener, so the returned list
     * holds tags only if the listener has run before sendRequest returns. A failed request or
     * missing data leaves the list empty, and the method never returns null.
     */
    public List<BinderTag> getTags() {
        final List<BinderTag> tags = new ArrayList<BinderTag>();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        final String innerBinderId = getInnerBinderId();
        req.setObjectId(innerBinderId);
        req.addDataItem("property", "tags");

        mBinderSdk.sendRequest(req,
                new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String requestId) {
                        if (response.isRequestSuccess()) {
                            JsonResponseData responseData = response.getDatas();
                            if (responseData == null) {
                                return;
                            }
                            List<JsonResponseData> results = responseData.datasWithKey("tags");
                            if (results != null) {
                                for (JsonResponseData data : results) {
                                    BinderTag entity = new BinderTag();
                                    entity.setId(data.stringValueWithKey("id"));
                                    entity.setObjectId(innerBinderId);
                                    tags.add(entity);
                                }
                            }
                        }
                    }
                });
        return tags;
    }

    public boolean isRestricted() {
        return super.getPropertyBoolValue("is_restricted");
    }

    public boolean isExternal() {
        return getPropertyBoolValue("is_external");
    }

    public long getTotalSignaturesCount() {
        return super.getPropertyLongValue("board_total_signatures");
    }

    public long getWaitingSignaturesCount() {
        return super.getPropertyLongValue("user_board_waiting_signatures");
    }

    public boolean isAnonymousBinder() {
        return super.getPropertyBoolValue("is_anonymous_board");
    }

    /**
     * Memoized on first read regardless of meetCacheEnabled and never reset by clearCache;
     * getInnerBinder, getTags, retrieveTransactions and getMeetRecordResource all key off it.
     */
    public String getInnerBinderId() {
        String value = cachedInnerBinderId.get();
        if (value == null) {
            value = super.getProperty("inner_board_id");
            cachedInnerBinderId.set(value);
        }
        return value;
    }

    public void setInnerBinderId(String innerBinderId) {
        cachedInnerBinderId.set(innerBinderId);
    }

    /**
     * Builds a new UserBinder in the same object with the id read from
     * original_recurrent_meet_userboard. The id is not checked, so an empty property yields a
     * binder with an empty id.
     */
    public UserBinder getOriginalRecurringMeet() {
        UserBinder userBinder = new UserBinder();
        userBinder.setObjectId(getObjectId());
        userBinder.setId(super.getProperty("original_recurrent_meet_userboard"));
        return userBinder;
    }

    public int getNotificationLevel() {
        return super.getPropertyIntValue("push_notification_level");
    }

    public boolean hasNotificationLevel() {
        return super.getPropertyBoolValue("has_push_notification_level");
    }

    /**
     * Members come from the inner binder. As with getOwner, a null list is not memoized and is
     * fetched again on each cached call.
     */
    public List<BinderMember> getMeetMembers() {
        if (meetCacheEnabled) {
            List<BinderMember> value = cachedMeetMembers.get();
            if (value == null) {
                value = getInnerBinder().getMembers();
                cachedMeetMembers.set(value);
            }
            return value;
        } else {
            return getInnerBinder().getMembers();
        }
    }

    /**
     * Clears on both enable and disable, so re-enabling starts from fresh reads rather than values
     * captured in an earlier cached period.
     */
    public void setMeetCacheEnable(boolean enable) {
        meetCacheEnabled = enable;
        clearCache();
    }

    public boolean isOrgPublicBinder() {
        return super.getPropertyBoolValue("is_org_public_board");
    }

    public boolean isInbox() {
        return super.getPropertyBoolValue("is_inbox");
    }

    public boolean isManualArchived() {
        return super.getPropertyBoolValue("is_manual_archived");
    }

    /**
     * The mirror of isConversation: it rereads while unknown or false, so only a true result
     * sticks.
     */
    public boolean isRelation() {
        if (relationFlag == null || !relationFlag) {
            relationFlag = getPropertyBoolValue("is_relation");
        }
        return relationFlag;
    }

    public boolean isInactivated() {
        return getPropertyBoolValue("is_inactive");
    }

    /**
     * A project binder is any binder that is none of meet, relation, inbox or conversation. The
     * checks short-circuit from left to right, so the later properties are read only while the
     * earlier ones are false.
     */
    public boolean isProjectBinder() {
        return !isMeet() && !isRelation() && !isInbox() && !isConversation();
    }

    /**
     * Uses the same RETRIEVE_LIST request as getTags, this time for transactions of the inner
     * binder. The ArraySet collapses entries that UserBinderTransaction treats as equal. The set
     * is copied into a new list at return, so items added by the listener after that point do not
     * appear. Failures are only logged and give an empty list.
     */
    public List<UserBinderTransaction> retrieveTransactions() {
        final String logTag = UserBinder.class.getSimpleName();
        final ArraySet<UserBinderTransaction> transactions = new ArraySet<>();
        final String binderId = getInnerBinderId();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("property", "transactions");
        Log.d(logTag, "retrieveTransactions, req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    JsonResponseData datas = response.getDatas();
                    transactions.addAll(toTransactions(datas));
                    Log.d(logTag, "retrieveTransactions, transactions={}", transactions.toArray());
                } else {
                    Log.w(logTag, "retrieveTransactions failed, code={}, msg={}", response.getErrorCode(),
                            response.getErrorDescription());
                }
            }

            private Collection<UserBinderTransaction> toTransactions(JsonResponseData data) {
                List<JsonResponseData> list;
                Collection<UserBinderTransaction> result = new ArrayList<>();

                // A null data object or a missing transactions key yields an empty collection, so
                // addAll always receives a non-null argument.
                if (data != null && (list = data.datasWithKey("transactions")) != null) {
                    for (JsonResponseData item : list) {
                        String id = item.stringValueWithKey("id");
                        result.add(UserBinderTransaction.create(UserBinder.this, id));
                    }
                }
                return result;
            }
        });

        return new ArrayList<>(transactions);
    }

    /**
     * Resets only the meet-related caches. The binder id, inner binder id, meet flag and the
     * lazily loaded Boolean and Integer flags keep their values.
     */
    public void clearCache() {
        cachedLastFeedTimestamp.set(null);
        cachedMeetTopic.set(null);
        cachedMeetStarted.set(null);
        cachedMeetEnded.set(null);
        cachedMeetStartTime.set(null);
        cachedMeetEndTime.set(null);
        cachedScheduledStartTime.set(null);
        cachedScheduledEndTime.set(null);
        cachedOwner.set(null);
        cachedSessionKey.set(null);
        cachedMemberCount.set(null);
        cachedMeetMembers.set(null);
    }

    public boolean isLocal() {
        if (localFlag == null) {
            localFlag = getPropertyBoolValue("is_local");
        }
        return localFlag;
    }

    public boolean isTransaction() {
        if (transactionFlag == null) {
            transactionFlag = getPropertyBoolValue("is_transaction");
        }
        return transactionFlag;
    }

    public long getInactiveTime() {
        return getPropertyLongValue("inactive_time");
    }

    public String getTimezone() {
        return super.getProperty("meet_timezone");
    }

    public int getSocialType() {
        if (socialType == null) {
            socialType = getPropertyIntValue("social_type");
        }
        return socialType;
    }

    public long getRoutingStatus() {
        return getPropertyLongValue("acd_sr_status");
    }

    public boolean isACD() {
        if (acdFlag == null) {
            acdFlag = getPropertyBoolValue("is_acd");
        }
        return acdFlag;
    }

    public boolean isSR() {
        if (sessionRecordingFlag == null) {
            sessionRecordingFlag = getPropertyBoolValue("is_sr");
        }
        return sessionRecordingFlag;
    }

    /**
     * The routing channel is read as an int and widened to long, so the value is limited to int
     * range.
     */
    public long getACDChannelSequence() {
        return getPropertyIntValue("routing_channel");
    }

    public boolean isSubscription() {
        if (subscriptionFlag == null) {
            subscriptionFlag = getPropertyBoolValue("is_subscription");
        }
        return subscriptionFlag;
    }

    public boolean isMeetPasswordProtected() {
        return getPropertyBoolValue("is_password_protected");
    }

    public String getMeetPassword() {
        return getProperty("password");
    }

    /**
     * The first API_BELRAZO_SOCIAL_SUSPENDED tag decides the result: "1" gives true, any other
     * value gives false, and later tags are not examined.
     */
    public boolean isSuspended() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) {
                    continue;
                }

                if ("API_BELRAZO_SOCIAL_SUSPENDED".equals(tag.getName())) {
                    return tag.getValue().equals("1");
                }
            }
        }
        return false;
    }

    /**
     * Presence of the API_Is_ACD_Leave_Message tag is enough, whatever its value.
     */
    public boolean isACDLeaveMessageBinder() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) {
                    continue;
                }

                if ("API_Is_ACD_Leave_Message".equals(tag.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Calling getBinderId here can fill cachedBinderId as a side effect.
        return "UserBinder{" +
                "mItemId='" + mId + '\'' +
                ", mBinderId='" + getBinderId() + '\'' +
                '}';
    }

    /**
     * Returns null when telephone_conf is empty or the JSON fails to parse. A missing numbers
     * array yields an empty list, so "{}" gives []. is_default and location are optional and
     * default to false and "". A missing number in any entry throws JSONException, which discards
     * the whole list and returns null.
     */
    public List<PhoneNumberInfo> getMeetTelConf() {
        String telConf = getProperty("telephone_conf");
        if (StringUtils.isEmpty(telConf))
            return null;

        try {
            JSONObject confJsonObject = new JSONObject(telConf);
            List<PhoneNumberInfo> phoneNumberInfoList = new ArrayList<>();
            JSONArray jsonArray = confJsonObject.optJSONArray("numbers");
            // Process numbers
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                PhoneNumberInfo phoneNumberInfo = new PhoneNumberInfo();
                JSONObject phn = jsonArray.optJSONObject(i);
                phoneNumberInfo.setIs_default(phn.optBoolean("is_default"));
                phoneNumberInfo.setLocation(phn.optString("location"));
                phoneNumberInfo.setNumber(phn.getString("number"));
                phoneNumberInfoList.add(phoneNumberInfo);
            }
            return phoneNumberInfoList;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public long getFirstUnreadFeedTime() {
        return super.getPropertyLongValue("first_unread_feed_timestamp");
    }

    public String getActionItemType() {
        return super.getProperty("item_type");
    }

    public String getActionItemId() {
        return super.getProperty("item_id");
    }

    public long getActionItemEnabledTime() {
        return super.getPropertyLongValue("enabled_time");
    }

    public long getActionItemSequence() {
        return super.getPropertyLongValue("feed_sequence");
    }

    public boolean hasMeetReminderInterval() {
        return getPropertyBoolValue("has_meet_reminder_interval");
    }

    /**
     * Returns -1 as the "not set" value when the meet has no reminder interval.
     */
    public long getMeetReminderInterval() {
        if (hasMeetReminderInterval()) {
            return getPropertyLongValue("meet_reminder_interval");
        }
        return -1L;
    }

    public boolean hasUserReminderInterval() {
        return getPropertyBoolValue("has_user_reminder_interval");
    }

    /**
     * Returns -1 when the user has no reminder interval of their own.
     */
    public long getUserReminderInterval() {
        if (hasUserReminderInterval()) {
            return getPropertyLongValue("user_reminder_interval");
        }
        return -1L;
    }

    /**
     * The user's interval takes precedence over the meet's. With no user interval and a meet
     * interval of 900 the result is 900, and with neither set it is -1.
     */
    public long getReminderInterval() {
        if (hasUserReminderInterval()) {
            //user is 1st priority.
            return getUserReminderInterval();
        }
        if (hasMeetReminderInterval()) {
            return getMeetReminderInterval();
        }
        return -1L;
    }

    public boolean hasDismissTime() {
        return getPropertyBoolValue("has_dismissed_time");
    }

    public long getDismissTime() {
        return getPropertyLongValue("dismissed_time");
    }

    public long getLastModifiedTime() {
        return getPropertyLongValue("last_modified_time");
    }

    public int getRSVPStatus() {
        return getPropertyIntValue("rsvp_status");
    }

    public boolean isHostJoined() {
        return getPropertyBoolValue("is_host_joined");
    }

    /**
     * With ignoreDismiss the status is read from a separate property; otherwise it matches
     * getRSVPStatus().
     */
    public int getRSVPStatus(boolean ignoreDismiss) {
        return ignoreDismiss ? getPropertyIntValue("rsvp_status_ignore_dismiss") : getRSVPStatus();
    }

    public String getOriginalSessionKey() {
        return super.getProperty("original_session_key");
    }
}
