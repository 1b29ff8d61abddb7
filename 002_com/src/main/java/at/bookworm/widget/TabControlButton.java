/*
 * Styles a segmented control button as a tab by running the base styling first, then applying the
 * branding line color, the tab text color and a transparent button drawable; each checked-state
 * change triggers a redraw.
 */
package at.bookworm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.OrgBranding;

/**
 * A tab control button whose line uses the organization's branding color.
 */
public class TabControlButton extends SegmentedControlButton {

    public TabControlButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.tabControlButtonStyle);
    }

    @Override
    public void applyStyle(AttributeSet attrs, int defStyle) {
        // The base styling runs first so the settings below override whatever it applied.
        super.applyStyle(attrs, defStyle);

        setLineColor(OrgBranding.getInstance().getBrandingColor());
        setTextColor(ContextCompat.getColor(getContext(), R.color.tab_control_text));
        setButtonDrawable(android.R.color.transparent);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Requests a redraw so the view reflects the new checked state.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
