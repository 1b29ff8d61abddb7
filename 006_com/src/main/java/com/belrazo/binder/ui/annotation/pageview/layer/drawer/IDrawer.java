/*
 * Contract for a tool that turns touch events into an SVG element. onTouchEvent returns a
 * TouchResult that says whether the event was handled and what to redraw, and draw paints the
 * current element. Setters inject the callbacks, page control, drawable area, text styling and
 * undo support. Each gesture method returns whether the drawer applied the gesture.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.IDrawerAttributes;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;

/**
 * 绘图类
 */
public interface IDrawer extends IDrawerAttributes {

    TouchResult onTouchEvent(MotionEvent event);

    void drawSelectedSvgElement(SvgElement svgElement);

    void draw(Canvas canvas);

    void setDrawCallback(DrawCallback drawCallback);

    void setSelectCallback(SelectCallback selectCallback);

    void setMovableCallback(MovableCallback movableCallback);

    void setPageControl(IPageControl pageControl);

    /**
     * Drops the current element; DrawerBase's reset also restores the first-selection flag.
     */
    void clear();

    void setDrawableRectF(RectF rectF);

    SvgElement getCurrentSvgElement();

    void reset();

    /**
     * In the image and bubble drawers this is true only while they hold an element.
     */
    boolean isSupportGestureDetect();

    boolean scaleTo(float lastFactor, float focusX, float focusY, float currentFactor);

    boolean scrollBy(float dx, float dy);

    boolean doubleTap(float x, float y);

    boolean rotate(int rotation);

    boolean isSupportStokeSetting();

    boolean isSelectable();

    void setTextTagData(TextTagData textTagData);


    void setUndoable(Undoable undoable);
}
