/*
 * Wraps one user entity's server-side properties, read through the EntityBase property getters,
 * and builds display values on top of them: a combined name, a subtitle, and an organization id
 * and name that come from the signed-in profile when the entity is the current user. Some values
 * are read once and cached in fields: type, login type, user type, user id, myself, social and
 * created time. The rest are read again on every call. Avatar and picture downloads go out as
 * requests through the shared SDK and report to an OnDownloadListener through a DownloadAdapter.
 * Sign-field colors, initials, anonymous data, role and presence are never read from properties;
 * they hold only what callers set.
 */
package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class UserObject extends EntityBase {

    /**
     * This field and the four after it hold caller-supplied values only; no property read in this
     * class ever fills them.
     */
    private boolean anonymousUser;
    private int signFieldColor;
    private int signFieldHandlerColor;
    private String initials;
    private String anonymousEmail;
    /**
     * -1 marks "not yet read"; getUserType refills it from user_type while it is negative.
     */
    private int userType = -1;
    /**
     * Boxed so that null can mean "not yet read"; once set, isSocial never reads has_social again.
     */
    private Boolean social;
    private Boolean myself;
    /**
     * Kept by getUserId once it is non-empty; an empty or null value is looked up again on the
     * next call.
     */
    private String userId;
    /**
     * -1 marks "not yet read" for getLoginType, which reads the same user_type property as
     * getUserType but caches it separately.
     */
    private int loginType = -1;
    /**
     * -1 marks "not yet read" for getType, which reads member_type.
     */
    private int type = -1;
    /**
     * Filled only by setUserRole.
     */
    private UserRole userRole;
    /**
     * Null until getCreatedTime first reads created_time; nothing in this class resets it.
     */
    private Long createdTime;
    /**
     * Non-null while an initials-avatar request started by downloadNameInitialsAvatar is pending;
     * while it is set, further requests are not sent.
     */
    private String avatarRequestId;
    /**
     * -1 until setPresenceStatus is called; never derived from properties.
     */
    private int presenceStatus = -1;
    private PresenceInteractor.PresenceData presenceData;

    public UserObject() {
        super();
    }

    public UserObject(String id, String objectId) {
        super(id, objectId);
    }

    /**
     * Null-safe: a user counts as registered only when it has a non-empty user_id; calling
     * getUserId also caches that id as a side effect.
     */
    public static boolean isRegistered(UserObject user) {
        return user != null && !TextUtils.isEmpty(user.getUserId());
    }

    /**
     * Falls back in order when both first and last name are empty: raw name, then email, then an
     * empty string. When only one name part is present, that part is used on its own. When both
     * are present they are joined: first "Ann" and last "Lee" give "Ann Lee". If
     * CoreStringUtil.isChinese is true for the first character of the last name, the order is last
     * then first with no space, so last L and first F give "LF".
     */
    private String buildName() {
        String first = this.getFirstName();
        String last = this.getLastName();
        if (TextUtils.isEmpty(first) && TextUtils.isEmpty(last)) {
            // try to get name
            last = getRawName();
            // The raw name is tested with isEmpty, but the email only for null, so an empty email
            // gives an empty name.
            if (TextUtils.isEmpty(last)) {
                last = getEmail();
                if (last == null) {
                    last = "";
                }
            }
            return last.trim(); //if user's first/last name are empty then return display name
        } else if (TextUtils.isEmpty(first)) {
            return last.trim();
        }
        else if (TextUtils.isEmpty(last)) {
            return first.trim();
        }
        // In this branch last is non-empty, so charAt(0) always has a character to read; trim
        // removes only outer spaces of the joined result.
        return (CoreStringUtil.isChinese(last.charAt(0)) ? last + first : first + " " + last).trim();
    }

    public int getType() {
        // The field is refilled only while it holds -1, so a stored member_type of -1 is read
        // again on every call.
        if (type == -1) {
            type = super.getPropertyIntValue("member_type");
        }
        return type;
    }

    public int getLoginType() {
        if (loginType == -1) {
            loginType = super.getPropertyIntValue("user_type");
        }
        return loginType;
    }

    public String getFirstName() {
        return super.getProperty("first_name");
    }

    public String getLastName() {
        return super.getProperty("last_name");
    }

    public String getName() {
        return buildName();
    }

    public String getRawName() {
        return getProperty("name");
    }

    public String getPhoneNum() {
        return super.getProperty("phone_number");
    }

    public String getDisplayPhoneNum() {
        return super.getProperty("display_phone_number");
    }

    public String getWorkPhoneNum() {
        return super.getProperty("work_phone_number");
    }

    public String getExtPhoneNum() { return super.getProperty("extension_phone_number"); }

    public String getJobTitle() {
        return super.getProperty("title");
    }

    /**
     * The line shown under the user's name in member lists: the job title, else the email.
     */
    public String getSubtitle() {
        String jobTitle = getJobTitle();
        return TextUtils.isEmpty(jobTitle) ? getEmail() : jobTitle;
    }

    public String getEmail() {
        return super.getProperty("email");
    }

    public String getDisplayEmail() {
        return super.getProperty("display_email");
    }

    public String getFacebookId() {
        return super.getProperty("facebook_id");
    }

    public String getTimezone() {
        return super.getProperty("timezone");
    }

    public String getDivision() { return super.getProperty("division");}

    public String getDepartment() { return super.getProperty("department");}

    public String getUserId() {
        // The first non-empty user_id is kept for the object's life; nothing in this class clears
        // the field.
        if (TextUtils.isEmpty(userId)) {
            userId = getProperty("user_id");
        }
        return userId;
    }

    public String getUniqueId() {
        return super.getProperty("unique_id");
    }

    public String getOrgId() {
        // For the current user the org id comes from the signed-in profile rather than from this
        // entity's user_group_id.
        return isMyself() ? MyProfileInteractorImpl.getInstance().getOrgId() : super.getProperty("user_group_id");
    }

    public List<String> getUnits() {
        return super.getPropertyStringArrayValue("user_all_units");
    }

    /**
     * Resolution order: a non-empty OrgConfig_BrandName branding tag wins for every user.
     * Otherwise the profile's org name is used when this is the current user or when this user
     * shares the profile's org id. Otherwise the entity's own user_group_name is returned.
     */
    public String getOrgName() {
        // A new branding interactor is created for each call and cleaned up right after the single
        // tag read.
        BrandingInteractorImpl brandingInteractor = new BrandingInteractorImpl();
        String brandName = brandingInteractor.getTagValue("OrgConfig_BrandName", null);
        brandingInteractor.cleanup();
        if (!TextUtils.isEmpty(brandName)) {
            return brandName;
        }
        // isMyself short-circuits the check, so for the current user getOrgId is not consulted
        // here.
        return isMyself() || (getOrgId() != null && getOrgId().equals(MyProfileInteractorImpl.getInstance().getOrgId())) ?
                MyProfileInteractorImpl.getInstance().getOrgName() :
                super.getProperty("user_group_name");

    }

    public boolean isDisabled() {
        return super.getPropertyBoolValue("is_disabled");
    }

    public boolean isEmailVerified() {
        return super.getPropertyBoolValue("is_email_verified");
    }

    public boolean isOnline() {
        return false;
    }

    public boolean isMyself() {
        // Read once; after that the cached Boolean is returned even if is_myself changes.
        if (myself == null) {
            myself = super.getPropertyBoolValue("is_myself");
        }
        return myself;
    }

    public boolean isBelrazoUser() {
        return super.getPropertyBoolValue("is_belrazo_user");
    }

    public String getPicture() {
        return super.getProperty("picture");
    }

    /**
     * Sends a GET_DEFAULT_AVATAR request for the given initials, using a random request id and
     * addressed to the SDK's current user id. The listener's onComplete appends the returned data
     * to sb, which is final so that the anonymous listener can write to it.
     */
    public String getNameInitialsAvatar(@NonNull String initials) {
        final StringBuilder sb = new StringBuilder();
        JsonRequest request = new JsonRequest("GET_DEFAULT_AVATAR");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mBinderSdk.getUserId());
        request.addDataItem("initials", initials);
        OnDownloadListener listener = new OnDownloadListener() {

            @Override
            public void onProgressUpdate(String itemId, long bytesRead, long contentLength) {
            }

            @Override
            public void onComplete(String itemId, String data) {
                sb.append(data);
            }

            @Override
            public void onError(String itemId, int errCode, String errDesc) {
            }
        };
        // send request
        mBinderSdk.sendRequest(request, new DownloadAdapter("default_avatar", listener));
        return sb.toString();
    }

    /**
     * Keeps at most one initials-avatar request in flight. While avatarRequestId is set, the
     * method returns at once, sending nothing and never calling the listener. The id is cleared
     * only when a response reports the request done.
     */
    public void downloadNameInitialsAvatar(@NonNull String initials, @Nullable OnDownloadListener listener) {
        if (!TextUtils.isEmpty(avatarRequestId)) {
            return;
        }
        JsonRequest request = new JsonRequest("GET_DEFAULT_AVATAR");
        avatarRequestId = UUID.randomUUID().toString();
        request.setRequestId(avatarRequestId);
        request.setObjectId(mBinderSdk.getUserId());
        request.addDataItem("initials", initials);
        // send request
        mBinderSdk.sendRequest(request, new DownloadAdapter("default_avatar", listener) {
            @Override
            public void onResponse(JsonResponse response, String itemId) {
                // The adapter handles the response first; only then is the in-flight guard
                // cleared.
                super.onResponse(response, itemId);
                if (response.isRequestDone()) {
                    avatarRequestId = null;
                }
            }
        });
    }

    /**
     * Requests the picture property asynchronously under a fresh random request id, passing
     * responses to a DownloadAdapter tagged "picture" that wraps the listener.
     */
    public void downloadPicture(OnDownloadListener listener) {
        super.getPropertyValueAsync("picture",
                UUID.randomUUID().toString(),
                new DownloadAdapter("picture",
                        listener) {
                    @Override
                    public void onResponse(JsonResponse response, String itemId) {
                        super.onResponse(response, itemId);
                        response.isRequestDone();
                    }
                }
        );
    }

    public String getPicture2x() {
        return super.getProperty("picture2x");
    }

    /**
     * Same flow as downloadPicture, for the picture2x property and tag.
     */
    public void downloadPicture2x(OnDownloadListener listener) {
        super.getPropertyValueAsync("picture2x",
                UUID.randomUUID().toString(),
                new DownloadAdapter("picture2x",
                        listener) {
                    @Override
                    public void onResponse(JsonResponse response, String itemId) {
                        super.onResponse(response, itemId);
                        response.isRequestDone();
                    }
                }
        );
    }

    public String getPicture4x() {
        return super.getProperty("picture4x");
    }

    /**
     * Same flow as downloadPicture, for the picture4x property and tag.
     */
    public void downloadPicture4x(OnDownloadListener listener) {
        super.getPropertyValueAsync("picture4x",
                UUID.randomUUID().toString(),
                new DownloadAdapter("picture4x",
                        listener) {
                    @Override
                    public void onResponse(JsonResponse response, String itemId) {
                        super.onResponse(response, itemId);
                        response.isRequestDone();
                    }
                }
        );
    }

    @Override
    public String toString() {
        return "EntityBase{" +
                "mId='" + mId + '\'' +
                ", mObjectId='" + mObjectId + '\'' +
                '}';
    }

    /**
     * Two users are equal only when they have the same concrete class, EntityBase.equals holds,
     * and the user ids match, with two nulls counting as a match. Comparing may cache the user ids
     * of both objects.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        UserObject user = (UserObject) o;
        return Objects.equals(getUserId(), user.getUserId());
    }

    /**
     * Combines the same two parts that equals compares, so equal users give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getUserId());
    }

    public long getCreatedTime() {
        if (createdTime == null) {
            createdTime = super.getPropertyLongValue("created_time");
        }
        // Unboxing the cached Long; the value is read from created_time only on the first call.
        return createdTime;
    }

    public int getSignFieldColor() {
        return signFieldColor;
    }

    public void setSignFieldColor(int color) {
        this.signFieldColor = color;
    }

    public int getSignFieldHandlerColor() {
        return signFieldHandlerColor;
    }

    public void setSignFieldHandlerColor(int color) {
        this.signFieldHandlerColor = color;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public String getAnonymousEmail() {
        return anonymousEmail;
    }

    public void setAnonymousEmail(String email) {
        this.anonymousEmail = email;
    }

    public boolean isAnonymousUser() {
        return anonymousUser;
    }

    public void setAnonymousUser(boolean anonymousUser) {
        this.anonymousUser = anonymousUser;
    }

    /**
     * Unlike the cached fields, the picture sequence values are read from properties on every
     * call.
     */
    public long getPictureSequence() {
        return super.getPropertyLongValue("picture_sequence");
    }

    public long getPicture2xSequence() {
        return super.getPropertyLongValue("picture2x_sequence");
    }

    public long getPicture4xSequence() {
        return super.getPropertyLongValue("picture4x_sequence");
    }

    public boolean hasPicture() {
        return getPropertyBoolValue("has_picture");
    }

    /**
     * For getting user type(external user, service user)
     *
     * @return the user type.
     */
    public int getUserType() {
        // Negative means "not yet read", so a stored negative user_type is read again on each
        // call.
        if (userType < 0) {
            userType = getPropertyIntValue("user_type");
        }
        return userType;

    }

    /**
     * For checking if user type is external user or not
     *
     * @return true, if user is external user, otherwise false
     */
    public boolean isExternalUser() {
        return (getUserType() == Constants.MEP_USER_TYPE.LOCAL);
    }

    /**
     * For checking if user type is service user or not
     *
     * @return true, if user is service user, otherwise false
     */
    public boolean isServiceUser() {
        return (getUserType() == Constants.MEP_USER_TYPE.SERVICE);
    }

    public boolean isInternalUser() {
        return getUserType() == Constants.MEP_USER_TYPE.NORMAL;
    }

    /**
     * Presence status and data are only set from outside; this class never derives them from
     * properties.
     */
    public void setPresenceStatus(int status) {
        this.presenceStatus = status;
    }

    public void setPresenceData(PresenceInteractor.PresenceData presenceData) {
        this.presenceData = presenceData;
    }

    public PresenceInteractor.PresenceData getPresenceData() {
        return presenceData;
    }

    public int getPresenceStatus() {
        return presenceStatus;
    }

    public String getDisplayId() {
        return getProperty("display_id");
    }

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public boolean isSocial() {
        // Read from has_social once, then served from the cached Boolean.
        if (social == null) {
            social = super.getPropertyBoolValue("has_social");
        }
        return social;
    }

    public boolean isDeletedUser() {
        return false;
    }

    public boolean isOrgAdmin() {
        return super.getPropertyBoolValue("is_org_admin");
    }

    public long getActionItemAccessTime() {
        return getPropertyLongValue("action_accessed_time");
    }

    public boolean enableDigestEmail() {
        return super.getPropertyBoolValue("enable_digest_email");
    }

    public boolean isBot() {
        // Uses the cached login type, which comes from the user_type property.
        return getLoginType() == Constants.UserType.USER_TYPE_BOT;
    }

    public String getTeamId() {
        return super.getProperty("group_id");
    }

    public long getRevision() {
        return super.getPropertyLongValue("revision");
    }

    public UserRole getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRole userRole) {
        this.userRole = userRole;
    }
}
