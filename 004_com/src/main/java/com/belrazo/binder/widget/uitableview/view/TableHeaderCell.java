/*
 * Header row that inflates table_header and exposes its title text view.
 */
package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.widget.uitableview.model.IndexPath;

public class TableHeaderCell extends BaseTableCell {

	private TextView titleView;

	public TableHeaderCell(Context context, IndexPath indexPath) {
		super(context, indexPath);
	}

	@Override
	protected void initViews() {
		titleView = (TextView) findViewById(R.id.title);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.table_header;
	}

	public TextView getTitleView() {
		return titleView;
	}

	/**
	 * Valid only after initViews has found the title view in the layout.
	 */
	public String getTitle() {
		return titleView.getText().toString();
	}

	/**
	 * A null title hides the view, while an empty string keeps it visible with no text.
	 */
	public void setTitle(String title) {
		if (title == null) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
		}
		titleView.setText(title);
	}
}
