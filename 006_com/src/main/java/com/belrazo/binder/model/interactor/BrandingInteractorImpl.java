/*
 * Answers branding questions for the signed-in user's organization by reading properties from the
 * binder SDK, which is obtained once at construction. The cover path, watermark path and
 * has-branding flag are looked up by the org id from the profile interactor singleton. They come
 * back null or false when there is no profile or no org id. Tag lookups instead parse the user's
 * org_tags property as JSON through getOrgTags, and fall back to the caller's default for any tag
 * that is absent.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandingInteractorImpl implements BrandingInteractor {
    private static final Logger logger = LoggerFactory.getLogger(BrandingInteractorImpl.class);
    private final MxBinderSdk mBinderSdk;

    public BrandingInteractorImpl() {
        // The SDK reference is fixed here, and every property read below goes through it.
        mBinderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public int getTagValue(String name, int defValue) {
        int value = defValue;

        JSONObject json = getOrgTags();
        if (json != null) {
            // optInt yields defValue when the tag is absent or cannot be read as a number, so
            // callers get a usable int instead of an exception.
            value = json.optInt(name, defValue);
        }

        return value;
    }

    @Override
    public String getBrandingBinderCoverPath() {
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        if (myProfileInteractor == null) {
            return null;
        }

        String orgId = myProfileInteractor.getOrgId();
        if (StringUtils.isEmpty(orgId)) {
            return null;
        }

        return mBinderSdk.getPropertyStringValue(orgId, "", "branding_binder_cover_path");
    }

    @Override
    public String getBrandingClipWaterMarkPath() {
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        if (myProfileInteractor == null) {
            return null;
        }

        String orgId = myProfileInteractor.getOrgId();
        if (StringUtils.isEmpty(orgId)) {
            return null;
        }

        return mBinderSdk.getPropertyStringValue(orgId, "", "branding_record_water_mark_path");
    }

    @Override
    public String getTagValue(String name, String defValue) {
        String value = defValue;

        JSONObject json = getOrgTags();
        if (json != null) {
            value = json.optString(name, defValue);
        }

        return value;
    }

    @Override
    public boolean hasBranding() {
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        if (myProfileInteractor == null) {
            return false;
        }

        String orgId = myProfileInteractor.getOrgId();
        if (StringUtils.isEmpty(orgId)) {
            return false;
        }

        return mBinderSdk.getPropertyBoolValue(orgId, "", "org_has_branding");
    }

    /**
     * Reads the current user's org tags property, stored as a JSON string.
     * @return org tags JSON, or an empty object if missing or malformed
     */
    private JSONObject getOrgTags() {
        if (mBinderSdk == null) {
            return new JSONObject();
        }

        // Tags are keyed by the user id, not by the org id that the other branding reads use.
        String result = mBinderSdk.getPropertyStringValue(mBinderSdk.getUserId(), "", "org_tags");
        logger.debug("getOrgTags(), json={}", result);
        if (TextUtils.isEmpty(result)) {
            return new JSONObject();
        }

        // Malformed JSON is printed as a stack trace and swallowed, so tag lookups fall back to
        // their defaults rather than throwing.
        try {
            return new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
