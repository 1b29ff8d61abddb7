package com.belrazo.binder.ui.chooser.file;

import android.os.Bundle;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.files.DecoratedFile;

import java.util.List;

/**
 * Presenter of the select page screen: what SelectPageFragment asks of it.
 */
public interface SelectPagePresenter extends MvpPresenter<SelectPageView, BinderObject> {

    void openFolder(BinderFolder folder);

    boolean onBack();

    void onFilesSelected(List<DecoratedFile> selectedFiles, Bundle arguments);
}
