package com.belrazo.binder.ui.annotation.pageview.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ImageView;

/**
 * Zoomable image view. Supports pinch to zoom, panning, etc.
 *
 *
 */
public abstract class ZoomImageView extends ImageView {

    /**
     * A runnable which is run when the view is next laid out.
     */
    private Runnable pendingRunnable;

    /**
     * The matrix used in calculating the current display.
     */
    private Matrix baseMatrix;

    /**
     * The matrix used to calculate the image's current display properties (on
     * top of the baseMatrix).
     */
    protected Matrix suppMatrix;

    /**
     * A transient matrix used in calculating the current display. Re-used by
     * {@link #getDisplayMatrix()}.
     */
    protected final Matrix drawMatrix = new Matrix();

    /**
     * An array used in retrieving values from the image matrix.
     */
    private final float[] matrixValues = new float[9];

    /**
     * The current bitmap displayed on the view.
     */
    protected final RotatableBitmap bitmap;

    /**
     * -1 until the first layout.
     */
    protected int viewWidth = -1;
    protected int viewHeight = -1;

    /*
     * Parameters which control the bounds of zoom.
     */

    /**
     * The max scale used when fitting the image inside the view.
     */
    protected float maxFitScale = 3.0f;
    /**
     * The maximum scale that the image may be scaled to, computed in
     * {@link #computeMaxScale()}
     */
    private float maxScale;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Update our dimensions
        this.viewWidth = right - left;
        this.viewHeight = bottom - top;

        // Run any pending runnables.
        if (pendingRunnable != null) {
            Runnable r = pendingRunnable;
            // Cleared before running, so a run that defers again can store a new runnable without
            // it being wiped.
            pendingRunnable = null;
            r.run();
        }

        // Update the matrix, and then the display.
        if (this.bitmap.getBitmap() != null) {
            computeFitMatrix(this.bitmap, baseMatrix);
            setImageMatrix(getDisplayMatrix());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Starting tracking here makes the key-up arrive with isTracking set.
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            // Back while zoomed in resets to scale 1 about the view centre and is consumed.
            // Otherwise back behaves normally.
            final float scale = getCurrentScale();
            if (scale > 1.0f) {
                zoomTo(1.0f, getWidth() * 0.5f, getHeight() * 0.5f);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setBitmapWithRotation(bm, 0);
    }

    /**
     * Sets the displayed bitmap together with its rotation.
     */
    private void setBitmapWithRotation(Bitmap bitmap, int rotation) {
        super.setImageBitmap(bitmap);
        Drawable d = getDrawable();
        if (d != null) {
            d.setDither(true);
        }
        // Keeping this.bitmap in step lets later layouts refit with the same rotation.
        this.bitmap.setBitmap(bitmap);
        this.bitmap.setRotation(rotation);
    }

    /**
     * Set the bitmap to be displayed.
     *
     * @param bitmap  the bitmap to be displayed.
     * @param changed if this is the first time, or the bitmap is different from the one
     *                currently shown.
     */
    public final void setBitmap(Bitmap bitmap, boolean changed) {
        applyBitmap(new RotatableBitmap(bitmap), changed);
    }

    /**
     * Set the bitmap to be displayed.
     *
     * @param bitmap  the bitmap to be displayed.
     * @param changed if this is the first time, or the bitmap is different from the one
     *                currently shown.
     */
    public void setBitmapRotated(final Bitmap bitmap, final boolean changed, final int rotation) {
        RotatableBitmap rotatableBitmap = new RotatableBitmap(bitmap);
        rotatableBitmap.setRotation(rotation);

        applyBitmap(rotatableBitmap, changed);
    }

    public final void applyBitmap(final RotatableBitmap bitmap, final boolean changed) {
        final int width = getWidth();
        // Before the view has a width, the call is deferred to the next layout; only the latest
        // deferred call is kept.
        if (width <= 0) {
            pendingRunnable = new Runnable() {

                @Override
                public void run() {
                    applyBitmap(bitmap, changed);
                }
            };
            return;
        }

        if (bitmap.getBitmap() != null) {
            computeFitMatrix(bitmap, baseMatrix);
            setBitmapWithRotation(bitmap.getBitmap(), bitmap.getRotation());
        } else {
            baseMatrix.reset();
            setImageBitmap(null);
        }
        // When changed, the user zoom and pan are dropped. Otherwise they are applied on top of
        // the new fit.
        if (changed) {
            suppMatrix.reset();
        }
        setImageMatrix(getDisplayMatrix());
        // The cap depends on the new bitmap, so it is recomputed on every apply.
        maxScale = computeMaxScale();
    }

    public ZoomImageView(Context context) {
        super(context);

        this.bitmap = new RotatableBitmap(null);

        new Handler();
        baseMatrix = new Matrix();
        suppMatrix = new Matrix();
        pendingRunnable = null;

        // initialize elements
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * whichValue is a Matrix index constant such as MSCALE_X.
     */
    protected final float getMatrixValue(Matrix matrix, int whichValue) {
        matrix.getValues(matrixValues);
        return matrixValues[whichValue];
    }

    protected final float getMatrixScale(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }

    /**
     * The scale of the user zoom alone, without the fit scale; 1 means fitted.
     */
    private float getCurrentScale() {
        return getMatrixScale(this.suppMatrix);
    }

    /**
     * Compute the required matrix which will completely fit the current bitmap
     * within the Zoom view.
     *
     * @param bitmap
     * @param matrix the matrix to be populated.
     */
    private void computeFitMatrix(RotatableBitmap bitmap, Matrix matrix) {
        // Fits both axes without going beyond maxFitScale, then centres. Example: view 1000x800
        // and bitmap 500x500 give widthScale min(2,3)=2 and heightScale 1.6, so scale is 1.6 and
        // the offset is (100,0).
        final float viewWidth = this.getWidth();
        final float viewHeight = this.getHeight();
        final float bitmapWidth = bitmap.getDisplayWidth();
        final float bitmapHeight = bitmap.getDisplayHeight();

        matrix.reset();

        // Generate the required transforms for the bitmap.
        final float widthScale = Math.min(viewWidth / bitmapWidth, maxFitScale);
        final float heightScale = Math.min(viewHeight / bitmapHeight, maxFitScale);
        final float scale = Math.min(widthScale, heightScale);

        // Rotation is applied first, so scaling and centring use the rotated display size.
        matrix.postConcat(bitmap.getRotateMatrix());
        matrix.postScale(scale, scale);
        final float tmpTranXBefore = (viewWidth - bitmapWidth * scale) / 2;
        final float tmpTranYBefore = (viewHeight - bitmapHeight * scale) / 2;

        matrix.postTranslate(tmpTranXBefore, tmpTranYBefore);
    }

    /**
     * Return the matrix which can be used for drawing the current state of the
     * bitmap. The returned transform is only valid until the next call to
     * {@link #getDisplayMatrix()}.
     *
     * @return
     */
    protected Matrix getDisplayMatrix() {
        drawMatrix.set(this.baseMatrix);
        drawMatrix.postConcat(this.suppMatrix);
        return drawMatrix;
    }

    protected float computeMaxScale() {
        if (this.bitmap.getBitmap() == null) {
            return 1.0f;
        }

        // The cap is four times the larger bitmap-to-view ratio. A 2000px width in a 500px view
        // gives 4*4=16. zoomTo applies it to the user zoom only.
        float fw = (float) this.bitmap.getDisplayWidth() / (float) this.viewWidth;
        float fh = (float) this.bitmap.getDisplayHeight() / (float) this.viewHeight;

        return Math.max(fw, fh) * 4;
    }

    protected final void zoomTo(float scale, float centerX, float centerY) {
        // Only the upper bound is clamped. Scales below the fit are allowed and are centred below.
        if (scale > this.maxScale) {
            scale = this.maxScale;
        }

        final float oldScale = getCurrentScale();
        // postScale multiplies, so only the step from the current scale is posted: going from 2 to
        // 3 posts 1.5.
        final float deltaScale = scale / oldScale;
        this.suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);

        setImageMatrix(getDisplayMatrix());

        boolean noScale = true;
        boolean noTranslate = true;

        {
            {

                // After scaling, an axis smaller than the view is centred, and a larger one is
                // shifted so no gap shows at either edge.
                float deltaX = 0, deltaY = 0;

                if (bitmap.getBitmap() != null) {
                    final Matrix displayMatrix = getDisplayMatrix();
                    // Maps the unrotated bitmap bounds; mapRect returns the axis-aligned box of
                    // the transformed rectangle.
                    final RectF rect = new RectF(0, 0, bitmap.getBitmap().getWidth(), bitmap.getBitmap().getHeight());
                    displayMatrix.mapRect(rect);

                    final float height = rect.height();
                    final float width = rect.width();

                    final int viewHeight = getHeight();
                    if (height < viewHeight) {
                        deltaY = (viewHeight - height) / 2 - rect.top;
                    } else if (rect.top > 0) {
                        deltaY = -rect.top;
                    } else if (rect.bottom < viewHeight) {
                        deltaY = getHeight() - rect.bottom;
                    }

                    final int viewWidth = getWidth();
                    if (width < viewWidth) {
                        deltaX = (viewWidth - width) / 2 - rect.left;
                    } else if (rect.left > 0) {
                        deltaX = -rect.left;
                    } else if (rect.right < viewWidth) {
                        deltaX = viewWidth - rect.right;
                    }

                    postTranslate(deltaX, deltaY);
                    setImageMatrix(getDisplayMatrix());
                }
            }
        }
    }

    private void postTranslate(float dx, float dy) {
        this.suppMatrix.postTranslate(dx, dy);
    }

    /**
     * Translation is not clamped here; only zoomTo corrects gaps at the edges.
     */
    protected void translateBy(float dx, float dy) {
        postTranslate(dx, dy);
        setImageMatrix(getDisplayMatrix());
    }

}
