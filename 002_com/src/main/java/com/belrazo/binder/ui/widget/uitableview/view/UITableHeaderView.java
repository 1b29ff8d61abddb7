/*
 * A section header that inflates the table_header layout and shows one title. The three-argument
 * constructor calls setTitle after the base constructor, so titleView must already be bound by
 * then.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

public class UITableHeaderView extends UITableItemView {

	private TextView titleView;

	public UITableHeaderView(Context context, IndexPath path) {
		super(context, path);
	}

	public UITableHeaderView(Context context, IndexPath path, String title) {
		this(context, path);
		setTitle(title);
	}

	@Override
	protected void initChildViews() {
		titleView = (TextView) this.findViewById(R.id.title);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.table_header;
	}

	/**
	 * @return the titleView
	 */
	public TextView getTitleView() {
		return titleView;
	}

	public String getTitle() {
		return titleView.getText().toString();
	}

	public void setTitle(String title) {
		// Only null hides the title, while an empty string keeps it visible. setText runs in both
		// branches, so a null title also clears the old text.
		if (title == null) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
		}
		titleView.setText(title);
	}
}
