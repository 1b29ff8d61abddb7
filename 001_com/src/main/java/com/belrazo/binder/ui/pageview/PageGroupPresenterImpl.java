/*
 * Keeps the file passed to initialize and, once a view attaches, pushes that file's pages to it;
 * detaching clears the view reference.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;

import java.util.List;

public class PageGroupPresenterImpl implements PageGroupPresenter {
    private PageGroupView view;
    private BinderFile binderFile;

    @Override
    public void initialize(BinderFile data) {
        binderFile = data;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onViewCreate(PageGroupView view) {
        this.view = view;
        // If initialize was never called or was given null, the view receives no items at all.
        if (binderFile != null) {
            List<BinderPage> pages = binderFile.getPages();
            this.view.setListItems(pages);
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }
}
