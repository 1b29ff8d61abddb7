package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.widget.uitableview.a.CellAccessoryListener;
import com.belrazo.binder.widget.uitableview.c.CellItem;

/**
 * Base of the grouped table's rows and headers: inflates the layout, binds the views, and gives the
 * row the background shape of its place in the group, indented by its level.
 */
public abstract class SpotAdjuster extends LinearLayout {

    protected CellItem indexPath;

    protected CellAccessoryListener accessoryListener;

    protected int indentLevel = 0;

    protected int indentPadding = 0;

    public SpotAdjuster(Context context, CellItem ip) {
        super(context);
        this.indexPath = ip;

        // initViews runs inside this constructor, before subclass field initializers.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            layoutInflater.inflate(getLayoutId(), this);
        }
        initViews();
    }

    /**
     * get the row's layout id.
     */
    protected abstract int getLayoutId();

    /**
     * initialize widgets, usually by calling the {@code findViewById} method.
     */
    protected abstract void initViews();

    /**
     * Gives the row the background shape of its place in the group: single, top, middle or bottom.
     */
    protected void setupViews() {
        if (indexPath == null) {
            return;
        }

        Drawable drawable;
        if (indexPath.getRowCount() == 1) {
            drawable = getResources().getDrawable(R.drawable.input_single);
        } else if (indexPath.isFirstRow()) {
            drawable = getResources().getDrawable(R.drawable.input_top);
        } else if (indexPath.isLastRow()) {
            drawable = getResources().getDrawable(R.drawable.input_bottom);
        } else {
            drawable = getResources().getDrawable(R.drawable.input_middle);
        }
        setBackgroundDrawable(new InsetDrawable(drawable, 10, 0, 10, 0));
    }

    /**
     * Indents the row's content by level times padding pixels.
     */
    protected void applyIndent(int level, int padding) {
        this.indentLevel = level;
        this.indentPadding = padding;
        setPadding(level * padding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public void setInternalAccessoryListener(CellAccessoryListener listener) {
        this.accessoryListener = listener;
    }

    public void setIndexPath(CellItem ip) {
        this.indexPath = ip;
    }
}
