// Stand-in for HListView (it.sephiroth.android.library.widget), which no registry serves: a plain
// horizontally scrolling row of all the adapter's views (no view recycling), with item clicks,
// context menus and single choice.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {
    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private int choiceMode = CHOICE_MODE_NONE;
    private int checkedPosition = -1;

    public AbsHListView(Context context) {
        super(context);
    }

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
        setItemChecked(checkedPosition, false);
    }

    /** In single choice mode, checks the item at the position (and unchecks the others). */
    public void setItemChecked(int position, boolean value) {
        if (choiceMode != CHOICE_MODE_SINGLE) {
            return;
        }
        if (value) {
            checkedPosition = position;
        } else if (position == checkedPosition) {
            checkedPosition = -1;
        }
        onItemViewsChanged();
    }

    @Override
    protected void onItemViewsChanged() {
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setActivated(i == checkedPosition);
        }
    }
}
