package com.belrazo.binder.ui.chooser.file;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MvpPresenter;
import android.os.Bundle;
import com.belrazo.binder.ui.files.DecoratedFile;
import java.util.List;

/**
 * What SelectPageFragment ask of SelectPagePresenterImpl.
 */
public interface SelectPagePresenter extends MvpPresenter<SelectPageView, BinderObject> {

    void openFolder(BinderFolder folder);

    boolean onBack();

    void onFilesSelected(List<DecoratedFile> selectedFiles, Bundle arguments);
}
