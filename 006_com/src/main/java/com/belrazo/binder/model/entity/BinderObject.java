/*
 * Represents a binder. Scalar getters read the base entity's properties. Getters for single
 * related entities (last feed, owner, self member, user binder) build lightweight objects from id
 * properties and cache them. List getters send RETRIEVE_LIST requests through the SDK and fill a
 * new local list from the response, so nothing carries over between calls. Each list is returned
 * right after sendRequest and holds whatever the listener has added by the time the caller reads
 * it. Related entities take this binder's object id, except the user binder, which takes the
 * current user id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderObject extends EntityBase {

    private BinderFeed mLastFeed;
    private BinderMember mOwner;
    private BinderMember mMyself;
    private UserBinder mUserBinder;

    /**
     * Always returns 0; no property is read.
     */
    public long getUpdatedTime() {
        return 0;
    }

    public long getCreatedTime() {
        return 0;
    }

    /**
     * The cache is keyed on the id. While 'last_feed' is unchanged the same object is returned, a
     * new id replaces it, and an empty id clears it to null.
     */
    public BinderFeed getLastFeed() {
        String lastFeedId = super.getProperty("last_feed");
        if (!StringUtils.isEmpty(lastFeedId)) {
            if (mLastFeed == null || !StringUtils.equals(mLastFeed.getId(), lastFeedId)) {
                mLastFeed = new BinderFeed();
                mLastFeed.setId(lastFeedId);
                mLastFeed.setObjectId(mObjectId);
            }
        } else {
            mLastFeed = null;
        }

        return mLastFeed;
    }

    /**
     * Same caching rule as getLastFeed, driven by the 'owner' property.
     */
    public BinderMember getOwner() {
        String ownerId = super.getProperty("owner");
        if (!StringUtils.isEmpty(ownerId)) {
            if (mOwner == null || !StringUtils.equals(mOwner.getId(), ownerId)) {
                mOwner = new BinderMember();
                mOwner.setId(ownerId);
                mOwner.setObjectId(mObjectId);
            }
        } else {
            mOwner = null;
        }
        return mOwner;
    }

    public List<BinderMember> getMembers() {
        // Declared final so the anonymous listener can add to it. Each call gets its own list.
        final List<BinderMember> members = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "users");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    List<JsonResponseData> datas = data.datasWithKey("users");
                    BinderMember member;
                    // A missing 'users' array leaves the list empty.
                    if (datas != null) {
                        for (JsonResponseData userData : datas) {
                            String userId = userData.stringValueWithKey("id");
                            // Skips duplicate ids within one response: if 'users' lists u1 twice,
                            // only one member is added.
                            member = getMember(members, userId);
                            if (member == null) {
                                member = new BinderMember();
                                member.setId(userId);
                                member.setObjectId(mObjectId);
                                members.add(member);
                            }
                        }
                    }
                }
            }

        });
        return members;
    }

    /**
     * Linear search by id. Returns null for a null or empty list or when no id matches.
     */
    private BinderMember getMember(List<BinderMember> members, String itemId) {
        if (members == null || members.isEmpty()) {
            return null;
        }

        BinderMember foundItem = null;
        for (BinderMember item : members) {
            if (StringUtils.equals(item.getId(), itemId)) {
                foundItem = item;
                break;
            }
        }
        return foundItem;
    }

    public boolean isConversation() {
        return super.getPropertyBoolValue("isconversation");
    }

    public long getRevision() {
        return super.getPropertyLongValue("revision");
    }

    /**
     * Same caching rule as getOwner, driven by 'self_member'.
     */
    public BinderMember getMyself() {

        String myselfId = super.getProperty("self_member");
        if (!StringUtils.isEmpty(myselfId)) {
            if (mMyself == null || !StringUtils.equals(mMyself.getId(), myselfId)) {
                mMyself = new BinderMember();
                mMyself.setId(myselfId);
                mMyself.setObjectId(mObjectId);
            }
        } else {
            mMyself = null;
        }

        return mMyself;
    }

    public boolean isDeleted() {
        return false;
    }

    public String getEmailPrefix() {
        return super.getProperty("email_address");
    }

    public String getDescription() {
        return super.getProperty("description");
    }

    public int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    /**
     * Read as a long and narrowed to int.
     */
    public int getMemberCount() {
        return (int) super.getPropertyLongValue("members_count");
    }

    /**
     * Compares the raw access type against 200: 100 gives false, while 200 or 300 gives true.
     */
    public boolean canWrite() {
        return getAccessType() >= 200;
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_owner");
    }

    public List<BinderTodo> getMyTodoList() {
        final List<BinderTodo> todoList = new ArrayList<>();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mObjectId);
        request.addDataItem("property", "todos");
        request.addFilter("assign_to_me");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    String[] todoIdArray = response.stringArrayValueWithKey("data");
                    if (todoIdArray != null) {
                        for (String todoId : todoIdArray) {
                            BinderTodo todo = new BinderTodo();
                            todo.setId(todoId);
                            todo.setObjectId(mObjectId);
                            todoList.add(todo);
                        }
                    }
                }
            }

        });
        return todoList;
    }

    /**
     * Cached like the owner, but the object id comes from the SDK's current user id rather than
     * this binder's object id.
     */
    public UserBinder getUserBinder() {
        String userBinderId = super.getProperty("user_board");
        if (!StringUtils.isEmpty(userBinderId)) {
            if (mUserBinder == null || !StringUtils.equals(mUserBinder.getId(), userBinderId)) {
                mUserBinder = new UserBinder();
                mUserBinder.setId(userBinderId);
                mUserBinder.setObjectId(mBinderSdk.getUserId());
            }
        } else {
            mUserBinder = null;
        }
        return mUserBinder;
    }

    public String getName() {
        return super.getProperty("name");
    }

    /**
     * Checks success with isRequestSuccess and guards against null data and a null 'tags' array.
     * Each tag is added without a duplicate check.
     */
    public List<BinderTag> getTags() {
        final List<BinderTag> tags = new ArrayList<>();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mObjectId);
        request.addDataItem("property", "tags");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<JsonResponseData> dataTags = data.datasWithKey("tags");
                        if (dataTags != null) {
                            for (JsonResponseData dataTag : dataTags) {
                                BinderTag tag = new BinderTag();
                                tag.setId(dataTag.stringValueWithKey("id"));
                                tag.setObjectId(mObjectId);
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });
        return tags;
    }
}
