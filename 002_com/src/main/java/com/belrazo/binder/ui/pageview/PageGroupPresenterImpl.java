/*
 * Stores the file from initialize and, when a view attaches, hands it the file's pages.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;

import java.util.List;

public class PageGroupPresenterImpl implements PageGroupPresenter {

    private PageGroupView view;
    private BinderFile    file;

    @Override
    public void initialize(BinderFile file) {
        this.file = file;
    }

    @Override
    public void cleanup() {}

    @Override
    public void onViewCreate(PageGroupView view) {
        this.view = view;

        // Without a prior initialize, the view receives no items.
        if (file != null) {
            List<BinderPage> linkedPageList = file.getPages();
            // show content
            this.view.setListItems(linkedPageList);
        }
    }

    @Override
    public void onViewDestroy() {
        // After this, no view holds a reference from this presenter.
        this.view = null;
    }

}
