package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderFolder;

/**
 * The folder a file list is showing; null at the binder's root.
 */
public interface FilesDataProvider {

    BinderFolder getCurrentFolder();
}
