/*
 * Holds the image layer of a page, an ImageView centred and scaled to fit inside the layer's
 * bounds. Page size and zoom scale are stored for subclasses through protected fields.
 * getImageView exposes the view so page views can set or clear the background bitmap.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.Size;
import com.belrazo.binder.widget.HtmlWebView;

public class ImageLayerView extends FrameLayout {
    private static final String TAG = ImageLayerView.class.getSimpleName();
    /**
     * Stored as given; this class does not read it.
     */
    protected float scale;
    protected Size pageSize;

    protected ImageView imageView;

    /**
     * Returned by getWebView; this class never assigns it.
     */
    protected HtmlWebView webView;

    private OnEventListener listener;

    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    public ImageLayerView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Called from the constructor, so a subclass that overrides it runs before its own fields are
     * initialised.
     */
    protected void init(Context context) {
        Logger.debug(TAG, "init");

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        imageView = new ImageView(context);
        imageView.setLayoutParams(params);
        // FIT_CENTER keeps the bitmap's aspect ratio and centres it, leaving bands on the longer
        // side.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setPageSize(Size pageSize) {
        this.pageSize = pageSize;
    }

    public WebView getWebView() {
        return webView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Logger.debug(TAG, "MXImageLayerView onSizeChanged w=" + w + " h=" + h + "  this=" + this);
    }

    /**
     * Adds nothing to CanvasView.CanvasListener; it is the listener type passed to
     * setOnEventListener.
     */
    public interface OnEventListener extends CanvasView.CanvasListener {
        
    }
}
