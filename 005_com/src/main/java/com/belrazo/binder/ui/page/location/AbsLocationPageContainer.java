/*
 * Base for page containers that show a location page: it inflates the location layout, asks the
 * page control to show its action panel once attached to a window, and leaves subclasses to render
 * their map into a Bitmap.
 */
package com.belrazo.binder.ui.page.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.core.R;

public abstract class AbsLocationPageContainer extends PageContainer {

    public AbsLocationPageContainer(Context context) {
        super(context);
    }

    public AbsLocationPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsLocationPageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_location_page;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IPageControl pageControl = mPageControl;
        // The action panel request is skipped when no page control is set at attach time.
        if (pageControl != null) {
            pageControl.showActionPanel();
        }
    }

    public abstract Bitmap saveMapAsBitmap();
}
