/*
 * Feature and branding switches for the UI, held by a lazily created singleton. Every getter reads
 * UserProfileModel at the time it is called, so results follow the current profile and config.
 * Integer switches default to 1, and any value other than 0 means the feature is shown. The
 * add-file options come from a JSON config and are turned into a bit mask.
 */
package com.belrazo.binder;

import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.board.MemberPresenter;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFlags {
    private static FeatureFlags instance = null;

    /**
     * Double-checked creation under the class lock, so concurrent first calls build only one
     * instance.
     */
    public static FeatureFlags getInstance() {
        if (instance == null) {
            synchronized (FeatureFlags.class) {
                if (instance == null) {
                    instance = new FeatureFlags();
                }
            }
        }
        return instance;
    }

    /**
     * Called once by MainActivity at start. The flags are read from the UserProfileModel config on
     * every call (see the class comment), so there is nothing to load ahead.
     */
    public void loadFlags() {
    }

    /**
     * A missing "Show_App_Review" config reads as 1 and returns true; a value of 0 returns false.
     * The same rule holds for each isShow and isStart getter.
     */
    public boolean isShowAppReview() {
        int res = UserProfileModel.getInstance().getConfigInt("Show_App_Review", 1);
        return res != 0;
    }

    public boolean isShowSendFeedback() {
        int res = UserProfileModel.getInstance().getConfigInt("Show_Send_Feedback", 1);
        return res != 0;
    }

    public boolean isShowBinderOptions() {
        int res = UserProfileModel.getInstance().getConfigInt("Show_Binder_Options", 1);
        return res != 0;
    }

    public boolean isShowBinderEmailAddress() {
        int res = UserProfileModel.getInstance().getConfigInt("Show_Binder_Email_Address", 1);
        return res != 0;
    }

    public boolean isShowMeetNow() {
        int res = UserProfileModel.getInstance().getConfigInt("Show_Meet_Now", 1);
        return res != 0;
    }

    public boolean isShowScheduleMeet() {
        int res = UserProfileModel.getInstance().getConfigInt("Show_Schedule_Meet", 1);
        return res != 0;
    }

    public boolean isStartMeetFromBinder() {
        int res = UserProfileModel.getInstance().getConfigInt("Start_Meet_From_Binder", 1);
        return res != 0;
    }

    public boolean isShowTodo() {
        int res = UserProfileModel.getInstance().getConfigInt("Show_Todo", 1);
        return res != 0;
    }

    public boolean isShowNewBinder() {
        int res = UserProfileModel.getInstance().getConfigInt("Show_New_Binder", 1);
        return res != 0;
    }

    public boolean isShowAddFile() {
        int res = UserProfileModel.getInstance().getConfigInt("Show_Add_File", 1);
        return res != 0;
    }

    /**
     * Starts with all low 16 bits set. When the session is ready and the JSON is non-empty, each
     * listed key whose value is 0 clears its bit; missing keys and non-zero values leave the bit
     * set. For example, {"plusCamera":0} gives 0xfffb. A JSONException stops parsing but keeps any
     * bits already cleared.
     */
    public int getAddPageOptionMask2() {
        int mask = 0xffff;
        if (UserProfileModel.getInstance().isSessionReady()) {
            String addPageOptions = UserProfileModel.getInstance().getConfigString("JSON_Android_Add_File_Options", null);
            Logger.debug("branding", "getAddPageOptionMask(), json = " + addPageOptions);
            if (!TextUtils.isEmpty(addPageOptions)) {
                try {
                    JSONObject object = new JSONObject(addPageOptions);
                    if (object.has("plusNewPage") && 0 == object.getInt("plusNewPage")) {
                        mask &= ~0x1;
                    }
                    if (object.has("plusBinderPage") && 0 == object.getInt("plusBinderPage")) {
                        mask &= ~0x20;
                    }
                    if (object.has("plusDesktopRemote") && 0 == object.getInt("plusDesktopRemote")) {
                        mask &= ~0x10;
                    }
                    if (object.has("plusGallery") && 0 == object.getInt("plusGallery")) {
                        mask &= ~0x2;
                    }
                    if (object.has("plusCamera") && 0 == object.getInt("plusCamera")) {
                        mask &= ~0x4;
                    }
                    if (object.has("plusWebClip") && 0 == object.getInt("plusWebClip")) {
                        mask &= ~0x2000;
                    }
                    if (object.has("plusWebDoc") && 0 == object.getInt("plusWebDoc")) {
                        mask &= ~0x8;
                    }
                    if (object.has("plusBox") && 0 == object.getInt("plusBox")) {
                        mask &= ~0x100;
                    }
                    if (object.has("plusDropbox") && 0 == object.getInt("plusDropbox")) {
                        mask &= ~0x200;
                    }
                    if (object.has("plusEvernote") && 0 == object.getInt("plusEvernote")) {
                        mask &= ~0x400;
                    }
                    if (object.has("plusGoogleDrive") && 0 == object.getInt("plusGoogleDrive")) {
                        mask &= ~0x800;
                    }
                    if (object.has("plusWebDAV") && 0 == object.getInt("plusWebDAV")) {
                        mask &= ~0x1000;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Bit 0x10 is always cleared on return, whatever the config says, so 0xfffb from the
        // camera example becomes 0xffeb.
        return mask & (~0x10);
    }

    /**
     * Defaults to true when there is no profile; otherwise it returns the profile's own setting.
     */
    public boolean hasClipWatermark2() {
        boolean bHasClipWatermak = true;
        MemberPresenter pro = UserProfileModel.getInstance().getProfile();
        if (pro != null) {
            bHasClipWatermak = pro.isNoteWatermarkShown();
            Log.d("Branding", "hasClipWatermark(), value:" + bHasClipWatermak);
        }
        return bHasClipWatermak;
    }

    public boolean isShowMeetVideo() {
        int res = UserProfileModel.getInstance().getConfigInt("Show_Meet_Video", 1);
        return res != 0;
    }

    /**
     * True exactly when the "Note_Watermark_Image" config string is non-empty.
     */
    public boolean hasClipWatermarkImage2() {
        boolean bHasClipWatermakImage = false;
        String strKey = UserProfileModel.getInstance().getConfigString("Note_Watermark_Image", null);
        Log.d("Branding", "hasClipWatermarkImage(), value:" + strKey);
        bHasClipWatermakImage = !TextUtils.isEmpty(strKey);
        return bHasClipWatermakImage;
    }

    /**
     * Returns null when there is no profile.
     */
    public String getClipWatermarkImagePath2() {
        String clipWatermarkImagePath = null;
        MemberPresenter pro = UserProfileModel.getInstance().getProfile();
        if (pro != null) {
            clipWatermarkImagePath = pro.getNoteWatermarkImage();
            Log.d("Branding", "getClipWatermarkImagePath(), path:" + clipWatermarkImagePath);
        }
        return clipWatermarkImagePath;
    }

    /**
     * Returns the profile's app logo path, or null when there is no profile.
     */
    public String getDefaultBrandingCoverPath2() {
        String defaultBrandingCoverPath = null;
        MemberPresenter pro = UserProfileModel.getInstance().getProfile();
        if (pro != null) {
            defaultBrandingCoverPath = pro.getBrandingAppLogo();
            Log.d("Branding", "getDefaultBrandingCoverPath(), path:" + defaultBrandingCoverPath);
        }
        return defaultBrandingCoverPath;
    }
}
