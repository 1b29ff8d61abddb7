/*
 * Base for table rows that inflate their own layout into this LinearLayout and pick a rounded
 * background by row position. The constructor resolves the shared colors once, inflates
 * getLayoutId into the cell and then calls initViews, so subclasses look up their widgets there.
 * applyBackground and refreshBackground later choose the drawable from the IndexPath, which
 * setIndexPath can replace.
 */
package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewInternalAccessoryListener;
import com.belrazo.binder.widget.uitableview.model.IndexPath;

/**********************
 * A cell of a sectioned table.
 **********************/
public abstract class BaseTableCell extends LinearLayout {
    /**
     * Integer.MIN_VALUE marks the colors as not yet loaded; the first cell built fills this value
     * and both color arrays for every cell.
     */
    protected static int borderColor = Integer.MIN_VALUE;
    protected IndexPath indexPath;

    protected UITableViewInternalAccessoryListener accessoryListener;

    public BaseTableCell(Context context, IndexPath indexPath) {
        super(context);

        this.indexPath = indexPath;

        // colors are resolved once and shared by all cells
        if (borderColor == Integer.MIN_VALUE) {
            borderColor = resolveColor(R.color.cell_border);
            lineColors = new int[]{getResources().getColor(R.color.base_start_color_line_default),
                    getResources().getColor(R.color.base_end_color_line_default)};

            pressedLineColors = new int[]{getResources().getColor(R.color.base_start_color_line_pressed),
                    getResources().getColor(R.color.base_end_color_line_pressed)};
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            layoutInflater.inflate(getLayoutId(), this);
        }
        // initViews runs inside this constructor, before any subclass field initializers, so a
        // subclass field given an initializer would overwrite what initViews set.
        this.initViews();
    }

    /**
     * get cell's layout id.
     */
    abstract protected int getLayoutId();

    /**
     * initialize widgets, usually by calling the {@code findViewById} method.
     */
    protected abstract void initViews();

    /**
     * Uses the shared arrays, which stay null until a first cell is built; null pressed colors
     * choose the default top drawable.
     */
    public void refreshBackground() {
        this.applyBackground(lineColors, pressedLineColors);
    }

    public static int[] lineColors = null;
    public static int[] pressedLineColors = null;

    public void applyBackground(int colors[], int pressedColors[]) {

        Drawable drawable = null;

        // One-row sections use a single rounded shape; otherwise first, last and middle rows get
        // top, bottom and middle shapes, so a 3-row section gets top, middle, bottom. Only the top
        // shape depends on pressedColors.
        if (this.indexPath.getRowCount() == 1) {
            drawable = super.getResources().getDrawable(R.drawable.input_single);
        } else if (this.indexPath.isFirstRow()) {
            if (pressedColors == null || pressedColors.length == 0) {
                drawable = super.getResources().getDrawable(R.drawable.input_top_default);
            } else {
                drawable = super.getResources().getDrawable(R.drawable.input_top);
            }
        } else if (this.indexPath.isLastRow()) {
            drawable = super.getResources().getDrawable(R.drawable.input_bottom);
        } else {
            drawable = super.getResources().getDrawable(R.drawable.input_middle);
        }

        int bottomMargin = 0;
        if (this.indexPath.hasBottomSpacing()) {
            bottomMargin = 10;
        }

        // Insets 10 px on the left and right, plus 10 px below when the row has bottom spacing.
        InsetDrawable backgroundDrawable = new InsetDrawable(drawable, 10, 0, 10, bottomMargin);


        setBackgroundDrawable(backgroundDrawable);
    }


    public UITableViewInternalAccessoryListener getInternalAccessoryListener() {
        return accessoryListener;
    }

    protected int resolveColor(int color) {
        return getResources().getColor(color);
    }


    public void setInternalAccessoryListener(final UITableViewInternalAccessoryListener accessoryListener) {
        this.accessoryListener = accessoryListener;
    }

    public void setIndexPath(IndexPath indexPath) {
        this.indexPath = indexPath;
    }

    public IndexPath getIndexPath() {
        return indexPath;
    }
}
