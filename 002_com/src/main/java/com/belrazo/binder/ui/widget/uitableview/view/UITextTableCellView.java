package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

/**
 * @see AbsUITableCellView which has two subviews: title, subtitle. Use this implementation for these purposes.
 */
public class UITextTableCellView extends AbsUITableCellView {

    private TextView titleView;
    private TextView subtitleView;

    /**
     * The child views are set while the super constructor runs. These fields have no initializers,
     * so those values survive.
     */
    public UITextTableCellView(final Context context, final IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the title follows the enabled state; the subtitle is left as is.
        titleView.setEnabled(enabled);
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    protected void initChildViews() {
        super.initChildViews();
        // The layout must hold views with these ids. Otherwise the getters and setters below throw
        // on null.
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_text;
    }

    /**
     * @return text of a title.
     */
    public String getTitle() {
        return titleView.getText().toString();
    }
    public void setTitleTextColor(int color){
        titleView.setTextColor(color);
    }

    /**
     * Sets title text.
     *
     * @param title text for a title.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Sets title text from resources.
     *
     * @param resId resource id for title.
     */
    public void setTitle(int resId) {
        titleView.setText(resId);
    }


    /**
     * @return text of a subtitle
     */
    public String getSubtitle() {
        return subtitleView.getText().toString();
    }

    public void setSubtitleTextColor(int color){
        subtitleView.setTextColor(color);
    }

    /**
     * Sets subtitle. If subtitle is null or empty, subtitle view will be hidden.
     *
     * @param subtitle text.
     */
    public void setSubtitle(String subtitle) {
        // Null and empty both hide the view and keep its old text, so getSubtitle still returns
        // the previous value.
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(subtitle);
        }
    }

    /**
     * Sets subtitle. If resId is 0, subtitle view will be hidden.
     *
     * @param resId resource id.
     */
    public void setSubtitle(int resId) {
        // 0 is never a valid resource id, so it serves as the hide signal.
        if (resId == 0) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(resId);
        }
    }

}
