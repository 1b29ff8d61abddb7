package at.bookworm.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.R;

/**
 * A segmented control button that serves as a button in a tab control.
 */
public class TabControlButton extends SegmentedControlButton {
    /**
     * Same as the parent, but defaults come from the tabControlButtonStyle theme attribute.
     */
    public TabControlButton (Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.tabControlButtonStyle);
    }
}
