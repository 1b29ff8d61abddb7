/*
 * Holds what CorePagerPresenterImpl.initialize reads: the binder, the folder whose pages are
 * listed, and the entity to open first.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;

public class CorePagerVO {

    /**
     * May be a file; the presenter then opens its first page when that page exists.
     */
    private EntityBase mOpenedPage;

    private BinderObject mBinder;

    private BinderFolder mOpenedFolder;

    public EntityBase getOpenedPage() {
        return mOpenedPage;
    }

    public void setOpenedPage(EntityBase page) {
        this.mOpenedPage = page;
    }

    public BinderObject getBinder() {
        return mBinder;
    }

    public void setBinder(BinderObject binder) {
        mBinder = binder;
    }

    public BinderFolder getOpenedFolder() {
        return mOpenedFolder;
    }

    public void setOpenedFolder(BinderFolder openedFolder) {
        mOpenedFolder = openedFolder;
    }

}
