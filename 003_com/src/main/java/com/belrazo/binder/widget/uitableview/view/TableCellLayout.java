package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.view.UITableCellView;

/**
 * The settings table cell: the plain table cell (title, subtitles, images, check box, accessory)
 * with an editable subtitle under the title for rows whose value is typed in, such as the binder
 * topic.
 */
public class TableCellLayout extends UITableCellView {

    private EditText editableSubtitleView;

    public TableCellLayout(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    protected void initChildViews() {
        super.initChildViews();
        // The editable subtitle stands where the subtitle stands, hidden until a value is set.
        TextView subtitleView = getSubtitleView();
        editableSubtitleView = new EditText(getContext());
        editableSubtitleView.setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) subtitleView.getParent();
        parent.addView(editableSubtitleView, parent.indexOfChild(subtitleView) + 1, subtitleView.getLayoutParams());
    }

    public EditText getEditableSubtitleView() {
        return editableSubtitleView;
    }

    /**
     * Null or empty leaves the field empty but shown, so the value can still be typed in.
     */
    public void setEditableSubtitle(String text) {
        editableSubtitleView.setVisibility(View.VISIBLE);
        editableSubtitleView.setText(TextUtils.isEmpty(text) ? "" : text);
    }
}
