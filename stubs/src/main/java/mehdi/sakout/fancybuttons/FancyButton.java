// Stand-in for FancyButtons (mehdi.sakout.fancybuttons), which no registry serves: a plain button
// (a framed text with an optional icon on its left).
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {
    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconResource(int drawableResId) {
        setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
    }
}
