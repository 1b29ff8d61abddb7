package com.belrazo.binder.ui.chooser.folder;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the select folder screen: what its presenter asks of it.
 */
public interface SelectFolderView extends MvpView {

    void loadFiles(BinderFolder folder);

    void navigateTo(BinderFolder folder);

    void notifyFolderChanged(BinderFolder oldFolder, BinderFolder newFolder);

    void notifyFolderItemsAdded(List<BinderFolder> folders);

    void setListItems(List<BinderFolder> folders, List<BinderFile> files);
}
