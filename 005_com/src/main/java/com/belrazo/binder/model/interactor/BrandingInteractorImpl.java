/*
 * Reads an organization's branding settings: logo, binder cover and watermark paths come from the
 * SDK property store keyed by the current org id, while numeric and string tags come from the
 * profile's org tag object. Each getter reads a stored value synchronously, and each download
 * method sends a RETRIEVE_PROPERTY request through getPropertyValueAsync with a fresh random
 * request id, handing the reply to a DownloadAdapter built with the same property key. The org id
 * is looked up from the profile on every call, while the tag object is cached until cleanup clears
 * it.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public class BrandingInteractorImpl implements BrandingInteractor {
    private static final String TAG = "BrandingInteractorImpl";
    /**
     * Taken from the factory once when the object is built; getTags and getPropertyValueAsync fall
     * back to an empty object or to sending nothing when it is null.
     */
    private final MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Org tags cached by getTags after the first read from the profile; null means not yet loaded,
     * and cleanup resets it so the next read fetches again.
     */
    private JSONObject orgTags;

    @Override
    public boolean hasBranding() {
        return true;
    }

    /**
     * Returns the cached org tags, loading them from the profile interactor on first use. With no
     * SDK a fresh empty object is returned and nothing is cached; if there is no profile
     * interactor the result can be null, which both getTagValue overloads allow for.
     */
    private JSONObject getTags() {
        if (binderSdk == null) {
            return new JSONObject();
        }

        if (orgTags == null) {
            MyProfileInteractor vpi = MyProfileInteractorImpl.getInstance();
            if (vpi != null) {
                orgTags = vpi.getOrgTags();
            }
        }

        return orgTags;
    }

    /**
     * Org id of the current profile, or null when there is no profile interactor instance; the
     * logo flag, getMainLogoPath and the download methods skip the SDK when it is null or empty.
     */
    private String getOrgId() {
        MyProfileInteractor vpi = MyProfileInteractorImpl.getInstance();
        if (vpi != null) {
            return vpi.getOrgId();
        }
        return null;
    }

    @Override
    public boolean isHideBelrazoLogo() {
        String orgId = getOrgId();
        // The SDK is asked only when an org id exists; with no org the result is false.
        return !StringUtils.isEmpty(orgId) && binderSdk.getPropertyBoolValue(orgId, "", "org_is_hide_belrazo_logo");
    }

    @Override
    public int getTagValue(String tag, int defaultValue) {
        int value = defaultValue;
        JSONObject jTags = getTags();
        if (jTags != null) {
            value = jTags.optInt(tag, defaultValue);
        }
        return value;
    }

    @Override
    public String getTagValue(String tag, String defalutValue) {
        String value = defalutValue;
        JSONObject jTags = getTags();
        if (jTags != null) {
            value = jTags.optString(tag, defalutValue);
        }
        return value;
    }

    @Override
    public String getMainLogoPath() {
        return getMainLogoPath("branding_main_logo_path");
    }

    @Override
    public String getBrandingBinderCoverPath() {
        // Reads the stored cover path synchronously; getDefaultBrandingCoverPath asks the server
        // for the same property instead.
        return binderSdk.getPropertyStringValue(getOrgId(), "", "branding_binder_cover_path");
    }

    @Override
    public String getBrandingClipWaterMarkPath() {
        return binderSdk.getPropertyStringValue(getOrgId(), "", "branding_record_water_mark_path");
    }

    @Override
    public void downloadBrandingClipWaterMarkPath(final EntityBase.OnDownloadListener onDownloadListener) {
        // The request id is made before the org check so the error callback can report it too.
        String requestId = UUID.randomUUID().toString();
        String orgId = getOrgId();
        if (!StringUtils.isEmpty(orgId)) {
            getPropertyValueAsync("branding_record_water_mark_path", requestId, orgId, new DownloadAdapter("branding_record_water_mark_path", onDownloadListener) {
                @Override
                public void onResponse(JsonResponse response, String reqId) {
                    super.onResponse(response, reqId);
                    response.isRequestDone();
                }
            });
        } else {
            if (onDownloadListener != null) {
                // Without an org the listener gets error code 500 at once and no request is sent.
                onDownloadListener.onError(requestId, 500, "download failed");
            }
        }
    }

    @Override
    public void getDefaultBrandingCoverPath(final EntityBase.OnDownloadListener onDownloadListener) {
        String requestId = UUID.randomUUID().toString();
        String orgId = getOrgId();
        if (!StringUtils.isEmpty(orgId)) {
            getPropertyValueAsync("branding_binder_cover_path", requestId, orgId, new DownloadAdapter("branding_binder_cover_path", onDownloadListener) {
                @Override
                public void onResponse(JsonResponse response, String reqId) {
                    super.onResponse(response, reqId);
                    response.isRequestDone();
                }
            });
        } else {
            if (onDownloadListener != null) {
                // Unlike the watermark download, a missing org is reported as completion with an
                // empty path rather than as an error.
                onDownloadListener.onComplete(requestId, "");
            }
        }
    }

    /**
     * Builds one RETRIEVE_PROPERTY request for a single property key on the given org object and
     * sends it under the caller's request id. Progress reporting is turned on only when there is a
     * listener to receive it; with no SDK nothing is sent and the listener is never called.
     */
    protected void getPropertyValueAsync(String key, String requestId, String orgId, MxBinderSdk.OnResponseListener onResponseListener) {
        if (binderSdk == null) {
            return;
        }

        JsonRequest jr = new JsonRequest("RETRIEVE_PROPERTY");
        jr.setRequestId(requestId);
        jr.setObjectId(orgId);
        jr.addDataItem("properties", Arrays.asList(key));
        if (onResponseListener != null) {
            jr.setReportProgress(true);
        }
        binderSdk.sendRequest(jr, onResponseListener);
    }

    @Override
    public void downloadMainLogo(final EntityBase.OnDownloadListener onDownloadListener) {
        downloadMainLogo("branding_main_logo_path", onDownloadListener);
    }

    @Override
    public String getWhiteSquareMainLogo() {
        return getMainLogoPath("branding_main_white_square_logo_path");
    }

    @Override
    public void downloadWhiteSquareMainLogo(final EntityBase.OnDownloadListener onDownloadListener) {
        downloadMainLogo("branding_main_white_square_logo_path", onDownloadListener);
    }

    @Override
    public String getWhiteRectMainLogo() {
        return getMainLogoPath("branding_main_white_rectangle_logo_path");
    }

    @Override
    public void downloadWhiteRectMainLogo(final EntityBase.OnDownloadListener onDownloadListener) {
        downloadMainLogo("branding_main_white_rectangle_logo_path", onDownloadListener);
    }

    @Override
    public String getColoredSquareMainLogo() {
        return getMainLogoPath("branding_main_color_square_logo_path");
    }

    @Override
    public void downloadColoredSquareMainLogo(final EntityBase.OnDownloadListener onDownloadListener) {
        downloadMainLogo("branding_main_color_square_logo_path", onDownloadListener);
    }

    @Override
    public String getColoredRectMainLogo() {
        return getMainLogoPath("branding_main_color_rectangle_logo_path");
    }

    @Override
    public void downloadColoredRectMainLogo(final EntityBase.OnDownloadListener onDownloadListener) {
        downloadMainLogo("branding_main_color_rectangle_logo_path", onDownloadListener);
    }

    @Override
    public String getColorPowerByLogo() {
        return getMainLogoPath("branding_color_powerby_logo_path");
    }

    @Override
    public void downloadColorPowerByLogo(final EntityBase.OnDownloadListener onDownloadListener) {
        downloadMainLogo("branding_color_powerby_logo_path", onDownloadListener);
    }

    @Override
    public String getWhitePowerByLogo() {
        return getMainLogoPath("branding_white_powerby_logo_path");
    }

    @Override
    public void downloadWhitePowerByLogo(final EntityBase.OnDownloadListener onDownloadListener) {
        downloadMainLogo("branding_white_powerby_logo_path", onDownloadListener);
    }

    public String getMainLogoPath(String key) {
        String orgId = getOrgId();

        // Null when there is no org id, otherwise whatever the SDK has stored for the key; each
        // logo getter above passes its own key here.
        String logoPath = TextUtils.isEmpty(orgId) ? null : binderSdk.getPropertyStringValue(orgId, "", key);
        return logoPath;
    }

    /**
     * Shared by every logo download method above; the adapter gets the same key as the request.
     */
    public void downloadMainLogo(final String key, final EntityBase.OnDownloadListener onDownloadListener) {
        String orgId = getOrgId();
        String requestId = UUID.randomUUID().toString();
        if (!TextUtils.isEmpty(orgId)) {
            getPropertyValueAsync(key, requestId, orgId, new DownloadAdapter(key, onDownloadListener));
        } else {
            // The warning and the error callback, with an empty id and code -1, happen only when a
            // listener was given; otherwise a missing org does nothing.
            if (onDownloadListener != null) {
                Log.w(TAG, "downloadMainLogo: org id is empty!!");
                onDownloadListener.onError("", -1, "");
            }
        }
    }

    @Override
    public void cleanup() {
        // Drops the cached tags so the next getTags call reloads them from the profile.
        this.orgTags = null;
    }
}
