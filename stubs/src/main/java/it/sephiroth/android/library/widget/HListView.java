// Stand-in for HListView (it.sephiroth.android.library.widget), which no registry serves: a plain
// horizontally scrolling row of all the adapter's views (no view recycling), with item clicks,
// context menus and single choice.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends AbsHListView {
    public HListView(Context context) {
        super(context);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
