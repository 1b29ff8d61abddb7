/*
 * Hosts one page's stacked layers and routes touches, tool changes and editing commands among
 * them: a background bitmap, committed SVG elements, a draw layer for the element being edited, a
 * movable layer for text editing, and position comments. Editing moves an element from the SVG
 * layer (where it is hidden) into the draw layer, and onDrawFinished commits it back and clears
 * the draw layer. The background layer owns the display matrix and reports every change to the
 * other layers and to this view, which keeps the inverse for point mapping and sizes four mask
 * views around the page. Many branches depend on the sign stage held by the AnnotationDataMgr
 * singleton and share the UndoRedoManager singleton. setPageControl must run before the editing
 * calls, because many paths call pageControl without a null check.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.graphics.BitmapCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgSignCheckboxElement;
import com.am.svg.SvgSignDateElement;
import com.am.svg.SvgSignatureElement;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.DrawLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.ILayer;
import com.belrazo.binder.ui.annotation.pageview.layer.MovableLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Annotation View class which manages all the layers
 * - background layer
 * - Svg layer
 * - draw layer
 * <p/>
 * It can handle the user interaction and zoom in/out operation
 */
public class AnnotationView extends PageViewBase implements IAnnotationView, DrawCallback,
        SelectCallback, MovableCallback, ILayer.MatrixListener {
    // This group is the actual image
    private BackgroundLayer backgroundLayer;
    // This group is SVG elements list
    private SvgLayer svgLayer;
    // This group draws all annotations
    private DrawLayer drawLayer;
    /**
     * Topmost layer; it is shown and hidden independently of edit mode by the position comment
     * methods.
     */
    private PositionCommentLayer positionCommentLayer;
    // Movable SvgLayer use to draw text
    private MovableLayer movableLayer;

    /**
     * True from the second pointer going down until the next ACTION_DOWN. While it is true,
     * touches in edit mode are not passed to the draw layer.
     */
    private boolean multiTouch = false;
    /**
     * Callback into the page screen for menus, the tool bar, signing state and date formatting. It
     * is also pushed to every layer and to UndoRedoManager in setPageControl.
     */
    private IPageControl pageControl;
    /**
     * Kept here and forwarded to the SVG layer in setModelCallback.
     */
    private ModelCallback modelCallback;
    /**
     * Filled in initView with the three layers that take part in undo/redo, under fixed integer
     * keys.
     */
    private Map<Integer, Undoable> undoables = new HashMap<Integer, Undoable>();
    private static final String TAG = "AnnotationView";

    // Original page size
    private float originalPageWidth, originalPageHeight;
    // Current page size, it may rotate with background image
    private float pageWidth, pageHeight;
    // Mask
    private View leftMargin, topMargin, rightMargin, bottomMargin;

    /**
     * Null until the background layer first reports a matrix. Until then mapPoint leaves points
     * untouched and getBitmapSizeForPDFRender cannot run.
     */
    private Matrix displayMatrix;     //Transform the original page to drawable area on the view
    /**
     * Starts as identity and is recomputed from displayMatrix on every matrix change, so the two
     * always stay inverses of each other.
     */
    private Matrix inverseMatrix = new Matrix();  //Transform display point to original point
    /**
     * Remembered only while the sign stage is 2, so that getCurrentElementId can still name that
     * element after the draw layer has let it go.
     */
    private String lastSignElementId;

    /**
     * Both callbacks are optional; each is invoked only when it has been set.
     */
    private IAnnotationView.EraseCallback eraseCallback = null;
    private IAnnotationView.MatrixChangedCallback matrixChangedCallback = null;

    /**
     * Soft references to background bitmaps handed to the background layer, so releaseBitmaps can
     * recycle those still reachable when the view detaches.
     */
    private List<SoftReference<Bitmap>> bitmapReferences = new ArrayList<>();

    /**
     * Every constructor ends in initView, so the layers and masks exist as soon as the view is
     * built.
     */
    public AnnotationView(Context context) {
        super(context);
        initView();
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AnnotationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(21)
    public AnnotationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Byte limit for a full-size background decoded with rescale; anything above it is shrunk by
     * scaleBitmapToLimit.
     */
    public static final int MAX_BITMAP_SIZE = 100 * 1024 * 1024;//100M
    /**
     * Shrinking targets 90% of the limit, which leaves a margin under MAX_BITMAP_SIZE once the
     * width and height are truncated to ints.
     */
    public static final double GOAL_BITMAP_SIZE = MAX_BITMAP_SIZE * 0.9;

    /**
     * Scales both sides by the square root of goal/actual, because byte count grows with area.
     * Example: an 8000x6000 ARGB_8888 bitmap takes 192,000,000 bytes; sqrt(94,371,840 /
     * 192,000,000) ≈ 0.7011 gives 5608x4206, about 94.35 MB.
     */
    private Bitmap scaleBitmapToLimit(Bitmap bitmap) {
        int byteCount = BitmapCompat.getAllocationByteCount(bitmap);
        double scale = Math.sqrt(GOAL_BITMAP_SIZE / (double)byteCount);
        int width = (int)(bitmap.getWidth() * scale);
        int height = (int)(bitmap.getHeight() * scale);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Fills only outWidth/outHeight in options without allocating pixels. A file that cannot be
     * read leaves them at 0 or below, which the GIF path checks for.
     */
    private void decodeBounds(String url, BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options);
    }

    /**
     * Moves an element from the draw layer back into the SVG layer. An element without an id gets
     * a random UUID, so every committed element can be found by id later. The draw layer is reset
     * and cleared, and any text edit is closed, even when the element is null or invalid, so an
     * invalid element is simply dropped.
     */
    private void commitElement(SvgElement element, Interactor.Callback<Void> callback) {
        Log.i(TAG, "onDrawFinished() called with: svgElement = {}, callback = {}", element, callback);
        if (svgLayer != null && element != null && element.isValid()) {
            // Assign a UniqueId if we don't have yet
            if (element.getUniqueId() == null) {
                element.setUniqueId(UUID.randomUUID().toString());
            }
            // Large-resource caching is switched off before the element goes into the SVG layer.
            // onSignatureSaved switches it on again only while a signature sits in the draw layer.
            element.setCacheLargeResourceForRedraw(false);
            pageControl.hideSelectContextMenu();
            svgLayer.unapplyMatrix(element);
            svgLayer.addSvg(element, callback);
        }
        if (drawLayer != null) {
            drawLayer.resetDrawer();
            drawLayer.clear();
        }
        if (movableLayer != null) {
            movableLayer.doneEdit();
        }
    }

    /**
     * Overload that passes no completion callback.
     */
    private void commitElement(SvgElement element) {
        Log.d(TAG, "onDrawFinished() called with: svgElement = [" + element + "]");
        commitElement(element, null);
    }

    /**
     * Commits a multi-selection at once. Each valid element goes through the same unapplyMatrix
     * step as in commitElement, the list goes to the SVG layer in one addSvg call, and the draw
     * and movable layers are reset as for a single element.
     */
    private void commitElements(List<SvgElement> elements) {
        Log.d(TAG, "onDrawFinished() called with: svgElements = [" + elements + "]");
        if (svgLayer != null) {
            for (SvgElement element : elements) {
                if (element != null && element.isValid()) {
                    element.setCacheLargeResourceForRedraw(false);
                    svgLayer.unapplyMatrix(element);
                }
            }
            svgLayer.addSvg(elements);
            pageControl.hideSelectContextMenu();
        }
        if (drawLayer != null) {
            drawLayer.resetDrawer();
            drawLayer.clear();
        }
        if (movableLayer != null) {
            movableLayer.doneEdit();
        }
    }

    /**
     * Starts editing a committed element: it is hidden in the SVG layer and handed to the draw
     * layer, so it is drawn only once while it is being edited.
     */
    private void editElement(SvgElement element) {
        if (element != null) {
            // In sign stage 2 the id is kept so getCurrentElementId still returns it after the
            // draw layer is cleared.
            if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
                lastSignElementId = element.getUniqueId();
            }
            // The flag is raised only for the duration of the hide and lowered before the draw
            // layer takes the element, so whatever UndoRedoManager does with it covers the hide
            // alone.
            UndoRedoManager.getInstance().mIsUndoRedoAction = true;
            svgLayer.hideSvg(element.getUniqueId(), true);
            UndoRedoManager.getInstance().mIsUndoRedoAction = false;

            drawLayer.editSelectedElement(element);
        }
    }

    /**
     * Negative widths, which occur when the page extends past the view edge, are clamped to 0 so
     * the mask simply disappears.
     */
    private void setViewWidth(View view, int width) {
        if (width < 0) {
            width = 0;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        view.setLayoutParams(lp);
        invalidate();
    }

    /**
     * Same clamping as setViewWidth, for the top and bottom masks.
     */
    private void setViewHeight(View view, int height) {
        if (height < 0) {
            height = 0;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
        invalidate();
    }

    /**
     * Two-pass decode: the first pass reads only the bounds (and returns null), the second decodes
     * with the computed sample size. An OutOfMemoryError in the real decode yields null instead of
     * propagating.
     */
    private static Bitmap decodeScaledBitmap(String pathName, int maxWidth, int maxHeight,
                                             boolean isMutable) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bm = BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = isMutable;
        try {
            bm = BitmapFactory.decodeFile(pathName, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
            return null;
        }
        return bm;
    }

    /**
     * Full-resolution decode, used by the rescale path that shrinks oversized results afterward.
     * It returns null on OutOfMemoryError.
     */
    private static Bitmap decodeBitmap(String pathName) {
        try {
            return BitmapFactory.decodeFile(pathName);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
            return null;
        }
    }


    /**
     * Picks a power-of-two-based divisor so the decoded image stays near the target. Example,
     * 4000x3000 into 1024x1024: the first loop stops at 2 (1500/2 = 750). Then 12,000,000/2 =
     * 6,000,000 pixels is over the cap of 2,097,152, so the second loop goes to 4 (3,000,000) and
     * then 8 (1,500,000). Because 1,500,000 is at most 85% of the cap, the last step halves it
     * back, and the result is 4.
     */
    private static int calculateInSampleSize(int rawWidth, int rawHeight, int targetWidth, int targetHeight) {
        int inSampleSize = 1;
        if (rawHeight > targetHeight || rawWidth > targetWidth) {
            final int halfHeight = rawHeight / 2;
            final int halfWidth = rawWidth / 2;
            while ((halfHeight / inSampleSize) > targetHeight && (halfWidth / inSampleSize) > targetWidth) {
                inSampleSize *= 2;
            }
            // This estimate is halved, not quartered, for each doubling of inSampleSize, and the
            // cap allows twice the target pixel count.
            long totalPixels = rawWidth * rawHeight / inSampleSize;
            long totalReqPixelsCap = targetWidth * targetHeight * 2;
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
            if (totalPixels <= (totalReqPixelsCap * 0.85)) {
                inSampleSize /= 2;
            }
            // Guards against the final halving producing 0 when the loops left inSampleSize at 1.
            if (inSampleSize <= 0) {
                inSampleSize = 1;
            }
        }
        Log.d(TAG, "calculateInSampleSize(), inSampleSize=" + inSampleSize);
        return inSampleSize;
    }

    /**
     * Recycles every background bitmap still held by its soft reference; references already
     * cleared by the GC are skipped. Then it empties the list and clears the draw and background
     * layers.
     */
    private void releaseBitmaps() {
        if (bitmapReferences.size() > 0) {
            for (SoftReference<Bitmap> reference : bitmapReferences) {
                if (reference != null) {
                    Bitmap b = reference.get();
                    if (b != null) {
                        b.recycle();
                    }
                }
            }
            bitmapReferences.clear();
        }
        if (drawLayer != null) {
            drawLayer.clear();
        }
        if (backgroundLayer != null) {
            backgroundLayer.clear();
        }
    }

    /**
     * Builds the layer stack, the masks and the wiring between them. Children added later draw
     * above earlier ones, so the order of the addView calls sets the z-order.
     */
    protected void initView() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // order is important!, background is the one at the bottom of the stack,
        // everything else will be laid onto that

        backgroundLayer = new BackgroundLayer(getContext());
        // The background goes in first so that every other layer paints over it.
        addView(backgroundLayer, lp);

        svgLayer = new SvgLayer(getContext());
        addView(svgLayer, lp);

        drawLayer = new DrawLayer(getContext());
        // The draw layer stays hidden until an annotation tool, a double-tap selection or a sign
        // field makes it visible.
        drawLayer.setVisibility(View.GONE);
        addView(drawLayer, lp);


        movableLayer = new MovableLayer(getContext());
        // The movable layer is shown only while text is being edited (startEditText).
        movableLayer.setVisibility(View.GONE);
        addView(movableLayer, lp);

        positionCommentLayer = new PositionCommentLayer(getContext());
        addView(positionCommentLayer, lp);

        // The four mask views start with zero thickness on their own edge. onDisplayMatrixChanged
        // later sizes them to cover the view outside the page.
        FrameLayout.LayoutParams leftLp = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        leftLp.gravity = Gravity.LEFT;
        FrameLayout.LayoutParams rightLp = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        rightLp.gravity = Gravity.RIGHT;
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        topLp.gravity = Gravity.TOP;
        FrameLayout.LayoutParams bottomLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        bottomLp.gravity = Gravity.BOTTOM;

        // The masks are added after all layers, so they sit on top of everything inside the view.
        leftMargin = new View(getContext());
        addView(leftMargin, leftLp);
        rightMargin = new View(getContext());
        addView(rightMargin, rightLp);
        topMargin = new View(getContext());
        addView(topMargin, topLp);
        bottomMargin = new View(getContext());
        addView(bottomMargin, bottomLp);

        // Keys: 1 = svg layer, 2 = draw layer, 3 = movable layer
        undoables.put(1, svgLayer);
        undoables.put(2, drawLayer);
        undoables.put(3, movableLayer);

        // The background layer is the single source of the display matrix. Each listener,
        // including this view (for masks and inverse mapping), is told whenever it changes.
        this.backgroundLayer.addMatrixListener(svgLayer);
        this.backgroundLayer.addMatrixListener(drawLayer);
        this.backgroundLayer.addMatrixListener(movableLayer);
        this.backgroundLayer.addMatrixListener(positionCommentLayer);
        this.backgroundLayer.addMatrixListener(this);

        // These are the layers that setPageSize and the rotating showBackground loop over when
        // they push the page size.
        super.mLayers.add(drawLayer);
        super.mLayers.add(svgLayer);
        super.mLayers.add(backgroundLayer);
        super.mLayers.add(movableLayer);
        if (positionCommentLayer != null) {
            super.mLayers.add(positionCommentLayer);
        }

        // Selection events from the SVG and movable layers come back to this view's SelectCallback
        // methods.
        svgLayer.setSelectCallback(this);
        movableLayer.setSelectCallback(this);
    }

    /**
     * Outside edit mode the base class and gesture detection get every event, and the method
     * returns false. In edit mode, pan/zoom gestures run only when the draw layer accepts gestures
     * or the touch is not on an element, and never while text is being edited. A single-finger
     * touch then goes to the draw layer, whose result is returned. A multi-finger touch is
     * consumed with true.
     */
    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // getAction() is compared unmasked, so only these exact action codes change the
        // multi-touch state.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN
                || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            multiTouch = true;
        }
        drawLayer.setMultipleTouch(multiTouch);

        if (super.mEditMode) {
            if ((drawLayer.isSupportGestureDetect() || !drawLayer.isPointValidForElement(event))
                    && movableLayer.getVisibility() != View.VISIBLE) {
                super.handleTouchEvent(event);
                detectGeneralGesture(event);
            }

            if (!multiTouch && drawLayer != null) {
                return drawLayer.handleTouchEvent(event);
            }
            return true;
        }

        super.handleTouchEvent(event);
        detectGeneralGesture(event);
        return false;
    }

    /**
     * Only becoming primary triggers a redraw of the SVG layer; a false argument does nothing.
     */
    @Override
    public void setPrimary(boolean primary) {
        if (primary && svgLayer != null) {
            svgLayer.invalidate();
        }
    }

    /**
     * toDisplay=true maps page coordinates to view coordinates; false maps view coordinates back
     * to page coordinates through the inverse.
     */
    @Override
    public void mapPoint(float[] points, boolean toDisplay) {
        if (displayMatrix != null && toDisplay) {
            displayMatrix.mapPoints(points);
        }
        if (inverseMatrix != null && !toDisplay) {
            inverseMatrix.mapPoints(points);
        }
    }

    /**
     * Returns the on-screen pixel size of the whole page under the current display matrix, so a
     * PDF render can match it. Example: a 600x800 page at scale 1.5 gives 900x1200. displayMatrix
     * must already have been reported.
     */
    @Override
    public int[] getBitmapSizeForPDFRender() {
        int[] size = new int[2];
        RectF targetRect = new RectF(0, 0, pageWidth, pageHeight);
        displayMatrix.mapRect(targetRect);
        size[0] = (int) targetRect.width();
        size[1] = (int) targetRect.height();
        return size;
    }

    /**
     * Stores the unrotated size and resets the current size to it. A later rotating showBackground
     * may swap the width and height.
     */
    @Override
    public void setPageSize(float width, float height) {
        Log.d(TAG, "setPageSize: " + width + ", " + height);
        originalPageWidth = width;
        originalPageHeight = height;

        pageWidth = originalPageWidth;
        pageHeight = originalPageHeight;

        for (ILayer layer : super.mLayers) {
            layer.setPageSize(pageWidth, pageHeight);
        }
    }

    /**
     * Arrow lines take the color as both fill and stroke; every other tool sets only the stroke
     * and clears the fill with null.
     */
    @Override
    public void setColor(int color) {
        if (drawLayer != null) {
            if (drawLayer.getShapeDrawTool() == ShapeDrawStyle.ArrowLine) {
                drawLayer.setFillColor(color);
                drawLayer.setStrokeColor(color);
            } else {
                drawLayer.setStrokeColor(color);
                drawLayer.setFillColor(null);
            }
        }
    }

    /**
     * An empty url produces a blank ARGB_8888 bitmap of the original page size, and only when both
     * dimensions are nonzero; otherwise nothing is shown. A real url is decoded synchronously,
     * sampled down toward 1024x1024.
     */
    @Override
    public void showBackground(String url) {
        if (TextUtils.isEmpty(url)) {
            if (originalPageWidth != 0 && originalPageHeight != 0) {
                Bitmap bitmap = Bitmap.createBitmap((int) originalPageWidth,
                        (int) originalPageHeight,
                        Bitmap.Config.ARGB_8888);
                backgroundLayer.setImageBitmapResetBase(bitmap, true);
            }

        } else {
            Bitmap bitmap = decodeScaledBitmap(url, 1024, 1024, true);
            backgroundLayer.setImageBitmapResetBase(bitmap, true);
        }
    }

    /**
     * Rotations of 90 or 270 (any value not a multiple of 180) swap the page width and height
     * before all layers get the new size. GIFs get a placeholder bitmap at once and an animated
     * load shortly after. Other images are decoded on a background thread and set on the main
     * thread. In both cases, editing of the current element is re-opened once the background is in
     * place.
     */
    @Override
    public void showBackground(final String url, final int rotation, final boolean isGif, final boolean rescale) {
        Log.d(TAG, "showBackground() called with: path = [" + url + "], rotation = [" + rotation + "]], isGif = [" + isGif + "]");

        if (rotation % 180 != 0) {
            pageWidth = originalPageHeight;
            pageHeight = originalPageWidth;
        } else {
            pageWidth = originalPageWidth;
            pageHeight = originalPageHeight;
        }
        for (ILayer layer : super.mLayers) {
            layer.setPageSize(pageWidth, pageHeight);
        }

        if (isGif) {
            int width;
            int height;
            BitmapFactory.Options options = new BitmapFactory.Options();
            decodeBounds(url, options);
            // Bounds that cannot be read fall back to the original page size, so the placeholder
            // always has positive dimensions when the page size is set.
            if (options.outWidth > 0 && options.outHeight > 0) {
                int sampleSize = calculateInSampleSize(options.outWidth, options.outHeight, 1024, 1024);
                width = options.outWidth / sampleSize;
                height = options.outHeight / sampleSize;
            } else {
                width = (int) originalPageWidth;
                height = (int) originalPageHeight;
            }
            // The ALPHA_8 placeholder only gives the background layer its base size and matrix
            // right away; Glide later draws the real frames into the same layer.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            bitmapReferences.add(new SoftReference<Bitmap>(bitmap));
            backgroundLayer.setImageBitmapResetBase(bitmap, true, rotation);
            showBackgroundAsGif(url, width, height);
            if (!TextUtils.isEmpty(getCurrentElementId()) && svgLayer != null) {
                editElement(svgLayer.getElementById(getCurrentElementId()));
            }

        } else {
            // The decode runs in doInBackground off the UI thread; onPostExecute runs on the UI
            // thread, which is where views may be touched.
            AsyncTask<String, Void, Bitmap> loadImageTask = new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap bitmap;
                    // With rescale, the image is decoded at full size and shrunk only when it
                    // exceeds MAX_BITMAP_SIZE. Without it, the image is sampled toward 1024x1024.
                    if (rescale) {
                        bitmap = decodeBitmap(url);
                        if (bitmap != null && BitmapCompat.getAllocationByteCount(bitmap) > MAX_BITMAP_SIZE) {
                            Log.d(TAG, "showBackground() original image too large, rescale");
                            bitmap = scaleBitmapToLimit(bitmap);
                        }
                    } else {
                        bitmap = decodeScaledBitmap(url, 1024, 1024, true);
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(final Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if (svgLayer != null) {
                        svgLayer.setVisibility(View.VISIBLE);
                    }
                    if (positionCommentLayer != null) {
                        positionCommentLayer.setVisibility(VISIBLE);
                    }
                    bitmapReferences.add(new SoftReference<Bitmap>(bitmap));
                    // Unlike the GIF branch, this call passes false for the second flag.
                    backgroundLayer.setImageBitmapResetBase(bitmap, false, rotation);
                    // The element being edited before the reload (or the last sign-stage-2
                    // element) is opened again in the draw layer.
                    if (!TextUtils.isEmpty(getCurrentElementId()) && svgLayer != null) {
                        editElement(svgLayer.getElementById(getCurrentElementId()));
                    }
                }
            };
            loadImageTask.execute(url);
        }
    }


    /**
     * The stream is decoded synchronously on the calling thread, with no sampling.
     */
    @Override
    public void showBackground(InputStream in) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        backgroundLayer.setImageBitmapResetBase(bitmap, true);
    }

    @Override
    public void showBackground(Bitmap bitmap) {
        bitmapReferences.add(new SoftReference<Bitmap>(bitmap));
        backgroundLayer.setImageBitmapResetBase(bitmap, true);
    }

    @Override
    public void showBackground(Bitmap bitmap, boolean resetSupp) {
        bitmapReferences.add(new SoftReference<Bitmap>(bitmap));
        backgroundLayer.setImageBitmapResetBase(bitmap, resetSupp);
    }

    @Override
    public void showBackground(Bitmap bitmap, int rotation, boolean resetSupp) {
        bitmapReferences.add(new SoftReference<Bitmap>(bitmap));
        backgroundLayer.setImageBitmapResetBase(bitmap, resetSupp, rotation);
    }

    /**
     * The load is deferred by 80 ms on a Handler bound to the calling thread's Looper. Glide
     * decodes at the given size, skips its memory cache and draws into the background layer.
     */
    public void showBackgroundAsGif(final String url, final int width, final int height) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestOptions options = RequestOptions.overrideOf(width, height).skipMemoryCache(true);
                Glide.with(getContext()).load(url).apply(options).into(backgroundLayer);
            }
        }, 80);
    }

    /**
     * Delegates with overwrite=false.
     */
    @Override
    public void addSvg(String msg, int msgType, String path) {
        addSvg(msg, msgType, path, false);
    }

    /**
     * Makes the SVG layer visible, adds or overwrites the element, and in sign stage 2 selects a
     * newly added sign element, except for sign text fields, so it opens for editing right away.
     */
    @Override
    public void addSvg(String msg, int msgType, String path, boolean overwrite) {
        Log.i(TAG, "SVG CRUD: addSvg() called with: id = {}, elementType = {}, svgTag = {}", msg, msgType, path);
        svgLayer.setVisibility(View.VISIBLE);

        boolean newAdded = false;
        if (overwrite) {
            newAdded = svgLayer.addSvg(msg, msgType, path, true);
        } else {
            newAdded = svgLayer.addSvg(msg, msgType, path);
        }
        Log.i(TAG, "addSvg: newAdded = {} id = {} svgTag = {}", newAdded, msg, path);

        if (newAdded && SignUtils.isSignElement(msgType) && msgType != Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT
                && AnnotationDataMgr.getInstance().getSignStage() == 2) {
            selectElementById(msg);
        }
    }

    /**
     * Removes the element from the SVG layer. In sign stage 4 it also closes any text edit in the
     * movable layer.
     */
    @Override
    public void deleteSvg(String msg) {
        Log.i(TAG, "SVG CRUD: deleteSvg() called with: id = {}", msg);
        svgLayer.removeSvg(msg, true);
        if (movableLayer != null && 4 == AnnotationDataMgr.getInstance().getSignStage()) {
            movableLayer.doneEdit();
        }
    }

    public void deleteAllSvgs() {
        Log.d(TAG, "SVG CRUD: deleteAllSvgs() called");
        svgLayer.removeAllSvgs();
    }

    /**
     * Enters edit mode: handleTouchEvent starts sending single-finger touches to the draw layer,
     * whose callbacks point back at this view. ShapeDrawStyle.None keeps the draw layer's current
     * tool.
     */
    @Override
    public void startAnnotationWithShapeDrawTool(ShapeDrawStyle tool) {
        Log.d(TAG, "startAnnotationWithShapeDrawTool() called with: tool = [" + tool + "]");
        drawLayer.setVisibility(View.VISIBLE);
        if (tool != ShapeDrawStyle.None) {
            drawLayer.setShapeDrawTool(tool);
        }
        drawLayer.setDrawCallback(this);
        drawLayer.setSelectCallback(this);
        drawLayer.setMovableCallback(this);

        super.mEditMode = true;
    }

    /**
     * With commit=true, the element being edited is moved into the SVG layer first. Otherwise it
     * is left in the draw layer, which is then hidden. Undo history is reset in both cases.
     */
    @Override
    public void stopAnnotation(boolean commit) {
        Log.i(TAG, "stopAnnotation() called with: save = {}", commit);
        if (commit) {
            onDrawFinished();
        }
        drawLayer.setVisibility(View.GONE);
        UndoRedoManager.getInstance().reset();
        super.mEditMode = false;
    }

    /**
     * The element being edited is committed before the tool changes, so the old element does not
     * remain under the new tool.
     */
    @Override
    public void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle) {
        Log.d(TAG, "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle + "]");
        onDrawFinished();
        if (pageControl != null) {
            pageControl.hideSelectContextMenu();
        }
        drawLayer.setShapeDrawTool(shapeDrawStyle);
    }

    /**
     * Requires a current element in the draw layer. Under the Select tool it first switches the
     * draw layer and the page control to that element's tool. It then opens the editor for the
     * element's style: text, signature, audio bubble, or one of the sign field kinds.
     */
    @Override
    public void editSelectedElement() {
        if (pageControl != null) {
            pageControl.hideSelectContextMenu();
        }
        SvgElement svgElement = drawLayer.getCurrentSvgElement();
        if (drawLayer.getShapeDrawTool() == ShapeDrawStyle.Select) {
            drawLayer.setShapeDrawTool(svgElement.getShapeDrawStyle());
            pageControl.setShapeDrawTool(svgElement.getShapeDrawStyle());
            drawLayer.editSelectedElement(svgElement);
        }

        if (svgElement.getShapeDrawStyle() == ShapeDrawStyle.Text) {
            startEditText((SVGTextareaElement) svgElement);
        } else if (svgElement.getShapeDrawStyle() == ShapeDrawStyle.Signature) {
            pageControl.editSignature();
        } else if (svgElement.getShapeDrawStyle() == ShapeDrawStyle.AudioBubble) {
            pageControl.editAudioBubble((((SvgAudioBubbleElement) svgElement).getBubbleTagData()));
        } else if (svgElement.getShapeDrawStyle() == ShapeDrawStyle.Sign) {
            switch (svgElement.getElementType()) {
                // Tapping edit on a checkbox toggles it in place; only its redraw bounds are
                // invalidated, and the context menu and the signing button state are refreshed.
                case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX: // checkbox
                    SvgSignCheckboxElement signCheckboxElement = (SvgSignCheckboxElement) svgElement;
                    signCheckboxElement.setChecked(!signCheckboxElement.isChecked());
                    drawLayer.invalidate(svgElement.getBoundsForRedraw());
                    pageControl.showSelectContextMenu(svgElement.getBounds(), svgElement.getShapeDrawStyle(), false);
                    pageControl.showActionBarRightButton(isAllElementSigned());
                    break;
                case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_DATE: // date
                    // The date field is filled with today's date, formatted by the page control.
                    SvgSignDateElement signDateElement = (SvgSignDateElement) svgElement;
                    signDateElement.setContents(pageControl.formatDate(new Date()));
                    drawLayer.invalidate(svgElement.getBoundsForRedraw());
                    pageControl.showActionBarRightButton(isAllElementSigned());
                    break;
                case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT: // text field
                    startEditText((SVGTextareaElement) svgElement);
                    break;
                case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_SIGNATURE: // signature
                    pageControl.editSignature();
                    break;
                case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_INITIALS: // initials
                    pageControl.editInitials();
                    break;
            }
        }
    }

    @Override
    public float getScale() {
        return svgLayer.getScale();
    }

    @Override
    public boolean isMovableLayerVisible() {
        return movableLayer != null && movableLayer.getVisibility() == View.VISIBLE;
    }


    /**
     * The id is read before onDrawFinished, because committing resets and clears the draw layer
     * that holds the element.
     */
    @Override
    public void bringSelectedElementToFront() {
        String oldId = drawLayer.getCurrentSvgElement().getUniqueId();
        onDrawFinished();
        svgLayer.bringToFront(oldId);
    }

    @Override
    public void setStrokeColor(Integer color) {

    }

    @Override
    public void setStrokeWidth(float size) {
        if (drawLayer != null) {
            drawLayer.setStrokeWidth(size);
        }
    }

    @Override
    public void setFillColor(Integer color) {
        if (drawLayer != null) {
            drawLayer.setFillColor(color);
        }
    }

    @Override
    public void setFontSize(float fontSize) {
        if (drawLayer != null) {
            drawLayer.setFontSize(fontSize);
        }
    }

    /**
     * An element without an id was never committed, so only the draw layer is cleared, along with
     * any open text edit. A committed element is also removed from the SVG layer by id. With no
     * single element, a Select-tool multi-selection is removed by its ids.
     */
    @Override
    public void deleteSelectedElement() {
        SvgElement element = drawLayer.getCurrentSvgElement();
        if (element != null) {
            if (element.getUniqueId() == null) {
                drawLayer.clear();
                if (movableLayer.getVisibility() == View.VISIBLE) {
                    movableLayer.doneEdit();
                }
            } else {
                drawLayer.clear();
                svgLayer.removeSvg(element.getUniqueId());
            }
        } else {
            if (drawLayer.getShapeDrawTool() == ShapeDrawStyle.Select) {
                List<SvgElement> elements = drawLayer.getCurrentSvgElements();
                if (elements != null && elements.size() > 0) {
                    List<String> toDelete = new ArrayList<String>(elements.size());
                    for (SvgElement ele : elements) {
                        toDelete.add(ele.getUniqueId());
                    }
                    svgLayer.removeSvg(toDelete);
                }
            }
        }

        pageControl.hideSelectContextMenu();
        drawLayer.resetDrawer();
        // After a deletion in sign stage 1 or 4, the action bar button is recomputed from
        // isAllElementSigned.
        if (AnnotationDataMgr.getInstance().getSignStage() == 1
                || AnnotationDataMgr.getInstance().getSignStage() == 4) {
            pageControl.showActionBarRightButton(isAllElementSigned());
        }
    }

    /**
     * Commits the element being edited and resets the drawer. Sign stage 1 then refreshes the
     * signing button.
     */
    @Override
    public void doneSelectedElement() {
        onDrawFinished();
        pageControl.hideSelectContextMenu();
        drawLayer.resetDrawer();
        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            pageControl.showActionBarRightButton(isAllElementSigned());
        }
    }

    /**
     * Same as doneSelectedElement(), but the callback reaches the SVG layer's addSvg when a single
     * element is committed.
     */
    @Override
    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        onDrawFinished(callback);
        pageControl.hideSelectContextMenu();
        drawLayer.resetDrawer();
        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            pageControl.showActionBarRightButton(isAllElementSigned());
        }
    }

    /**
     * The control is shared by every layer and by the UndoRedoManager singleton;
     * onDetachedFromWindow clears the singleton's reference again.
     */
    @Override
    public void setPageControl(IPageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        this.pageControl = pageControl;
        drawLayer.setPageControl(this.pageControl);
        svgLayer.setPageControl(this.pageControl);
        movableLayer.setPageControl(this.pageControl);
        positionCommentLayer.setPageControl(this.pageControl);
        UndoRedoManager.getInstance().setPageControl(this.pageControl);
    }

    @Override
    public void setModelCallback(ModelCallback callback) {
        this.modelCallback = callback;
        svgLayer.setModelCallback(callback);
    }

    /**
     * If the action to undo belongs to the SVG layer, the element being edited is committed first
     * so the SVG layer's contents are complete before the undo runs. The flag is left raised here;
     * it is not lowered in this method.
     */
    @Override
    public void undo() {
        Log.d(TAG, "undo() called with: ");
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;

        final UndoableAction undoableAction = UndoRedoManager.getInstance().getLastUndo();
        if (undoableAction != null && undoableAction.mLayer == svgLayer) {
            onDrawFinished();
        }
        UndoRedoManager.getInstance().undo();
    }

    /**
     * When the redo targets the draw layer and nothing is being edited, the element's copy in the
     * SVG layer is hidden first, the same hide that editElement does before the draw layer takes
     * an element.
     */
    @Override
    public void redo() {
        Log.d(TAG, "redo() called with: ");
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;

        final UndoableAction action = UndoRedoManager.getInstance().getLastRedo();
        if (action != null && action.mLayer == drawLayer && drawLayer.getCurrentSvgElement() == null) {
            svgLayer.hideSvg(action.mNewSvgElement.getUniqueId(), true);
        }
        UndoRedoManager.getInstance().redo();
    }


    @Override
    public void addImage(String uri) {
        drawLayer.addImage(uri);
    }

    /**
     * Acts only when the draw layer holds a signature element. An empty path means no signature
     * was saved: sign stage 4 deletes the field, and sign stage 2 clears its image and reshapes it
     * before committing. A non-empty path attaches the image and keeps the element in the draw
     * layer.
     */
    @Override
    public void onSignatureSaved(String path) {
        SvgElement element = drawLayer.getCurrentSvgElement();
        if (element != null && element instanceof SvgSignatureElement) {
            if (TextUtils.isEmpty(path)) {
                if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                    String elementId = element.getUniqueId();
                    drawLayer.resetDrawer();
                    svgLayer.removeSvg(elementId);
                } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
                    element.setCacheLargeResourceForRedraw(false);
                    SvgSignatureElement signatureElement = (SvgSignatureElement) element;
                    signatureElement.setLocalLink(null);
                    signatureElement.setHref(null);
                    float width = signatureElement.getWidth();
                    float height = signatureElement.getHeight();
                    // The larger of the two ratios gives a box with SignDrawer's aspect ratio that
                    // is at least as large as the old box on both axes.
                    float ratio = Math.max(width / SignDrawer.SIGN_WIDTH, height / SignDrawer.SIGN_HEIGHT);
                    signatureElement.setWidth(ratio * SignDrawer.SIGN_WIDTH);
                    signatureElement.setHeight(ratio * SignDrawer.SIGN_HEIGHT);
                    element.generatePath();
                    onDrawFinished();
                }
            } else {
                element.setCacheLargeResourceForRedraw(false);
                SvgSignatureElement signatureElement = (SvgSignatureElement) element;
                signatureElement.setLocalLink(path);
                // The href is the server name derived from the file name alone; the full path is
                // kept as the local link.
                signatureElement.setHref(SignUtils.getNameForServer(new File(path).getName()));
                element.generatePath();
                // Caching is re-enabled only after generatePath, while the element is still in the
                // draw layer; commitElement turns it off again.
                element.setCacheLargeResourceForRedraw(true);
                drawLayer.invalidate(element.getBoundsForRedraw());
                pageControl.showSelectContextMenu(drawLayer.getCurrentSvgElement().getBounds(), drawLayer.getCurrentSvgElement().getShapeDrawStyle(), false);
            }
            pageControl.showActionBarRightButton(isAllElementSigned());
        }
    }

    /**
     * Requires the draw layer to still hold an element after it has taken the bubble data, since
     * its bounds position the context menu.
     */
    @Override
    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        Log.d(TAG, "onAudioBubbleSaved() called with: bubbleTagData = [" + bubbleTagData + "]");
        drawLayer.onAudioBubbleSaved(bubbleTagData);
        pageControl.showSelectContextMenu(drawLayer.getCurrentSvgElement().getBounds(), drawLayer.getCurrentSvgElement().getShapeDrawStyle(), false);
    }

    /**
     * The text editor is refreshed only when an element is being edited.
     */
    @Override
    public void setTextTagData(TextTagData textTagData) {
        drawLayer.setTextTagData(textTagData);
        if (drawLayer.getCurrentSvgElement() != null) {
            refreshEditText();
        }
    }

    /**
     * The draw layer is made visible again, since startEditText set it INVISIBLE outside sign
     * stage 4, and then the text element is committed.
     */
    @Override
    public void doneEditText() {
        drawLayer.setVisibility(VISIBLE);
        onDrawFinished();
    }

    @Override
    public boolean isScaled() {
        return backgroundLayer.isScaled();
    }

    /**
     * Renames the element in both the SVG layer and the undo history, so later undo/redo steps
     * still find it under the new id.
     */
    @Override
    public void idMap(String oldId, String newId) {
        svgLayer.idMap(oldId, newId);
        UndoRedoManager.getInstance().idMap(oldId, newId);
    }

    /**
     * A single element takes priority; a multi-selection is committed only when no single element
     * is present. With neither, nothing happens.
     */
    @Override
    public void onDrawFinished() {
        if (drawLayer.getCurrentSvgElement() != null) {
            commitElement(drawLayer.getCurrentSvgElement());
        } else if (drawLayer.getCurrentSvgElements() != null && drawLayer.getCurrentSvgElements().size() > 0) {
            commitElements(drawLayer.getCurrentSvgElements());
        }
    }

    /**
     * Same choice as onDrawFinished(), with the callback forwarded on the single-element path.
     */
    public void onDrawFinished(Interactor.Callback<Void> callback) {
        if (drawLayer.getCurrentSvgElement() != null) {
            commitElement(drawLayer.getCurrentSvgElement(), callback);
        } else if (drawLayer.getCurrentSvgElements() != null && drawLayer.getCurrentSvgElements().size() > 0) {
            commitElements(drawLayer.getCurrentSvgElements());
        }
    }

    @Override
    public void invalidateDrawLayer() {
        if (drawLayer != null) {
            drawLayer.invalidate();
        }
    }

    /**
     * Hit-tests committed elements with the draw layer's current tool. On a hit, any element
     * already being edited is committed first so only one element is in the draw layer, then the
     * hit one is opened. Returns whether anything was hit.
     */
    @Override
    public boolean selectElementByXY(float x, float y) {
        SvgElement element = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        Log.d(TAG, "selectElementByXY: selected element is " + element);
        if (element == null) {
            return false;
        }
        onDrawFinished();
        editElement(element);

        // Need to change the signer
        UserObject signer = AnnotationDataMgr.getInstance().getSignee(element.getUniqueId());
        // In sign stage 1, selecting a field that belongs to another signee makes that signee the
        // current assignee and asks the page control to refresh it.
        if (signer != null && !signer.equals(AnnotationDataMgr.getInstance().getAssignee())
                && AnnotationDataMgr.getInstance().getSignStage() == 1) {
            AnnotationDataMgr.getInstance().setAssignee(signer);
            pageControl.updateSigner();
            invalidate();
        }
        return true;
    }

    /**
     * Every element inside the rectangle is hidden in the SVG layer under the raised flag, then
     * the whole list moves into the draw layer as one selection.
     */
    @Override
    public void selectElementByRect(RectF rect) {
        List<SvgElement> elements = svgLayer.selectElementsByRect(rect, drawLayer.getShapeDrawTool());
        if (elements != null && !elements.isEmpty()) {
            UndoRedoManager.getInstance().mIsUndoRedoAction = true;
            for (SvgElement element : elements) {
                svgLayer.hideSvg(element.getUniqueId(), true);
            }
            UndoRedoManager.getInstance().mIsUndoRedoAction = false;
            drawLayer.editSelectedElement(elements);
        }
    }

    /**
     * Removes the committed element under the point, if any. The erase callback is told about
     * every point, hit or not, in page coordinates obtained through the inverse matrix.
     */
    @Override
    public void eraseElementByXY(float x, float y) {
        SvgElement element = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        if (element != null) {
            svgLayer.removeSvg(element.getUniqueId());
        }
        if (eraseCallback != null) {
            float xy[] = new float[] { x, y };
            mapPoint(xy, false);
            Log.d(TAG, "eraseElementByXY: " + x + ", " + y + " -> " + xy[0] + ", " + xy[1]);
            eraseCallback.onPointErased(xy[0], xy[1]);
        }
    }

    @Override
    public void eraseElementById(String id) {
        svgLayer.removeSvg(id);
    }

    /**
     * Works only under the Select tool. Outside edit mode the draw layer is shown and wired as in
     * startAnnotationWithShapeDrawTool; any current edit is committed; the tapped element moves
     * from the SVG layer into the draw layer under its own tool.
     */
    @Override
    public void doubleTapSelect(final SvgElement element) {
        if (drawLayer.getShapeDrawTool() != ShapeDrawStyle.Select) {
            return;
        }
        if (!super.mEditMode) {
            drawLayer.setVisibility(View.VISIBLE);
            drawLayer.setDrawCallback(this);
            drawLayer.setSelectCallback(this);
            drawLayer.setMovableCallback(this);
        }

        if (drawLayer.getCurrentSvgElement() != null) {
            onDrawFinished();
        }
        svgLayer.hideSvg(element.getUniqueId(), true);

        drawLayer.setShapeDrawTool(element.getShapeDrawStyle(), true);
        drawLayer.editSelectedElement(element);

        pageControl.setShapeDrawTool(element.getShapeDrawStyle());

        // Edit mode is switched on in a posted runnable, so it changes only after the currently
        // dispatched event has been handled under the old mode.
        post(new Runnable() {
            @Override
            public void run() {
                mEditMode = true;
            }
        });
    }

    /**
     * The text element is hidden in the SVG layer under the raised flag and opened in the movable
     * layer. Outside sign stage 4 the draw layer is made invisible so the element is not drawn
     * twice.
     */
    @Override
    public void startEditText(SVGTextareaElement textAreaElement) {
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        svgLayer.hideSvg(textAreaElement.getUniqueId(), true);

        UndoRedoManager.getInstance().mIsUndoRedoAction = false;
        if (AnnotationDataMgr.getInstance().getSignStage() != 4) {
            drawLayer.setVisibility(INVISIBLE);
        }
        movableLayer.setVisibility(VISIBLE);
        movableLayer.setDrawCallback(this);
        pageControl.hideSelectContextMenu();
        movableLayer.startEditText(textAreaElement);
    }

    @Override
    public void refreshEditText() {
        movableLayer.refreshEditText(false);
    }

    @Override
    public void showSoftInput() {
        movableLayer.showSoftInput();
    }

    @Override
    public void hideSoftInput() {
        movableLayer.hideSoftInput();
    }

    @Override
    public void selectPosition(MotionEvent e) {
        movableLayer.selectPosition(e);
    }

    /**
     * Called by the background layer on every matrix change. It stores the matrix and its inverse,
     * maps the page rectangle to view coordinates, publishes it to AnnotationDataMgr, and sizes
     * the masks to cover what lies outside it. Example: a 1080-wide view with the page mapped from
     * x=40 to x=1040 gets 40-pixel left and right masks.
     */
    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        displayMatrix = matrix;
        displayMatrix.invert(inverseMatrix);
        RectF drawRect = new RectF();
        RectF originalRectF = new RectF(0, 0, pageWidth, pageHeight);
        matrix.mapRect(drawRect, originalRectF);
        AnnotationDataMgr.getInstance().setDrawableRectF(drawRect);
        setViewWidth(leftMargin, (int) drawRect.left);
        setViewWidth(rightMargin, (int) (getWidth() - drawRect.right));
        setViewHeight(topMargin, (int) drawRect.top);
        setViewHeight(bottomMargin, (int) (getHeight() - drawRect.bottom));

        if (matrixChangedCallback != null) {
            matrixChangedCallback.onMatrixChanged(matrix);
        }
    }

    /**
     * Shows the draw layer and wires its draw and select callbacks before placing the field; this
     * path leaves edit mode unchanged.
     */
    @Override
    public void addSignField(int tool, float x, float y, float width, float height) {
        drawLayer.setVisibility(VISIBLE);
        drawLayer.setDrawCallback(this);
        drawLayer.setSelectCallback(this);
        drawLayer.addSignField(tool, x, y, width, height);
    }

    /**
     * True when the draw layer holds either a single element or a non-empty multi-selection.
     */
    @Override
    public boolean isElementSelected() {
        if (drawLayer != null) {
            if (drawLayer.getCurrentSvgElement() != null || (drawLayer.getCurrentSvgElements() != null && drawLayer.getCurrentSvgElements().size() > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bitmaps are recycled and the shared undo manager is detached and reset before the base class
     * handles detachment, so the singleton does not keep this page's control or history.
     */
    @Override
    protected void onDetachedFromWindow() {
        releaseBitmaps();
        UndoRedoManager.getInstance().setPageControl(null);
        UndoRedoManager.getInstance().reset();
        super.onDetachedFromWindow();
    }

    /**
     * The draw layer's element wins. Without one, sign stage 2 falls back to the id remembered in
     * editElement, and other stages return null.
     */
    @Override
    public String getCurrentElementId() {
        if (drawLayer != null && drawLayer.getCurrentSvgElement() != null) {
            return drawLayer.getCurrentSvgElement().getUniqueId();
        }
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return lastSignElementId;
        }
        return null;
    }

    /**
     * Compares the element bounds with this view's window rect and scrolls by the overflow. The
     * toolbar or sign bar height extends the scroll for the top and bottom edges. A right overflow replaces
     * a left one and a bottom overflow replaces a top one. In sign stage 2 a type-100 element is
     * committed immediately after selection.
     */
    @Override
    public void selectElementById(String elementId) {
        if (svgLayer != null) {
            SvgElement element = svgLayer.getElementById(elementId);
            if (element != null) {
                RectF bounds = element.getBounds();
                int[] location = new int[2];
                getLocationInWindow(location);
                RectF viewRect = new RectF(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
                float scrollX = 0;
                // Example: an element whose right edge is 120 past the view's right edge gives
                // scrollX=120, and the background layer is scrolled by -120. A top overflow adds
                // the tool bar height and a bottom overflow adds the sign bar height.
                float scrollY = 0;
                if (bounds.left < viewRect.left) {
                    scrollX = bounds.left - viewRect.left;
                }
                if (bounds.top < viewRect.top) {
                    scrollY = bounds.top - viewRect.top - pageControl.getToolBarHeight();
                }
                if (bounds.right > viewRect.right) {
                    scrollX = bounds.right - viewRect.right;
                }
                if (bounds.bottom > viewRect.bottom) {
                    scrollY = bounds.bottom - viewRect.bottom + pageControl.getSignBarHeight();
                }
                if (scrollX != 0 || scrollY != 0) {
                    backgroundLayer.scrollBy(-scrollX, -scrollY);
                }

                // The element is looked up again after scrolling, and then opened in the draw
                // layer as on a tap.
                SvgElement selected = svgLayer.getElementById(elementId);
                editElement(selected);
                if (selected.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX && AnnotationDataMgr.getInstance().getSignStage() == 2) {
                    doneSelectedElement();
                }
            } else {
                Log.w(TAG, "selectElementById: Can't select element by ID = {}", elementId);
            }
        }
    }

    /**
     * Asks the SVG layer to fetch the element's resource. When a non-empty path arrives and the
     * same image element is still being edited, its local link is set and its path regenerated.
     * The draw layer is redrawn in any case, and errors are only logged.
     */
    @Override
    public void loadResourceForElement(final String id) {
        if (svgLayer != null) {
            svgLayer.loadResourceForElement(id, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String path) {
                    if (drawLayer != null && !TextUtils.isEmpty(path)) {
                        SvgElement element = drawLayer.getCurrentSvgElement();
                        if (element != null && id.equals(element.getUniqueId()) && element instanceof SvgImageElement) {
                            SvgImageElement imageElement = (SvgImageElement) element;
                            imageElement.setLocalLink(path);
                            element.generatePath();
                        }
                        drawLayer.invalidate();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "loadResourceForElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void resetSuppMatrix() {
        backgroundLayer.resetSuppMatrix();
    }

    /**
     * In sign stage 1, having any element in the draw layer counts as signed. Otherwise the page
     * control decides for all other elements, and an element still being edited must also be
     * locally signed.
     */
    @Override
    public boolean isAllElementSigned() {
        if (AnnotationDataMgr.getInstance().getSignStage() == 1
                && drawLayer.getCurrentSvgElement() != null) {
            return true;
        }
        String elementId = null;
        if (drawLayer.getCurrentSvgElement() != null) {
            elementId = drawLayer.getCurrentSvgElement().getUniqueId();
        }
        if (pageControl.isAllElementSigned(elementId)) {
            if (drawLayer.getCurrentSvgElement() != null) {
                return drawLayer.getCurrentSvgElement().isLocalSigned();
            }
            return true;
        }
        return false;
    }

    @Override
    public void invalidateSvgLayer() {
        if (svgLayer != null) {
            svgLayer.invalidate();
        }
    }

    /**
     * Comments are handed over in a posted runnable, so the layer receives them after the current
     * message has been processed.
     */
    @Override
    public void showPositionComments(final List<BinderPositionComment> comments) {
        if (positionCommentLayer != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    positionCommentLayer.showPositionComments(comments);
                }
            });
        }
    }

    /**
     * The layer is made visible first; the create marker is placed in a posted runnable at the
     * given point.
     */
    @Override
    public void showCreatePositionComment(final float x, final float y) {
        if (positionCommentLayer != null) {
            if (positionCommentLayer.getVisibility() != View.VISIBLE) {
                positionCommentLayer.setVisibility(View.VISIBLE);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    positionCommentLayer.showCreatePositionComment(x, y);
                }
            });
        }
    }

    /**
     * Zooms so the page fills the view, then scrolls the point (in page coordinates) to the middle
     * of the fitted size on each axis where the zoomed page overflows. Example: a 1000x2000 view
     * and a 500x500 page fit at scale 2 as 1000x1000; filling needs maxScale 2, giving 2000x2000.
     * Only the width exceeds 1000+1, so only the horizontal scroll runs.
     */
    public void showPositionCommentForPreview(int x, int y) {
        if (displayMatrix == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        float originX = x, originY = y;
        float scaleX = width / originalPageWidth;
        float scaleY = height / originalPageHeight;
        float minScale = Math.min(scaleX, scaleY);

        float preWidth = originalPageWidth * minScale;
        float preHeight = originalPageHeight * minScale;
        scaleX = width / preWidth;
        scaleY = height / preHeight;

        float maxScale = Math.max(scaleX, scaleY);
        float afterWidth = preWidth * maxScale;
        float afterHeight = preHeight * maxScale;
        backgroundLayer.scaleTo(maxScale, preWidth / 2, preHeight / 2, 0);

        // The point is mapped with whatever display matrix the background layer last reported.
        float xy[] = new float[] { originX, originY };
        displayMatrix.mapPoints(xy);

        if (afterWidth > width + 1) {
            backgroundLayer.scrollBy(preWidth / 2 - xy[0], 0);
        }
        if (afterHeight > height + 1) {
            backgroundLayer.scrollBy(0, preHeight / 2 - xy[1]);
        }

    }

    /**
     * Enters preview mode, then after 500 ms shows only this comment and zooms to its position.
     */
    public void showPositionCommentForPreview(final BinderPositionComment comment) {
        positionCommentLayer.setPreviewMode(true);
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPositionComments(Arrays.asList(comment));
                showPositionCommentForPreview(comment.getX(), comment.getY());
            }
        }, 500);
    }

    /**
     * Set to null to stop erase notifications; eraseElementByXY checks for null.
     */
    public void setEraseCallback(EraseCallback eraseCallback) {
        this.eraseCallback = eraseCallback;
    }

    /**
     * Invoked at the end of every onDisplayMatrixChanged when set.
     */
    public void setMatrixChangedCallback(MatrixChangedCallback matrixChangedCallback) {
        this.matrixChangedCallback = matrixChangedCallback;
    }

    /**
     * Forwarded to the position comment layer, which exists from initView on.
     */
    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener) {
        if (positionCommentLayer != null) {
            positionCommentLayer.setPositionCommentDragListener(listener);
        }
    }
}
