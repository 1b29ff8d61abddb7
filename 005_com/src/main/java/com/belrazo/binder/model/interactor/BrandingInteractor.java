/*
 * Declares read access to organisation branding: string tag keys with typed values, bit masks for
 * the sources a page can be added from, and paths to covers, watermarks and logo variants. Values
 * are read with getTagValue, which is overloaded so that the type of the supplied default selects
 * the int or the String lookup. Images are reached in two ways: get methods return a path string
 * directly, and download methods take an EntityBase.OnDownloadListener and return nothing.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * UX branding related entities.
 */
public interface BrandingInteractor {
    // Tag names
    String SHOW_APP_REVIEW = "Show_App_Review";
    String SHOW_SEND_FEEDBACK = "Show_Send_Feedback";

    String SHOW_BINDER_OPTIONS = "Show_Binder_Options";
    String SHOW_BINDER_EMAIL_ADDRESS = "Show_Binder_Email_Address";
    String JSON_ANDROID_ADD_FILE_OPTIONS = "JSON_Android_Add_File_Options";
    String SHOW_MEET_NOW = "Show_Meet_Now";
    String SHOW_SCHEDULE_MEET = "Show_Schedule_Meet";
    String SHOW_TODO = "Show_Todo";
    String START_MEET_FROM_BINDER = "Start_Meet_From_Binder";
    String SHOW_NEW_BINDER = "Show_New_Binder";
    String SHOW_ADD_FILE = "Show_Add_File";
    String NOTE_WATERMARK_IMAGE = "Note_Watermark_Image";
    String SHOW_MEET_VIDEO = "Show_Meet_Video";
    String SHOW_MEET_SHARE_SCREEN = "Show_Meet_Share_Screen";
    String ENABLE_MEET_TELEPHONY = "Enable_Meet_Telephony";
    /**
     * The key string, not the constant name, is what gets looked up; this constant reads the
     * Show_Meet_Audio tag.
     */
    String ENABLE_MEET_VOIP = "Show_Meet_Audio";
    String SHOW_NOTE_WATERMARK = "Show_Note_Watermark";
    String SHOW_MEET_REMOTE_CONTROL = "Show_Meet_Remote_Control";
    /**
     * Here too the key differs from the constant name: the tag read is Allow_Join_Before_Host.
     */
    String HAS_JOIN_BEFORE_HOST = "Allow_Join_Before_Host";
    String SHOW_PRESENCE_INDICATOR = "Show_Presence_Indicator";
    String DISABLE_AUTO_JOIN_MEET_AUDIO = "Disable_Auto_Join_Meet_Audio";
    String SHOW_BINDER_NAME = "Show_Binder_Name";
    String SHOW_SHARE = "Show_Share";
    String ALLOW_COPY_MOVE_TO_ANOTHER_BINDER = "Allow_CopyMove_AnotherBinder";
    String ENABLE_QRCODE = "Enable_QRCode";
    /**
     * These two keys carry the OrgConfig_ prefix instead of a Show_ or Enable_ prefix, so they
     * must be passed exactly as written.
     */
    String BRAND_NAME = "OrgConfig_BrandName";
    String ORGCONFIG_DOWNLOADLINK_ANDROID = "OrgConfig_DownloadLink_Android";

    /**
     * Source indices 0 to 19, each also used as the bit position of the matching _FEATURE mask
     * below. Indices must stay unique and below 32, because Java masks int shift counts to five
     * bits, so 1 << 32 equals 1 and would collide with index 0.
     */
    int ADD_PAGE_FROM_NEW_PAGE = 0;
    int ADD_PAGE_FROM_GALLERY = 1;
    int ADD_PAGE_FROM_CAMERA = 2;
    int ADD_PAGE_FROM_WEB_NOTE = 3;
    int ADD_PAGE_FROM_DESKTOP = 4;
    int ADD_PAGE_FROM_BINDER_PAGE = 5;
    int ADD_PAGE_FROM_ICLOUD_DRIVE = 6;
    int ADD_PAGE_FROM_MORE = 7;
    int ADD_PAGE_FROM_BOX = 8;
    int ADD_PAGE_FROM_DROPBOX = 9;
    int ADD_PAGE_FROM_EVERNOTE = 10;
    int ADD_PAGE_FROM_GOOGLE_DRIVE = 11;
    int ADD_PAGE_FROM_WEB_DAV = 12;
    int ADD_PAGE_FROM_WEB_CLIP = 13;
    int ADD_PAGE_FROM_LOCATION = 14;
    int ADD_PAGE_FROM_ONEDRIVE = 15;
    int ADD_PAGE_FROM_CLIP = 16;
    int ADD_PAGE_FROM_LOCAL_CONTACT = 17;
    int ADD_PAGE_FROM_LOCAL_SD = 18;
    int ADD_PAGE_FROM_SCAN = 19;

    /**
     * Each mask is 1 shifted left by its source index: camera, index 2, gives 4, and scan, index
     * 19, gives 524288. Masks can therefore be ORed together and tested with a bitwise AND.
     */
    int ADD_PAGE_FROM_NEW_PAGE_FEATURE = (1 << ADD_PAGE_FROM_NEW_PAGE);
    int ADD_PAGE_FROM_GALLERY_FEATURE = (1 << ADD_PAGE_FROM_GALLERY);
    int ADD_PAGE_FROM_CAMERA_FEATURE = (1 << ADD_PAGE_FROM_CAMERA);
    int ADD_PAGE_FROM_WEB_NOTE_FEATURE = (1 << ADD_PAGE_FROM_WEB_NOTE);
    int ADD_PAGE_FROM_WEB_CLIP_FEATURE = (1 << ADD_PAGE_FROM_WEB_CLIP);
    int ADD_PAGE_FROM_DESKTOP_FEATURE = (1 << ADD_PAGE_FROM_DESKTOP);
    int ADD_PAGE_FROM_BINDER_PAGE_FEATURE = (1 << ADD_PAGE_FROM_BINDER_PAGE);
    int ADD_PAGE_FROM_ICLOUD_DRIVE_FEATURE = (1 << ADD_PAGE_FROM_ICLOUD_DRIVE);
    int ADD_PAGE_FROM_MORE_FEATURE = (1 << ADD_PAGE_FROM_MORE);
    int ADD_PAGE_FROM_BOX_FEATURE = (1 << ADD_PAGE_FROM_BOX);
    int ADD_PAGE_FROM_DROPBOX_FEATURE = (1 << ADD_PAGE_FROM_DROPBOX);
    int ADD_PAGE_FROM_EVERNOTE_FEATURE = (1 << ADD_PAGE_FROM_EVERNOTE);
    int ADD_PAGE_FROM_GOOGLE_DRIVE_FEATURE = (1 << ADD_PAGE_FROM_GOOGLE_DRIVE);
    int ADD_PAGE_FROM_WEB_DAV_FEATURE = (1 << ADD_PAGE_FROM_WEB_DAV);
    int ADD_PAGE_FROM_LOCATION_FEATURE = (1 << ADD_PAGE_FROM_LOCATION);
    int ADD_PAGE_FROM_CLIP_FEATURE = (1 << ADD_PAGE_FROM_CLIP);
    int ADD_PAGE_FROM_ONEDRIVE_FEATURE = (1 << ADD_PAGE_FROM_ONEDRIVE);
    int ADD_PAGE_FROM_LOCAL_CONTACT_FEATURE = (1 << ADD_PAGE_FROM_LOCAL_CONTACT);
    int ADD_PAGE_FROM_LOCAL_SD_FEATURE = (1 << ADD_PAGE_FROM_LOCAL_SD);
    int ADD_PAGE_FROM_SCAN_FEATURE = (1 << ADD_PAGE_FROM_SCAN);
    /**
     * ORs all twenty masks, covering indices 0 to 19, so the value is 2^20 - 1 = 1048575. A new
     * source needs its mask added here, or it will be left out of the all-features set.
     */
    int ADD_PAGE_FROM_ALL_FEATURES = (ADD_PAGE_FROM_NEW_PAGE_FEATURE |
            ADD_PAGE_FROM_GALLERY_FEATURE |
            ADD_PAGE_FROM_CAMERA_FEATURE |
            ADD_PAGE_FROM_WEB_NOTE_FEATURE |
            ADD_PAGE_FROM_WEB_CLIP_FEATURE |
            ADD_PAGE_FROM_DESKTOP_FEATURE |
            ADD_PAGE_FROM_BINDER_PAGE_FEATURE |
            ADD_PAGE_FROM_ICLOUD_DRIVE_FEATURE |
            ADD_PAGE_FROM_MORE_FEATURE |
            ADD_PAGE_FROM_BOX_FEATURE |
            ADD_PAGE_FROM_DROPBOX_FEATURE |
            ADD_PAGE_FROM_EVERNOTE_FEATURE |
            ADD_PAGE_FROM_GOOGLE_DRIVE_FEATURE |
            ADD_PAGE_FROM_WEB_DAV_FEATURE |
            ADD_PAGE_FROM_LOCATION_FEATURE |
            ADD_PAGE_FROM_ONEDRIVE_FEATURE |
            ADD_PAGE_FROM_CLIP_FEATURE |
            ADD_PAGE_FROM_LOCAL_CONTACT_FEATURE |
            ADD_PAGE_FROM_LOCAL_SD_FEATURE |
            ADD_PAGE_FROM_SCAN_FEATURE);

    void cleanup();

    /**
     * The two overloads take the same tag keys; Java picks the int or String version from the
     * static type of the default argument.
     */
    int getTagValue(String tagName, int defaultValue);

    String getTagValue(String tagName, String defaultValue);

    String getBrandingBinderCoverPath();

    void getDefaultBrandingCoverPath(EntityBase.OnDownloadListener listener);

    String getBrandingClipWaterMarkPath();

    void downloadBrandingClipWaterMarkPath(EntityBase.OnDownloadListener listener);

    boolean hasBranding();

    boolean isHideBelrazoLogo();

    @Deprecated
    String getMainLogoPath();

    @Deprecated
    void downloadMainLogo(EntityBase.OnDownloadListener listener);

    String getWhiteSquareMainLogo();

    String getWhiteRectMainLogo();

    String getColoredSquareMainLogo();

    String getColoredRectMainLogo();

    void downloadWhiteSquareMainLogo(EntityBase.OnDownloadListener listener);

    void downloadWhiteRectMainLogo(EntityBase.OnDownloadListener listener);

    void downloadColoredSquareMainLogo(EntityBase.OnDownloadListener listener);

    void downloadColoredRectMainLogo(EntityBase.OnDownloadListener listener);

    /**
     * Power-by logos come in colour and white, each with a download method here and a path getter
     * below.
     */
    void downloadColorPowerByLogo(EntityBase.OnDownloadListener listener);

    void downloadWhitePowerByLogo(EntityBase.OnDownloadListener listener);

    String getColorPowerByLogo();

    String getWhitePowerByLogo();

}
