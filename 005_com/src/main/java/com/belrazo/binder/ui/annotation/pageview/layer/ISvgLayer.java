/*
 * Declares a page layer that holds SVG elements: callers add them as element objects or raw
 * contents, remove or hide them by id, hit-test them by point or rectangle under a shape style,
 * reorder them, look them up, and query signing state, with selection and model changes reported
 * through the callbacks set on it.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.RectF;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

import java.util.List;

public interface ISvgLayer extends ILayer{
    void addSvg(SvgElement element);
    void addSvg(List<SvgElement> elements);
    /**
     * Builds an element from raw contents of the given type and label; unlike the element-object
     * overloads, it hands a flag back to the caller.
     */
    boolean addSvg(String contents, int elementType, String label);
    boolean addSvg(String contents, int elementType, String label, boolean hidden);

    void removeSvg(String id);
    void removeSvg(String id, boolean hidden);
    void removeSvg(List<String> ids);
    void hideSvg(String id, boolean hidden);
    void hideSvg(List<String> ids, boolean hidden);
    void hideSvgElements(List<SvgElement> elements, boolean hidden);

    SvgElement selectElementByXY(float x, float y, ShapeDrawStyle style);
    List<SvgElement> selectElementsByRect(RectF rect, ShapeDrawStyle style);
    void unapplyMatrix(SvgElement element);
    void setSelectCallback(SelectCallback callback);
    void bringToFront(String annotationId);

    void setPageControl(IPageControl pageControl);

    void setModelCallback(ModelCallback modelCallback);

    void idMap(String id, String key);

    void onSignatureSaved(String specifyId);

    SvgElement getElementById(String annotationId);

    float getScale();

    /**
     * Delivers its result through the interactor callback instead of a return value, so callers
     * must not expect it to be ready when the call returns.
     */
    void loadResourceForElement(String specifyId, Interactor.Callback<String> specifyCallback);

    boolean isAllElementSigned();
}
