/*
 * Feature switches and branding values read fresh on every call from UserProfileModel's config and
 * profile; nothing is cached, so results follow whatever profile is current. The config-backed
 * flags read an integer key that defaults to 1, so a missing key means enabled and only 0
 * disables. getAddPageOptionMask starts with all sixteen low bits set and clears one bit per
 * option whose JSON value is 0. The watermark methods fall back to true or null when no profile
 * exists.
 */
package com.belrazo.binder;

import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.board.MemberPresenter;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandingConfig {
    private static BrandingConfig s_instance;

    public BrandingConfig() {

    }

    /**
     * Lazily creates the shared instance under the class lock; the constructor is public, so
     * separate instances can also exist.
     */
    public static BrandingConfig getInstance() {
        if (s_instance == null) {
            synchronized (BrandingConfig.class) {
                if (s_instance == null) {
                    s_instance = new BrandingConfig();
                }
            }
        }
        return s_instance;
    }

    public boolean isShowAppReview() {
        // Any nonzero value, negatives included, counts as enabled.
        return UserProfileModel.getInstance().getConfigInt("Show_App_Review", 1) != 0;
    }

    public boolean isShowSendFeedback() {
        return UserProfileModel.getInstance().getConfigInt("Show_Send_Feedback", 1) != 0;
    }

    public boolean isAlwaysEnabled() {
        // Constant true; no config key is consulted.
        return true;
    }

    public boolean isShowBinderEmail() {
        return UserProfileModel.getInstance().getConfigInt("Show_Binder_Email_Address", 1) != 0;
    }

    public boolean isShowMeetNow() {
        return UserProfileModel.getInstance().getConfigInt("Show_Meet_Now", 1) != 0;
    }

    public boolean isShowScheduleMeet() {
        return UserProfileModel.getInstance().getConfigInt("Show_Schedule_Meet", 1) != 0;
    }

    public boolean isStartMeetFromBinder() {
        return UserProfileModel.getInstance().getConfigInt("Start_Meet_From_Binder", 1) != 0;
    }

    public boolean isShowTodo() {
        return UserProfileModel.getInstance().getConfigInt("Show_Todo", 1) != 0;
    }

    public boolean isShowNewBinder() {
        return UserProfileModel.getInstance().getConfigInt("Show_New_Binder", 1) != 0;
    }

    public boolean isShowAddFile() {
        return UserProfileModel.getInstance().getConfigInt("Show_Add_File", 1) != 0;
    }

    /**
     * Worked example: JSON {"plusCamera":0,"plusBox":1} clears 0x4 to give 0xfffb, then the final
     * step clears 0x10 for 0xffeb.
     */
    public int getAddPageOptionMask() {
        // default: all options enabled
        int mask = 0xffff;

        // Before the session is ready, no JSON is read and the result is 0xffef.
        if(UserProfileModel.getInstance().isSessionReady())
        {
            String jsonString = UserProfileModel.getInstance().getConfigString("JSON_Android_Add_File_Options", null);

            Logger.debug("branding", "getAddPageOptionMask(), json = " + jsonString);

            // A null or empty string likewise leaves only the final Desktop Remote bit cleared.
            if (!TextUtils.isEmpty(jsonString)){
                try {
                    JSONObject addFileOptions = new JSONObject(jsonString);
                    // Only an explicit 0 clears a bit; absent keys and other numbers keep it. A
                    // value getInt cannot read throws JSONException, which stops parsing with the
                    // bits cleared so far and skips the remaining keys, so key order matters.
                    if(addFileOptions.has("plusNewPage")) {
                        if (addFileOptions.getInt("plusNewPage") == 0)
                        {
                            mask = mask & ~0x1;
                        }
                    }

                    if(addFileOptions.has("plusBinderPage")) {
                        if (addFileOptions.getInt("plusBinderPage") == 0)
                        {
                            mask = mask & ~0x20;
                        }
                    }

                    if(addFileOptions.has("plusDesktopRemote")) {
                        if (addFileOptions.getInt("plusDesktopRemote") == 0)
                        {
                            mask = mask & ~0x10;
                        }
                    }

                    if(addFileOptions.has("plusGallery")) {
                        if (addFileOptions.getInt("plusGallery") == 0)
                        {
                            mask = mask & ~0x2;
                        }
                    }

                    if(addFileOptions.has("plusCamera")) {
                        if (addFileOptions.getInt("plusCamera") == 0)
                        {
                            mask = mask & ~0x4;
                        }
                    }

                    if(addFileOptions.has("plusWebClip")) {
                        if (addFileOptions.getInt("plusWebClip") == 0)
                        {
                            mask = mask & ~0x8;
                        }
                    }

                    if(addFileOptions.has("plusBox")) {
                        if (addFileOptions.getInt("plusBox") == 0)
                        {
                            mask = mask & ~0x100;
                        }
                    }

                    if(addFileOptions.has("plusDropbox")) {
                        if (addFileOptions.getInt("plusDropbox") == 0)
                        {
                            mask = mask & ~0x200;
                        }
                    }

                    if(addFileOptions.has("plusEvernote")) {
                        if (addFileOptions.getInt("plusEvernote") == 0)
                        {
                            mask = mask & ~0x400;
                        }
                    }

                    if(addFileOptions.has("plusGoogleDrive")) {
                        if (addFileOptions.getInt("plusGoogleDrive") == 0)
                        {
                            mask = mask & ~0x800;
                        }
                    }

                    if(addFileOptions.has("plusWebDAV")) {
                        if (addFileOptions.getInt("plusWebDAV") == 0)
                        {
                            mask = mask & ~0x1000;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // 'Desktop Remote' is always disabled
        mask &= ~0x10;

        return mask;
    }

    /**
     * Defaults to true when no profile is available.
     */
    public boolean hasClipWatermark() {
        // Reads the profile flag, not a config key; the value is logged only when a profile is
        // present.
        boolean isValueEnabled = true;

        MemberPresenter brandingInfo = UserProfileModel.getInstance().getProfile();
        if (brandingInfo != null) {
            isValueEnabled = brandingInfo.isNoteWatermarkShown();
            Log.d("Branding", "hasClipWatermark(), value:" + isValueEnabled);
        }

        return isValueEnabled;
    }

    public boolean hasClipWatermarkImage() {
        // Uses the Note_Watermark_Image config value, while getClipWatermarkImagePath reads the
        // profile, so the two are answered from different sources.
        String clipWatermarkImagePath = UserProfileModel.getInstance().getConfigString("Note_Watermark_Image", null);
        Log.d("Branding", "hasClipWatermarkImage(), value:" + clipWatermarkImagePath);
        return !TextUtils.isEmpty(clipWatermarkImagePath);
    }

    /**
     * Returns null when no profile is available.
     */
    public String getClipWatermarkImagePath() {
        String path = null;

        MemberPresenter brandingInfo = UserProfileModel.getInstance().getProfile();
        if (brandingInfo != null) {
            path = brandingInfo.getNoteWatermarkImage();
            Log.d("Branding", "getClipWatermarkImagePath(), path:" + path);
        }

        return path;
    }
}
