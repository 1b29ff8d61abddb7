package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.widget.uitableview.c.AccessoryType;
import com.belrazo.binder.widget.uitableview.model.IndexPath;

/**
 * Row of a sectioned table: a title, two subtitles, an image on the right and an accessory.
 */
public class TableCell extends BaseTableCell {

	private TextView titleView;

	private TextView subtitleView;

	private TextView subtitle2View;

	private ImageView rightImageView;

	protected ImageView accessoryView;

	public TableCell(Context context, IndexPath indexPath) {
		super(context, indexPath);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.table_cell;
	}

	/**
	 * Binds the views of table_cell. A subclass layout without one of them leaves that view null.
	 */
	@Override
	protected void initViews() {
		this.accessoryView = (ImageView) findViewById(R.id.accessory);
		this.titleView = (TextView) findViewById(R.id.title);
		this.subtitleView = (TextView) findViewById(R.id.subtitle);
		this.subtitle2View = (TextView) findViewById(R.id.subtitle2);
		this.rightImageView = (ImageView) findViewById(R.id.right_image);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	/**
	 * An empty subtitle hides the view.
	 */
	public void setSubtitle(String subtitle) {
		setText(subtitleView, subtitle);
	}

	public void setSubtitle2(String subtitle) {
		setText(subtitle2View, subtitle);
	}

	public ImageView getRightImageView() {
		return rightImageView;
	}

	/**
	 * A resource id of 0 hides the image.
	 */
	public void setRightImage(int resId) {
		if (resId == 0) {
			rightImageView.setVisibility(View.GONE);
		} else {
			rightImageView.setVisibility(View.VISIBLE);
			rightImageView.setImageResource(resId);
		}
	}

	public void setAccessory(AccessoryType type) {
		CellView.showAccessory(accessoryView, type);
	}

	private static void setText(TextView view, String text) {
		if (text == null || text.length() == 0) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}
}
