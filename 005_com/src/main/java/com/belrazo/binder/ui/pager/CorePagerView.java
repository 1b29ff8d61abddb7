/*
 * Declares what a pager view must offer its callers: showing and hiding progress, taking an entity
 * list, jumping to one entity, and applying deletions, creations, updates and reordering. The
 * nested listener carries the pager's events outward: page selection, sort requests, an empty
 * pager, file updates, and whether to show a file-delete dialog.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public interface CorePagerView {
    void showProgress();

    void hideProgress();

    void setListItems(List<EntityBase> mEntities);

    void jumpTo(EntityBase entityBase);

    <T> void notifyItemsDeleted(List<T> entities);

    <T> void notifyItemsCreated(List<T> entities);

    <T> void notifyItemsUpdated(List<T> entities);

    void notifyItemsOrderUpdated();

    interface OnCorePagerListener {
        void notifyPageSelected(int index);

        /**
         * notify when core pager past file sorting order
         * @param entityBases items to sort.
         * */
        void sortFiles(List<EntityBase> entityBases);

        void notifyPagerEmpty();

        boolean showFileDeleteDialog();

        void notifyFileUpdated(BinderFile file);
    }
}
