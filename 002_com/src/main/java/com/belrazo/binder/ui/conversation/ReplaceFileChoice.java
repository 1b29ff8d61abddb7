/*
 * One pending replace prompt, stored in the presenter's replaceFileActions under its toString()
 * value. Replace deletes the clashing file and resumes through DeleteFilesCallback with the
 * original name; keep both resumes with the unique name; cancel resumes with null, which aborts
 * the upload.
 */
package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.BinderFile;

import java.util.Arrays;

class ReplaceFileChoice implements BinderPresenterImpl.ReplaceFileListener {

    final SubFilesCallback subFilesCallback;
    final BinderFile file;
    final String uniqueName;

    ReplaceFileChoice(SubFilesCallback subFilesCallback, BinderFile file, String uniqueName) {
        this.subFilesCallback = subFilesCallback;
        this.file = file;
        this.uniqueName = uniqueName;
    }

    @Override
    public void onReplace() {
        subFilesCallback.presenter.fileFolderInteractor.deleteFiles(
                Arrays.asList(file), new DeleteFilesCallback(this));
    }

    @Override
    public void onKeepBoth() {
        subFilesCallback.callback.onCompleted(uniqueName);
    }

    @Override
    public void onCancel() {
        subFilesCallback.callback.onCompleted(null);
    }

}
