/*
 * Keeps the process-wide list of app types chosen for adding pages, and stores it as a
 * semicolon-separated id string under "ids" in the "apps" preferences. Each AppType constant
 * carries its own mutable selected flag. Whether a type is available depends on bits of the
 * FeatureFlags add-page mask. loadSelectedApps reads the stored string once, or builds a default
 * from the available types, then flags the matching constants and fills selectedApps.
 * updateSelectedApps replaces that list and notifies observers, and saveSelectedApps writes it
 * back. clearSavedApps wipes the preferences and resets the loaded flag, so the next load builds
 * the defaults again.
 */
package com.belrazo.binder.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.Observable;

public class AppManager extends Observable {

    /**
     * Ids here match the appsById keys and the cases in isAvailable. The selected field is mutable
     * state on singleton constants, so it lasts for the process and is shared by all code that
     * uses the enum.
     */
    public enum AppType {
        APP_NOTE(0, R.drawable.menu_add_note, R.string.Note, false), APP_WHITEBOARD(1, R.drawable.menu_add_newpage, R.string.Whiteboard,
                false), APP_LOCAL_SD(2, R.drawable.menu_add_local_sd, R.string.Local, false), APP_GALLERY(
                3, R.drawable.menu_add_gallery, R.string.Gallery, false), APP_CAMERA(4, R.drawable.menu_add_photo,
                R.string.Camera, false), APP_WEB(5, R.drawable.menu_add_browser, R.string.web, false), APP_DESKTOP(
                6, R.drawable.menu_add_desktop, R.string.Desktop, false), APP_BINDER_PAGE(7,
                R.drawable.menu_add_binderpage, R.string.Binder, false), APP_DROPBOX(8, R.drawable.cloud_dropbox,
                R.string.Dropbox, false), APP_KUAIPAN(9, R.drawable.kuaipan_logo, R.string.Kingsoft_KuaiPan,
                false), APP_GDRIVE(10, R.drawable.cloud_gdrive, R.string.Google_Drive, false), APP_MORE(
                11, R.drawable.menu_add_more, R.string.More, false), APP_INVALID(-1, 0, 0, false);

        private int id;
        private int iconRes;
        private int titleRes;
        private boolean selected;

        private AppType(int id, int iconRes, int titleRes, boolean selected) {
            this.id = id;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.selected = selected;
        }

        public int getId() {
            return this.id;
        }

        public int getIconRes() {
            return this.iconRes;
        }

        public int getTitleRes() {
            return this.titleRes;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * The mask is read fresh on every call, and each id tests one bit. For example, a mask of
         * 0x0A makes Note (value 8) and Gallery (value 2) available and leaves Whiteboard (value
         * 1) unavailable. Local SD is always available; id 9 and every unlisted id, including
         * APP_MORE and APP_INVALID, are not.
         */
        public boolean isAvailable() {
            int features = FeatureFlags.getInstance().getAddPageOptionMask2();

            switch (id) {
                case 0:
                    return (features & 8) != 0;
                case 1:
                    return (features & 1) != 0;
                case 2:
                    return true;
                case 3:
                    return (features & 2) != 0;
                case 4:
                    return (features & 4) != 0;
                case 5:
                    return (features & 0x2000) != 0;
                case 6:
                    return (features & 0x10) != 0;
                case 7:
                    return (features & 0x20) != 0;
                case 8:
                    return (features & 0x200) != 0;
                case 9:
                    return false;
                case 10:
                    return (features & 0x800) != 0;
                default:
                    return false;
            }
        }
    }

    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * partly built instance.
     */
    private static volatile AppManager instance = null;
    private ArrayList<AppType> selectedApps = new ArrayList<AppType>();
    /**
     * This map turns stored ids back into constants. APP_MORE and APP_INVALID are not registered,
     * so their ids give null and loadSelectedApps skips them.
     */
    private SparseArray<AppType> appsById = new SparseArray<AppType>();
    private boolean loaded;

    private AppManager() {
        appsById.put(0, AppType.APP_NOTE);
        appsById.put(1, AppType.APP_WHITEBOARD);
        appsById.put(2, AppType.APP_LOCAL_SD);
        appsById.put(3, AppType.APP_GALLERY);
        appsById.put(4, AppType.APP_CAMERA);
        appsById.put(5, AppType.APP_WEB);
        appsById.put(6, AppType.APP_DESKTOP);
        appsById.put(7, AppType.APP_BINDER_PAGE);
        appsById.put(8, AppType.APP_DROPBOX);
        appsById.put(9, AppType.APP_KUAIPAN);
        appsById.put(10, AppType.APP_GDRIVE);
    }

    public static AppManager getInstance() {
        if (instance == null) {
            synchronized (AppManager.class) {
                if (instance == null) {
                    instance = new AppManager();
                }
            }
        }
        return instance;
    }

    /**
     * Callers get a copy, so changing the returned list does not touch the manager's own list.
     */
    public ArrayList<AppType> getSelectedApps() {
        return new ArrayList<AppType>(selectedApps);
    }

    /**
     * Null or empty input returns early, so neither the list nor the observers change.
     */
    public void updateSelectedApps(ArrayList<AppType> newList) {
        if (newList == null || newList.isEmpty()) {
            return;
        }

        selectedApps.clear();
        selectedApps.addAll(newList);

        super.setChanged();
        // Observers receive the caller's list itself, not the manager's own copy.
        super.notifyObservers(newList);
    }

    /**
     * Only entries whose flag is still true are written, so [APP_NOTE, APP_GALLERY] becomes
     * "0;3;". If none are flagged, the old "ids" value is left as it was, though commit still
     * runs.
     */
    public void saveSelectedApps() {
        SharedPreferences prefs = ApplicationDelegate.getSharedPreferences("apps", Context.MODE_PRIVATE);
        if (prefs == null || selectedApps.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Collect selected apps
        StringBuffer sb = new StringBuffer();
        for (AppType app : selectedApps) {
            if (app.isSelected()) {
                sb.append(app.getId());
                sb.append(";");
            }
        }
        Logger.debug("AppManagement", "save(), ids = " + sb);

        // Save the selected apps
        if (sb.length() > 0) {
            editor.putString("ids", sb.toString());
        }
        editor.commit();
    }

    /**
     * The loaded flag is set before the preferences check, so a null preferences object also
     * counts as loaded until clearSavedApps resets it. This method only ever sets flags to true;
     * constants missing from the stored string keep whatever flag they had.
     */
    public void loadSelectedApps() {
        if (loaded) {
            Logger.verbose("AppManagement", "already loaded");
            return;
        }
        loaded = true;

        SharedPreferences prefs = ApplicationDelegate.getSharedPreferences("apps", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        selectedApps.clear();

        // Create default values
        String appIds = prefs.getString("ids", "");
        // The default string lists available types in the fragment's display order. For example, a
        // mask of 0x0A gives "0;2;3;": Note, Local SD and Gallery.
        if (TextUtils.isEmpty(appIds)) {
            StringBuffer sb = new StringBuffer();
            if (AppType.APP_NOTE.isAvailable()) {
                sb.append(AppType.APP_NOTE.getId()).append(";");
            }
            if (AppType.APP_WHITEBOARD.isAvailable()) {
                sb.append(AppType.APP_WHITEBOARD.getId()).append(";");
            }
            sb.append(AppType.APP_LOCAL_SD.getId()).append(";");
            if (AppType.APP_GALLERY.isAvailable()) {
                sb.append(AppType.APP_GALLERY.getId()).append(";");
            }
            if (AppType.APP_CAMERA.isAvailable()) {
                sb.append(AppType.APP_CAMERA.getId()).append(";");
            }
            if (AppType.APP_WEB.isAvailable()) {
                sb.append(AppType.APP_WEB.getId()).append(";");
            }
            if (AppType.APP_DESKTOP.isAvailable()) {
                sb.append(AppType.APP_DESKTOP.getId()).append(";");
            }
            if (AppType.APP_BINDER_PAGE.isAvailable()) {
                // This last id has no trailing separator, but split gives the same pieces either
                // way.
                sb.append(AppType.APP_BINDER_PAGE.getId());
            }
            appIds = sb.toString();
        }

        // Each piece must be a decimal integer for Integer.valueOf. The default always includes
        // Local SD, so the string is never empty here.
        String[] ids = appIds.split(";");
        if (ids.length > 0) {
            for (String id : ids) {
                AppType app = appsById.get(Integer.valueOf(id));
                // A saved id whose type is no longer available in the mask is dropped and stays
                // unselected.
                if (app != null && app.isAvailable()) {
                    app.setSelected(true);
                    selectedApps.add(app);
                }
            }
        }
    }

    /**
     * Clears the whole "apps" preferences file, not just the "ids" key.
     */
    public void clearSavedApps() {
        loaded = false;
        selectedApps.clear();
        SharedPreferences prefs = ApplicationDelegate.getSharedPreferences("apps", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

}
