package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.isdk.protocol.JsonResponse;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Current user's entity. The user id and member type are memoized for the lifetime of this object.
 */
public class Me extends UserObject {
    /**
     * Boxed so that null means not read yet. Once set, it is never re-read.
     */
    private Integer cachedType;
    private String cachedUserId;

    public Me() {

    }

    public Me(String objId, String id) {
        super(objId, id);
    }

    @Override
    public String getOrgName() {
        // Get branding's org name if available
        BrandingInteractorImpl interactor = new BrandingInteractorImpl();
        String brandingOrgName = interactor.getTagValue("OrgConfig_BrandName", null);
        interactor.cleanup();

        if (!TextUtils.isEmpty(brandingOrgName)) {
            return brandingOrgName;
        } else {
            return super.getProperty("org_name");
        }
    }

    @Override
    public String getUserId() {
        // Only a non-empty id is kept. An empty or null result is fetched again on the next call.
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
    public void downloadPicture2x(final EntityBase.OnDownloadListener callback) {
        // There is no in-flight guard here, so each call sends a new request with a fresh id.
        super.getPropertyValueAsync("picture2x", UUID.randomUUID().toString(), new DownloadAdapter("picture2x", callback) {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                super.onResponse(response, requestId);
                response.isRequestDone();
            }
        });
    }

    @Override
    public String getPicture4x() {
        return super.getProperty("picture4x");
    }

    @Override
    public void downloadPicture4x(final EntityBase.OnDownloadListener callback) {
        super.getPropertyValueAsync("picture4x", UUID.randomUUID().toString(), new DownloadAdapter("picture4x", callback) {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                super.onResponse(response, requestId);
                response.isRequestDone();
            }
        });
    }

    @Override
    public int getType() {
        // Any value, including 0, is kept after the first read.
        if (cachedType == null) {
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
        // The long property is narrowed to int, so values above Integer.MAX_VALUE wrap.
        return (int) super.getPropertyLongValue("sip_unread_voice_mail_count");
    }

    public boolean hasUnreadVoiceMail() {
        return super.getPropertyBoolValue("sip_has_unread_voice_mail");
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
        String val = super.getProperty("org_type");
        if (StringUtils.isNotEmpty(val))
            return val;

        // Used when org_type is empty or null.
        return "belrazo-business-single";
    }

    public String getSIPConfiguration() {
        return super.getProperty("sip_configuration");
    }

    public String getUserToken() {
        return super.getProperty("current_user_token");
    }

    public boolean hasPortal() {
        // Org flags are read from the org object with an empty item id. Without an org id the
        // result is false.
        String orgId = getOrgId();
        if (StringUtils.isEmpty(orgId))
            return false;

        return mBinderSdk.getPropertyBoolValue(orgId, "", "has_app_portal");
    }

    public boolean enableReadReceipt() {
        String orgId = getOrgId();
        if (StringUtils.isEmpty(orgId)) {
            return false;
        }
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

    /**
     * @return True if enable email notifications to current user, otherwise false.
     */
    public boolean isEmailNotificationsEnabled() {
        return getPropertyBoolValue("enable_notification_emails");
    }

    @NonNull
    public List<UserTeam> getTeams() {
        List<UserTeam> res = new ArrayList<>();
        List<String> teams = super.getPropertyStringArrayValue("teams");

        if (teams != null) {
            for (String teamId : teams) {
                UserTeam team = new UserTeam();
                team.setId(teamId);
                // Teams take the SDK's user id as their object id, not this entity's object id.
                team.setObjectId(this.mBinderSdk.getUserId());
                res.add(team);
            }
        }

        return res;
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
        String data = getProperty("out_of_office_message");
        return PresenceInteractor.MessageData.fromJsonString(data);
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
        int val = getPropertyIntValue("presence_status");
        //Me default status is 666
        if (val == 666) {
            return super.getPresenceStatus();
        }
        return val;
    }

    public long getUserNotificationAccessedTime() {
        return getPropertyLongValue("notification_accessed_time");
    }

    public int getActiveUnreadCount() {
        return getPropertyIntValue("badge_number_active");
    }

    public int getInactiveUnreadCount() {
        return getPropertyIntValue("badge_number_inactive");
    }

    public String getMeetingRequestAvailabilityTime() {
        return super.getProperty("busy_time");
    }
}
