/*
 * Base LinearLayout for table rows. The constructor stores the row's index path, loads the shared
 * line colors once, inflates the subclass layout into itself and then calls initChildViews. The
 * background is chosen from the row's place in its group and wrapped in an InsetDrawable. The
 * accessory listener and index path are only held here for callers to set and read.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewInternalAccessoryListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

/**
 * Base class for AbsUITableView's items.
 */
public abstract class UITableItemView extends LinearLayout {

    /**
     * Stays null until setInternalAccessoryListener is called.
     */
    protected UITableViewInternalAccessoryListener internalAccessoryListener;

    /**
     * Applied to all four sides of the background, so zero lets the drawable fill the whole view.
     */
    protected static final int INSET = 0;

    /**
     * MIN_VALUE marks that the shared colors are not loaded yet. The first constructor replaces
     * it, so every later item reuses the same static values.
     */
    protected static int borderColor = Integer.MIN_VALUE;
    /**
     * Two entries, start then end color. It stays null until the first item is constructed.
     */
    public static int[] colorLineDefault;

    public static int[] colorLinePressed;
    /**
     * Reference to an index path with that this view is associated.
     */
    protected IndexPath indexPath;


    public UITableItemView(final Context context, final IndexPath indexPath) {
        super(context);
        this.indexPath = indexPath;
        // initChildViews runs inside this super constructor, so subclass field initializers have
        // not run yet when it looks up views.
        if (borderColor == Integer.MIN_VALUE) {
            borderColor = getColor(R.color.cell_border);

            colorLineDefault = new int[]{getResources().getColor(R.color.base_start_color_line_default)
                    , getResources().getColor(R.color.base_end_color_line_default)};

            colorLinePressed = new int[]{getResources().getColor(R.color.base_start_color_line_pressed)
                    , getResources().getColor(R.color.base_end_color_line_pressed)};
        }

        // inflate main view
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no inflater the layout is skipped, but initChildViews still runs and its view
        // lookups find nothing.
        if (li != null) {
            li.inflate(getLayoutId(), this);

        }
        initChildViews();
    }

    /**
     * @return layout id to inflate to create a table view.
     */
    protected abstract int getLayoutId();

    /**
     * This method is called after all layouts were inflated.
     * Use it to find internal views, assign listeners and etc.
     */
    protected abstract void initChildViews();

    protected int getColor(int id) {
        return getResources().getColor(id);
    }

    /**
     * Uses the static arrays, so it needs at least one item to have been constructed.
     */
    public void setDefaultBackgroundColor() {
        setBackgroundColor(colorLineDefault, colorLinePressed);
    }

    /**
     * Sets background color.
     *
     * @param unselectedColors background color for unselected state
     * @param selectedColors background color for selected state.
     */
    public void setBackgroundColor(int[] unselectedColors, int[] selectedColors) {
        Drawable drawable;
        // A group with one row uses cell. A first row uses cell_top and any other row uses
        // cell_bottom.
        if (indexPath.getRowsCount() == 1) {
            drawable = this.getResources().getDrawable(R.drawable.cell);
        } else if (indexPath.isFirstCellOfGroup()) {
            if (selectedColors == null || selectedColors.length == 0) {
                drawable = this.getResources().getDrawable(R.drawable.cell_top);
            } else {
                drawable = this.getResources().getDrawable(R.drawable.cell_top);
            }

        } else {
            drawable = this.getResources().getDrawable(R.drawable.cell_bottom);
        }

        if (indexPath.isLastCell()) {
        }

        setBackgroundDrawable(new InsetDrawable(drawable, INSET, INSET, INSET, INSET));


    }

    public UITableViewInternalAccessoryListener getInternalAccessoryListener() {
        return internalAccessoryListener;
    }

    public void setInternalAccessoryListener(UITableViewInternalAccessoryListener internalAccessoryListener) {
        this.internalAccessoryListener = internalAccessoryListener;
    }

    /**
     * Does not redraw the background; call setBackgroundColor afterwards to match the new
     * position.
     */
    public void setIndexPath(IndexPath indexPath) {
        this.indexPath = indexPath;
    }

    public IndexPath getIndexPath() {
        return indexPath;
    }
}
