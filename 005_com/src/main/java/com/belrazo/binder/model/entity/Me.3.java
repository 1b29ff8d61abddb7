package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Current user. The picture downloads are guarded so that each size has at most one request in
 * flight.
 */
public class Me extends UserObject {

    private String picture2xRequestId;
    private String picture4xRequestId;

    public Me() {
        super();
    }

    public Me(String objId, String itemId) {
        super(objId, itemId);
    }

    @Override
    public String getOrgName() {
        return super.getProperty("org_name");
    }

    @Override
    public String getUserId() {
        return super.getProperty("user_id");
    }

    @Override
    public String getUniqueId() {
        return super.getProperty("unique_id");
    }

    @Override
    public String getName() {
        return CoreStringUtil.getFullName(getFirstName(), getLastName(), getEmail(), super.getProperty("name"));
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

    /**
     * While picture2xRequestId is set, further calls are ignored and their listener is never
     * registered.
     */
    @Override
    public void downloadPicture2x(final OnDownloadListener listener) {
        if (StringUtils.isEmpty(picture2xRequestId)) {
            picture2xRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("picture2x", picture2xRequestId, new DownloadAdapter("picture2x", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    // The guard is cleared only when the request is done, not on intermediate
                    // responses.
                    if (response.isRequestDone()) {
                        picture2xRequestId = null;
                    }
                }
            });
        }
    }

    @Override
    public String getPicture4x() {
        return super.getProperty("picture4x");
    }

    /**
     * Same guard as downloadPicture2x, tracked separately, so the two sizes can download in
     * parallel.
     */
    @Override
    public void downloadPicture4x(final OnDownloadListener listener) {
        if (StringUtils.isEmpty(picture4xRequestId)) {
            picture4xRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("picture4x", picture4xRequestId, new DownloadAdapter("picture4x", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        picture4xRequestId = null;
                    }
                }
            });
        }
    }

    @Override
    public int getType() {
        return super.getPropertyIntValue("member_type");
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

    /**
     * Compares the "member_type" value returned by getType().
     */
    public boolean isOrgMember() {
        return getType() == 3;
    }

    public boolean isOrgInvited() {
        return super.getPropertyBoolValue("is_org_invited");
    }

    public int getLevelType() {
        return super.getPropertyIntValue("level_type");
    }

    /**
     * Get the SIP registration status of current user (me).
     *
     * @return boolean
     */
    public boolean isSipRegistered() {
        return super.getPropertyBoolValue("is_sip_registered");
    }

    /**
     * Get the registration message of current user(me.)
     *
     * @return String
     */
    public String getSipRegistrationMessage() {
        return super.getProperty("sip_registration_message");
    }

    /**
     * Get the unread voice mail count for current user.
     *
     * @return int
     */
    public int getUnreadVoiceMailCount() {
        // The long property is narrowed to int, which keeps only its low 32 bits. Counts within
        // int range are unchanged.
        return (int) super.getPropertyLongValue("sip_unread_voice_mail_count");
    }

    /**
     * Check if user has unread voicemail
     *
     * @return boolean, true if SIP voicemail is unread, false otherwise.
     */
    public boolean hasUnreadVoiceMail() {
        return super.getPropertyBoolValue("sip_has_unread_voice_mail");
    }

    // Get the org id for current user(me.)
    @Override
    public String getOrgId() {
        return super.getProperty("org_id");
    }

    // Whether the user is org owner
    public boolean isOrgOwner() {
        return super.getPropertyBoolValue("is_org_owner");
    }

    // does the user have signature
    public boolean hasSignature() {
        return super.getPropertyBoolValue("has_signature");
    }

    // does the user have initials
    public boolean hasInitials() {
        return super.getPropertyBoolValue("has_initials");
    }

    // Get the user signature
    public String getSignature() {
        return super.getProperty("signature");
    }

    // Get the user initials
    public String getInitials() {
        return super.getProperty("initials");
    }

    /**
     * Falls back to "belrazo-business-single" when the property is null or empty.
     */
    public String getOrgType() {
        final String orgType = super.getProperty("org_type");
        if (StringUtils.isNotEmpty(orgType)) {
            return orgType;
        } else {
            return "belrazo-business-single";
        }
    }

    public String getSIPConfiguration() {
        return super.getProperty("sip_configuration");
    }

    // Get the user token
    public String getUserToken() {
        return super.getProperty("current_user_token");
    }

    // Get whether current org has portal
    public boolean hasPortal() {
        final String orgId = getOrgId();
        if (StringUtils.isEmpty(orgId)) {
            return false;
        } else {
            return mBinderSdk.getPropertyBoolValue(orgId, "", "has_app_portal");
        }
    }

    // Get whether current org has subscription
    public boolean hasSubscription() {
        final String orgId = getOrgId();
        if (StringUtils.isEmpty(orgId)) {
            return false;
        } else {
            return mBinderSdk.getPropertyBoolValue(orgId, "", "has_app_subscription");
        }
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

    /**
     * Builds a new list on every call. A null "teams" property gives an empty list.
     */
    public List<UserTeam> getTeams() {
        final List<UserTeam> teams = new ArrayList<>();
        final List<String> ids = super.getPropertyStringArrayValue("teams");
        if (ids != null) {
            for (String id : ids) {
                UserTeam team = new UserTeam();
                team.setId(id);
                // Team objects are keyed by the SDK's current user id, not by this object's id.
                team.setObjectId(mBinderSdk.getUserId());
                teams.add(team);
            }
        }
        return teams;
    }
}
