/*
 * Supplies the category table as a single group whose rows mirror CategoryManager's list, copied
 * at construction and again on reload. For each row, cellItemForRow builds a CategoryCell holding
 * the name, an item count taken from the manager's BinderStore, a checked flag outside edit mode
 * and a deletable flag inside it. cellViewForRow then turns those flags into the row's accessory.
 * toggleEditMode changes both the mode flag and the list itself, so row numbers shift while
 * editing, and getCategory must be read in the same mode the table was drawn in.
 */
package com.belrazo.binder.binderlist;

import android.content.Context;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter;
import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.UITableHeaderItem;
import com.belrazo.binder.ui.widget.uitableview.view.UITableCellView;
import com.belrazo.binder.ui.widget.uitableview.view.UITableHeaderView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategoryListAdapter extends UITableViewAdapter<UITableCellView> {

    /**
     * Initialized here and never reassigned; row indexes from the table and from getCategory both
     * point into this copy.
     */
    private List<ContactItem> categories = new ArrayList<ContactItem>();
    /**
     * Contact id of the category that gets the checkmark, set by the fragment from its arguments.
     */
    private long selectedSequence;

    /**
     * Row state read by cellViewForRow. There the checkmark takes precedence over the delete
     * accessory.
     */
    private static class CategoryCell extends UITableCellItem {
        private boolean checked;
        private boolean deletable;

        public boolean getChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean getDeletable() {
            return deletable;
        }

        public void setDeletable(boolean deletable) {
            this.deletable = deletable;
        }

    }

    /**
     * While true, rows get no checkmark and may be marked deletable.
     */
    private boolean editMode;
    protected boolean getEditMode() {
        return editMode;
    }

    /**
     * Holds the empty-id category removed on entering edit mode and its former index, so leaving
     * edit mode can put it back in place.
     */
    private ContactItem movedCategory;
    private int movedIndex;

    public CategoryListAdapter () {
        categories.addAll(CategoryManager.getInstance().getCategories());
    }

    /**
     * Replaces the contents, not the list object. If it runs during edit mode, the empty-id
     * category comes back from the manager while movedCategory is still set, and the contains
     * check in toggleEditMode then stops it being added twice.
     */
    public void reload() {
        if (categories != null) {
            categories.clear();
            categories.addAll(CategoryManager.getInstance().getCategories());
        }
    }

    public ContactItem getCategory(int row) {
        // A row at or past the end gives null; a negative row reaches List.get and throws.
        if (categories == null || categories.isEmpty() || row >= categories.size()) {
            return null;
        }
        return categories.get(row);
    }

    public void toggleEditMode() {
        editMode = !editMode;

        if (categories != null) {
            // the empty category is hidden while editing and put back afterwards
            if (editMode) {
                int i = 0;
                // Only the first category without an id is removed, because of the break. Example:
                // [none, A, B] becomes [A, B] with movedIndex 0, and leaving edit mode restores
                // [none, A, B].
                for (Iterator iterator = categories.iterator(); iterator.hasNext();) {
                    ContactItem category = (ContactItem) iterator.next();
                    if (category != null && category.hasNoId()) {
                        movedCategory = category;
                        movedIndex = i;
                        iterator.remove();
                        break;
                    }
                    i++;
                }
            } else if (movedCategory != null) {
                // If the list shrank so that the saved index now exceeds the size, the category is
                // appended at the end instead.
                if (movedIndex < 0 || movedIndex > categories.size()) {
                    movedIndex = categories.size();
                }
                if (!categories.contains(movedCategory)) {
                    categories.add(movedIndex, movedCategory);
                }
                movedCategory = null;
            }
        }
    }

    @Override
    public int numberOfGroups() {
        return 1;
    }

    @Override
    public int numberOfRows(int section) {
        if (categories == null) {
            return 0;
        }
        return categories.size();
    }

    @Override
    public UITableHeaderItem headerItemForGroup(Context ctx, IndexPath indexPath) {
        return new UITableHeaderItem();
    }

    @Override
    public UITableCellItem cellItemForRow(Context context, IndexPath indexPath) {
        int row = indexPath.getRow();

        // A fresh item is built on every call. For a null category both flags stay false and no
        // title is set.
        CategoryCell cellData = new CategoryCell();
        if (categories == null) {
            return cellData;
        }
        ContactItem category = categories.get(row);
        if (category == null) {
            return cellData;
        }

        cellData.setTitle(BinderDisplayUtils.getCategoryName(category));

        String countStr = "";
        BinderStore session = CategoryManager.getInstance().getManager();
        int count = 0;
        if (session != null) {
            count = session.countItems(category);
        }
        // The initial empty string is always replaced; when there is no BinderStore the count
        // shown is 0.
        countStr = ApplicationDelegate.getFormattedString(R.string._binder, count);

        cellData.setSubtitle(countStr);
        // In edit mode checked stays false, which lets the delete accessory appear, because
        // cellViewForRow gives the checkmark precedence.
        if (!editMode) {
            if (getSelectedSequence() == category.getContactId()) {
                cellData.setChecked(true);
            } else {
                cellData.setChecked(false);
            }
        }

        // Only categories that are not the default, business-library or marked one can be deleted, and only while
        // editing.
        if (editMode && !category.hasNoId() && !category.isSelected() && !category.isMarked()) {
            cellData.setDeletable(true);
        } else {
            cellData.setDeletable(false);
        }

        // This value is set on the item, but cellViewForRow chooses the accessory from the two
        // flags, not from this value.
        cellData.setAccessory(AccessoryType.NONE);
        return cellData;
    }

    @Override
    public UITableHeaderView headerViewForGroup(Context ctx, IndexPath indexPath, UITableHeaderItem cellConfig, UITableHeaderView cell) {
        return cell != null ? cell : new UITableHeaderView(ctx, indexPath);
    }

    @Override
    public UITableCellView cellViewForRow(Context ctx, IndexPath indexPath, UITableCellItem cellData, UITableCellView cell) {
        CategoryCell data = (CategoryCell)cellData;
        // A passed-in view is reused, so every field, the accessory included, is set on each call
        // and nothing from the view's previous row remains.
        final UITableCellView cellView = cell != null ? cell : new UITableCellView(ctx, indexPath);
        cellView.setTitle(data.getTitle());
        cellView.setImage(Integer.valueOf(0));
        cellView.setSubtitle2(data.getSubtitle());
        if (data.getChecked()) {
            cellView.setAccessory(AccessoryType.CHECKMARK);
        } else if (data.getDeletable()) {
            cellView.setAccessory(R.drawable.button_delete);
        } else {
            cellView.setAccessory(0);
        }
        return cellView;
    }

    public long getSelectedSequence() {
        return selectedSequence;
    }

    public void setSelectedSequence(long selectedSequence) {
        this.selectedSequence = selectedSequence;
    }
}
