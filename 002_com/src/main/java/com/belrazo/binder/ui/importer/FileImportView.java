package com.belrazo.binder.ui.importer;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.FileImportEntry;

import java.util.List;

/**
 * View of the file import screen: what its presenter asks of it.
 */
public interface FileImportView extends MvpView {

    void setListItems(List<FileImportEntry> importEntries);
}
