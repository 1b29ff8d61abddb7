/*
 * Declares the operations an annotation page view offers its callers: page size, color and
 * background, adding and removing SVG elements, choosing a ShapeDrawStyle tool, editing the
 * selected element, undo and redo, text tags and audio bubbles, touch handling and position
 * comments. It extends IDrawerAttributes, and two nested single-method callbacks report matrix
 * changes and erased points. Elements are addressed by string ids throughout, as in deleteSvg,
 * selectElementById and idMap.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.IDrawerAttributes;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import java.io.InputStream;
import java.util.List;

public interface IAnnotationView extends IDrawerAttributes {
    void setPageSize(float width, float height);

    void setColor(int color);

    void showBackground(String path);

    void showBackground(String path, int degrees, boolean pageView, boolean b360);

    void showBackground(InputStream is);

    void showBackground(Bitmap bitmap);

    void showBackground(Bitmap bitmap, boolean fitscreen);

    void showBackground(Bitmap bitmap, int degrees, boolean fitscreen);

    void addSvg(String svg, int resIndex, String id);

    void addSvg(String svg, int resIndex, String id, boolean mainToolLine);

    void deleteSvg(String id);

    void startAnnotationWithShapeDrawTool(ShapeDrawStyle style);

    void stopAnnotation(boolean b360);

    void setShapeDrawTool(ShapeDrawStyle style);

    void editSelectedElement();

    void bringSelectedElementToFront();

    void deleteSelectedElement();

    void doneSelectedElement();

    void doneSelectedElement(Interactor.Callback<Void> callback);

    void setPageControl(IPageControl control);

    void setModelCallback(ModelCallback callback);

    void undo();

    void redo();

    void addImage(String imagePath);

    void onSignatureSaved(String signaturePath);

    /**
     * Takes the BubbleTagData of a saved bubble. When its id was made by genNewID, that id encodes
     * the kind, resource index and flip state.
     */
    void onAudioBubbleSaved(BubbleTagData data);

    void setTextTagData(TextTagData data);

    void doneEditText();

    boolean isEditMode();

    boolean isScaled();

    void idMap(String from, String to);

    /**
     * PageViewBase has public handleTouchEvent and isEditMode methods with these exact signatures,
     * so a PageViewBase subclass that implements this interface gets both from its base class.
     */
    boolean handleTouchEvent(MotionEvent event);

    void setPrimary(boolean isPrimary);

    void mapPoint(float[] floatPoints, boolean direction);

    int[] getBitmapSizeForPDFRender();

    void addSignField(int fieldType, float xPosition, float yPosition, float yOffset, float height);

    boolean isElementSelected();

    String getCurrentElementId();

    void selectElementById(String id);

    void loadResourceForElement(String id);

    void resetSuppMatrix();

    void invalidateSvgLayer();

    void showPositionComments(List<BinderPositionComment> list);

    void showCreatePositionComment(float x, float y);

    /**
     * Each nested callback has a single abstract method, so a lambda can implement it.
     */
    public interface MatrixChangedCallback {
        void onMatrixChanged(Matrix matrix);
    }

    public interface EraseCallback {
        void onPointErased(float x, float y);
    }
}
