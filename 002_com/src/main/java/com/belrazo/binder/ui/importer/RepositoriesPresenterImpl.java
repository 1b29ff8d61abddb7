/*
 * Holds the entry list and the attached view, and hands the entries to the view when it attaches.
 * save merges each entry's active flag into the per-id settings kept in the private "apps"
 * preferences, then keeps the saved list as the current one. initialize and cleanup do nothing.
 */
package com.belrazo.binder.ui.importer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import com.belrazo.binder.ui.app.PartnerServiceFactory;
import com.belrazo.binder.ui.vo.FileImportEntry;

import java.util.List;

class RepositoriesPresenterImpl implements RepositoriesPresenter {
    private final Context context;
    private RepositoriesView view;
    private List<FileImportEntry> entries;

    public RepositoriesPresenterImpl(Context ctx, List<FileImportEntry> importEntries) {
        this.context = ctx;
        this.entries = importEntries;
    }

    @Override
    public void initialize(PartnerServiceFactory factory) {

    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onViewCreate(RepositoriesView v) {
        this.view = v;
        // A null view is stored but gets no items.
        if (null != view) {
            view.setListItems(this.entries);
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void save(List<FileImportEntry> entries) {
        // Reads the stored settings first so ids absent from the list keep their saved values,
        // while each listed id is overwritten with its active flag.
        SharedPreferences preferences = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
        SparseBooleanArray settings = AddFileManager.UserConfig.read(preferences);
        for (FileImportEntry entry : entries) {
            settings.put(entry.getId(), entry.isActive());
        }
        AddFileManager.UserConfig.write(preferences, settings);
        // Later onViewCreate calls show the saved list rather than the original one.
        this.entries = entries;
    }
}
