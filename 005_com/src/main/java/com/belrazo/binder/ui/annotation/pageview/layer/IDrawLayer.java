/*
 * Declares what a page's drawing layer offers to its owner: callbacks and page control, choosing
 * the active shape tool, editing single or multiple selected elements, taking touch events, and
 * adding images, audio bubbles, text tag data and sign fields. Through ILayer and
 * IDrawerAttributes it also takes layer gestures and drawer style attributes.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.IDrawerAttributes;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

import java.util.List;

public interface IDrawLayer extends ILayer, IDrawerAttributes {
    void setDrawCallback(DrawCallback callback);

    void setSelectCallback(SelectCallback callback);

    void setMovableCallback(MovableCallback callback);

    void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle);

    /**
     * The flag lets an implementation skip side effects of choosing a tool; DrawLayer skips
     * opening the image picker.
     */
    void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle, boolean isDoubleTapTrigger);

    ShapeDrawStyle getShapeDrawTool();

    void editSelectedElement(SvgElement svgElement);

    void editSelectedElement(List<SvgElement> svgElements);

    void clear();

    void setPageControl(IPageControl pageControl);

    void resetDrawer();

    void addImage(String resPath);

    SvgElement getCurrentSvgElement();

    /**
     * Returns the multi-selection of a select tool; DrawLayer returns null otherwise.
     */
    List<SvgElement> getCurrentSvgElements();

    boolean isSupportGestureDetect();

    /**
     * Returns whether the event was consumed.
     */
    boolean handleTouchEvent(MotionEvent ev);

    void onAudioBubbleSaved(BubbleTagData audioBubbleData);

    void setTextTagData(TextTagData tagData);

    /**
     * Position and size are given in view coordinates; DrawLayer converts them to page units
     * itself.
     */
    void addSignField(int fieldType, float x, float y, float width, float height);

    void setMultipleTouch(boolean isTwoFinger);

    /**
     * Checks the given motion event against the current drawer's element.
     * @param ev
     */
    boolean isPointValidForElement(MotionEvent ev);
}
