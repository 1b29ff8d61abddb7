/*
 * Stacks two full-size layers in a FrameLayout: an SVG layer that renders the page's elements and
 * a draw layer holding shapes still being drawn. Almost every method forwards to one layer behind
 * a null check. Scale, page size and the event listener go to both layers. Element create, update
 * and delete go to the SVG layer. Touch phases, hit testing, rect mapping and pending shapes go to
 * the draw layer. The SVG layer is given the draw layer so it can skip elements that layer is
 * editing.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.belrazo.binder.annot.BaseShape;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.Size;
import com.belrazo.binder.widget.HtmlWebView;
import com.am.svg.SvgElement;

import java.util.ArrayList;
import java.util.List;

public class PageLayerView extends FrameLayout {

    private static final String TAG = PageLayerView.class.getSimpleName();

    protected HtmlWebView webView;

    protected SvgCanvasView svgLayer;

    protected CanvasView drawLayer;

    /**
     * Null while initViews runs during construction; setOnEventListener later pushes the real
     * listener to both layers.
     */
    private ImageLayerView.OnEventListener eventListener;

    protected float scale;
    protected Size pageSize;

    public PageLayerView(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context context) {
        Logger.debug(TAG, "init");
        initViews(context);
    }

    protected void initViews(Context context) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        drawLayer = new CanvasView(context);
        svgLayer = new SvgCanvasView(context);
        // Lets the SVG layer ask the draw layer which element is being edited and clear its cached
        // shapes.
        svgLayer.setActiveDrawView(drawLayer);
        svgLayer.setOnCanvasEventListener(this.eventListener);
        drawLayer.setOnCanvasEventListener(this.eventListener);
        drawLayer.setLayoutParams(lp);
        svgLayer.setLayoutParams(lp);
        // Added first, so the draw layer added next is drawn above it and is offered touches
        // before it.
        addView(svgLayer);
        addView(drawLayer);
    }

    public void addPageElement(PageElement element) {
        svgLayer.elementCreated(element);
    }

    public void updatePageElement(PageElement element) {
        svgLayer.elementUpdated(element);
    }

    public void deletePageElement(PageElement element) {
        svgLayer.elementDeleted(element);
    }

    public void setScale(float scale) {
        this.scale = scale;
        if (drawLayer != null) {
            drawLayer.setScale(scale);
        }
        if (svgLayer != null) {
            svgLayer.setScale(scale);
        }
    }

    public void setPageSize(Size pageSize) {
        this.pageSize = pageSize;
        if (drawLayer != null) {
            drawLayer.setPageSize(pageSize);
        }
        if (svgLayer != null) {
            svgLayer.setPageSize(pageSize);
        }
    }

    /**
     * Rebuilds only when the counts differ; for example, 3 SVG elements against 3 page elements
     * does nothing. A single page element can parse into several SVG elements. The SVG layer also
     * ignores the call once its document exists.
     */
    public void setPageElements(List<PageElement> pageElement) {
        if (svgLayer != null) {
            List<SvgElement> elements = svgLayer.getAllSvgElements();
            int svgCount = elements != null ? elements.size() : 0;
            int count = pageElement != null ? pageElement.size() : 0;
            if (count != svgCount) {
                svgLayer.setPageElements(pageElement);
            }
        }
    }


    public void showSvgLayer() {
        if (svgLayer != null) {
            svgLayer.setVisibility(View.VISIBLE);
            svgLayer.invalidate();
        }
    }

    /**
     * The shape is handed to the draw layer's commitAnnotation.
     */
    public void addProduct(BaseShape product) {
        if (drawLayer != null) {
            drawLayer.commitAnnotation(product);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public CanvasView getDrawCallback() {
        return drawLayer;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.debug(TAG, "MXImageLayerView onSizeChanged w=" + w + " h=" + h + "  this=" + this);
    }

    public boolean dispatchSvgTouch(MotionEvent event) {
        return svgLayer != null && svgLayer.handleTouch(event);
    }

    /**
     * Stored as well as forwarded, although the layers were created with a null listener.
     */
    public void setOnEventListener(ImageLayerView.OnEventListener l) {
        this.eventListener = l;
        if (svgLayer != null) {
            svgLayer.setOnCanvasEventListener(this.eventListener);
        }
        if (drawLayer != null) {
            drawLayer.setOnCanvasEventListener(this.eventListener);
        }
    }

    public void setSvgEventCallback(SvgCanvasView.SvgEventCallback callback) {
        if (svgLayer != null) {
            svgLayer.setEventCallback(callback);
        }
    }

    /**
     * Returns an empty list instead of null, so callers can iterate without checking for the
     * layer.
     */
    public List<SvgElement> getAllSvgElements() {
        if (svgLayer != null) {
            return svgLayer.getAllSvgElements();
        }
        return new ArrayList<>();
    }

    public void refresh() {
        if (drawLayer != null) {
            this.drawLayer.invalidate();
        }
        if (svgLayer != null) {
            this.svgLayer.invalidate();
        }
    }

    /**
     * Gives an empty Rect when there is no draw layer, matching getViewRect.
     */
    public Rect getDrawRect(RectF rectF) {
        if (drawLayer != null) {
            return drawLayer.mapToDisplayRect(rectF);
        }
        return new Rect();
    }

    public void addDrawElements(ArrayList<SvgElement> cachedElements) {
        if (drawLayer != null) {
            drawLayer.notifyElementsChanged(cachedElements);
        }
    }

    /**
     * Hit testing uses the draw layer's element search, with tolerance passed through unchanged;
     * the result is empty with no draw layer.
     */
    public ArrayList<SvgElement> findElementsAt(final Point point, final float tolerance) {
        if (drawLayer != null) {
            return drawLayer.findElementsNear(point, tolerance);
        }
        return new ArrayList<>();
    }

    public Rect getViewRect(RectF rectF) {
        if (drawLayer != null) {
            return drawLayer.mapToDisplayRectOut(rectF);
        }
        return new Rect();
    }

    public void clearDrawing() {
        if (drawLayer != null) {
            drawLayer.cancelSelection();
        }
    }

    /**
     * True while the draw layer holds shapes not yet committed to the page.
     */
    public boolean isDrawing() {
        return drawLayer != null && !drawLayer.getCachedProducts().isEmpty();
    }

    public void removeProduct(BaseShape product) {
        if (drawLayer != null) {
            drawLayer.addAnnotation(product);
        }
    }

    public void invalidateDrawLayer(){
        if(drawLayer != null) {
            this.drawLayer.invalidate();
        }
    }

    public void updateSvgElement(SvgElement element){
        if(svgLayer != null) {
            this.svgLayer.onElementChanged(element);
        }
    }

    /**
     * Down, move and up are split into three entry points, so the caller must route each phase of
     * a gesture in order; all three return false without a draw layer.
     */
    public boolean dispatchDrawTouch(MotionEvent event){
        if(drawLayer != null) {
            return this.drawLayer.onTouchDown(event);
        }
        return false;
    }

    public boolean dispatchDrawTouchMove(MotionEvent event){
        if(drawLayer != null) {
            return this.drawLayer.onTouchMove(event);
        }
        return false;
    }

    public boolean dispatchDrawTouchUp(MotionEvent event){
        if(drawLayer != null) {
            return this.drawLayer.onTouchUp(event);
        }
        return false;
    }

    public void invalidateRect(Rect rect){
        if(svgLayer != null) {
            svgLayer.invalidate(rect);
        }
    }

    /**
     * Returns true only when there were pending shapes to clear. In that case both layers are
     * redrawn.
     */
    public boolean clearCachedProducts(){
        if(drawLayer == null) {
            return false;
        }
        ArrayList<BaseShape> annotations = drawLayer.getCachedProducts();
        if (annotations != null && !annotations.isEmpty()) {
            // Clears the list object returned by getCachedProducts.
            annotations.clear();
            invalidateDrawLayer();
            if (svgLayer != null) {
                svgLayer.invalidate();
            }
            return true;
        }
        return false;
    }
}
