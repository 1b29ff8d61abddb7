package com.belrazo.binder.ui.importer;

import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.FileImportEntry;

import java.util.List;

/**
 * {@link MvpPresenter} for {@link FileImportView}
 */

public interface FileImportPresenter extends MvpPresenter<FileImportView, String> {

    /**
     * Get the supported entries.
     */
    List<FileImportEntry> getAvailableEntries();

    /**
     * Removes the first available entry with this id. The shown list is not rebuilt.
     */
    void removeFileImportEntry(int type);
}
