/*
 * Stacks a background image layer, a rendered-SVG layer, a drawing layer, a text-editing layer and
 * a position-comment layer into one page view, and moves elements between them. The background
 * layer owns the pan/zoom matrix and pushes every change to the other layers and to this view,
 * which keeps a forward and inverse matrix for mapping between screen and page coordinates. To
 * edit an element, it is hidden in the SVG layer and handed to the drawing or text layer. finish()
 * later maps it back to page coordinates, returns it to the SVG layer and clears the editing
 * layers. Touches go to the drawing layer while lockTranslate is set, and to pan/zoom gestures
 * otherwise.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.model.entity.Assignee;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.todo.AnnotationListener;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.pageview.comment.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.comment.DrawLayer;
import com.belrazo.binder.ui.annotation.pageview.comment.Layer;
import com.belrazo.binder.ui.annotation.pageview.comment.PositionCommentView;
import com.belrazo.binder.ui.annotation.pageview.comment.SvgLayer;
import com.belrazo.binder.ui.annotation.pageview.comment.TextEditLayer;
import com.belrazo.binder.ui.annotation.pageview.callback.AnnotationApi;
import com.belrazo.binder.ui.annotation.pageview.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.ElementSelectListener;
import com.belrazo.binder.ui.annotation.pageview.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.undo.AnnotationLayer;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.util.Log;
import com.syvilor.element.AudioBubbleElement;
import com.syvilor.element.CheckBoxShape;
import com.syvilor.element.Highlight2;
import com.syvilor.element.SvgElement;
import com.syvilor.element.TextElement2;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Registers itself as the draw, select and matrix callback of its own layers, so most interface
 * methods here are driven by those layers rather than by outside callers.
 */
public class AnnotationView extends BaseAnnotationView implements AnnotationListener, DrawCallback, ElementSelectListener, SelectCallback, Layer.OnMatrixChangedListener {
    static final String TAG = "AnnotationView";
    /**
     * Upper bound, in pixels for both width and height, that decoded background bitmaps are
     * sampled down toward.
     */
    private static final int MAX_IMAGE_SIZE = 1024;
    private BackgroundLayer backgroundView;
    private SvgLayer svgView;
    private TextEditLayer textEditor;
    private PositionCommentView commentView;
    /**
     * Package-visible so LoadElementCallback can reach the selected element and redraw it.
     */
    DrawLayer annotationLayer;

    /**
     * Keys 1, 2 and 3 map to the SVG, drawing and text layers respectively.
     */
    private Map<Integer, AnnotationLayer> viewsByType;
    /**
     * Page size as given by setPageSize; the display size below equals it, or has width and height
     * swapped for 90/270 degree rotations.
     */
    private float originalWidth;
    private float originalHeight;
    private float displayWidth;
    private float displayHeight;

    /**
     * Zero-sized at first; onMatrixChanged sizes them to the margins between the view edges and
     * the drawn page.
     */
    private View leftSpace, topSpace, rightSpace, bottomSpace;

    /**
     * Page-to-screen matrix; null until the background layer reports its first matrix, and
     * inverseMatrix is kept as its inverse.
     */
    private Matrix displayMatrix;
    private Matrix inverseMatrix = new Matrix();
    private TranslateListener eraseCallback = null;
    private MatrixListener displayCallback = null;

    private String selectedElementId;
    /**
     * Set once a second pointer goes down during the current gesture, and reset on the next
     * ACTION_DOWN.
     */
    private boolean touchInProgress = false;
    private PageControl pageControl;
    /**
     * Every bitmap handed to the background layer is tracked here so onDetachedFromWindow can
     * recycle the ones still reachable.
     */
    private List<SoftReference<Bitmap>> bitmaps = new ArrayList<>();

    public AnnotationView(Context context) {
        super(context);
        initViews();
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AnnotationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnnotationView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initViews();
    }

    /**
     * Child insertion order sets the drawing order: background at the bottom, then SVG, drawing,
     * text editor and comments, with the four margin views on top. The drawing and text layers
     * start GONE and are shown only while editing.
     */
    private void initViews() {
        viewsByType = new HashMap<>();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundView = new BackgroundLayer(getContext());
        addView(backgroundView, layoutParams);

        svgView = new SvgLayer(getContext());
        addView(svgView, layoutParams);

        annotationLayer = new DrawLayer(getContext());
        annotationLayer.setVisibility(View.GONE);
        addView(annotationLayer, layoutParams);

        textEditor = new TextEditLayer(getContext());
        textEditor.setVisibility(View.GONE);
        addView(textEditor, layoutParams);

        commentView = new PositionCommentView(getContext());
        addView(commentView, layoutParams);

        FrameLayout.LayoutParams layoutParamsLeft = new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParamsLeft.gravity = Gravity.LEFT;

        FrameLayout.LayoutParams layoutParamsRight = new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParamsRight.gravity = Gravity.RIGHT;

        FrameLayout.LayoutParams layoutParamsTop = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        layoutParamsTop.gravity = Gravity.TOP;

        FrameLayout.LayoutParams layoutParamsBottom = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        layoutParamsBottom.gravity = Gravity.BOTTOM;

        leftSpace = new View(getContext());
        addView(leftSpace, layoutParamsLeft);
        rightSpace = new View(getContext());
        addView(rightSpace, layoutParamsRight);
        topSpace = new View(getContext());
        addView(topSpace, layoutParamsTop);
        bottomSpace = new View(getContext());
        addView(bottomSpace, layoutParamsBottom);

        viewsByType.put(1, svgView);
        viewsByType.put(2, annotationLayer);
        viewsByType.put(3, textEditor);

        // Every layer and this view follow the background layer's matrix, so panning or zooming
        // the background moves all overlays together.
        backgroundView.addMatrixListener(svgView);
        backgroundView.addMatrixListener(annotationLayer);
        backgroundView.addMatrixListener(textEditor);
        backgroundView.addMatrixListener(commentView);
        backgroundView.addMatrixListener(this);

        // The base-class layer list is what setPageSize and showBackground iterate to push page
        // sizes.
        layers.add(annotationLayer);
        layers.add(svgView);
        layers.add(backgroundView);
        layers.add(textEditor);

        if (commentView != null) {
            layers.add(commentView);
        }
        svgView.setSelectCallback(this);
        textEditor.setSelectCallback(this);
    }

    @Override
    public final boolean dispatchTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchInProgress = false;
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            touchInProgress = true;
        }

        if (lockTranslate) {
            if (annotationLayer.hasTool()) { // Is in drawing
                super.dispatchTouch(event);
                handleGestureTouch(event);
            }

            if (!touchInProgress && annotationLayer != null) {
                return annotationLayer.handleTouch(event);
            }
            return true;
        }

        super.dispatchTouch(event);
        handleGestureTouch(event);

        return false;
    }

    public final void invalidateDisplay(boolean modelChanged) {
        if (svgView != null) {
            svgView.invalidate();
        }
    }

    /**
     * With isForDisplay true, page coordinates are converted to screen coordinates in place; with
     * false, screen coordinates are converted to page coordinates. Points pass through unchanged
     * if no matrix has been reported yet.
     */
    public final void mapPoints(float[] points, boolean isForDisplay) {
        if (displayMatrix != null && isForDisplay) {
            displayMatrix.mapPoints(points);
        }

        if (inverseMatrix != null && !isForDisplay) {
            inverseMatrix.mapPoints(points);
        }
    }

    @Override
    public final void setPageSize(float width, float height) {
        Log.d(TAG, "setPageSize: " + width + ", " + height);
        originalWidth = width;
        originalHeight = height;
        displayWidth = width;
        displayHeight = height;

        for (Layer layer : layers) {
            layer.setPageSize(displayWidth, displayHeight);
        }
    }

    /**
     * An empty path produces a blank ARGB bitmap of the page size, but only once a non-zero page
     * size is known. Otherwise nothing is set.
     */
    public final void loadBackground(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            if (originalWidth != 0 && originalHeight != 0) {
                Bitmap background = Bitmap.createBitmap((int) originalWidth, (int) originalHeight, Bitmap.Config.ARGB_8888);
                backgroundView.setBitmap(background, true);
            }
        } else {
            backgroundView.setBitmap(decodeSampledBitmap(filePath, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE, true), true);
        }
    }

    /**
     * Applies rotation to the display size before any bitmap is set, so layers are sized for the
     * rotated page. Example: a 600x800 page with rotation 90 or 270 becomes 800x600, while 0 or
     * 180 keeps 600x800.
     */
    public final void showBackground(String path, int rotation, boolean isGif, boolean isOriginalImage) {
        Log.d(TAG, "showBackground() called with: path = [" + path + "], rotation = [" + rotation + "]], isGif = [" + isGif + "]");

        if ((rotation % 180) != 0) {
            displayWidth = originalHeight;
            displayHeight = originalWidth;
        } else {
            displayWidth = originalWidth;
            displayHeight = originalHeight;
        }

        for (Layer layer : layers) {
            layer.setPageSize(displayWidth, displayHeight);
        }

        if (isGif) {
            // Bounds-only decode reads the image size without allocating pixels, so the animated
            // image can be loaded at the same sampled size a still image would get.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int resizeX, resizeY;
            if (options.outWidth > 0 && options.outHeight > 0) {
                int sampleSize = calculateInSampleSize(options.outWidth, options.outHeight, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
                resizeX = options.outWidth / sampleSize;
                resizeY = options.outHeight / sampleSize;
            } else {
                // Falls back to the page size when the file's bounds cannot be read.
                resizeX = (int) originalWidth;
                resizeY = (int) originalHeight;
            }
            // A blank ALPHA_8 bitmap of the target size is set first so the background layer has
            // rotated dimensions before the Glide load into it completes.
            Bitmap bitmap = Bitmap.createBitmap(resizeX, resizeY, Bitmap.Config.ALPHA_8);
            bitmaps.add(new SoftReference<>(bitmap));
            backgroundView.setBitmapRotated(bitmap, true, rotation);
            Glide.with(getContext()).load(path).apply(RequestOptions.overrideOf(resizeX, resizeY).skipMemoryCache(true)).into(backgroundView);
        } else {
            Bitmap bitmap;
            // Full-resolution mode decodes without sampling and hides the SVG and comment
            // overlays; the sampled path shows them again.
            if (isOriginalImage) {
                bitmap = decodeBitmap(path);
                if (svgView != null) {
                    svgView.setVisibility(View.GONE);
                }
                if (commentView != null) {
                    commentView.setVisibility(View.GONE);
                }
            } else {
                bitmap = decodeSampledBitmap(path, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE, true);
                if (svgView != null) {
                    svgView.setVisibility(View.VISIBLE);
                }
                if (commentView != null) {
                    commentView.setVisibility(View.VISIBLE);
                }
            }
            bitmaps.add(new SoftReference<>(bitmap));
            backgroundView.setBitmapRotated(bitmap, true, rotation);
        }
        // Re-selects the element that was being edited so the selection survives a background
        // change.
        if (!TextUtils.isEmpty(getSelectedElementId()) && svgView != null) {
            selectElement(svgView.getElementById(getSelectedElementId()));
        }
    }

    public final void addBackgroundBitmap(Bitmap bitmap) {
        bitmaps.add(new SoftReference<>(bitmap));
        backgroundView.setBitmap(bitmap, true);
    }

    /**
     * Adds or updates an SVG element in the SVG layer. Newly added shape elements other than type
     * 90 would be scrolled into view and selected through setText.
     */
    public final void addSvg(String id, int shapeType, String svg) {
        Log.i(TAG, "SVG CRUD: addSvg() called with: id = {}, elementType = {}, svgTag = {}", id, shapeType, svg);
        // This also undoes the hiding done by full-resolution mode in showBackground.
        svgView.setVisibility(View.VISIBLE); // Always show it
        boolean newAdded = svgView.addSvgElement(id, shapeType, svg);
        Log.i(TAG, "addSvg: newAdded = {} id = {} svgTag = {}", newAdded, id, svg);
        if (newAdded && ToolFactory.isShapeType(shapeType) && shapeType != 90) {
            // constant mode checks; this always returns before selecting
            AnnotationManager.getInstance();
            if (0 != 2) {
                AnnotationManager.getInstance();
                if (0 != 4) {
                    return;
                }
            }
            setText(id);
        }
    }

    public final void deleteSvg(String id) {
        Log.i(TAG, "SVG CRUD: deleteSvg() called with: id = {}", id);
        // The true flag is passed through to the SVG layer's removal.
        svgView.removeElementFromView(id, true);
    }

    /**
     * Saving commits the current edit first; either way the drawing layer is hidden, undo history
     * is dropped and touches go back to pan/zoom.
     */
    public final void stopAnnotation(boolean save) {
        Log.i(TAG, "stopAnnotation() called with: save = {}", save);
        if (save) {
            finish();
        }

        annotationLayer.setVisibility(View.GONE);
        UndoRedoManager.getInstance().clear();
        lockTranslate = false;
    }

    @Override
    public final void reset() {
        SvgElement svgElement = annotationLayer.getSelectedElement();
        if (annotationLayer.getShapeDrawStyle() == AnnotationType.Select) {
            annotationLayer.setDrawStyle(svgElement.getAnnotationType());
            svgElement.getAnnotationType();
            annotationLayer.editSelectedElement(svgElement);
        }

        if (svgElement.getAnnotationType() == AnnotationType.Text) {
            beginTextEditing((TextElement2) svgElement);
            return;
        }
        if (svgElement.getAnnotationType() != AnnotationType.Signature) {
            if (svgElement.getAnnotationType() == AnnotationType.AudioBubble) {
                AudioBubbleElement addBubble = (AudioBubbleElement) svgElement;
                addBubble.computeBounds();
                return;
            }
            if (svgElement.getAnnotationType() == AnnotationType.Sign) {
                switch (svgElement.getOrder()) {
                    case 60:
                        return;
                    case 70:
                        return;
                    case 80: {
                        // Order 80 clears the highlight's contents and redraws only its selection
                        // rectangle.
                        Highlight2 highlight = (Highlight2) svgElement;
                        new Date();
                        highlight.setContents(null);
                        annotationLayer.invalidate(svgElement.getSelectionRect());
                        isDragging();
                        break;
                    }
                    case 90:
                        beginTextEditing((TextElement2) svgElement);
                        return;
                    case 100: {
                        // Order 100 sets the checked state to the negation of updateCenter()'s
                        // result, then redraws the selection rectangle.
                        CheckBoxShape addCheckBox = (CheckBoxShape) svgElement;
                        addCheckBox.setChecked(!addCheckBox.updateCenter());
                        annotationLayer.invalidate(svgElement.getSelectionRect());
                        svgElement.getBounds();
                        svgElement.getAnnotationType();
                        isDragging();
                        return;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final float getScale() {
        return svgView.getScale();
    }

    @Override
    public final boolean isDrawing() {
        return textEditor != null && textEditor.getVisibility() == View.VISIBLE;
    }

    @Override
    public final void onColorChanged(Integer tintColor) {

    }

    @Override
    public final void setStrokeWidth(float width) {
        if (annotationLayer != null) {
            annotationLayer.setStrokeWidth(width);
        }
    }

    @Override
    public final void setTextColor(Integer tintColor) {
        if (annotationLayer != null) {
            annotationLayer.setFillColor(tintColor);
        }
    }

    @Override
    public final void setTextSize(float textSize) {
        if (annotationLayer != null) {
            annotationLayer.setSize(textSize);
        }
    }

    /**
     * One PageControl instance is shared by all four layers and the undo manager;
     * onDetachedFromWindow detaches it from the undo manager again.
     */
    public final void setPageControl(PageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        this.pageControl = pageControl;
        annotationLayer.setPageControl(this.pageControl);
        svgView.setPageControl(this.pageControl);
        textEditor.setPageControl(this.pageControl);
        commentView.setPageControl(this.pageControl);
        UndoRedoManager.getInstance().setPageControl(pageControl);
    }

    public final void setModelCallback(AnnotationApi callback) {
        svgView.setModelCallback(callback);
    }

    public final boolean isBackgroundLoaded() {
        return backgroundView.isZoomed();
    }

    /**
     * Drops the element under the old id from the SVG layer's model and rewrites the id in undo
     * history, so later undo/redo steps target the new id.
     */
    public final void replaceSvgId(String oldId, String newId) {
        svgView.removeElementFromModel(oldId);
        UndoRedoManager.getInstance().replaceId(oldId, newId);
    }

    @Override
    public final void finish() {
        if (annotationLayer.getSelectedElement() != null) {
            SvgElement svgElement = annotationLayer.getSelectedElement();
            onDrawFinished(svgElement);
        } else if (annotationLayer.getSelectedElements() != null && annotationLayer.getSelectedElements().size() > 0) {
            onDrawFinished(annotationLayer.getSelectedElements());
        }
    }

    /**
     * Each selectable element has its cache flag cleared and the display matrix undone, so it is
     * stored in page coordinates. The whole list is then added back to the SVG layer, and the
     * drawing layer and text editor are cleared.
     */
    private void onDrawFinished(List<SvgElement> svgElement) {
        Log.d(TAG, "onDrawFinished() called with: svgElements = [" + svgElement + "]");
        if (svgView != null) {
            for (SvgElement element : svgElement) {
                if (element != null && element.isSelectable()) {
                    element.setCached(false);
                    svgView.unapplyMatrix(element);
                }
            }
            svgView.addElements(svgElement);
        }

        if (annotationLayer != null) {
            annotationLayer.reset();
            annotationLayer.clearSelection();
        }
        if (textEditor != null) {
            textEditor.hideEditor();
        }
    }

    private void onDrawFinished(SvgElement svgElement) {
        Log.d(TAG, "onDrawFinished() called with: svgElement = [" + svgElement + "]");
        Log.i(TAG, "onDrawFinished() called with: svgElement = {}, callback = {}", svgElement, null);
        // Null or non-selectable elements are not returned to the SVG layer, but the editing
        // layers are still reset.
        if (svgView != null && svgElement != null && svgElement.isSelectable()) {

            // Elements created in the editor may lack an id; a random UUID lets later lookups such
            // as getElementById find them.
            if (svgElement.getUniqueId() == null) {
                svgElement.setUniqueId(UUID.randomUUID().toString());
            }
            svgElement.setCached(false);
            svgView.unapplyMatrix(svgElement);
            svgView.addElement(svgElement, null);
        }

        if (annotationLayer != null) {
            annotationLayer.reset();
            annotationLayer.clearSelection();
        }
        if (textEditor != null) {
            textEditor.hideEditor();
        }
    }

    @Override
    public final void cancel() {
        if (annotationLayer != null) {
            annotationLayer.invalidate();
        }
    }

    @Override
    public final boolean containsPoint(float x, float y) {
        SvgElement selected = svgView.findElementAt(x, y, annotationLayer.getShapeDrawStyle());
        Log.d(TAG, "selectElementByXY: selected element is " + selected);
        if (null == selected) {
            return false;
        }

        finish();
        selectElement(selected);

        AnnotationManager.getInstance();
        selected.getUniqueId();
        // no signee is picked here, so the assignee is never switched
        Assignee newSignee = null;

        if (newSignee != null && !newSignee.equals(AnnotationManager.getInstance().getAssignee())) {
            AnnotationManager.getInstance();
            if (0 == 1) {
                AnnotationManager.getInstance().setAssignee(newSignee);
                invalidate();
            }
        }
        return true;
    }

    /**
     * The undo manager is enabled only around the hide call and disabled again before the element
     * is handed to the drawing layer for editing.
     */
    private void selectElement(SvgElement svgElement) {
        if (svgElement != null) {
            // constant mode check; never passes
            AnnotationManager.getInstance();
            if (0 == 2) {
                selectedElementId = svgElement.getUniqueId();
            }
            UndoRedoManager.getInstance().enabled = true;
            svgView.hideElement(svgElement.getUniqueId(), true);
            UndoRedoManager.getInstance().enabled = false;
            annotationLayer.editSelectedElement(svgElement);
        }
    }

    @Override
    public final void setBounds(RectF selectRect) {
        List<SvgElement> selectedElements = svgView.findElementsInRect(selectRect, annotationLayer.getShapeDrawStyle());
        if (selectedElements != null && !selectedElements.isEmpty()) {
            UndoRedoManager.getInstance().enabled = true;
            for (SvgElement element : selectedElements) {
                svgView.hideElement(element.getUniqueId(), true);
            }
            UndoRedoManager.getInstance().enabled = false;
            annotationLayer.setSelectedElements(selectedElements);
        }
    }

    @Override
    public final void moveBy(float x, float y) {
        SvgElement svgElement = svgView.findElementAt(x, y, annotationLayer.getShapeDrawStyle());
        if (null != svgElement) {
            svgView.removeElement(svgElement.getUniqueId());
        }

        if (eraseCallback != null) {
            float[] values = new float[]{x, y};
            mapPoints(values, false);
            Log.d(TAG, "eraseElementByXY: " + x + ", " + y + " -> " + values[0] + ", " + values[1]);
            eraseCallback.onTranslate(values[0], values[1]);
        }
    }

    @Override
    public final void setElement(SvgElement svgElement) {
        if (annotationLayer.getShapeDrawStyle() != AnnotationType.Select) {
            return;
        }
        if (!lockTranslate) {
            annotationLayer.setVisibility(View.VISIBLE);
            annotationLayer.setDrawCallback(this);
            annotationLayer.setSelectCallback(this);
            annotationLayer.setMovableCallback(this);
        }
        if (annotationLayer.getSelectedElement() != null) {
            finish();
        }
        svgView.hideElement(svgElement.getUniqueId(), true);
        annotationLayer.setShapeDrawStyle(svgElement.getAnnotationType(), true);
        annotationLayer.editSelectedElement(svgElement);
        svgElement.getAnnotationType();
        // Posted so the lock takes effect only after the current event has been handled.
        post(new Runnable() {
            @Override
            public void run() {
                lockTranslate = true;
            }
        });
    }

    @Override
    public final void beginTextEditing(TextElement2 addText) {
        if (addText.getUniqueId() != null) {
            svgView.hideElement(addText.getUniqueId(), true);
            annotationLayer.setVisibility(View.INVISIBLE);
        }
        textEditor.setVisibility(View.VISIBLE);
        textEditor.setDrawCallback(this);
        textEditor.showEditor(addText);
    }

    /**
     * Negative widths occur when the page extends past a view edge while zoomed; they are clamped
     * to 0 so the margin view disappears.
     */
    private void setSpaceWidth(View child, int width) {
        if (width < 0) {
            width = 0;
        }
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        lp.width = width;
        child.setLayoutParams(lp);
        invalidate();
    }

    private void setSpaceHeight(View child, int height) {
        if (height < 0) {
            height = 0;
        }
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        lp.height = height;
        child.setLayoutParams(lp);
        invalidate();
    }

    @Override
    public final void onMatrixChanged(Matrix displayMatrix) {
        this.displayMatrix = displayMatrix;
        displayMatrix.invert(inverseMatrix);

        RectF drawableRect = new RectF();
        RectF modelRect = new RectF(0, 0, displayWidth, displayHeight);
        displayMatrix.mapRect(drawableRect, modelRect);
        AnnotationManager.getInstance().setDrawableRect(drawableRect);

        setSpaceWidth(leftSpace, (int) drawableRect.left);
        setSpaceWidth(rightSpace, (int) (getWidth() - drawableRect.right));
        setSpaceHeight(topSpace, (int) drawableRect.top);
        setSpaceHeight(bottomSpace, (int) (getHeight() - drawableRect.bottom));

        if (displayCallback != null) {
            displayCallback.onMatrixChanged(displayMatrix);
        }
    }

    /**
     * Sampling is computed against MAX_IMAGE_SIZE in both directions. Returns null when the decode
     * runs out of memory.
     */
    private static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight, boolean mutable) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inMutable = mutable;

        try {
            return BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
            return null;
        }
    }

    /**
     * Decodes at full size; returns null on OutOfMemoryError.
     */
    private static Bitmap decodeBitmap(String filePath) {
        try {
            return BitmapFactory.decodeFile(filePath);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
            return null;
        }
    }

    /**
     * Returns 1 when the image already fits. Otherwise it doubles the factor while both halved
     * sides still exceed the request, then keeps doubling until the pixel count is at most twice
     * the requested area, and halves once if that leaves it at or below 85% of the limit. Example:
     * 4000x3000 with 1024x1024 gives 2 from the first loop, then 4 and 8 as the area drops to
     * 1,500,000 against 2,097,152, then halves back to 4.
     */
    private static int calculateInSampleSize(int imgWidth, int imgHeight, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (imgHeight > reqHeight || imgWidth > reqWidth) {
            final int halfHeight = imgHeight / 2;
            final int halfWidth = imgWidth / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize <<= 1;
            }
            long imageSize = imgWidth * imgHeight / inSampleSize;
            long reqImageSize = reqWidth * reqHeight << 1;
            while (imageSize > reqImageSize) {
                inSampleSize <<= 1;
                imageSize /= 2;
            }
            if (imageSize <= reqImageSize * 0.85) {
                inSampleSize /= 2;
            }
            // Keeps the factor at least 1.
            if (inSampleSize <= 0) {
                inSampleSize = 1;
            }
        }
        Log.d(TAG, "calculateInSampleSize(), inSampleSize=" + inSampleSize);
        return inSampleSize;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (bitmaps.size() > 0) {
            for (SoftReference<Bitmap> bitmapSoftReference : bitmaps) {
                if (bitmapSoftReference != null) {
                    Bitmap bitmap = bitmapSoftReference.get();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
            bitmaps.clear();
        }
        if (annotationLayer != null) {
            annotationLayer.clearSelection();
        }
        if (backgroundView != null) {
            backgroundView.setBitmap((Bitmap) null, true);
        }
        UndoRedoManager.getInstance().setPageControl(null);
        UndoRedoManager.getInstance().clear();
        super.onDetachedFromWindow();
    }

    /**
     * Returns the id of the element being edited in the drawing layer, and null otherwise.
     */
    private String getSelectedElementId() {
        if (annotationLayer != null && annotationLayer.getSelectedElement() != null) {
            return annotationLayer.getSelectedElement().getUniqueId();
        } else {
            // constant mode check; never passes
            AnnotationManager.getInstance();
            if (0 == 2) {
                return selectedElementId;
            }
        }
        return null;
    }

    @Override
    public final void setText(String textId) {
        if (svgView != null) {
            SvgElement svgElement = svgView.getElementById(textId);
            if (svgElement != null) {
                RectF textBounds = svgElement.getBounds();
                int[] topLeft = new int[2];
                this.getLocationInWindow(topLeft);
                RectF windowBounds = new RectF(topLeft[0], topLeft[1], topLeft[0] + getWidth(), topLeft[1] + getHeight());

                float moveX = 0;
                float moveY = 0;
                if (textBounds.left < windowBounds.left) moveX = textBounds.left - windowBounds.left;
                if (textBounds.top < windowBounds.top) moveY = textBounds.top - windowBounds.top;
                if (textBounds.right > windowBounds.right) moveX = textBounds.right - windowBounds.right;
                if (textBounds.bottom > windowBounds.bottom) moveY = textBounds.bottom - windowBounds.bottom;

                if (moveX != 0 || moveY != 0) {
                    backgroundView.onScroll(-moveX, -moveY);
                }
                selectElement(svgView.getElementById(textId));
            } else {
                Log.w(TAG, "selectElementById: Can't select element by ID = {}", textId);
            }
        }
    }

    /**
     * Fetches the element's value asynchronously; the callback applies it only if that element is
     * still the one being edited.
     */
    public final void loadElementResource(String elementId) {
        if (svgView != null) {
            svgView.getElementValue(elementId, new LoadElementCallback(this, elementId));
        }
    }

    @Override
    public final boolean isDragging() {
        // constant mode check; never passes
        AnnotationManager.getInstance();
        return 0 == 1 && annotationLayer.getSelectedElement() != null;
    }

    /**
     * Posted so the comment layer receives the list on a later pass of the message queue rather
     * than during the current call.
     */
    public final void setPositionComments(final List<BinderPositionComment> positionComments) {
        if (commentView != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    commentView.showPositionComments(positionComments);
                }
            });
        }
    }

    /**
     * Makes the comment layer visible first, since full-resolution mode in showBackground may have
     * hidden it.
     */
    public final void showCommentAt(final float x, final float y) {
        if (commentView != null) {
            if (commentView.getVisibility() != View.VISIBLE) {
                commentView.setVisibility(View.VISIBLE);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    commentView.showCreatePositionComment(x, y);
                }
            });
        }
    }

    /**
     * The listener receives erase points already converted to page coordinates by moveBy.
     */
    public final void setEraseCallback(TranslateListener eraseCallback) {
        this.eraseCallback = eraseCallback;
    }

    /**
     * Called after the margin views are resized, once for each matrix change.
     */
    public final void setDisplayCallback(MatrixListener displayCallback) {
        this.displayCallback = displayCallback;
    }
}
