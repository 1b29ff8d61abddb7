/*
 * A table cell with an icon, a title and a subtitle from the table_cell_icon_text layout;
 * initChildViews binds the three views by id, and the setters write straight to them. The subtitle
 * hides on empty text or a zero resource id and shows again for any other value. setEnabled
 * forwards the state to the title alone.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

public class UIIconTextTableCellView extends AbsUITableCellView {

	private TextView titleView;
	private TextView subtitleView;
	private ImageView iconView;

	public UIIconTextTableCellView(Context context, IndexPath path) {
		super(context, path);
	}

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the title follows the enabled state; the subtitle and icon keep whatever state they
        // had.
        titleView.setEnabled(enabled);
    }
	@Override
	protected void initChildViews() {
		super.initChildViews();
		iconView = (ImageView) this.findViewById(R.id.icon);
		titleView = (TextView) this.findViewById(R.id.title);
		subtitleView = (TextView) this.findViewById(R.id.subtitle);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.table_cell_icon_text;
	}

	/**
	 * Unlike the subtitle setters, this never changes visibility, so the icon view stays shown
	 * whatever id is passed.
	 */
	public void setIcon(int resId) {
		iconView.setImageResource(resId);
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return titleView.getText().toString();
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

	public void setTitleTextSize(float size) {
		// The size is read in scaled pixels, the unit TextView.setTextSize(float) uses, so it
		// follows the user's font scale.
		titleView.setTextSize(size);
	}

	/**
	 * @return the subtitle
	 */
	public String getSubtitle() {
		return subtitleView.getText().toString();
	}

	/**
	 * @param title
	 *            the subtitle to set; hidden when empty
	 */
	public void setSubtitle(String title) {
        // Null and "" both hide the subtitle without clearing its old text; a later non-empty
        // value shows it again.
        if (TextUtils.isEmpty(title)) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(title);
        }
	}

	public void setSubtitle(int resId) {
		// Zero is taken as no resource and hides the subtitle.
		if (resId == 0) {
			subtitleView.setVisibility(View.GONE);
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(resId);
		}
	}

	public void setSubtitleTextSize(float size) {
		subtitleView.setTextSize(size);
	}
}
