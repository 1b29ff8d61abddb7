package com.belrazo.binder.ui.chooser.file;

import android.os.Bundle;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.files.DecoratedFile;

import java.util.List;

/**
 * Presenter of the select files screen: what SelectFilesFragment asks of it.
 */
public interface SelectFilesPresenter extends MvpPresenter<SelectFilesView, BinderObject> {

    void onFilesSelected(List<DecoratedFile> files, Bundle action);

    void openFolder(BinderFolder folder);

    boolean onBack();
}
