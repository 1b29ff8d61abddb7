/*
 * Answers feature-visibility and branding questions for the UI by combining organization tag
 * values from a BrandingInteractor with local feature flags and SDK customizer settings. Most
 * boolean queries read one numeric tag and treat any non-zero value as true. A few first consult
 * Flaggr or MXUICustomizer, which can override the tag. Logo, cover and watermark paths are
 * delegated to the interactor, either returned directly or through a download listener. Callers
 * share one lazily created instance, and its interactor lives as long as that instance.
 */
package com.belrazo.binder.ui.customization;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BrandingInteractor;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.importer.AddFileManager;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

/**
 * Manages the branding.
 */
public class Branding {
    private static final String TAG = "Branding";

    /**
     * Created on the first getInstance call, using double-checked locking on the class object.
     */
    private static Branding instance = null;

    public static Branding getInstance() {
        if (instance == null) {
            synchronized (Branding.class) {
                if (instance == null) {
                    instance = new Branding();
                    // Touches the binder SDK once, at creation, discarding the return value; later
                    // lookups skip this call.
                    SdkFactory.getBinderSdk();
                }
            }
        }
        return instance;
    }

    private Branding() {
    }

    /**
     * The instance owns one interactor; cleanup delegates to it but does not replace it, so the
     * same interactor keeps serving queries afterwards.
     */
    private BrandingInteractor interactor = new BrandingInteractorImpl();

    /**
     * Bit test against a mask such as getAddFileFeatureMask returns: with mask 5 (binary 101),
     * feature 4 gives true and feature 2 gives false. A feature value spanning several bits is
     * true if any of them is set.
     */
    public static boolean hasAddFileOption(int addFileMask, int feature) {
        return (addFileMask & feature) != 0;
    }

    public boolean hasAppReview() {
        // A customizer setting hides app review whatever the organization tag says.
        if (MXUICustomizer.isAppReviewForceInvisible()) {
            return false;
        }
        // Each numeric tag lookup in this class passes 1 as the second argument; a non-zero result
        // enables the feature and 0 disables it.
        long value = interactor.getTagValue("Show_App_Review", 1);
        return value != 0;
    }

    public boolean hasFeedBack() {
        long value = interactor.getTagValue("Show_Send_Feedback", 1);
        return value != 0;
    }

    public boolean hasBinderOption() {
        long value = interactor.getTagValue("Show_Binder_Options", 1);
        return value != 0;
    }

    public boolean hasBinderEmailAddress() {
        long value = interactor.getTagValue("Show_Binder_Email_Address", 1);
        return value != 0;
    }

    public boolean hasMeetNow() {
        long value = interactor.getTagValue("Show_Meet_Now", 1);
        return value != 0;
    }

    public boolean hasMeetSchedule() {
        long value = interactor.getTagValue("Show_Schedule_Meet", 1);
        return value != 0;
    }

    public boolean hasStartMeetFromBinder() {
        long value = interactor.getTagValue("Start_Meet_From_Binder", 1);
        return value != 0;
    }

    public boolean hasTodo() {
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_todo)) {
            return false;
        }
        long value = interactor.getTagValue("Show_Todo", 1);
        return value != 0;
    }

    public boolean hasNewBinder() {
        long value = interactor.getTagValue("Show_New_Binder", 1);
        return value != 0;
    }

    public boolean hasAddFile() {
        long value = interactor.getTagValue("Show_Add_File", 1);
        return value != 0;
    }

    public int getAddFileFeatureMask() {
        // all add-file features enabled
        int mask = 1048575;
        // Without branding the full mask is returned; with branding it is replaced by the mask
        // parsed from the organization's JSON tag, not combined with it.
        if (interactor.hasBranding()) {
            String json = interactor.getTagValue("JSON_Android_Add_File_Options", null);
            Log.d(TAG, "getAddPageOptionMask(), json = {}", json);
            mask = AddFileManager.OrgConfig.getAddFileFeatureMask(json);
        }
        return mask;
    }

    public boolean hasClipWatermark() {
        long value = interactor.getTagValue("Show_Note_Watermark", 1);
        return value != 0;
    }

    public boolean shouldHideBelrazoLogo() {
        // The local flag forces the logo hidden even when the organization does not ask for it;
        // otherwise the interactor decides.
        if (Flaggr.getInstance().isEnabled(R.bool.hide_belrazo_logo)) {
            return true;
        }
        return interactor.isHideBelrazoLogo();
    }

    public boolean hasMeetVideo() {
        long value = interactor.getTagValue("Show_Meet_Video", 1);
        return value != 0;
    }

    public boolean hasScreenShare() {
        long value = interactor.getTagValue("Show_Meet_Share_Screen", 1);
        return value != 0;
    }

    public boolean hasMeetTelephony() {
        long value = interactor.getTagValue("Enable_Meet_Telephony", 1);
        return value != 0;
    }

    public boolean hasMeetVoIP() {
        long value = interactor.getTagValue("Show_Meet_Audio", 1);
        return value != 0;
    }

    public boolean hasClipWatermarkImage() {
        // Only checks that a watermark image tag is set; the local file path comes separately from
        // getClipWatermarkImagePath.
        String imageURL = interactor.getTagValue("Note_Watermark_Image", null);
        return !TextUtils.isEmpty(imageURL);
    }

    public String getClipWatermarkImagePath() {
        return interactor.getBrandingClipWaterMarkPath();
    }

    public String getDefaultBrandingCoverPath() {
        return interactor.getBrandingBinderCoverPath();
    }

    public void getDefaultBrandingCoverPath(EntityBase.OnDownloadListener listener) {
        interactor.getDefaultBrandingCoverPath(listener);
    }

    public boolean hasMore() {
        // Depends only on the local flag and the feature config, never on organization tags.
        return Flaggr.getInstance().isEnabled(R.bool.enable_more)
                && MXUIFeatureConfig.hasAddFileMore();
    }

    public boolean hasOnLineIndicator() {
        long value = interactor.getTagValue("Show_Presence_Indicator", 1);
        return value != 0;
    }

    public boolean disableAutoJoinMeetAudio() {
        // Opposite sense to the other tag checks: a non-zero value here disables auto-joining
        // meeting audio.
        long value = interactor.getTagValue("Disable_Auto_Join_Meet_Audio", 1);
        return value != 0;
    }

    public boolean hasShareOption() {
        long value = interactor.getTagValue("Show_Share", 1);
        return value != 0;
    }

    public boolean hasCopyMoveToAnotherBinder() {
        long value = interactor.getTagValue("Allow_CopyMove_AnotherBinder", 1);
        return value != 0;
    }

    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
        }
    }

    @Deprecated
    public String getMainLogoPath() {
        return interactor.getMainLogoPath();
    }

    @Deprecated
    public void downloadMainLogo(EntityBase.OnDownloadListener listener) {
        interactor.downloadMainLogo(listener);
    }

    public String getWhiteSquareMainLogo() {
        return interactor.getWhiteSquareMainLogo();
    }

    public String getWhiteRectMainLog() {
        return interactor.getWhiteRectMainLogo();
    }

    public String getColoredSquareMainLogo() {
        return interactor.getColoredSquareMainLogo();
    }

    public String getColoredRectMainLogo() {
        return interactor.getColoredRectMainLogo();
    }

    public void downloadWhiteSquareMainLogo(EntityBase.OnDownloadListener listener) {
        interactor.downloadWhiteSquareMainLogo(listener);
    }

    public void downloadWhiteRectMainLogo(EntityBase.OnDownloadListener listener) {
        interactor.downloadWhiteRectMainLogo(listener);
    }

    public void downloadColoredSquareMainLogo(EntityBase.OnDownloadListener listener) {
        interactor.downloadColoredSquareMainLogo(listener);
    }

    public void downloadColoredRectMainLogo(EntityBase.OnDownloadListener listener) {
        interactor.downloadColoredRectMainLogo(listener);
    }

    public boolean isQRCodeEnabled() {
        // Fixed false; no tag or flag is consulted.
        return false;
    }

    public String getBrandName() {
        // Returns the tag's string as is, with no fallback applied in this class.
        return interactor.getTagValue("OrgConfig_BrandName", null);
    }

}
