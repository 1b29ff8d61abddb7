/*
 * Exposes the signed-in user's profile, organization, telephony, signature, notification and
 * out-of-office data by reading named properties through the inherited property getters. Most
 * getters are single lookups, but a few add logic. The org name prefers a branding tag, the org
 * type has a fixed default, and the org-level flags query the org object through the SDK. Presence
 * and teams reshape the stored values. getUserId and getType memoize into fields, so a change to
 * those properties after the first successful read is not seen by this instance.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.isdk.protocol.JsonResponse;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import com.belrazo.binder.model.util.CoreStringUtil;

/**
 * Reads user properties by key. Only the user ID and member type are cached; every other getter
 * reads the store again on each call.
 *
 * Current user's entity. The user id and member type are memoized for the lifetime of this object.
 */
public class Me extends UserObject {
    /**
     * Boxed so that null means not yet read; once set, even a stored 0 stays cached for the life
     * of the object.
     */
    private Integer cachedType;
    /**
     * Filled only by a non-empty read, so an empty or missing user_id is fetched again on the next
     * getUserId call.
     */
    private String cachedUserId;

    private String picture2xRequestId;
    private String picture4xRequestId;

    public Me() {
    }

    public Me(String objectId, String id) {
        super(objectId, id);
    }

    @Override
    public String getOrgName() {
        // A fresh branding interactor is created on each call and cleaned up before returning, so
        // nothing is held between calls. A non-empty branding tag always wins over the stored
        // org_name property.
        BrandingInteractorImpl impl = new BrandingInteractorImpl();
        String orgName = impl.getTagValue("OrgConfig_BrandName", null);
        impl.cleanup();
        return !TextUtils.isEmpty(orgName) ? orgName : super.getProperty("org_name");
    }

    @Override
    public String getUserId() {
        if (TextUtils.isEmpty(cachedUserId)) {
            cachedUserId = getProperty("user_id");
        }
        return cachedUserId;
    }

    @Override
    public String getUniqueId() {
        return super.getProperty("unique_id");
    }

    @Override
    public String getRawName() {
        return super.getProperty("name");
    }

    @Override
    public String getJobTitle() {
        return super.getProperty("title");
    }

    @Override
    public boolean isMyself() {
        return super.getPropertyBoolValue("is_myself");
    }

    @Override
    public String getPicture2x() {
        return super.getProperty("picture2x");
    }

    @Override
    public void downloadPicture2x(final OnDownloadListener listener) {
        super.getPropertyValueAsync("picture2x", UUID.randomUUID().toString(), new DownloadAdapter("picture2x", listener) {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                super.onResponse(response, requestId);
                if (response.isRequestDone()) {
                }
            }
        });
    }

    @Override
    public String getPicture4x() {
        return super.getProperty("picture4x");
    }

    @Override
    public void downloadPicture4x(final OnDownloadListener listener) {
        super.getPropertyValueAsync("picture4x", UUID.randomUUID().toString(), new DownloadAdapter("picture4x", listener) {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                super.onResponse(response, requestId);
                if (response.isRequestDone()) {
                }
            }
        });
    }

    @Override
    public int getType() {
        if (cachedType == null) {
            // member_type is read once, so later changes to it are not seen by this object;
            // isOrgMember inherits the same cached value.
            cachedType = getPropertyIntValue("member_type");
        }
        return cachedType;
    }

    @Override
    public String getDivision() {
        return super.getProperty("division");
    }

    @Override
    public String getDepartment() {
        return super.getProperty("department");
    }

    @Override
    public boolean isDisabled() {
        return super.getPropertyBoolValue("is_disabled");
    }

    @Override
    public boolean isEmailVerified() {
        return super.getPropertyBoolValue("is_email_verified");
    }

    @Override
    public boolean isBelrazoUser() {
        return super.getPropertyBoolValue("is_belrazo_user");
    }

    public boolean isOrgMember() {
        // Compares the cached member type, so the result follows the first value getType read.
        return getType() == 3;
    }

    public boolean isOrgInvited() {
        return super.getPropertyBoolValue("is_org_invited");
    }

    public int getLevelType() {
        return super.getPropertyIntValue("level_type");
    }

    public boolean isSipRegistered() {
        return super.getPropertyBoolValue("is_sip_registered");
    }

    public String getSipRegistrationMessage() {
        return super.getProperty("sip_registration_message");
    }

    public int getUnreadVoiceMailCount() {
        // The stored long is narrowed to int, so counts outside the int range wrap.
        return (int) super.getPropertyLongValue("sip_unread_voice_mail_count");
    }

    public boolean hasUnreadVoiceMail() {
        return super.getPropertyBoolValue("sip_has_unread_voice_mail");
    }

    public long getTimelineBottomFeedTimestamp() {
        return super.getPropertyLongValue("timeline_bottom_feed_timestamp");
    }

    @Override
    public String getOrgId() {
        return super.getProperty("org_id");
    }

    public boolean isOrgOwner() {
        return super.getPropertyBoolValue("is_org_owner");
    }

    public boolean hasSignature() {
        return super.getPropertyBoolValue("has_signature");
    }

    public boolean hasInitialsText() {
        return super.getPropertyBoolValue("has_initials_text");
    }

    public boolean hasInitials() {
        return super.getPropertyBoolValue("has_initials");
    }

    public String getSignature() {
        return super.getProperty("signature");
    }

    @Override
    public String getInitials() {
        return super.getProperty("initials");
    }

    public String getLegalName() {
        return super.getProperty("legal_name");
    }

    public String getInitialsText() {
        return super.getProperty("initials_text");
    }

    public String getOrgType() {
        // An empty or missing org_type yields the fixed default string rather than an empty one.
        String type = super.getProperty("org_type");
        if (StringUtils.isNotEmpty(type))
            return type;

        return "belrazo-business-single";
    }

    public String getSIPConfiguration() {
        return super.getProperty("sip_configuration");
    }

    public String getUserToken() {
        return super.getProperty("current_user_token");
    }

    public boolean hasPortal() {
        // Without an org ID the flag is not queried and false is returned; otherwise the flag is
        // read from the org object with an empty item ID. enableReadReceipt and hasSubscription
        // follow the same pattern.
        String orgId = getOrgId();
        if (StringUtils.isEmpty(orgId))
            return false;

        return mBinderSdk.getPropertyBoolValue(orgId, "", "has_app_portal");
    }

    public boolean enableReadReceipt() {
        String orgId = getOrgId();
        if (StringUtils.isEmpty(orgId))
            return false;

        return mBinderSdk.getPropertyBoolValue(orgId, "", "has_read_receipt");
    }

    public boolean hasSubscription() {
        String orgId = getOrgId();
        if (StringUtils.isEmpty(orgId))
            return false;

        return mBinderSdk.getPropertyBoolValue(orgId, "", "has_app_subscription");
    }

    public int getBinderNotificationLevel() {
        return getPropertyIntValue("board_notification_level");
    }

    public int getMeetNotificationLevel() {
        return getPropertyIntValue("session_notification_level");
    }

    public boolean isEmailNotificationsEnabled() {
        return getPropertyBoolValue("enable_notification_emails");
    }

    public List<UserTeam> getTeams() {
        // Returns a new list on each call, and a missing teams property gives an empty list rather
        // than null. Each team ID becomes a UserTeam whose object ID is the SDK's current user ID,
        // not this object's ID. Duplicate IDs in the stored array produce duplicate entries.
        List<UserTeam> teams = new ArrayList<>();

        List<String> teamIds = super.getPropertyStringArrayValue("teams");
        if (teamIds != null) {
            for (String teamId : teamIds) {
                UserTeam userTeam = new UserTeam();
                userTeam.setId(teamId);
                userTeam.setObjectId(mBinderSdk.getUserId());
                teams.add(userTeam);
            }
        }

        return teams;
    }

    public long getServerTime() {
        return getPropertyLongValue("appproxy_server_time");
    }

    public long getUserLatestMentionMeTime() {
        return super.getPropertyLongValue("latest_mentionme_time");
    }

    public long getOOOStartTime() {
        return getPropertyLongValue("out_of_office_start_time");
    }

    public long getOOOEndTime() {
        return getPropertyLongValue("out_of_office_end_time");
    }

    public PresenceInteractor.MessageData getOOOMessage() {
        // The raw out_of_office_message string is handed to MessageData.fromJsonString for
        // parsing, so what an empty value yields depends on that method.
        return PresenceInteractor.MessageData.fromJsonString(getProperty("out_of_office_message"));
    }

    public String getOOOBackupUserId() {
        return getProperty("out_of_office_backup_user_id");
    }

    public String getQRToken() {
        return getProperty("qr_token");
    }

    public int getSignatureStyle() {
        return getPropertyIntValue("signature_style");
    }

    @Override
    public int getPresenceStatus() {
        int status = getPropertyIntValue("presence_status");
        // A stored value of 666 defers to the superclass presence status; any other value,
        // including 0, is returned as stored.
        return status == 666 ? super.getPresenceStatus() : status;
    }

    public long getUserNotificationAccessedTime() {
        return getPropertyLongValue("notification_accessed_time");
    }

    /**
     * Gets the active unread count.
     *
     * @return The active unread count.
     */
    public int getActiveUnreadCount() {
        return getPropertyIntValue("badge_number_active");
    }

    /**
     * Gets the inactive unread count.
     *
     * @return The inactive unread count.
     */
    public int getInactiveUnreadCount() {
        return getPropertyIntValue("badge_number_inactive");
    }

    public String getMeetingRequestAvailabilityTime() {
        return super.getProperty("busy_time");
    }

    @Override
    public String getName() {
        // Builds the display name by passing the first name, last name, email and raw name
        // property to CoreStringUtil.getFullName, instead of using the superclass getName.
        return CoreStringUtil.getFullName(getFirstName(), getLastName(), getEmail(), super.getProperty("name"));
    }
}
