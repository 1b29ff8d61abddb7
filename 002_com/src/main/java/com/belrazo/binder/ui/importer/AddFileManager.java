/*
 * Maps each built-in add-file entry id to its icon and label resources, and offers separate checks
 * that each take an entry id and answer whether it may be shown. The checks cover feature flags
 * and the cloud provider's entry list, Android version, the open binder's chat settings and
 * members, binder type, ACL permissions, an organization bitmask parsed from JSON, and per-user
 * choices kept in SharedPreferences. Most checks let through ids they have no rule for. The tables
 * are filled by static initializers. UIConfig looks up the partner cloud provider once, and
 * FlaggrEntryFilter reads that same field, so touching FlaggrEntryFilter first still forces
 * UIConfig to load first.
 */
package com.belrazo.binder.ui.importer;

import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PartnerServiceFactory;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.provider.CloudStorageServiceProvider;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.vo.FileImportEntry;
import com.belrazo.common.framework.R;
import com.belrazo.core.ACLManager;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AddFileManager {

    /**
     * Negative ids are never real menu items: BinderTypeFilter always turns them off, and
     * UserConfig maps unknown stored ids to ENTRY_ID_INVALID.
     */
    public final static int ENTRY_ID_INVALID = -10;
    public final static int ENTRY_ID_EMPTY = -20;

    public final static int ENTRY_ID_FOLDER         = 0;
    public final static int ENTRY_ID_SCAN           = 10;
    public final static int ENTRY_ID_GALLERY        = 20;
    public final static int ENTRY_ID_CAMERA         = 30;
    public final static int ENTRY_ID_LOCAL_SD       = 40;
    public final static int ENTRY_ID_CLIP           = 50;
    public final static int ENTRY_ID_NOTE           = 60;
    public final static int ENTRY_ID_WHITEBOARD     = 70;
    public final static int ENTRY_ID_WEB            = 80;
    public final static int ENTRY_ID_TODO           = 90;
    public final static int ENTRY_ID_CONTACT        = 100;
    public final static int ENTRY_ID_GEO_LOCATION   = 110;
    public final static int ENTRY_ID_BINDER_PAGE    = 120;
    public final static int ENTRY_ID_DESKTOP        = 130;
    public final static int ENTRY_ID_GDRIVE         = 140;
    public final static int ENTRY_ID_ONEDRIVE       = 150;
    public final static int ENTRY_ID_BOX            = 160;
    public final static int ENTRY_ID_DROPBOX        = 170;

    public final static int ENTRY_ID_CHOOSE_PHOTO   = 300;
    public final static int ENTRY_ID_CHOOSE_VIDEO   = 310;
    public final static int ENTRY_ID_TAKE_PHOTO     = 320;
    public final static int ENTRY_ID_TAKE_VIDEO     = 330;

    public final static int ENTRY_ID_MORE           = 500;

    /**
     * Both ids lie between the built-in ids; QUICKLINK is treated as a cloud storage entry by
     * isCloudStorageEntry.
     */
    public final static int ENTRY_ID_CUSTOMIZATION  = 22;
    public final static int ENTRY_ID_QUICKLINK      = 24;

    private AddFileManager() {
    }

    /**
     * Exactly five ids count as cloud storage. For these ids UIConfig asks the provider for
     * resources first, and FlaggrEntryFilter shows them only if the provider lists them.
     * ENTRY_ID_DESKTOP is not among them.
     */
    public static boolean isCloudStorageEntry(int id) {
        switch (id) {
            case ENTRY_ID_QUICKLINK:
            case ENTRY_ID_GDRIVE:
            case ENTRY_ID_ONEDRIVE:
            case ENTRY_ID_BOX:
            case ENTRY_ID_DROPBOX: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public static final class UIConfig {
        /**
         * Each value is a pair: index 0 is the drawable, index 1 is the string. GDRIVE, BOX,
         * DESKTOP, QUICKLINK, CUSTOMIZATION and the photo/video ids have no pair here, so their
         * lookups resolve to 0 unless the provider answers.
         */
        private static final SparseArray<int[]> iconAndLabelRes = new SparseArray<>(20);
        private static CloudStorageServiceProvider cloudProvider;

        static {
            // Runs once when the class loads, so a factory that becomes available later is never
            // seen and cloudProvider stays null.
            PartnerServiceFactory factory = ApplicationDelegate.getInstance().getPartnerServiceFactory();
            if (factory != null) {
                cloudProvider = factory.getCloudStorageProvider();
            } else {
                cloudProvider = null;
            }

            iconAndLabelRes.put(ENTRY_ID_FOLDER,   new int[]{R.drawable.menu_add_folder,  R.string.Label_Folder});
            iconAndLabelRes.put(ENTRY_ID_CLIP,     new int[]{R.drawable.menu_add_clip,    R.string.Clip2});
            iconAndLabelRes.put(ENTRY_ID_GALLERY,  new int[]{R.drawable.menu_add_gallery, R.string.Gallery});
            iconAndLabelRes.put(ENTRY_ID_CAMERA,   new int[]{R.drawable.menu_add_photo,   R.string.Camera});
            iconAndLabelRes.put(ENTRY_ID_SCAN,     new int[]{R.drawable.menu_add_scan,    R.string.Doc_scan});
            iconAndLabelRes.put(ENTRY_ID_CONTACT,  new int[]{R.drawable.menu_add_contact, R.string.Contacts});
            iconAndLabelRes.put(ENTRY_ID_LOCAL_SD, new int[]{R.drawable.menu_add_local_sd,R.string.Local});
            iconAndLabelRes.put(ENTRY_ID_WHITEBOARD,new int[]{R.drawable.menu_add_newpage, R.string.Whiteboard});
            iconAndLabelRes.put(ENTRY_ID_NOTE,     new int[]{R.drawable.menu_add_note,  R.string.Note});
            iconAndLabelRes.put(ENTRY_ID_TODO,     new int[]{R.drawable.menu_add_todo,    R.string.To_Do_});
            iconAndLabelRes.put(ENTRY_ID_GEO_LOCATION,  new int[]{R.drawable.menu_add_location, R.string.Location});
            iconAndLabelRes.put(ENTRY_ID_WEB,      new int[]{R.drawable.menu_add_browser, R.string.web});
            iconAndLabelRes.put(ENTRY_ID_BINDER_PAGE, new int[]{R.drawable.menu_add_binderpage, R.string.Binders});

            iconAndLabelRes.put(ENTRY_ID_DROPBOX, new int[]{R.drawable.cloud_dropbox, R.string.Dropbox});
            iconAndLabelRes.put(ENTRY_ID_ONEDRIVE, new int[]{R.drawable.cloud_onedrive, R.string.OneDrive});
            iconAndLabelRes.put(ENTRY_ID_MORE, new int[]{R.drawable.menu_add_more, R.string.More});
        }

        public static int getIconResId(int id) {
            int resId = 0;
            // The provider answers first for cloud ids, and a 0 answer falls back to the table.
            // For example, Dropbox with a provider returning 0 yields R.drawable.cloud_dropbox,
            // while GDRIVE yields 0 when neither source knows it.
            if (isCloudStorageEntry(id) && cloudProvider != null) {
                resId = cloudProvider.getIconRes(id);
            }
            if (resId == 0) {
                int key = iconAndLabelRes.indexOfKey(id);
                if (key >= 0) {
                    resId = iconAndLabelRes.valueAt(key)[0];
                }
            }
            return resId;
        }

        /**
         * Same lookup order as getIconResId, but reads index 1 of the pair.
         */
        public static int getLabelResId(int id) {
            int resId = 0;
            if (isCloudStorageEntry(id) && cloudProvider != null) {
                resId = cloudProvider.getLabelRes(id);
            }
            if (resId == 0) {
                int key = iconAndLabelRes.indexOfKey(id);
                if (key >= 0) {
                    resId = iconAndLabelRes.valueAt(key)[1];
                }
            }
            return resId;
        }
    }

    static final class FlaggrEntryFilter {
        /**
         * Maps entry ids to boolean resource flags that Flaggr evaluates. Ids without a flag are
         * never blocked here.
         */
        private static final SparseIntArray flagResIds = new SparseIntArray(8);
        /**
         * Starts empty, so with no provider or no list every cloud storage id is reported
         * disabled.
         */
        private static SparseBooleanArray extEntryIds = new SparseBooleanArray(0);

        static {
            flagResIds.put(ENTRY_ID_TODO,          R.bool.enable_todo);
            flagResIds.put(ENTRY_ID_GEO_LOCATION,  R.bool.file_import_entry_location);
            flagResIds.put(ENTRY_ID_SCAN,          R.bool.file_import_entry_scan);
            flagResIds.put(ENTRY_ID_WEB,           R.bool.file_import_entry_web);
            flagResIds.put(ENTRY_ID_MORE,          R.bool.enable_more);

            // Cloud storage entries are only enabled when the provider lists them.
            CloudStorageServiceProvider provider = UIConfig.cloudProvider;
            if (provider != null) {
                List<FileImportEntry> list = provider.getExtEntries();
                if (list != null) {
                    // Replaced with a table sized to the provider's list. Duplicate ids collapse
                    // into one key.
                    extEntryIds = new SparseBooleanArray(list.size());
                    for (FileImportEntry o : list) {
                        extEntryIds.put(o.getId(), true);
                    }
                }
            }
        }

        static boolean isEnabled(int id) {
            int key;
            if (isCloudStorageEntry(id)) {
                key = extEntryIds.indexOfKey(id);
                return key >= 0 && extEntryIds.valueAt(key);
            }
            key = flagResIds.indexOfKey(id);
            return key < 0 || Flaggr.getInstance().isEnabled(flagResIds.valueAt(key));
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Filters

    static final class AndroidVersionFilter {
        /**
         * SCAN and CLIP need API level 21 (Lollipop) or newer. Every other id passes.
         */
        static boolean isSupportedOnDevice(int id) {
            switch (id) {
                case ENTRY_ID_SCAN:
                case ENTRY_ID_CLIP: {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                }
                default: {
                    return true;
                }
            }
        }
    }

    static final class BinderEntryFilter {
        /**
         * With no binder there is nothing to restrict, so every id is allowed.
         */
        static boolean isAvailableFor(BinderObject binder, int id) {
            if (binder == null) {
                return true;
            }

            // The chat controller is looked up under the binder's object id with the key
            // "ChatController"; the cast assumes the registered object is a ChatControllerImpl.
            ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(binder.getObjectId(), "ChatController");
            // Without a controller, config stays null and the chat-setting checks below are
            // skipped.
            ChatConfig config = null == controller ? null : controller.getChatConfig();
            switch (id) {
                case ENTRY_ID_GEO_LOCATION: {
                    if (config != null && !config.isLocationEnabled()) {
                        return false;
                    }
                }
                /* fall through */
                case ENTRY_ID_TODO: {
                    if (config != null && !config.isTodoEnabled()) {
                        return false;
                    }
                    UserBinder userBinder = binder.getUserBinder();
                    if (userBinder != null && userBinder.isOrgPublicBinder()) {
                        return false;
                    }
                }
            }

            // Runs for every id that passed the switch. A binder with a social user keeps only
            // gallery, camera, local storage, clip and more.
            if (BinderUtil.hasSocialUser(binder)) {
                switch (id) {
                    case ENTRY_ID_GALLERY:
                    case ENTRY_ID_CAMERA:
                    case ENTRY_ID_LOCAL_SD:
                    case ENTRY_ID_CLIP:
                    case ENTRY_ID_MORE:
                        return true;
                    default:
                        return false;
                }
            }

            return true;
        }
    }

    /**
     * Enables or disables entries based on the binder type.
     */
    static final class BinderTypeFilter {

        private final SparseBooleanArray entryStates = new SparseBooleanArray(16);

        BinderTypeFilter(String type) {
            boolean chatBinder = TextUtils.equals(type, "CHAT");
            boolean fileBinder = TextUtils.equals(type, "FILES");
            boolean flowBinder = TextUtils.equals(type, "FLOW");
            boolean meetBinder = TextUtils.equals(type, "MEET");

            // The two negative ids are off for every binder type.
            entryStates.put(ENTRY_ID_EMPTY, false);
            entryStates.put(ENTRY_ID_INVALID, false);

            // Example, "FLOW": folder, clip, whiteboard, note and to-do are off; contact, scan and
            // binder page are on.
            entryStates.put(ENTRY_ID_FOLDER, fileBinder);
            entryStates.put(ENTRY_ID_CLIP, chatBinder || fileBinder);
            entryStates.put(ENTRY_ID_CONTACT, !meetBinder);
            entryStates.put(ENTRY_ID_WHITEBOARD, !flowBinder);
            entryStates.put(ENTRY_ID_NOTE, !flowBinder);
            entryStates.put(ENTRY_ID_TODO, chatBinder);
            entryStates.put(ENTRY_ID_SCAN, chatBinder || fileBinder || flowBinder);
            entryStates.put(ENTRY_ID_BINDER_PAGE, flowBinder || meetBinder);
        }

        /**
         * Ids with no rule, such as GALLERY, are enabled for every binder type.
         */
        boolean isEntryEnabled(int id) {
            int idx = entryStates.indexOfKey(id);
            return idx < 0 || entryStates.valueAt(idx);
        }
    }

    /**
     * AddFile entries are controlled by ACL.
     */
    static final class AclEntryFilter {
        /**
         * Without an ACL manager every id is refused, including ids that have no rule below.
         */
        static boolean isAllowed(int id) {
            ACLManager ACLManager = MEPCoreManager.getInstance().getACLManager();
            if (ACLManager == null) {
                return false;
            }
            // Several entries need both an ACL permission and the matching MXUIFeatureConfig
            // file-entry option. WEB checks only the option.
            switch (id) {
                case ENTRY_ID_GALLERY:
                case ENTRY_ID_CAMERA:
                case ENTRY_ID_LOCAL_SD: {
                    return ACLManager.canAddFile();
                }
                case ENTRY_ID_CLIP: {
                    return ACLManager.canCreateClip();
                }
                case ENTRY_ID_GEO_LOCATION: {
                    return ACLManager.canCreateLocation()
                            && MXUIFeatureConfig.getFileEntryOptions().isLocationEnabled();
                }
                case ENTRY_ID_NOTE: {
                    return ACLManager.canCreateNote();
                }
                case ENTRY_ID_WEB: {
                    return MXUIFeatureConfig.getFileEntryOptions().isWebEnabled();
                }
                case ENTRY_ID_WHITEBOARD: {
                    return ACLManager.canCreateWhiteboard()
                            && MXUIFeatureConfig.getFileEntryOptions().isWhiteboardEnabled();
                }
                case ENTRY_ID_TODO: {
                    return ACLManager.showToDo();
                }
                case ENTRY_ID_SCAN: {
                    return ACLManager.canAddFile()
                            && MXUIFeatureConfig.getFileEntryOptions().isScanEnabled();
                }
                case ENTRY_ID_CONTACT: {
                    return ACLManager.isVcfEnabled()
                            && MXUIFeatureConfig.getFileEntryOptions().isContactsEnabled();
                }
                case ENTRY_ID_DESKTOP: {
                    return ACLManager.canAddFile();
                }
            }
            // Ids without a case, such as FOLDER, BINDER_PAGE, cloud ids and MORE, are allowed
            // once the ACL manager exists.
            return true;
        }
    }

    /**
     * AddFileEntries are also controlled by OrgConfig.
     */
    public static final class OrgConfig {
        /**
         * Maps entry ids to their bit in the organization feature mask. NOTE uses bit 8, keyed
         * "plusWebDoc", and WEB uses 1<<13, keyed "plusWebClip". DESKTOP has no bit and always
         * passes.
         */
        private static final SparseIntArray entryFlagBits = new SparseIntArray(16);
        static {
            entryFlagBits.put(ENTRY_ID_GALLERY, 2);
            entryFlagBits.put(ENTRY_ID_CAMERA, 4);
            entryFlagBits.put(ENTRY_ID_WHITEBOARD, 1);
            entryFlagBits.put(ENTRY_ID_NOTE, 8);
            entryFlagBits.put(ENTRY_ID_GEO_LOCATION, 1 << 14);
            entryFlagBits.put(ENTRY_ID_WEB, 1<< 13);
            entryFlagBits.put(ENTRY_ID_BINDER_PAGE, 32);
            entryFlagBits.put(ENTRY_ID_GDRIVE, 1<<11);
            entryFlagBits.put(ENTRY_ID_DROPBOX, 1<<9);
            entryFlagBits.put(ENTRY_ID_BOX, 1<<8);
            entryFlagBits.put(ENTRY_ID_ONEDRIVE, 1<<15);
            entryFlagBits.put(ENTRY_ID_MORE, 128);
            entryFlagBits.put(ENTRY_ID_CONTACT, 1 << 17);
            entryFlagBits.put(ENTRY_ID_CLIP, 1 << 16);
            entryFlagBits.put(ENTRY_ID_LOCAL_SD, 1 << 18);
            entryFlagBits.put(ENTRY_ID_SCAN, 1 << 19);
        }
        /**
         * Maps each mask bit to its JSON key. Bits 16, 1<<10 and 1<<12 have keys but no entry id,
         * so they change the mask without hiding any entry.
         */
        private static final SparseArray<String> featureKeys = new SparseArray<>(20);
        static {
            // feature -> org property key
            featureKeys.put(1, "plusNewPage");
            featureKeys.put(2, "plusGallery");
            featureKeys.put(4, "plusCamera");
            featureKeys.put(8, "plusWebDoc");
            featureKeys.put(1 << 13, "plusWebClip");
            featureKeys.put(16, "plusDesktopRemote");
            featureKeys.put(32, "plusBinderPage");
            featureKeys.put(1<<8, "plusBox");
            featureKeys.put(1<<9, "plusDropbox");
            featureKeys.put(1<<10, "plusEvernote");
            featureKeys.put(1<<11, "plusGoogleDrive");
            featureKeys.put(1<<12, "plusWebDAV");
            featureKeys.put(1<<14, "plusLocation");
            featureKeys.put(1<<15, "plusOneDrive");
            featureKeys.put(1 << 17, "plusLocalContact");
            featureKeys.put(1 << 16, "plusClip");
            featureKeys.put(1 << 18, "plusLocalSD");
            featureKeys.put(1 << 19, "plusScanDocument");
        }

        public static int getAddFileFeatureMask(String json) {
            // 0x000fffff sets bits 0 through 19, covering every bit up to 1<<19 used above, so
            // missing or empty JSON leaves everything enabled.
            int featureMask = 0x000fffff; // all true
            // json string like:
            // {"plusNewPage":1,"plusGallery":1,"plusCamera":1,"plusWebDoc":1,"plusWebClip":1,
            // "plusDesktopRemote":1,"plusBinderPage":1,"plusBox":0,"plusOneDrive":0,
            // "plusDropbox":0,"plusEvernote":1,"plusGoogleDrive":0,"plusWebDAV":0,"plusLocation":0}
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject obj = new JSONObject(json);
                    int size = featureKeys.size();
                    // Only known keys are read, and only a value equal to 0 clears its bit. For
                    // example, {"plusGallery":0,"plusCamera":1} gives 0x000ffffd, which hides only
                    // the gallery.
                    for (int n = 0; n < size; ++n) {
                        String key = featureKeys.valueAt(n);
                        if (obj.has(key)) {
                            String value = obj.getString(key);
                            if (!TextUtils.isEmpty(value)) {
                                // A non-numeric value makes getInt throw. The catch below then
                                // ends the loop, keeping any bits already cleared and leaving
                                // later keys unread.
                                if (obj.getInt(key) == 0) {
                                    featureMask &= ~featureKeys.keyAt(n);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged, and the mask keeps whatever bits it has.
                    e.printStackTrace();
                }
            }
            return featureMask;
        }

        /**
         * Stays all-enabled when the map is null or lacks the options key.
         */
        private int featureMask = 0x000fffff;

        OrgConfig(@Nullable Map<String, String> map) {
            if (map != null && map.containsKey("JSON_Android_Add_File_Options")) {
                featureMask = getAddFileFeatureMask(map.get("JSON_Android_Add_File_Options"));
            }
        }

        boolean isFeatureEnabled(int id) {
            int idx = entryFlagBits.indexOfKey(id);
            return idx < 0 || (entryFlagBits.valueAt(idx) & featureMask) != 0;
        }
    }

    /**
     * User has unique display preferences inside respecting to corresponding organization
     * configurations.
     *
     * User configurations are stored as SharedPreferences.
     *
     */
    public static final class UserConfig {

        public static final String PREF_NAME = "apps";

        public static final String KEY_V2  = "ids-v2";

        /**
         * Stored strings hold these save ids, not entry ids, so changing a value would misread
         * preferences that are already saved. FOLDER, DESKTOP and MORE have no save id: toSaveId
         * returns -1, which reads back as ENTRY_ID_INVALID.
         */
        public static final SparseIntArray SAVE_ID_MAP = new SparseIntArray(24);

        static {
            // Negatives are for global controls. see {@link BinderTypeFilter}
            SAVE_ID_MAP.put(ENTRY_ID_INVALID, -1);
            SAVE_ID_MAP.put(ENTRY_ID_EMPTY, -2);

            SAVE_ID_MAP.put(ENTRY_ID_NOTE, 0);
            SAVE_ID_MAP.put(ENTRY_ID_WHITEBOARD, 1);
            SAVE_ID_MAP.put(ENTRY_ID_LOCAL_SD, 2);
            SAVE_ID_MAP.put(ENTRY_ID_GALLERY, 3);
            SAVE_ID_MAP.put(ENTRY_ID_CAMERA, 4);
            SAVE_ID_MAP.put(ENTRY_ID_WEB, 5);
            SAVE_ID_MAP.put(ENTRY_ID_BINDER_PAGE, 8);
            SAVE_ID_MAP.put(ENTRY_ID_GDRIVE, 11);
            SAVE_ID_MAP.put(ENTRY_ID_TODO, 12);
            SAVE_ID_MAP.put(ENTRY_ID_DROPBOX, 9);
            SAVE_ID_MAP.put(ENTRY_ID_BOX, 13);
            SAVE_ID_MAP.put(ENTRY_ID_ONEDRIVE, 15);
            SAVE_ID_MAP.put(ENTRY_ID_GEO_LOCATION, 7);
            SAVE_ID_MAP.put(ENTRY_ID_CLIP, 14);
            SAVE_ID_MAP.put(ENTRY_ID_CONTACT, 16);
            SAVE_ID_MAP.put(ENTRY_ID_SCAN, 17);
        }

        private UserConfig() {
        }

        /**
         * Prefers the v2 key. A legacy "ids" value is parsed, rewritten under KEY_V2, and its old
         * key removed, so the migration happens once. With neither key, an empty array is
         * returned, and isUserEnabled then shows every entry.
         */
        public static SparseBooleanArray read(SharedPreferences sp) {
            if (sp.contains(KEY_V2)) {
                // An empty string splits into one empty piece, which has no '=', so deserialize
                // returns an empty array.
                String idString = sp.getString(KEY_V2, "");
                return deserialize(idString);
            } else if (sp.contains("ids")) {
                String idString = sp.getString("ids", "");
                SparseBooleanArray disabledIds = parseLegacy(idString);
                String newIdString = serialize(disabledIds); // rewrite it to v2 format.
                sp.edit().putString(KEY_V2, newIdString).remove("ids").apply();
                return disabledIds;
            }
            return new SparseBooleanArray(0);
        }

        public static void write(SharedPreferences sp, SparseBooleanArray disabledIds) {
            String idString = serialize(disabledIds);
            sp.edit().putString(KEY_V2, idString).apply();
        }

        /**
         * Ids absent from the array are enabled. A present id is enabled when its stored value is
         * true.
         */
        public static boolean isUserEnabled(int id, SparseBooleanArray disabledIds) {
            int idx = disabledIds.indexOfKey(id);
            return idx < 0 || disabledIds.valueAt(idx);
        }

        /**
         * Unknown ids become -1, the same save id as ENTRY_ID_INVALID.
         */
        private static int toSaveId(int id) {
            int idx = SAVE_ID_MAP.indexOfKey(id);
            return idx < 0 ? -1 : SAVE_ID_MAP.valueAt(idx);
        }

        /**
         * Reverse lookup by value, a linear scan. Unknown save ids come back as ENTRY_ID_INVALID,
         * so several of them collapse into one key and the last one read wins.
         */
        private static int toEntryId(int id) {
            int idx = SAVE_ID_MAP.indexOfValue(id);
            return idx < 0 ? ENTRY_ID_INVALID: SAVE_ID_MAP.keyAt(idx);
        }

        /**
         * Writes "saveId=1" or "saveId=0" joined by ';' in ascending entry-id order. For example,
         * {GALLERY:false, NOTE:true} gives "3=0;0=1".
         */
        private static String serialize(SparseBooleanArray disabledIds) {
            int size = disabledIds.size();
            StringBuilder builder = new StringBuilder(size * 4);
            for (int i = 0; i < size; ++i) {
                int id = disabledIds.keyAt(i);
                builder.append(toSaveId(id)).append("=").append(String.valueOf(disabledIds.valueAt(i) ? 1 : 0));
                if (i != size - 1) {
                    builder.append(";");
                }
            }
            return builder.toString();
        }

        /**
         * Pieces without exactly one '=' are skipped. A non-numeric piece makes Integer.valueOf
         * throw NumberFormatException, which is not caught here. For example, "3=0;0=1" gives
         * GALLERY false and NOTE true.
         */
        private static SparseBooleanArray deserialize(String idString) {
            String[] idArray = idString.split(";");
            SparseBooleanArray disabledIds = new SparseBooleanArray(idArray.length);
            for (String idItem : idArray) {
                String[] idPair = idItem.split("=");
                if (idPair.length == 2) {
                    int id = toEntryId(Integer.valueOf(idPair[0]));
                    boolean enabled = Integer.valueOf(idPair[1]) != 0;
                    disabledIds.put(id, enabled);
                }
            }
            return disabledIds;
        }

        /**
         * Legacy format is a ';'-separated list of save ids. Empty pieces are skipped, and every
         * listed id is stored with value true.
         */
        private static SparseBooleanArray parseLegacy(String idString) {
            String[] idArray = idString.split(";");
            SparseBooleanArray disabledIds = new SparseBooleanArray(idArray.length);
            for (String id : idArray) {
                if (!TextUtils.isEmpty(id)) {
                    disabledIds.put(toEntryId(Integer.valueOf(id)), true);
                }
            }
            return disabledIds;
        }
    }
}
