/*
 * Draws a sign-field placeholder as a rounded box. Element type 100 gets a bordered box with an
 * empty-checkbox bitmap; other types get a tinted box with a centred label sized to fit. Colours
 * come from the wrapped SvgElement's field colour via getFieldColor, fall back to the global field
 * colour from AnnotationDataMgr when that returns -1, and switch to fixed greys when the document
 * is declined. The border paints are built once and cached, while the fill and stroke paints are
 * recoloured on every request. Selection adds a top-right resize handle, and moveHandle reshapes
 * the box from whichever corner the held handle sits on.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.core.R;

import java.util.ArrayList;
import java.util.List;

public class SvgSignElement extends SVGTextareaElement {

    /**
     * Wrapped element: its unique id selects the field colour and active state, and its type picks
     * the checkbox or labelled-box drawing.
     */
    private SvgElement element;
    private boolean resizable = true;
    private float resizeScale = 1.0f;
    private float cornerRadius = AnnotationDataMgr.getInstance().getDensity() * 4.0f;
    private int brandingColor;

    public SvgSignElement(SvgElement element) {
        this.element = element;
        // Sets the textarea base to truncate and to centre its text vertically.
        this.mAutoTruncate = true;
        this.setVerticalCenter(true);
    }

    private Paint borderPaint;
    private Paint selectedBorderPaint;

    /**
     * Built on first use only. The colour chosen then (the field colour in stage 1, brandingColor
     * otherwise) stays even if setBrandingColor is called later, and -1 falls back to the global
     * field colour. Alpha 127 is applied after setColor, so it replaces the colour's own alpha.
     */
    private Paint getSelectedBorderPaint() {
        if (selectedBorderPaint == null) {
            selectedBorderPaint = new Paint();
            int color = getFieldColor(element.getUniqueId());
            if (AnnotationDataMgr.getInstance().getSignStage() != 1) {
                color = brandingColor;
            }
            selectedBorderPaint.setColor(color == -1 ? AnnotationDataMgr.getInstance().getFieldColor() : color);
            selectedBorderPaint.setAntiAlias(true);
            selectedBorderPaint.setStyle(Paint.Style.STROKE);
            selectedBorderPaint.setAlpha(127);
            selectedBorderPaint.setStrokeWidth(AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_stroke_width));
        }
        return selectedBorderPaint;
    }

    /**
     * Same as the selected border but always based on the field colour, with no branding override;
     * it is also cached after the first call.
     */
    private Paint getBorderPaint() {
        if (borderPaint == null) {
            borderPaint = new Paint();
            int color = getFieldColor(element.getUniqueId());
            borderPaint.setColor(color == -1 ? AnnotationDataMgr.getInstance().getFieldColor() : color);
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAlpha(127);
            borderPaint.setStrokeWidth(AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_stroke_width));
        }
        return borderPaint;
    }

    // Replaces the alpha channel of the color with the given 0..1 opacity.
    private int withAlpha(float alpha, int color) {
        // Example: 0.85 gives (int) 216.75 = 216, and 0.2 gives 51. Values outside 0..1 are
        // clamped to 0 or 255 before being shifted into the top byte, and the low 24 RGB bits of
        // color are kept.
        alpha = Math.min(255, Math.max(0, (int) (alpha * 255)));
        return (int) alpha << 24 | (0x00FFFFFF & color);
    }

    @Override
    protected Paint getStrokePaint() {
        // The width is 3 density-scaled pixels in every case. Only the colour depends on whether
        // the wrapped element is active, and it is reset on each call.
        if (mStrokePaint == null) {
            mStrokePaint = new Paint();
            mStrokePaint.setAntiAlias(true);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(3 * AnnotationDataMgr.getInstance().getDensity());
            mStrokePaint.setColor(Color.parseColor("#5392FF"));
        }
        if (isActive(this.element.getUniqueId())) {
            mStrokePaint.setStrokeWidth(3 * AnnotationDataMgr.getInstance().getDensity());
            mStrokePaint.setColor(Color.parseColor("#5392FF"));
        } else {
            mStrokePaint.setStrokeWidth(3 * AnnotationDataMgr.getInstance().getDensity());
            mStrokePaint.setColor(Color.parseColor("#1F2126"));
        }
        return mStrokePaint;
    }

    @Override
    protected Paint getEditPaint() {
        if (mEditPaint == null) {
            mEditPaint = new Paint();
            mEditPaint.setAntiAlias(true);
            mEditPaint.setStyle(Paint.Style.FILL);
            mEditPaint.setColor(withAlpha(0.85f, AnnotationDataMgr.getInstance().getFieldColor()));
        }
        // Recoloured on every call, so a declined state or a changed field colour shows on the
        // next draw. The non-declined fill is the field colour at 85% opacity.
        if (AnnotationDataMgr.getInstance().isDeclined()) {
            mEditPaint.setColor(Color.parseColor("#F0F2F5"));
        } else {
            int color = getFieldColor(element.getUniqueId());
            mEditPaint.setColor(color == -1 ? withAlpha(0.85f, AnnotationDataMgr.getInstance().getFieldColor()) : withAlpha(0.85f, color));
        }
        return mEditPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bounds = getBounds();
        int default_corner = AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
        // Type 100 gets only a border and the checkbox image; the fill and label are skipped.
        if (element.getElementType() == 100) {
            canvas.drawRoundRect(bounds, default_corner, default_corner, getBorderPaint());
            int padding = AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_checkbox_padding);
            // The image is decoded from file on each draw and scaled into the bounds shrunk by
            // padding on every side. For example, bounds 0..40 with padding 4 map it to 4..36.
            Bitmap check = BitmapFactory.decodeFile(AnnotationDataMgr.getInstance().getCheckEmptyPath());
            canvas.drawBitmap(check,
                    new Rect(0, 0, check.getWidth(), check.getHeight()),
                    new Rect((int) bounds.left + padding,
                            (int) bounds.top + padding,
                            (int) bounds.right - padding,
                            (int) bounds.bottom - padding),
                    new Paint());
        } else {
            // Fill is drawn before the border so the border stroke stays visible on top.
            canvas.drawRoundRect(bounds, default_corner, default_corner, getEditPaint());
            canvas.drawRoundRect(getBounds(), default_corner, default_corner, getBorderPaint());
            Paint paint = geTextPaint();
            // The text paint is centre-aligned, so x is the box's middle. The baseline is the
            // middle minus half of ascent plus descent: ascent -20 and descent 5 put it 7.5 pixels
            // below the centre, so the glyphs sit centred vertically.
            canvas.drawText(getLabel(), bounds.left + (bounds.right - bounds.left) / 2,
                    bounds.top + (bounds.bottom - bounds.top) / 2 - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    /**
     * Returns a new Paint on every call, sized from the label and the current elementWidth and
     * elementHeight.
     */
    public Paint geTextPaint() {
        Paint paint = new Paint();
        if (AnnotationDataMgr.getInstance().isDeclined()) {
            paint.setColor(Color.parseColor("#BCC2CC"));
        } else {
            paint.setColor(Color.BLACK);
        }
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // Shrink the text until the label fits the field width
        float fontSize = elementHeight * 0.75f;
        // Starts at elementHeight * 0.75 and lowers the size in steps of 2 until the measured label is
        // narrower than elementWidth, or until one more step would not leave a positive size.
        while (fontSize > 2.0f) {
            paint.setTextSize(fontSize);
            if (!(paint.measureText(getLabel()) >= elementWidth)) {
                break;
            }
            fontSize -= 2.0f;
        }
        // Example: elementHeight 40 starts at 30, and a label still too wide at 30 and 28 ends at
        // 26. If no size fits, the loop leaves the first value not above 2.
        paint.setTextSize(fontSize);
        return paint;
    }

    @Override
    public void drawSelected(Canvas canvas) {
        // Draws the selected border first. For non-checkbox fields it then adds a lighter 20% fill
        // and the border again on top, and finally the resize handles.
        RectF bounds = getBounds();
        int default_corner = AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
        int padding = AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_checkbox_padding);
        canvas.drawRoundRect(getBounds(), default_corner, default_corner, getSelectedBorderPaint());
        if (element.getElementType() == 100) {
            Bitmap check = BitmapFactory.decodeFile(AnnotationDataMgr.getInstance().getCheckEmptyPath());
            canvas.drawBitmap(check,
                    new Rect(0, 0, check.getWidth(), check.getHeight()),
                    new Rect((int) bounds.left + padding,
                            (int) bounds.top + padding,
                            (int) bounds.right - padding,
                            (int) bounds.bottom - padding),
                    new Paint());
        } else {
            // getEditPaint2 writes into the same mEditPaint field as getEditPaint, so the cached
            // fill stays at 20% opacity until the next getEditPaint call recolours it.
            canvas.drawRoundRect(getBounds(), default_corner, default_corner, getEditPaint2());
            canvas.drawRoundRect(getBounds(), default_corner, default_corner, getSelectedBorderPaint());
            Paint paint = geTextPaint();
            canvas.drawText(getLabel(), bounds.left + (bounds.right - bounds.left) / 2,
                    bounds.top + (bounds.bottom - bounds.top) / 2 - (paint.ascent() + paint.descent()) / 2, paint);
        }
        drawSelectPoint(canvas);
    }

    @Override
    protected void drawSelectPoint(Canvas canvas) {
        // In stage 3 no handles are drawn, even when getHandles would report one.
        if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
            return;
        }
        List<PointF> handler = getHandles();
        if (handler != null) {
            for (PointF point : handler) {
                Bitmap bitmap = BitmapFactory.decodeResource(AnnotationDataMgr.getInstance().getResources(), R.drawable.resize_handler);
                // Each handle bitmap is centred on its point by offsetting it by half its width
                // and height.
                canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2, point.y - bitmap.getHeight() / 2, new Paint());
            }
        }
    }

    @Override
    public List<PointF> getHandles() {
        // Returns an empty list when not resizable, in stage 2, or for type 100. Otherwise it
        // returns a single handle at (elementX + elementWidth, elementY).
        List<PointF> handles = new ArrayList<PointF>();
        if (!resizable) {
            return handles;
        }
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return handles;
        }
        if (element.getElementType() == 100) {
            return handles;
        }
        handles.add(new PointF(elementX + elementWidth, elementY));
        return handles;
    }

    @Override
    public void moveHandle(float x, float y) {
        // The branch is picked by which of the four points (elementX or elementX + elementWidth, elementY or elementY + elementHeight) the held
        // handle equals exactly. Afterwards the handle moves to (x, y), so the next call compares
        // against its new position.
        if (mSelectedHandle.x == elementX && mSelectedHandle.y == elementY) {
            elementWidth = elementWidth + mSelectedHandle.x - x;
            elementHeight = elementHeight + mSelectedHandle.y - y;
            elementX = x;
            elementY = y;
        } else if (mSelectedHandle.x == elementX && mSelectedHandle.y == elementY + elementHeight) {
            elementWidth = elementWidth + mSelectedHandle.x - x;
            elementHeight = elementHeight - mSelectedHandle.y + y;
            elementX = x;
        } else if (mSelectedHandle.x == elementX + elementWidth && mSelectedHandle.y == elementY) {
            // Example for the top-right handle, the only one getHandles offers: with elementX 100,
            // width 50, elementY 20 and height 30, dragging from (150, 20) to (160, 10) gives
            // width 60, height 40 and elementY 10, while elementX stays 100.
            elementWidth = elementWidth - mSelectedHandle.x + x;
            elementHeight = elementHeight + mSelectedHandle.y - y;
            elementY = y;
        } else if (mSelectedHandle.x == elementX + elementWidth && mSelectedHandle.y == elementY + elementHeight) {
            elementWidth = elementWidth - mSelectedHandle.x + x;
            elementHeight = elementHeight - mSelectedHandle.y + y;
        }
        // The path is rebuilt even when no corner matched; in that case the size is unchanged and
        // only the handle position moves.
        generatePath();
        mSelectedHandle.x = x;
        mSelectedHandle.y = y;
    }

    @Override
    public void setWidth(float width) {
        super.setWidth(width);
    }

    @Override
    public void setHeight(float height) {
        super.setHeight(height);
    }

    @Override
    public void setContents(String contents) {
        super.setContents(contents);
    }

    /**
     * Read by getHandles; when false the box offers no resize handle.
     */
    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public void setResizeScale(float resizeScale) {
        this.resizeScale = resizeScale;
    }

    @Override
    public RectF getBounds() {
        // The path is built lazily on first use.
        if (path == null) {
            generatePath();
        }

        RectF r = new RectF();

        if (path != null) {
            path.computeBounds(r, true);
        }

        // When a stroke colour is set, the rectangle grows by strokeWidth on each side. For
        // example, path bounds 10..50 with strokeWidth 2 become 8..52.
        if (getStrokeColor() != null) {
            r.inset(-strokeWidth, -strokeWidth);
        }

        return r;
    }

    protected Paint getEditPaint2() {
        if (mEditPaint == null) {
            mEditPaint = new Paint();
            mEditPaint.setAntiAlias(true);
            mEditPaint.setStyle(Paint.Style.FILL);
            mEditPaint.setColor(withAlpha(0.85f, AnnotationDataMgr.getInstance().getFieldColor()));
        }
        if (AnnotationDataMgr.getInstance().isDeclined()) {
            mEditPaint.setColor(Color.parseColor("#F0F2F5"));
        } else {
            int color = getFieldColor(element.getUniqueId());
            // Unlike getEditPaint, the non-declined fill here uses 20% opacity.
            mEditPaint.setColor(color == -1 ? withAlpha(0.2f, AnnotationDataMgr.getInstance().getFieldColor()) : withAlpha(0.2f, color));
        }
        return mEditPaint;
    }

    /**
     * Read only when the selected-border paint is first built and the sign stage is not 1.
     */
    public void setBrandingColor(int brandingColor) {
        this.brandingColor = brandingColor;
    }
}
