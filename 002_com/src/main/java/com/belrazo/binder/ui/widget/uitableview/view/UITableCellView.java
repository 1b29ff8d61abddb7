package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

/**
 * The plain table cell of table_cell: an image on the left, a title, a subtitle under it, a second
 * subtitle (a value at the end of the row), an image on the right, a check box and the accessory.
 */
public class UITableCellView extends AbsUITableCellView {

    private ImageView imageView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView subtitle2View;
    private ImageView rightImageView;
    private CheckBox checkBox;

    public UITableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    protected void initChildViews() {
        super.initChildViews();
        imageView = (ImageView) this.findViewById(R.id.image_view);
        titleView = (TextView) this.findViewById(R.id.title);
        subtitleView = (TextView) this.findViewById(R.id.subtitle);
        subtitle2View = (TextView) this.findViewById(R.id.subtitle2);
        rightImageView = (ImageView) this.findViewById(R.id.right_image);
        checkBox = (CheckBox) this.findViewById(R.id.checkbox);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.table_cell;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ImageView getRightImageView() {
        return rightImageView;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * Null or empty hides the subtitle.
     */
    public void setSubtitle(String subtitle) {
        setText(subtitleView, subtitle);
    }

    /**
     * Null or empty hides the second subtitle.
     */
    public void setSubtitle2(String subtitle) {
        setText(subtitle2View, subtitle);
    }

    /**
     * 0 hides the second subtitle.
     */
    public void setSubtitle2(int resId) {
        if (resId == 0) {
            subtitle2View.setVisibility(View.GONE);
        } else {
            subtitle2View.setVisibility(View.VISIBLE);
            subtitle2View.setText(resId);
        }
    }

    /**
     * 0 hides the left image.
     */
    public void setImage(int resId) {
        setImage(imageView, resId);
    }

    /**
     * 0 hides the right image.
     */
    public void setRightImage(int resId) {
        setImage(rightImageView, resId);
    }

    private static void setText(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    private static void setImage(ImageView view, int resId) {
        if (resId == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setImageResource(resId);
        }
    }
}
