// Stand-in for the VerticalTabLayout of the program's modified design library (a TabLayout laid out
// vertically), which no registry serves: the same short member names as HorizontalTabLayout, whose
// tab (e) and listener (b) types it shares.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalTabLayout extends HorizontalTabLayout {

    public VerticalTabLayout(Context context) {
        super(context);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
