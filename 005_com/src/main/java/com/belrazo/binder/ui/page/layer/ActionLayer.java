/*
 * Overlay view that inflates a layout holding a progress bar and offers show, hide and
 * set-progress calls for it. The static branding color filter is read only while an instance is
 * built. It must therefore be assigned before a layer is created to tint that layer's
 * indeterminate drawable; changing it later leaves existing layers as they were.
 */
package com.belrazo.binder.ui.page.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belrazo.core.R;

public class ActionLayer extends FrameLayout {
    /**
     * Shared by every instance and may be null, in which case no tint is applied.
     */
    public static ColorFilter mBrandingColorFilter;
    private ProgressBar progressBar;

    public ActionLayer(Context context) {
        super(context);
        initView();
    }

    public ActionLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ActionLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ActionLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Inflating with this view as root attaches the layout's children to this frame, so the
        // lookup below finds the progress bar.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_layer, this);
        progressBar = (ProgressBar) super.findViewById(R.id.progress);
        if (mBrandingColorFilter != null && progressBar.getIndeterminateDrawable() != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(mBrandingColorFilter);
        }
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        // INVISIBLE keeps the bar's space in the layout, unlike GONE.
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void setProgress(int pro, int total) {
        // Max is set before progress so a value above the old max is not clamped, e.g. (300, 500)
        // after a max of 100 shows 300 of 500.
        progressBar.setMax(total);
        progressBar.setProgress(pro);
    }
}
