/*
 * Table row whose title is an editable EditText, inflated from table_cell_edit on top of
 * AbsUITableCellView's accessory and cell-click handling.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.widget.EditText;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

public class UIEditTableCellView extends AbsUITableCellView {
    private EditText titleView;

    public UIEditTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    /**
     * Disabling the cell also disables the EditText so its text cannot be edited.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
    }

    protected void initChildViews() {
        super.initChildViews();
        this.titleView = (EditText) this.findViewById(R.id.title);
    }

    protected int getLayoutId() {
        return R.layout.table_cell_edit;
    }

    /**
     * Returns whatever the user has typed, not only what setTitle put there.
     */
    public String getTitle() {
        return this.titleView.getText().toString();
    }

    public void setTitle(String text) {
        this.titleView.setText(text);
    }

    /**
     * Exposes the EditText itself for callers that need listeners or input settings beyond the
     * text and hint setters.
     */
    public EditText getTitleView() {
        return this.titleView;
    }

    public void setTitle(int resId) {
        this.titleView.setText(resId);
    }

    public void setHint(String hint) {
        this.titleView.setHint(hint);
    }

    public void setHint(int hintResId) {
        this.titleView.setHint(hintResId);
    }
}
