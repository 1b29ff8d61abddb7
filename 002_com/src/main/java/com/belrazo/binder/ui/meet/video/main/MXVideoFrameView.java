/*
 * Draws a coloured border around a video surface container. The inner surfaceFrame fills the view
 * and carries the colour, while the container sits 2 px inside it, so that colour shows as a 2 px
 * rim. setSurfaceFrameColor and setSelected change only that colour. The listener given to the
 * first constructor is handed to the container; the other constructors leave it null.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.branding.OrgBranding;

public class MXVideoFrameView extends FrameLayout {

    MXVideoSurfaceContainerView.OnSurfaceContainerViewListener containerListener;
    private FrameLayout surfaceFrame;
    private MXVideoSurfaceContainerView surfaceContainer;


    public MXVideoFrameView(Context context, MXVideoSurfaceContainerView.OnSurfaceContainerViewListener listener) {
        super(context);

        // Must be set before initSubViews, which passes it to the new container.
        containerListener = listener;
        initSubViews();
    }

    public MXVideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initSubViews();
    }

    public MXVideoFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initSubViews();
    }

    protected void initSubViews() {
        setBackgroundResource(17170446);

        final LayoutParams parentLp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        surfaceFrame = new FrameLayout(getContext());
        addView(surfaceFrame);
        surfaceFrame.setLayoutParams(parentLp);

        surfaceContainer = new MXVideoSurfaceContainerView(getContext());
        surfaceContainer.setOnSurfaceContainerViewListener(containerListener);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // These 2 px margins match the inset hard-coded in onLayout.
        lp.setMargins(2, 2, 2, 2);
        lp.gravity = Gravity.CENTER;
        surfaceFrame.addView(surfaceContainer);

        surfaceFrame.setBackgroundColor(Color.GRAY);
        surfaceContainer.setLayoutParams(lp);
    }

    public void setSurfaceFrameColor(int color) {
        surfaceFrame.setBackgroundColor(color);
    }

    @Override
    public void setSelected(boolean selected) {
        if(surfaceFrame != null) {
            if(selected) {
                // The selected border uses the branding meet colour; unselected returns to gray,
                // the initial colour.
                int color = OrgBranding.getInstance().getMeetColor();
                surfaceFrame.setBackgroundColor(color);
            } else {
                surfaceFrame.setBackgroundColor(Color.GRAY);
            }
        }
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return surfaceContainer;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed by hand without super.onLayout; e.g. a 200x150 view puts the
        // container at 2,2 to 198,148.
        int width = r - l;
        int height = b - t;

        surfaceFrame.layout(0, 0, width, height);
        surfaceContainer.layout(2, 2, width-2, height-2);
    }
}
