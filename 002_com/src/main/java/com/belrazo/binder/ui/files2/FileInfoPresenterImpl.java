/*
 * Holds the file passed to initialize and, when a view attaches, pushes it straight to
 * showFileInfo; detaching only drops the view reference.
 */
package com.belrazo.binder.ui.files2;

import com.belrazo.binder.model.entity.BinderFile;

public class FileInfoPresenterImpl implements FileInfoContract.Presenter {
    private BinderFile file;
    private FileInfoContract.View attachedView;

    @Override
    public void initialize(BinderFile data) {
        file = data;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void onViewCreate(FileInfoContract.View view) {
        attachedView = view;
        // If initialize has not run first, the view receives null here.
        attachedView.showFileInfo(file);
    }

    @Override
    public void onViewDestroy() {
        attachedView = null;
    }

}
