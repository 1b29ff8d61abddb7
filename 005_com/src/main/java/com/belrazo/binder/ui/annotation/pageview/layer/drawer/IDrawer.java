/*
 * Contract for a page drawer. Touch events go to onTouchEvent, which returns a TouchResult saying
 * whether the event was handled and what needs redrawing, and draw paints the drawer's current
 * element. The setters wire in callbacks, page control, drawable area, style, text settings and
 * undo support. The boolean gesture methods report whether the drawer handled the gesture, and
 * DrawerBase returns false for each by default.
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

public interface IDrawer extends IDrawerAttributes {
    /**
     * In DrawerBase the same TouchResult instance is returned for every event, so read it before
     * passing the next event.
     */
    TouchResult onTouchEvent(MotionEvent event);

    void drawSelectedSvgElement(SvgElement pElement);

    void draw(Canvas pCanvas);

    void setDrawCallback(DrawCallback pCallback);

    void setSelectCallback(SelectCallback pCallback);

    void setMovableCallback(MovableCallback pCallback);

    void setPageControl(IPageControl pPageControl);

    void clear();

    void setDrawableRectF(RectF pRectF);

    SvgElement getCurrentSvgElement();

    /**
     * In DrawerBase, reset also restores first-selection state, while clear only drops the current
     * element.
     */
    void reset();

    boolean isSupportGestureDetect();

    boolean scaleTo(float pScale, float pDisX, float pDisY, float pMinScaleFactor);

    boolean scrollBy(float pDisX, float pDisY);

    boolean doubleTap(float x, float y);

    boolean rotate(int pDegree);

    boolean isSupportStokeSetting();

    boolean isSelectable();

    void setTextTagData(TextTagData textTagData);

    void setUndoable(Undoable pUndoable);

    void setSignFieldType(int pType);

    void addSignField(float prex, float prey, float curx, float cury);

    boolean isPointValidForElement(MotionEvent event);
}
