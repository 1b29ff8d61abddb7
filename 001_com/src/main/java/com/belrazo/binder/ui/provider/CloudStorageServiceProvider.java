package com.belrazo.binder.ui.provider;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.ui.vo.FileImportEntry;

import java.util.List;

/**
 * A partner's cloud storage in the add-file menu: its entries, their icons and labels, and the
 * file chooser each entry opens.
 */
public interface CloudStorageServiceProvider {

    List<FileImportEntry> getExtEntries();

    int getIconRes(int id);

    int getLabelRes(int id);

    void startFileChooser(Context context, int id, Bundle extras);
}
