package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.widget.uitableview.c.CellItem;

/**
 * Group header of the grouped table: a single title from table_header.
 */
public class TableTitleView extends SpotAdjuster {

	private TextView titleView;

	public TableTitleView(Context context, CellItem ip) {
		super(context, ip);
	}

	@Override
	protected void initViews() {
		titleView = (TextView) findViewById(R.id.title);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.table_header;
	}

	/**
	 * A null title hides the view and any other value shows it.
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
