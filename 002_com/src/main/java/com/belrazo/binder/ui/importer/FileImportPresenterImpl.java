/*
 * Works out which import entries the import view shows. onViewCreate either rebuilds at once when
 * there is no binder id, or loads the binder and then fetches owner capabilities before
 * rebuilding. Every failure along that path still rebuilds, just without the org tags.
 * rebuildEntries passes each candidate id through a chain of filters and uses the user's saved
 * toggles to split supported ids into the visible list and the available list. A change to the
 * "ids-v2" preference triggers another rebuild. Results are pushed to the view only while one is
 * attached.
 */
package com.belrazo.binder.ui.importer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.vo.FileImportEntry;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Default implementation
 * for {@link FileImportPresenter}
 */

public class FileImportPresenterImpl implements FileImportPresenter, SharedPreferences.OnSharedPreferenceChangeListener, BinderInteractor.OnBinderCallback {
    private static final String TAG = FileImportPresenterImpl.class.getSimpleName();

    /**
     * Built from the request source and used as the first filter for every id.
     */
    private final AddFileManager.BinderTypeFilter pageConfig;

    private FileImportView view;
    private BinderInteractor binderInteractor;
    private final String binderId;
    private final SharedPreferences preferences;
    /**
     * Replaced when owner capabilities come back with tags. Until then, or when none come back,
     * the one built from null applies.
     */
    private AddFileManager.OrgConfig orgConfig = new AddFileManager.OrgConfig(null);

    /**
     * The list handed to the view; the fragment sorts this same instance in place.
     */
    private final List<FileImportEntry> entries = new ArrayList<>();
    /**
     * Every supported id from SAVE_ID_MAP, enabled by the user or not; the "more" entry reads it.
     */
    private final List<FileImportEntry> availableEntries = new ArrayList<>(20);

    public FileImportPresenterImpl(Context context, String binderId, String requestFrom) {
        this.binderId = binderId;
        this.pageConfig = new AddFileManager.BinderTypeFilter(requestFrom);
        this.preferences = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
    }

    private void loadOwnerCapabilities() {
        // An interactor exists only after onViewCreate with a binder id, so without one no
        // capabilities are fetched.
        if (binderInteractor != null) {
            Interactor.Callback<Map<String, Object>> callback = new Interactor.Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> result) {
                    //load tags from owner capabilities
                    if (result.containsKey("tags")) {
                        Map tags = (Map) result.get("tags");
                        orgConfig = new AddFileManager.OrgConfig(tags);
                    }
                    rebuildEntries();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // On error the list is still rebuilt, using the previous orgConfig.
                    rebuildEntries();
                }
            };
            binderInteractor.fetchOwnerCap(callback);
        }
    }

    private void rebuildEntries() {
        // User toggles are read fresh on each rebuild, so preference changes take effect.
        SparseBooleanArray userConfig = AddFileManager.UserConfig.read(preferences);
        entries.clear();
        availableEntries.clear();
        // Id 0 always goes first when supported, and it is not added to availableEntries.
        if (isEntrySupported(0)) {
            entries.add(new FileImportEntry(0, false));
        }
        // Walks the saved-id map in its key order. Only enabled ids become visible, but every
        // supported id is kept as available.
        int size = AddFileManager.UserConfig.SAVE_ID_MAP.size();
        for (int i = 0; i < size; i++) {
            int id = AddFileManager.UserConfig.SAVE_ID_MAP.keyAt(i);
            if (isEntrySupported(id)) {
                boolean enable = AddFileManager.UserConfig.isUserEnabled(id, userConfig);
                FileImportEntry entry = new FileImportEntry(id, enable);
                availableEntries.add(entry);
                if (enable) {
                    // Cloud-storage entries are marked to skip the color filter.
                    if(AddFileManager.isCloudStorageEntry(id)) {
                        entry.setColorFilter(false);
                    }
                    entries.add(entry);
                }
            }
        }
        // 500: "more" entry
        if (isEntrySupported(500)) {
            // The "more" entry is appended last when supported.
            entries.add(FileImportEntry.MORE);
        }

        // With no view attached, the lists are still rebuilt but nothing is pushed.
        if (view != null) {
            view.setListItems(entries);
        }
    }

    /**
     * Filters run in a fixed order, and the first one that rejects an id ends the check. The
     * binder filter is skipped while there is no interactor.
     */
    private boolean isEntrySupported(int entryId) {
        if (!pageConfig.isEntryEnabled(entryId)) {
            Log.d(TAG, "entry(id={}) is not supported by PageConfig");
            return false;
        }
        if (!orgConfig.isFeatureEnabled(entryId)) {
            Log.d(TAG, "entry(id={}) is not supported by OrgConfig");
            return false;
        }
        if (!AddFileManager.AclEntryFilter.isAllowed(entryId)) {
            Log.d(TAG, "entry(id={}) is not supported by ACLConfig");
            return false;
        }
        if (!AddFileManager.FlaggrEntryFilter.isEnabled(entryId)) {
            Log.d(TAG, "entry(id={}) is not supported by ProductConfig");
            return false;
        }
        if (!AddFileManager.AndroidVersionFilter.isSupportedOnDevice(entryId)) {
            Log.d(TAG, "entry(id={}) is not supported by DeviceConfig");
            return false;
        }
        if (binderInteractor != null && !AddFileManager.BinderEntryFilter.isAvailableFor(binderInteractor.getBinder(), entryId)) {
            Log.d(TAG, "entry(id={}) is not supported by BinderConfig");
            return false;
        }
        return true;
    }

    @Override
    public void initialize(String requestFrom) {
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void cleanup() {
        // Releases the interactor and stops preference callbacks; after this, rebuilds come only
        // from calls already in flight.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreate(FileImportView view) {
        this.view = view;
        // Each call makes a new interactor and loads the binder again, so entries arrive only
        // after the load completes.
        entries.clear();
        if (TextUtils.isEmpty(binderId)) {
            rebuildEntries();
        } else {
            this.binderInteractor = new BinderInteractorImpl();
            binderInteractor.init(this);
            binderInteractor.load(binderId, null);
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);
        // Only the "ids-v2" key, which holds the user toggles, causes a rebuild.
        if ("ids-v2".equals(key)) {
            rebuildEntries();
        }
    }

    @Override
    public List<FileImportEntry> getAvailableEntries() {
        // Returns the live list, which is cleared and refilled on every rebuild.
        return availableEntries;
    }

    @Override
    public void onBinderLoadSuccess(boolean loadFromRemote) {
        // Success goes through the capabilities fetch before rebuilding. The failure callbacks
        // rebuild directly.
        loadOwnerCapabilities();
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String errorMsg) {
        rebuildEntries();
    }

    @Override
    public void onBinderLoadError(int errorCode, String errorMsg) {
        rebuildEntries();
    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String errorMsg) {
        rebuildEntries();
    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderMemberTyping(BinderMember follower, long now) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

    }

    @Override
    public void removeFileImportEntry(int type) {
        // Removes only the first match, and only from availableEntries, not from the visible list.
        // The next rebuild adds it back if it is still supported.
        if (!availableEntries.isEmpty()) {
            for (Iterator iterator = availableEntries.iterator(); iterator.hasNext(); ) {
                FileImportEntry entry = (FileImportEntry) iterator.next();
                if (entry.getId() == type) {
                    iterator.remove();
                    return;
                }
            }
        }
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
