/*
 * A table cell whose editable title field comes from the table_cell_edit layout and is looked up
 * in initChildViews. Every other method reads or writes that EditText, so initChildViews must have
 * run first. Text, hint and the enabled state pass straight through. getTitleView exposes the
 * field itself for callers that need more than these setters.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

public class UIEditTableCellView extends AbsUITableCellView {
    private EditText titleEditText;

    public UIEditTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The field follows the cell's enabled state, so a disabled cell also blocks typing.
        titleEditText.setEnabled(enabled);
    }

    @Override
    protected void initChildViews() {
        super.initChildViews();

        titleEditText = (EditText) findViewById(R.id.title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_edit;
    }

    public String getTitle() {
        // Returns what the user has typed so far, not only text set through setTitle.
        return titleEditText.getText().toString();
    }

    public void setTitle(String title) {
        titleEditText.setText(title);
    }

    public EditText getTitleView() {
        return titleEditText;
    }

    public void setTitle(int titleResId) {
        titleEditText.setText(titleResId);
    }

    public void setHint(String hintStr) {
        // The hint shows only while the field is empty.
        titleEditText.setHint(hintStr);
    }

    public void setHint(int hintResid) {
        titleEditText.setHint(hintResid);
    }


}
