package com.belrazo.binder.ui.files;

/**
 * The selector of the file and page lists: the library's MultiSelector, with single selection
 * (selecting an item clears the others) and a switch for whether files still uploading may be
 * selected.
 */
public class MultiSelector extends com.bignerdranch.android.multiselector.MultiSelector {

    private boolean singleSelection;
    private boolean uploadingSelectable;

    public void setSingleSelection(boolean singleSelection) {
        this.singleSelection = singleSelection;
    }

    public boolean isSingleSelection() {
        return singleSelection;
    }

    public void setUploadingSelectable(boolean uploadingSelectable) {
        this.uploadingSelectable = uploadingSelectable;
    }

    public boolean isUploadingSelectable() {
        return uploadingSelectable;
    }

    @Override
    public void setSelected(int position, long id, boolean isSelected) {
        if (singleSelection && isSelected) {
            clearSelections();
        }
        super.setSelected(position, id, isSelected);
    }
}
