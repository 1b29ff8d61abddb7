// Stand-in for FancyButtons (mehdi.sakout.fancybuttons), which no registry serves: a plain button
// (a framed layout holding an optional icon), a LinearLayout as the library's button is.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FancyButton extends LinearLayout {
    private final ImageView iconView;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        addView(iconView);
    }

    public void setIconResource(int drawableResId) {
        iconView.setImageResource(drawableResId);
    }

    public void setIconResource(Drawable icon) {
        iconView.setImageDrawable(icon);
    }
}
