/*
 * Holds the BinderFile passed to initialize and pushes it to the view once, when onViewCreate
 * attaches that view. initialize must come first, or showFileInfo receives null; onViewDestroy
 * only drops the view reference.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.files2.FileInfoContract;

public class FileInfoPresenterImpl implements FileInfoContract.Presenter {

    private BinderFile file;
    private FileInfoContract.View view;

    @Override
    public void initialize(BinderFile binderFile) {
        this.file = binderFile;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void onViewCreate(FileInfoContract.View view) {
        this.view = view;

        this.view.showFileInfo(file);
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }
}
