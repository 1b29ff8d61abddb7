/*
 * Text row with a title and an optional subtitle, looked up in table_cell_text after the parent's
 * own views.
 */
package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.widget.uitableview.model.IndexPath;

public class TextTableCell extends TableCell {

	private TextView titleView;

	private TextView subtitleView;

	public TextTableCell(Context context, IndexPath indexPath) {
		super(context, indexPath);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the title follows the enabled state; the subtitle keeps its current look.
		super.setEnabled(enabled);
		titleView.setEnabled(enabled);
	}

	public TextView getTitleView() {
		return titleView;
	}

	@Override
	protected void initViews() {
		// super.initViews runs first so the parent's widgets are set before these lookups.
		super.initViews();
		this.titleView = (TextView) findViewById(R.id.title);
		this.subtitleView = (TextView) findViewById(R.id.subtitle);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.table_cell_text;
	}

	public String getTitle() {
		return titleView.getText().toString();
	}

	public void setTitleTextColor(int color) {
		titleView.setTextColor(color);
	}

	public void setTitle(String title) {
		// Unlike setSubtitle, an empty title keeps the view visible.
		titleView.setText(title);
	}

	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	public String getSubtitle() {
		return subtitleView.getText().toString();
	}

	public void setSubtitleTextColor(int color) {
		subtitleView.setTextColor(color);
	}

	public void setSubtitle(String subtitle) {
		// Null or empty hides the subtitle and leaves its earlier text in place.
		if (TextUtils.isEmpty(subtitle)) {
			subtitleView.setVisibility(View.GONE);
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(subtitle);
		}
	}

	public void setSubtitle(int resId) {
		// Resource id 0 hides the subtitle the same way.
		if (resId == 0) {
			subtitleView.setVisibility(View.GONE);
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(resId);
		}
	}
}
