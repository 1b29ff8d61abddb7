/*
 * A table cell showing a title, a subtitle and a description from the table_cell_text_horizontal
 * layout, with initChildViews binding the three text views by id. The subtitle and description
 * setters hide their view on empty text or a zero resource id, and show it again for any other
 * value. Every accessor reads fields that stay null until initChildViews has run.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

public class UIHorizontalTextTableCellView extends AbsUITableCellView {

	private TextView titleView;

	private TextView subtitleView;

    private TextView descriptionView;

	public UIHorizontalTextTableCellView(Context context, IndexPath path) {
		super(context, path);
	}

    /**
     * Keeps the enabled state of all three text views in step with the cell's own.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        subtitleView.setEnabled(enabled);
        descriptionView.setEnabled(enabled);
    }

	public TextView getTitleView() {
		return titleView;
	}

	@Override
	protected void initChildViews() {
		super.initChildViews();
		titleView = (TextView) this.findViewById(R.id.title);
		subtitleView = (TextView) this.findViewById(R.id.subtitle);
        descriptionView = (TextView) this.findViewById(R.id.description);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.table_cell_text_horizontal;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		// getText never gives null, so an unset title comes back as an empty string.
		return titleView.getText().toString();
	}

	public void setTitleTextColor(int color) {
		titleView.setTextColor(color);
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	/**
	 * @return the subtitle
	 */
	public String getSubtitle() {
		return subtitleView.getText().toString();
	}

	public void setSubtitleTextColor(int color) {
		subtitleView.setTextColor(color);
	}

	/**
	 * @param title
	 *            the subtitle to set; hidden when empty
	 */
	public void setSubtitle(String title) {
        // TextUtils.isEmpty treats null and "" alike, so either hides the subtitle. setText is
        // skipped, so the old text stays in the view while it is hidden.
        if (TextUtils.isEmpty(title)) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(title);
        }
	}

	public void setSubtitle(int resId) {
		// Zero is taken to mean no resource and hides the subtitle; any other id is passed to
		// setText as a string resource.
		if (resId == 0) {
			subtitleView.setVisibility(View.GONE);
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(resId);
		}
	}

    /**
     * @param title
     *            the description to set; hidden when empty
     */
    public void setDescription(String title) {
        // Mirrors setSubtitle: null or "" hides the description and leaves its previous text in
        // place.
        if (TextUtils.isEmpty(title)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(title);
        }
    }
}
