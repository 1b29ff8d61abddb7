/*
 * Hosts one active IDrawer at a time and passes touch, gesture, style and callback settings to it,
 * redrawing the view when the drawer reports a change. setShapeDrawTool replaces the drawer
 * whenever a new style is picked. The layer keeps its own copies of colors, widths, font size,
 * callbacks and page control, so each new drawer starts with the current settings.
 * onDisplayMatrixChanged tracks the page-to-screen matrix and its inverse. A sign field's geometry
 * is held in page units, so it can be projected back onto the screen after a zoom or pan. Undo and
 * redo of a modify action select a clone of the stored element or elements again.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgImageElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.AudioBubbleDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.DrawerFactory;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.IDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.ImageDrawerBase;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SelectDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.TouchResult;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrawLayer extends View implements IDrawLayer, ILayer.MatrixListener, Undoable {
    /**
     * The active drawing tool. It is null after the None style is chosen, and most forwarding
     * methods check for null before delegating.
     */
    private IDrawer drawer;

    //Draw callback
    private DrawCallback drawCallback;
    /**
     * The callbacks are stored here as well as on the drawer, so setShapeDrawTool can hand them to
     * every newly created drawer.
     */
    private SelectCallback selectCallback;
    private MovableCallback movableCallback;
    /**
     * Defaults copied into each new drawer: stroke starts blue and 3 wide, and fill starts null
     * and is passed on unchanged.
     */
    private Integer strokeColor = Color.BLUE;
    private Integer fillColor = null;
    private float fontSize;
    private float strokeWidth = 3;
    private ShapeDrawStyle shapeDrawStyle;
    private IPageControl pageControl;
    /**
     * The page rectangle mapped into view coordinates by the display matrix. For example, scale 2,
     * translation (10,20) and a 100x50 page give (10,20,210,120).
     */
    private RectF drawableRectF = new RectF();
    /**
     * Unscaled page size from setPageSize. It should be set before onDisplayMatrixChanged, or the
     * mapped rectangle collapses to the translation point.
     */
    private float pageWidth;
    private float pageHeight;
    /**
     * Only entries 0, 2 and 5 of the matrix are read (X scale, X and Y translation), so the X
     * scale stands in for both axes.
     */
    private Matrix displayMatrix;
    private float displayScale;

    /**
     * The same three entries taken from the inverted display matrix. They convert view coordinates
     * back into page units.
     */
    private float inverseScale;
    private float displayTranslateX;
    private float displayTranslateY;
    private float inverseTranslateX;
    private float inverseTranslateY;
    /**
     * Set through setMultipleTouch. It lets a pinch hide and restore the context menu even when
     * the drawer has no gesture support.
     */
    private boolean multipleTouch;
    /**
     * A sign field's position and size in page units. For example, with inverse scale 0.5 and
     * inverse translation -5, a view x of 30 is stored as 30*0.5-5 = 10.
     */
    private float signX;
    private float signY;
    private float signWidth;
    private float signHeight;
    /**
     * Stroke weight of a text-area sign field, in page units. addSignField resets it to 10.
     */
    private float textWeight = 10;

    /**
     * Last text tag data received. It is also forwarded to the current drawer.
     */
    private TextTagData textTagData;
    private StringBuilder textBuilder = new StringBuilder();
    /**
     * Field type passed to the latest addSignField call.
     */
    private int signFieldType;

    public DrawLayer(Context context) {
        super(context);
    }

    public DrawLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DrawLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Matrix.getValues fills the nine entries in row-major order: index 0 is X scale, 2 is X
     * translation and 5 is Y translation.
     */
    private float[] getMatrixValues(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        return values;
    }

    /**
     * Hides the menu and resets the drawer so earlier selection state is dropped. It then shows
     * the element, redraws, and reopens the menu at the element's bounds.
     */
    private void selectElement(SvgElement svgElement) {
        pageControl.hideSelectContextMenu();
        drawer.reset();
        drawer.drawSelectedSvgElement(svgElement);
        invalidate();
        updateSelectContextMenu();
    }

    /**
     * Switches to a Select drawer when needed. Only the undoable is wired to that drawer; unlike
     * setShapeDrawTool, no callbacks or style settings are copied into it.
     */
    private void selectElements(List<SvgElement> svgElements) {
        pageControl.hideSelectContextMenu();
        if (!(drawer instanceof SelectDrawer)) {
            drawer = DrawerFactory.getDrawer(ShapeDrawStyle.Select);
            drawer.setUndoable(this);
        }
        drawer.reset();
        ((SelectDrawer) drawer).setSvgElements(svgElements);
        invalidate();
        updateSelectContextMenu();
    }

    /**
     * Returns a new list holding the cloneElement result of each input, in the same order. The
     * input list is not changed.
     */
    private List<SvgElement> cloneElements(List<SvgElement> svgElements) {
        List<SvgElement> clonedElements = new ArrayList<>(svgElements.size());
        for (SvgElement element : svgElements) {
            clonedElements.add(element.cloneElement());
        }
        return clonedElements;
    }

    /**
     * A single current element gets a menu at its own bounds with its style. With no single
     * element, a Select drawer gets a multi-selection menu at its selection rectangle.
     */
    private void updateSelectContextMenu() {
        if (null != pageControl && null != drawer) {
            final SvgElement ele = drawer.getCurrentSvgElement();
            if (null != ele) {
                RectF bound = drawer.getCurrentSvgElement().getBounds();
                // An all-zero bounding box leaves nothing to anchor the menu to, so the method
                // returns without touching the menu.
                if (bound.left == 0 && bound.top == 0 && bound.right == 0 && bound.bottom == 0) {
                    return;
                }
                // Registers the element with the shared AnnotationDataMgr before the menu is
                // shown. The menu is hidden first so it is placed again at the new bounds.
                AnnotationDataMgr.getInstance().setCurrentElement(drawer.getCurrentSvgElement());
                pageControl.hideSelectContextMenu();
                pageControl.showSelectContextMenu(drawer.getCurrentSvgElement().getBounds(), drawer.getCurrentSvgElement()
                        .getShapeDrawStyle(), false);
            } else if (drawer instanceof SelectDrawer) {
                // A multi-selection uses the selection rectangle and the multi flag.
                pageControl.showSelectContextMenu(((SelectDrawer) drawer).getDrawRectF(), ShapeDrawStyle.Select, true);
            }

        }
    }

    /**
     * Only drawers that support gestures take part. Only the element's redraw bounds are
     * invalidated, not the whole view. Returning false marks the pinch as not handled.
     */
    @Override
    public boolean scaleTo(float scaleFocusX, float scaleFocusY, float previousSpan, float currentSpan) {
        if (drawer != null && drawer.isSupportGestureDetect()) {
            boolean isScaled = drawer.scaleTo(scaleFocusX, scaleFocusY, previousSpan, currentSpan);
            //invalidate view based on ele bound box
            if (isScaled) {
                final SvgElement svgElement = drawer.getCurrentSvgElement();
                if (svgElement != null) {
                    invalidate(drawer.getCurrentSvgElement().getBoundsForRedraw());
                }
            }
            return isScaled;
        } else {
            return false;
        }
    }

    @Override
    public boolean scrollBy(float deltaX, float deltaY) {
        if (drawer != null && drawer.isSupportGestureDetect()) {
            boolean scrollBy = drawer.scrollBy(deltaX, deltaY);
            if (scrollBy) {
                // A Select drawer gets no partial invalidate from this method.
                if (!(drawer instanceof SelectDrawer)) {
                //invalidate view based on ele bound box
                invalidate(drawer.getCurrentSvgElement().getBoundsForRedraw());
            }
            }
            return scrollBy;
        } else {
            return false;
        }

    }

    /**
     * Follows the same pattern as scaleTo: the drawer handles the tap, and only the current
     * element's redraw bounds are refreshed.
     */
    @Override
    public boolean doubleTap(float x, float y) {
        if (drawer != null && drawer.isSupportGestureDetect()) {
            boolean doubleTap = drawer.doubleTap(x, y);
            if (doubleTap) {
                invalidate(drawer.getCurrentSvgElement().getBoundsForRedraw());
            }
            return doubleTap;
        } else {
            return false;
        }

    }

    @Override
    public boolean rotate(int degree) {
        if (drawer != null && drawer.isSupportGestureDetect()) {
            boolean rotate = drawer.rotate(degree);
            if (rotate) {
                invalidate(drawer.getCurrentSvgElement().getBoundsForRedraw());
            }
            return rotate;
        } else {
            return false;
        }
    }

    /**
     * Consumes the tap whenever the layer is visible, without passing it to the drawer.
     */
    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        if (getVisibility() == VISIBLE) {
                return true;
        }
        return false;
    }

    /**
     * Hides the menu during a pinch while an element is selected. onScaleEnd shows it again at the
     * element's new bounds.
     */
    @Override
    public void onScaleBegin() {
        if (drawer != null && (drawer.isSupportGestureDetect() || multipleTouch) && drawer.getCurrentSvgElement() != null) {
            pageControl.hideSelectContextMenu();
        }
    }

    @Override
    public void onScaleEnd() {
        if (drawer != null && (drawer.isSupportGestureDetect() || multipleTouch) && drawer.getCurrentSvgElement() != null) {
            updateSelectContextMenu();
        }
    }

    @Override
    public void setPageSize(float pageWidth, float pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    /**
     * All painting is delegated, so nothing is drawn without a drawer.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (drawer != null) {
            drawer.draw(canvas);
        }

    }

    @Override
    public void setDrawCallback(DrawCallback callback) {
        // Stored first so that later drawers inherit it, then forwarded to the current drawer, if
        // any. The other setters follow the same pattern.
        drawCallback = callback;
        if (drawer != null) {
            drawer.setDrawCallback(callback);
        }

    }

    @Override
    public void setSelectCallback(SelectCallback callback) {
        this.selectCallback = callback;
        if (drawer != null) {
            drawer.setSelectCallback(callback);
        }
    }

    @Override
    public void setMovableCallback(MovableCallback callback) {
        this.movableCallback = callback;
        if (drawer != null) {
            drawer.setMovableCallback(callback);
        }
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: " + "shapeDrawStyle = [" + shapeDrawStyle + "]");
        setShapeDrawTool(shapeDrawStyle, false);
    }

    /**
     * None drops the drawer but keeps the previous shapeDrawStyle, so getShapeDrawTool still
     * returns the last real tool. Any other style gets a fresh drawer from the factory, loaded
     * with every stored setting.
     */
    @Override
    public void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle, boolean isDoubleTapTriggered) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: "+ "shapeDrawStyle = [" + shapeDrawStyle + "], isDoubleTapTriggered = [" + isDoubleTapTriggered + "]");
        if (shapeDrawStyle == ShapeDrawStyle.None) {
            drawer = null;
        } else {
            this.shapeDrawStyle = shapeDrawStyle;
            drawer = DrawerFactory.getDrawer(shapeDrawStyle);
            drawer.setDrawCallback(drawCallback);
            drawer.setSelectCallback(selectCallback);
            drawer.setMovableCallback(movableCallback);
            drawer.setStrokeColor(strokeColor);
            drawer.setStrokeWidth(strokeWidth);
            drawer.setFillColor(fillColor);
            drawer.setPageControl(pageControl);
            drawer.setFontSize(fontSize);
            drawer.setUndoable(this);
            if (drawableRectF != null) {
                drawer.setDrawableRectF(drawableRectF);
            }
            // The stroke setting button is shown only for drawers that support stroke settings.
            if (drawer.isSupportStokeSetting() && null != pageControl) {
                pageControl.showStrokeSettingButton(strokeColor, strokeWidth);
            }
            // Choosing the Image tool opens the image picker, unless the switch came from a double
            // tap.
            if (!isDoubleTapTriggered) {
                if (shapeDrawStyle == ShapeDrawStyle.Image) {
                    pageControl.pickImage();
                }
            }
        }
    }

    @Override
    public ShapeDrawStyle getShapeDrawTool() {
        return shapeDrawStyle;
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
        if (drawer != null) {
            drawer.setStrokeColor(strokeColor);
        }
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (drawer != null) {
            drawer.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
        if (drawer != null) {
            drawer.setFillColor(fillColor);
        }
    }

    @Override
    public void setFontSize(float size) {
        fontSize = size;

        if (drawer != null) {
            drawer.setFontSize(size);
        }
    }

    /**
     * Makes the layer visible first. A sign element has its view geometry converted to page units,
     * so onDisplayMatrixChanged can project it again. The element must be non-null by the final
     * invalidate.
     */
    @Override
    public void editSelectedElement(SvgElement svgElement) {
        Log.d("DrawLayer","editSelectedElement() called with: " + "svgElement = [" + svgElement + "]");
        setVisibility(View.VISIBLE);
        if (svgElement != null && SignUtils.isSignElement(svgElement.getElementType())) {
            if (svgElement instanceof SvgImageElement) {
                SvgImageElement anImage = (SvgImageElement)svgElement;
                // Page x equals view x times the inverse scale plus the inverse translation, as in
                // the example on the sign fields.
                signX = anImage.getX() * inverseScale + inverseTranslateX;
                signY = anImage.getY() * inverseScale + inverseTranslateY;
                signWidth = anImage.getWidth() * inverseScale;
                signHeight = anImage.getHeight() * inverseScale;
            } else if (svgElement instanceof SVGTextareaElement) {
                SVGTextareaElement textArea = (SVGTextareaElement)svgElement;
                signX = textArea.getX() * inverseScale + inverseTranslateX;
                signY = textArea.getY() * inverseScale + inverseTranslateY;
                signWidth = textArea.getWidth() * inverseScale;
                signHeight = textArea.getHeight() * inverseScale;
                textWeight = textArea.getWeight() * inverseScale;
            }
            svgElement.generateSvgSignElement();
        }
        if (drawer != null) {
            drawer.drawSelectedSvgElement(svgElement);
        }
        if (pageControl != null) {
            pageControl.getSelectElement(svgElement);
            updateSelectContextMenu();
        }
        invalidate(svgElement.getBoundsForRedraw());
    }

    /**
     * Multiple selection is accepted only while the Select tool is active; otherwise the call is
     * logged and ignored.
     */
    @Override
    public void editSelectedElement(List<SvgElement> svgElements) {
        if (drawer instanceof SelectDrawer) {
            setVisibility(View.VISIBLE);
            ((SelectDrawer) drawer).setSvgElements(svgElements);
            invalidate();
        } else {
            Log.w("DrawLayer", "The multiple selection can only apply to Select tool");
        }
    }

    @Override
    public void clear() {
        // Without a drawer nothing is cleared, and textBuilder is left as it is.
        if (drawer != null) {
            drawer.clear();
            textBuilder.setLength(0);
            invalidate();
        }
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
        if (drawer != null) {
            drawer.setPageControl(pageControl);
        }
    }

    @Override
    public void resetDrawer() {
        if (drawer != null) {
            drawer.reset();
        }
        // The view is invalidated even when there is no drawer.
        invalidate();
    }

    @Override
    public void addImage(String resPath) {
        Log.d("DrawLayer","addImage() called with: " + "path = [" + resPath + "]");
        // The Sign style passes the path to the SignDrawer. Every other style needs an
        // ImageDrawerBase drawer, and afterwards the menu is shown for the new image.
        if (shapeDrawStyle == ShapeDrawStyle.Sign) {
            ((SignDrawer) drawer).setResourcePath(resPath);
            invalidate();
        } else {
            ((ImageDrawerBase) drawer).addImage(resPath);
            invalidate();
            //refresh the select context menu for the newly added image
            updateSelectContextMenu();
        }
    }

    @Override
    public SvgElement getCurrentSvgElement() {
        if (drawer != null) {
            return drawer.getCurrentSvgElement();
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when the Select tool is not active.
     */
    @Override
    public List<SvgElement> getCurrentSvgElements() {
        if (drawer instanceof SelectDrawer) {
            return ((SelectDrawer) drawer).getSvgElements();
        }
        return null;
    }

    @Override
    public boolean isSupportGestureDetect() {
        if (drawer != null) {
            if (drawer instanceof SignDrawer) {
                return drawer.isSupportGestureDetect();
            }
            return drawer.isSupportGestureDetect();
        }
        return false;
    }

    /**
     * The drawer interprets the event and returns a TouchResult. A null result counts as not
     * handled and causes no redraw.
     */
    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        if (drawer != null) {
            TouchResult result = drawer.onTouchEvent(event);
            if (result != null && result.mIsDrawRequired) {
                // The menu is touched only when something is selected (one element, or a non-empty
                // multi-selection), pageControl is set, and the drawer is selectable.
                if ((drawer.getCurrentSvgElement() != null || (drawer instanceof SelectDrawer && ((SelectDrawer) drawer).getSvgElements() != null && ((SelectDrawer) drawer).getSvgElements().size() > 0))
                        && pageControl != null && drawer.isSelectable()) {
                    if (result.mIsShowSelectContextMenu) {
                        updateSelectContextMenu();
                    } else {
                        pageControl.hideSelectContextMenu();
                    }
                }
                // After a reset, the sign geometry is taken again in page units from the element's
                // current view position, so the next matrix change starts from the latest
                // placement.
                if (result.misReset) {
                    SvgElement mElement = getCurrentSvgElement();
                    if (mElement != null) {
                        if (mElement instanceof SvgImageElement) {
                            SvgImageElement anImage = (SvgImageElement)mElement;
                            signX = anImage.getX() * inverseScale + inverseTranslateX;
                            signY = anImage.getY() * inverseScale + inverseTranslateY;
                            signWidth = anImage.getWidth() * inverseScale;
                            signHeight = anImage.getHeight() * inverseScale;
                        } else if (mElement instanceof SVGTextareaElement) {
                            SVGTextareaElement textArea = (SVGTextareaElement)mElement;
                            signX = textArea.getX() * inverseScale + inverseTranslateX;
                            signY = textArea.getY() * inverseScale + inverseTranslateY;
                            signWidth = textArea.getWidth() * inverseScale;
                            signHeight = textArea.getHeight() * inverseScale;
                            textWeight = textArea.getWeight() * inverseScale;
                        }
                    }
                }
                // A dirty rectangle from the drawer limits the redraw; otherwise the whole view is
                // invalidated.
                if (result.mDirtyRect != null) {
                    invalidate(result.mDirtyRect);
                } else {
                    invalidate();
                }
            }
            return result != null && result.mIsHandled;
        } else {
            return false;
        }
    }

    /**
     * Decodes the bubble's drawable into a bitmap and writes it as a PNG to the cache directory.
     * The file name carries the current millisecond time. The path and pixel size then go to the
     * AudioBubbleDrawer.
     */
    @Override
    public void onAudioBubbleSaved(BubbleTagData audioBubbleData) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), audioBubbleData.mResId);
        String filePath = getContext().getCacheDir() + "/audio_bubble_" + System.currentTimeMillis() + ".png";
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // A write failure is only logged, and the path is still passed to the drawer
            // afterwards.
            Log.e("DrawLayer", "Error when save picture.", e);
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
        if (drawer != null) {
            ((AudioBubbleDrawer)drawer).updateBubble(audioBubbleData, filePath, bitmap.getWidth(), bitmap.getHeight());
        }
        // The bitmap is recycled only after its width and height have been read for updateBubble.
        bitmap.recycle();
        invalidate();
    }

    @Override
    public void setTextTagData(TextTagData tagData) {
        textTagData = tagData;
        if (drawer != null) {
            drawer.setTextTagData(tagData);
        }
        // With the Text tool and a current element, the tag data is also applied directly to that
        // text area.
        if (drawer != null && drawer.getCurrentSvgElement() != null && shapeDrawStyle == ShapeDrawStyle.Text) {
            SvgElement svgElement = drawer.getCurrentSvgElement();
            SVGTextareaElement textArea = (SVGTextareaElement)svgElement;
            textArea.applyTextTagData(tagData);
        }
    }

    /**
     * invoke this method when add signature-related field
     * @param fieldType : signature-related field type
     * @param x
     * @param y
     * @param width
     * @param height
     */
    @Override
    public void addSignField(int fieldType, float x, float y, float width, float height) {
        // Switching the tool creates a fresh Sign drawer, which replaces any previous drawer and
        // its state.
        setShapeDrawTool(ShapeDrawStyle.Sign);
        signFieldType = fieldType;
        drawer.setSignFieldType(fieldType);
        drawer.setDrawCallback(drawCallback);
        // The font size is three quarters of the field height. For example, a height of 40 gives
        // 30.
        setFontSize(height * 0.75f);
        drawer.addSignField(x, y, width, height);
        // The field's geometry is stored in page units so onDisplayMatrixChanged can project it
        // again.
        signX = x * inverseScale + inverseTranslateX;
        signY = y * inverseScale + inverseTranslateY;
        signWidth = width * inverseScale;
        signHeight = height * inverseScale;
        textWeight = 10;
    }

    @Override
    public void onDisplayMatrixChanged(Matrix displayMatrix) {
        // The page rectangle is mapped into view space and pushed to the drawer before the scale
        // values are updated.
        displayMatrix.mapRect(drawableRectF, new RectF(0, 0, pageWidth, pageHeight));
        if (drawer != null) {
            drawer.setDrawableRectF(drawableRectF);
        }
        this.displayMatrix = displayMatrix;
        float[] values = getMatrixValues(displayMatrix);
        displayScale = values[0];
        displayTranslateX = values[2];
        displayTranslateY = values[5];
        // If the matrix cannot be inverted, invert returns false and leaves the new Matrix as
        // identity, so the inverse scale becomes 1 and the inverse translation 0.
        Matrix matrix = new Matrix();
        if (displayMatrix != null) {
            displayMatrix.invert(matrix);
            values = getMatrixValues(matrix);
            inverseScale = values[0];
            inverseTranslateX = values[2];
            inverseTranslateY = values[5];
        }
        // While a Sign drawer is active and the layer is visible, the element is reset to its
        // stored page-unit geometry. It is then scaled and translated by the current display
        // values, keeping it fixed to the page through zoom and pan.
        SvgElement currentEle = getCurrentSvgElement();
        if (currentEle != null && drawer != null && drawer instanceof SignDrawer && getVisibility() == View.VISIBLE) {
            if (currentEle instanceof SvgImageElement) {
                SvgImageElement anImage = (SvgImageElement)currentEle;
                anImage.setX(signX);
                anImage.setY(signY);
                anImage.setHeight(signHeight);
                anImage.setWidth(signWidth);
            } else if (currentEle instanceof SVGTextareaElement){
                SVGTextareaElement textArea = (SVGTextareaElement)currentEle;
                textArea.setX(signX);
                textArea.setY(signY);
                textArea.setHeight(signHeight);
                textArea.setWidth(signWidth);
                textArea.setWeight(textWeight);
            }
            currentEle.scale(displayScale);
            currentEle.translate(displayTranslateX, displayTranslateY);
            invalidate();
        }
    }

    /**
     * Types 0 and 1 are logged as unsupported and any other value is ignored. Type 2 selects a
     * clone of the stored element again, so the drawer does not edit the stored instance.
     */
    @Override
    public void undo(int type, com.am.svg.SvgElement svgElement) {
        switch (type) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            case 2:
                selectElement(svgElement.cloneElement());
                break;
        }
    }

    /**
     * This is the multi-element form. Type 2 makes the Select drawer active with clones of the
     * stored elements.
     */
    @Override
    public void undo(int type, List<SvgElement> svgElements) {
        switch (type) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            case 2:
                selectElements(cloneElements(svgElements));
                break;
        }
    }

    /**
     * Works the same as undo: whichever element is passed for type 2 is cloned and selected.
     */
    @Override
    public void redo(int type, com.am.svg.SvgElement svgElement) {
        switch (type) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            case 2:
                selectElement(svgElement.cloneElement());
                break;
        }
    }

    @Override
    public void redo(int type, List<SvgElement> svgElements) {
        switch (type) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            case 2:
                selectElements(cloneElements(svgElements));
                break;
        }
    }

    @Override
    public void setMultipleTouch(boolean isTwoFinger) {
        multipleTouch = isTwoFinger;
    }

    /**
     * Delegates directly to the drawer, so a drawer must be set before this is called.
     */
    @Override
    public boolean isPointValidForElement(MotionEvent ev) {
        return drawer.isPointValidForElement(ev);
    }
}
