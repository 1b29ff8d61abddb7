package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * This class represents a Binder.
 */
public class BinderObject extends EntityBase {

    /**
     * Each of these wrappers is reused while its id matches the matching property and replaced
     * when that id changes; myselfInTeam and myselfInBinder are set to null when their property is
     * empty.
     */
    private BinderFeed lastFeed;
    private BinderMember owner;
    private UserBinder userBinder;
    private BinderMember myselfInTeam;
    private String thumbnailRequestId;
    private BinderMember myselfInBinder;

    /**
     * This class only ever adds to this map. A member built for an id is therefore handed back on
     * every later getMembers call, along with whatever it has cached itself, such as its sequence
     * and team.
     */
    Map<String, BinderMember> memberCache = new HashMap<>();

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public BinderFeed getLastFeed() {
        String lf;
        // An empty "last_feed" gives a new BinderFeed with no id or object id on every call. The
        // field is overwritten, so the next call with a real id always builds a fresh wrapper.
        if (!TextUtils.isEmpty(lf = super.getProperty("last_feed"))) {
            // Rebuild only on an id change: if "f1" becomes "f2", a new feed is made; if it stays
            // "f1", the same instance is returned.
            if ((lastFeed == null || !Objects.equals(lastFeed.getId(), lf))) {
                lastFeed = new BinderFeed();
                lastFeed.setId(lf);
                lastFeed.setObjectId(mObjectId);
            }
        } else {
            lastFeed = new BinderFeed();
        }
        return lastFeed;
    }

    /**
     * @return the binder owner; if none is set, the most recently updated deleted owner
     */
    public BinderMember getOwner() {
        String id;
        if (!TextUtils.isEmpty(id = super.getProperty("owner"))) {
            if (owner == null || !Objects.equals(owner.getId(), id)) {
                owner = new BinderMember();
                owner.setId(id);
                owner.setObjectId(mObjectId);
            }
        } else {
            // Fallback when no live owner is set: deleted members who still report owner access,
            // sorted with the largest updated time first.
            List<BinderMember> lst = getDeletedOwners();
            if (!lst.isEmpty()) {
                Collections.sort(lst,
                        (o1, o2) -> Long.compare(o2.getUpdatedTime(), o1.getUpdatedTime()));
                // This result is not stored in the owner field, so every call without an "owner"
                // property repeats the lookup and the sort.
                return lst.get(0);
            }
            // Reached only when there is no owner and no deleted owner; the cached blank member
            // has no id.
            owner = new BinderMember();
        }
        return owner;
    }

    public List<BinderMember> getMembers() {
        return getMembers(false);
    }

    public List<BinderMember> getMembers(boolean excludeAnonymous) {
        List<String> uids = getPropertyStringArrayValue("users");
        if(CollectionUtil.isEmpty(uids))
            return new ArrayList<>();

        List<BinderMember> list = new ArrayList<>(uids.size());
        for (String id : uids) {
            // The cache is filled before the anonymous check, so skipped members are still kept
            // for later calls.
            BinderMember member = memberCache.get(id);
            if (member == null) {
                member = new BinderMember(mObjectId, id);
                memberCache.put(id, member);
            }

            // With excludeAnonymous, members whose login type is 100 are left out of the result
            // but keep their place in the cache.
            if (excludeAnonymous && member.getLoginType() == 100) {
                // skip an anonymous user
                continue;
            }
            list.add(member);
        }

        return list;
    }

    public boolean isConversation() {
        return super.getPropertyBoolValue("isconversation");
    }

    public boolean isCall() {
        return super.getPropertyBoolValue("iscall");
    }

    public long getRevision() {
        return super.getPropertyLongValue("revision");
    }

    /**
     * can be null
     */
    public BinderMember getMyselfInTeam() {
        String meid;
        // Returns null when "self_member" is empty, and clears the cached wrapper so a later id
        // builds a fresh one.
        if (!TextUtils.isEmpty(meid = super.getProperty("self_member"))) {
            if (myselfInTeam == null || !Objects.equals(myselfInTeam.getId(), meid)) {
                myselfInTeam = new BinderMember();
                myselfInTeam.setId(meid);
                myselfInTeam.setObjectId(mObjectId);
            }
        } else {
            myselfInTeam = null;
        }
        return myselfInTeam;
    }

    /**
     * can be null
     */
    public BinderMember getMyselfInBinder() {
        String meid;
        // Same caching rule as getMyselfInTeam, driven by "self_board_user" instead.
        if (!TextUtils.isEmpty(meid = super.getProperty("self_board_user"))) {
            if (myselfInBinder == null || !Objects.equals(myselfInBinder.getId(), meid)) {
                myselfInBinder = new BinderMember();
                myselfInBinder.setId(meid);
                myselfInBinder.setObjectId(mObjectId);
            }
        } else {
            myselfInBinder = null;
        }
        return myselfInBinder;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public String getEmailAddress() {
        return super.getProperty("email_address");
    }

    public String getDescription() {
        return super.getProperty("description");
    }

    public int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    public int getMemberCount() {
        // Stored as a long and narrowed to int, so the count is only meaningful while it fits in
        // an int.
        return (int) super.getPropertyLongValue("members_count");
    }

    @Deprecated
    public boolean canWrite() {
        // Relies on the numeric order of the access-type constants: any type at or above
        // read-write counts as writable, unless the binder is inactive.
        return getAccessType() >= Constants.BinderAccessType.BOARD_READ_WRITE && !isInactivated();
    }

    public boolean canStartCall() {
        // needs at least two non-disabled members
        List<BinderMember>members = getMembers(true/*ignore anonymous*/);
        int count = 0;
        if (members != null) {
            for (BinderMember member : members) {
                if(!member.isDisabled()) {
                    if((++count) >= 2)
                        break;
                }
            }
        }
        return count >= 2;
    }

    public int getAssignedToMeTodoCount() {
        return (int) super.getPropertyLongValue("assign_to_me_todo_count");
    }

    public List<AbsTodo> getMyTodoList() {
        List<AbsTodo> list = new ArrayList<>();
        List<String> ids;
        // Only a null array is skipped; each id becomes a new BinderTodo on every call, with no
        // caching.
        if ((ids = super.getPropertyStringArrayValue("assign_to_me_todo")) != null) {
            for (String id : ids) {
                BinderTodo todo = new BinderTodo();
                todo.setId(id);
                todo.setObjectId(mObjectId);
                list.add(todo);
            }
        }
        return list;
    }

    public List<AbsTodo> getCreateByMeTodoList() {
        List<AbsTodo> list = new ArrayList<>();
        List<String> ids;
        if ((ids = super.getPropertyStringArrayValue("created_by_me_todo")) != null) {
            for (String id : ids) {
                BinderTodo todo = new BinderTodo();
                todo.setId(id);
                todo.setObjectId(mObjectId);
                list.add(todo);
            }
        }
        return list;
    }

    public UserBinder getUserBinder() {
        String id;
        if (!TextUtils.isEmpty(id = super.getProperty("user_board"))) {
            if (userBinder == null || !Objects.equals(userBinder.getId(), id)) {
                userBinder = new UserBinder();
                userBinder.setId(id);
                // The user binder is bound to the signed-in user's object id, not to this
                // binder's, unlike the other wrappers here.
                userBinder.setObjectId(mBinderSdk.getUserId());
            }
        } else {
            // An empty "user_board" replaces the cache with a blank UserBinder, so a later id
            // always builds a new one.
            userBinder = new UserBinder();
        }
        return userBinder;
    }

    public String getName() {
        return super.getProperty("name");
    }

    public List<BinderTag> getTags() {
        final List<BinderTag> result = new ArrayList<>();
        // A fresh request id for each call, so each getTags call is a separate request.
        JsonRequest tagsReq = new JsonRequest("RETRIEVE_LIST");
        tagsReq.setRequestId(UUID.randomUUID().toString());
        tagsReq.setObjectId(mObjectId);
        tagsReq.addDataItem("property", "tags");
        // The listener appends one BinderTag per returned tag id to the same list that getTags
        // returns; a failed response or missing data leaves it empty.
        mBinderSdk.sendRequest(tagsReq, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String s) {
                if (jsonResponse.isRequestSuccess()) {
                    JsonResponseData dataArray = jsonResponse.getDatas();
                    if (dataArray != null) {
                        List<JsonResponseData> dataList = dataArray.datasWithKey("tags");
                        if (dataList != null) {
                            for (JsonResponseData d : dataList) {
                                BinderTag tag = new BinderTag();
                                tag.setId(d.stringValueWithKey("id"));
                                tag.setObjectId(mObjectId);
                                result.add(tag);
                            }
                        }
                    }
                }
            }
        });
        // Returned as soon as sendRequest returns. Its entries appear only once the listener has
        // run, so callers that read it right away may see no tags.
        return result;
    }

    public int getPendingInvitesCount() {
        return (int) super.getPropertyLongValue("pending_delegate_feed_count");
    }

    public long getUsedTotalSize() {
        return super.getPropertyLongValue("total_size");
    }

    public boolean isAnonymousBinder() {
        return super.getPropertyBoolValue("is_anonymous_board");
    }

    public boolean isPersonalRoom() {
        return super.getPropertyBoolValue("is_personal_room");
    }

    public boolean isMemberApproveEnabled() {
        return super.getPropertyBoolValue("is_owner_delegate_enabled");
    }

    public boolean isMeetLocked() {
        return super.getPropertyBoolValue("is_locked");
    }

    public boolean isMeetAutoRecord() {
        return getPropertyBoolValue("auto_recording");
    }

    public boolean isRelation() {
        return getPropertyBoolValue("is_relation");
    }

    public boolean isLocal() {
        return super.getPropertyBoolValue("is_local");
    }

    public boolean isInbox() {
        return super.getPropertyBoolValue("is_inbox");
    }

    public boolean isInactivated() {
        return getPropertyBoolValue("is_inactive");
    }

    public boolean hasCover() {
        return getPropertyBoolValue("has_cover");
    }

    // get binder cover file local path
    public String getThumbnailPath() {
        return super.getProperty("cover_path");
    }

    public void downloadThumbnailPath(OnDownloadListener listener) {
        // the pending request id prevents repeated requests until the response is done
        if (TextUtils.isEmpty(thumbnailRequestId)) {
            thumbnailRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("cover_path", thumbnailRequestId, new DownloadAdapter("cover_path", listener){
                @Override
                public void onResponse(JsonResponse response, String rid) {
                    super.onResponse(response, rid);
                    // The guard is cleared only when the response reports the request done; other
                    // responses keep blocking new downloads.
                    if(response.isRequestDone()) {
                        thumbnailRequestId = null;
                    }
                }
            });
        }
    }

    @NonNull
    public List<BinderMember> getDeletedOwners() {
        // Built without de-duplication, so an owner listed twice in "deleted_users" appears twice
        // here, newest position first.
        List<BinderMember> lst = collectDeletedMembers(false);
        Iterator<BinderMember> itr = lst.iterator();
        while (itr.hasNext()) {
            BinderMember item = itr.next();
            if (!item.isOwner()) {
                itr.remove();
            }
        }
        return lst;
    }

    // return raw data of owners
    @NonNull
    public List<BinderMember> getRawDeletedOwners() {
        List<BinderMember> lst = new ArrayList<>();
        // Unlike getDeletedOwners, this keeps the stored order and does not skip ids that belong
        // to current members.
        List<String> ids = getPropertyStringArrayValue("deleted_users");
        if (!CollectionUtil.isEmpty(ids)) {
            for (String item : ids) {
                BinderMember member = new BinderMember(mObjectId, item);
                if(member.isOwner()) {
                    lst.add(member);
                }
            }
        }
        return lst;
    }

    @NonNull
    public List<BinderMember> getDeletedMembers() {
        return collectDeletedMembers(true);
    }

    // get deleted members which are disabled
    @NonNull
    public List<BinderMember> getDeletedUsers() {
        // Starts from the de-duplicated deleted members and keeps only those that are disabled.
        List<BinderMember> lst = getDeletedMembers();
        Iterator<BinderMember> itr = lst.iterator();
        while (itr.hasNext()) {
            BinderMember item = itr.next();
            if (!item.isDisabled()) {
                itr.remove();
            }
        }
        return lst;
    }

    // get social type
    public int getSocialType() {
        return getPropertyIntValue("social_type");
    }

    public long getInactiveTime() {
        return getPropertyLongValue("inactive_time");
    }

    public long getRoutingStatus() {
        long routing_status = getPropertyLongValue("acd_sr_status");
        // The office-closed status is reported as plain closed, so callers never see the
        // office-closed value from this method.
        if (routing_status == Constants.BinderRoutingStatus.ROUTING_STATUS_OFFICE_CLOSE) {
            return Constants.BinderRoutingStatus.ROUTING_STATUS_CLOSE;
        }

        return routing_status;
    }

    public boolean isACD() {
        return getPropertyBoolValue("is_acd");
    }

    public boolean isSR() {
        return getPropertyBoolValue("is_sr");
    }

    public long getACDChannelSequence() {
        // Read as int and widened to long.
        int channel = getPropertyIntValue("routing_channel");
        return channel;
    }

    public boolean isSubscription() {
        return getPropertyBoolValue("is_subscription");
    }

    public boolean hasFile() {
        return getPropertyBoolValue("has_file");
    }

    public boolean isMeetPasswordProtected() {
        return getPropertyBoolValue("is_password_protected");
    }

    public String getMeetPassword() {
        return getProperty("password");
    }

    public boolean hasHostVideoOn() {
        // Each flag check calls getTags, so every call sends its own request and looks only at
        // tags already delivered into the returned list.
        List<BinderTag> tags = getTags();
        if(tags != null) {
            for(BinderTag tag : tags) {
                if(tag != null && "API_host_video_on".equals(tag.getName())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasParticipantVideoOn() {
        List<BinderTag> tags = getTags();
        if(tags != null) {
            for(BinderTag tag : tags) {
                if(tag != null && "API_participant_video_on".equals(tag.getName())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasAllVideoOn() {
        List<BinderTag> tags = getTags();
        if(tags != null) {
            for(BinderTag tag : tags) {
                if(tag != null && "API_all_video_on".equals(tag.getName())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getPinEditType() {
        return getPropertyIntValue("pin_editor_type");
    }

    public boolean isMeetDisableRecordingCtrl() {
        List<BinderTag> tags = getTags();
        if(tags != null) {
            for(BinderTag tag : tags) {
                if(tag != null && "API_sdk_hide_recording_ctrl".equals(tag.getName())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }
    public boolean hasMuteParticipantOn() {
        List<BinderTag> tags = getTags();
        if(tags != null) {
            for(BinderTag tag : tags) {
                if(tag != null && "API_mute_participants_upon_entry".equals(tag.getName())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<BinderMember> getTeams(){
        List<String> ids = getPropertyStringArrayValue("teams");
        if(CollectionUtil.isEmpty(ids))
            return new ArrayList<>();

        List<BinderMember> result = new ArrayList<>(ids.size());
        for(String id : ids) {
            // Unlike getMembers, these are not taken from memberCache, so each call returns new
            // objects.
            result.add(new BinderMember(mObjectId, id));
        }
        return result;
    }

    public List<SessionRoster> getMeetRoster() {
        List<String> ids = getPropertyStringArrayValue("rosters");
        if(CollectionUtil.isEmpty(ids))
            return new ArrayList<>();

        List<SessionRoster> result = new ArrayList<>(ids.size());
        for(String id : ids) {
            // Rosters take the SDK instance as well as the binder and roster ids; a new list is
            // built on every call.
            result.add(new SessionRoster(mBinderSdk, mObjectId, id));
        }
        return result;
    }

    public boolean isDefault() {
        return super.getPropertyBoolValue("is_default");
    }

    public String getBinderId() {
        return super.getProperty("id");
    }

    public boolean isContentLibrary() {
        return getPropertyBoolValue("is_content_library");
    }

    public String getOriginalSessionKey() { return super.getProperty("original_session_key"); }

    public BinderObject(){}

    /**
     * constructor with session key
     */
    public BinderObject(String sessionKey) {
        super(sessionKey);
    }

    private List<BinderMember> collectDeletedMembers(boolean unique) {
        List<BinderMember> result = new ArrayList<>();
        // Ids of users removed from the binder; current members are filtered out below.
        List<String> ids = getPropertyStringArrayValue("deleted_users");
        if (!CollectionUtil.isEmpty(ids)) {
            List<BinderMember> members = getMembers();
            // The ids are walked from last to first, so the latest position in the stored list
            // wins when duplicates are dropped.
            Collections.reverse(ids);
            for(String id : ids) {
                BinderMember member = new BinderMember(mObjectId, id);
                // Uses BinderMember.equals: team id when both are teams, otherwise user id,
                // falling back to the parent's equality. A user who was deleted and then re-added
                // is therefore skipped.
                if(members.contains(member)) {
                    continue;
                }
                // Example with ids [x, y, x] and neither a current member: unique gives [x, y];
                // non-unique keeps [x, y, x].
                if(!result.contains(member) || !unique) {
                    result.add(member);
                }
            }
        }
        return result;
    }
}
