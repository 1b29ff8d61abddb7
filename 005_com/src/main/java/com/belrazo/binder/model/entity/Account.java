/*
 * Models a signed-in account in two parts: identity and profile values read from EntityBase
 * properties, and the organization's branding, support and timeout settings taken from a
 * GroupObject that is created on first use. Several identity fields are cached in atomic holders
 * on their first non-empty read, so later property changes are not seen once a value is stored.
 * Two asynchronous requests, QUERY_ACCOUNT_STATUS and READ_ORG_BY_ACCOUNT, report through an
 * optional Interactor.Callback. A successful group read also fills the cached domain, brand name
 * and support email.
 */
package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class Account extends EntityBase {

    /**
     * Each AtomicReference cache starts null and is filled by its getter; if the property is empty
     * the cache stays empty, so the getter reads the property again on the next call.
     */
    private AtomicReference<String> userId = new AtomicReference<>(null);

    private AtomicReference<String> orgId = new AtomicReference<>(null);

    private AtomicReference<String> domain = new AtomicReference<>(null);

    private String brandName;

    private AtomicReference<String> supportEmail = new AtomicReference<>(null);

    /**
     * A value of -1 marks the int and long caches as unread, and their getters reload while the
     * stored value is negative.
     */
    private AtomicInteger userType = new AtomicInteger(-1);

    private AtomicReference<String> uniqueId = new AtomicReference<>(null);

    private AtomicReference<GroupObject> groupObject = new AtomicReference<>(null);

    private final AtomicLong createTime = new AtomicLong(-1);

    public static enum State {
        LOGGED_IN,
        LOGGED_OUT,
    };


    public Account(String objectId) {
        super(objectId);
    }

    /**
     * Builds the GroupObject once, using the org id current at that moment; later getters reuse it
     * even if the org_id property changes.
     */
    private void ensureGroupObject() {
        if (groupObject.get() == null) {
            groupObject.set(new GroupObject(mBinderSdk, getOrgId()));
        }
    }

    /**
     * Email comes first; the phone number is used only when the email is null or empty.
     */
    public String getLoginId() {
        String loginId = getEmail();
        if (TextUtils.isEmpty(loginId)) {
            loginId = getPhoneNumber();
        }
        return loginId;
    }

    public String getUserId() {
        if (TextUtils.isEmpty(userId.get())) {
            userId.set(getProperty("user_id"));
        }
        return userId.get();
    }

    public String getOrgId() {
        if (TextUtils.isEmpty(orgId.get())) {
            orgId.set(getProperty("org_id"));
        }
        return orgId.get();
    }

    public String getDomain() {
        if (TextUtils.isEmpty(domain.get())) {
            domain.set(getProperty("domain"));
        }
        return domain.get();
    }

    public long getCreateTime() {
        if (createTime.get() < 0) {
            createTime.set(getPropertyLongValue("created_time"));
        }
        return createTime.get();
    }

    /**
     * Creates a new formatter on each call, using the default locale and time zone, and treats the
     * getCreateTime value as milliseconds since the epoch.
     */
    public String getFormatCreateTime() {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date d = new Date();
        d.setTime(getCreateTime());
        return sf.format(d);
    }

    public int getUserType() {
        if (userType.get() < 0) {
            userType.set(getPropertyIntValue("user_type"));
        }
        return userType.get();
    }

    /**
     * External and internal each match one specific user_type constant, so any other stored type
     * makes both checks return false.
     */
    public boolean isExternalUser() {
        return getUserType() == Constants.MEP_USER_TYPE.LOCAL;
    }

    public boolean isInternalUser() {
        return getUserType() == Constants.MEP_USER_TYPE.NORMAL;
    }

    public String getEmail() {
        return getProperty("email");
    }

    public String getPhoneNumber() {
        return getProperty("phone_number");
    }

    public String getUniqueId() {
        if (TextUtils.isEmpty(uniqueId.get())) {
            uniqueId.set(getProperty("unique_id"));
        }
        return uniqueId.get();
    }

    public String getFirstName() {
        return getProperty("first_name");
    }

    public String getLastName() {
        return getProperty("last_name");
    }

    public String getName() {
        return getProperty("name");
    }

    /** Brand name of the account's group, falling back to the group name. */
    @Nullable
    public String getBrandName() {
        // Unlike the other group getters, the brand name is cached on this Account once the group
        // returns a non-empty value.
        ensureGroupObject();
        if (TextUtils.isEmpty(brandName)) {
            this.brandName = groupObject.get().getBrandNameOrName();
        }
        return this.brandName;
    }

    /** Brand color of company */
    public int getBrandingColor() {
        ensureGroupObject();
        return groupObject.get().getBrandingColor();
    }

    /** Branding color for dark theme. */
    public int getBrandingColorDark() {
        ensureGroupObject();
        return groupObject.get().getBrandingColorDark();
    }

    /** Company name initials of current modeled account */
    public String getInitials() {
        ensureGroupObject();
        return CoreStringUtil.getGroupInitials(groupObject.get());
    }

    public boolean isPrivacyPushEnabled() {
        ensureGroupObject();
        return groupObject.get().enablePrivacyPush();
    }

    @NonNull
    public GroupObject getGroupObject() {
        ensureGroupObject();
        return groupObject.get();
    }

    /** Company logo of current modeled account */
    @Nullable
    public String getBrandLogoUrl() {
        ensureGroupObject();
        String domain = getDomain();
        String mainColorSquareLogo = groupObject.get().getMainColorSquareLogo();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(mainColorSquareLogo)) {
            return String.format("https://%s/%s", domain, mainColorSquareLogo);
        }
        return null;
    }

    public String getColorRectLogoUrl() {
        ensureGroupObject();
        String domain = getDomain();
        String mainColorRectLogo = groupObject.get().getMainColorRectLogo();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(mainColorRectLogo)) {
            // A path that already starts with a slash is appended directly so the URL does not get
            // a doubled separator; any other path gets a slash added.
            if(mainColorRectLogo.startsWith("/")) {
                return String.format("https://%s%s", domain, mainColorRectLogo);
            } else {
                return String.format("https://%s/%s", domain, mainColorRectLogo);
            }
        }
        return null;
    }

    public String getWhiteRectLogoUrl() {
        ensureGroupObject();
        String domain = getDomain();
        String mainWhiteRectLogo = groupObject.get().getMainWhiteRectLogo();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(mainWhiteRectLogo)) {
            return String.format("https://%s/%s", domain, mainWhiteRectLogo);
        }
        return null;
    }

    /** Contact email address of current modeled account */
    public @Nullable
    String getSupportEmail() {
        ensureGroupObject();
        // The support email is cached once the group returns a non-empty value; until then the
        // group is asked again on each call.
        if (TextUtils.isEmpty(supportEmail.get())) {
            supportEmail.set(groupObject.get().getGroupSupportEmail());
        }
        return supportEmail.get();
    }

    /* Session timeout interval. For external users the group's client session timeout interval
     * is used if it is non-zero; otherwise the group's session timeout interval is returned.
     */
    public long getSessionTimeoutInterval() {
        ensureGroupObject();
        long global = 0;
        // Users who are not external skip the client value entirely, so they always get the
        // group's session timeout interval.
        if(isExternalUser()) {
            global = groupObject.get().getClientSessionTimeoutInterval();
        }
        if(global == 0) {
            global = groupObject.get().getSessionTimeoutInterval();
        }
        return global;
    }

    /**
     * Two accounts are equal only when EntityBase equality holds and their domains match; hashCode
     * mixes in the same domain so that equal accounts hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Account account = (Account) o;
        return Objects.equals(getDomain(), account.getDomain());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getDomain());
    }

    /**
     * Returns false when there is no current user; otherwise it compares user ids as text, so two
     * null ids also count as a match.
     */
    public boolean isMyself() {
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        return me != null && TextUtils.equals(me.getUserId(), getUserId());
    }

    @Nullable
    public State getState() {
        // The status text must match a State constant name exactly; Enum.valueOf throws
        // IllegalArgumentException for any other non-empty value.
        String state = getProperty("status");
        return (TextUtils.isEmpty(state)) ? null : State.valueOf(state);
    }

    public int getBadgeNumber() {
        return getPropertyIntValue("badge_num");
    }

    /**
     * Sends the request through this entity's own mBinderSdk, while readGroupObject uses the
     * shared instance from SdkFactory.
     */
    public void queryStatus(final Interactor.Callback<Void> callback) {
        Log.d("AccountEntity", "queryStatus: ");
        JsonRequest req = new JsonRequest("QUERY_ACCOUNT_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("account_id", getObjectId());
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String reqId) {
                handleQueryStatusResponse(rsp, callback);
            }
        });
    }

    public void readGroupObject(final Interactor.Callback<Void> callback) {
        Log.d("AccountEntity", "readGroupObject: ");
        JsonRequest req = new JsonRequest("READ_ORG_BY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("account_id", getObjectId());
        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String reqId) {
                handleReadGroupResponse(rsp, callback);
            }
        });
    }

    /**
     * The callback may be null; on failure the response's error code and description are passed
     * through unchanged.
     */
    private void handleQueryStatusResponse(JsonResponse rsp, Interactor.Callback<Void> callback) {
        if (rsp.isRequestSuccess()) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
            }
        }
    }

    private void handleReadGroupResponse(JsonResponse rsp, Interactor.Callback<Void> callback) {
        if (rsp.isRequestSuccess()) {
            ensureGroupObject();
            //parse tags
            Log.d("AccountEntity", "parseAccountOrg: tags={}", new Object[]{groupObject.get().getTags()});
            // warm up the cached values
            getDomain();
            getBrandName();
            getSupportEmail();
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
            }
        }
    }

    @Override
    public String toString() {
        // Reports only the ids and the formatted create time, and reads created_time if it has not
        // been cached yet.
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(mId).append('\'');
        sb.append(", mObjectId='").append(mObjectId).append('\'');
        sb.append(", createTime='").append(getFormatCreateTime()).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Plain holder of login inputs; toString prints only the domain, email and phone number and
     * leaves out the password, verification code, access token and device id.
     */
    public static class AccountInfo {
        public String domain;
        public String email;
        public String pass;
        public String phoneNumber;
        public String verificationCodeType;
        public String verificationCode;
        public boolean rememberDevice;
        public String accessToken;
        public String deviceId;

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("AccountInfo{");
            sb.append("domain='").append(domain).append('\'');
            sb.append(", email='").append(email).append('\'');
            sb.append(", phoneNumber='").append(phoneNumber).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
