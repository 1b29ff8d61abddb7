/*
 * Represents a text annotation drawn as a box with rounded corners and automatic width. When
 * hasText() reports true, drawing, bounds and moves go to the SelectionHandle in shader instead.
 * Moves are checked against the manager's drawable area and applied to both the shader and the
 * element. The background and stroke paints are cached and recoloured on each call from ownership
 * and whether text is set, and syncSignElement sizes the box to the measured text with a scaled
 * minimum width.
 */
package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;

/**
 * A representation of the SVG Text element, which is used to draw text onto a
 * Page.
 */
public class TextElement extends TextElement2 {
    public TextElement() {
        super();

        cornerRadius = 5;
        autoWidth = true;
    }

    /**
     * Draw the element.
     *
     * @param canvas the canvas to draw the element on.
     */
    @Override
    public final void draw(Canvas canvas) {
        if (hasText()) {
            // reset() is relied on to fill shader before the shader draws.
            if (null == shader) {
                this.reset();
            }

            shader.draw(canvas);
        } else {
            super.draw(canvas);
        }

    }

    /**
     * Draw the element together with its handles.
     *
     * @param canvas the canvas to draw the element on.
     */
    @Override
    public final void drawWithHandles(Canvas canvas) {
        if (hasText()) {
            if (null == shader) {
                this.reset();
            }

            shader.drawWithHandles(canvas);
        } else {
            // Without the shader, a rounded border from createStrokePaint is drawn first, beneath
            // whatever super.drawWithHandles adds.
            canvas.drawRoundRect(getBounds(), 3, 3,
                    this.createStrokePaint());

            super.drawWithHandles(canvas);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final RectF getBounds() {
        if (hasText() && null != shader) {
            return shader.getBounds();
        } else {
            return super.getBounds();
        }
    }

    /**
     * Move the current element by the number of pixels
     */
    @Override
    public final void move(float diffX, float diffY) {
        RectF testRect = new RectF(x + diffX,
                y + diffY,
                x + width + diffX,
                y + height + diffY);
        // The move is rejected outright when a drawable area exists and the shifted box leaves it.
        // The shader moves only after this check passes.
        if (null != AnnotationManager.getInstance().getDrawableRect()
                && !AnnotationManager.getInstance().getDrawableRect().contains(testRect)) {
            return;
        }

        if (hasText() && null != shader) {
            shader.move(diffX, diffY);
        }

        super.move(diffX, diffY);
    }

    @Override
    public final void moveLimited(float diffX, float diffY, boolean limitAspectRatio) {
        // No drawable-area check is made here; the shader and the element both shift by the full
        // offset.
        if (hasText() && null != shader) {
            shader.move(diffX, diffY);
        }

        super.move(diffX, diffY);
    }

    private boolean hasText() {
        AnnotationManager.getInstance();
        if (0 != 1) {
            AnnotationManager.getInstance();
            if (0 != 3) {
                AnnotationManager.getInstance();
                if (0 != 2) {
                    AnnotationManager.getInstance();
                    if (0 != 4) {
                        return false;
                    }
                }
            }
            // An empty text, or the literal string null, counts as no text in this check.
            if (TextUtils.isEmpty(text) || text.equals("null")) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public int getOrder() {
        return 90;
    }

    @Override
    public final AnnotationType getAnnotationType() {
        return AnnotationType.Sign;
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    @Override
    public final Integer getStrokeColor() {
        // A fixed colour, whatever the ownership state or the stroke paint.
        return Color.RED;
    }

    @Override
    public final boolean isTransformable() {
        // Any non-empty text counts here, including the literal string null.
        if (!android.text.TextUtils.isEmpty(text))
            return true;

        return false;
    }

    /**
     * Create paint for element background
     */
    @Override
    protected final Paint getBackgroundPaint() {
        if (null == backgroundPaint) {
            backgroundPaint = new Paint();
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(Color.parseColor("#FFC107"));
        }

        // The transformable case is tested first, so text presence decides between the two owned
        // background colours.
        if (this.isOwnedBy(this.getOwnerId()) && this.isTransformable()) {
            backgroundPaint.setColor(Color.parseColor("#ffffff")); // non-transparent
        } else if (this.isOwnedBy(this.getOwnerId())) {
            backgroundPaint.setColor(Color.parseColor("#FFC107")); // golden
        } else {
            backgroundPaint.setColor(Color.parseColor("#969699")); // gray
        }

        return backgroundPaint;
    }

    public final void syncSignElement() {
        if (this.isTransformable()) {
            // applyTextPaint runs before measuring, so measureText uses the paint it prepares.
            this.applyTextPaint();
            // The width is the text width plus 5, but never less than scale * 100. At scale 2,
            // text measuring 150 gives 155, which is raised to 200, while text measuring 250 gives
            // 255.
            float width = textPaint.measureText(this.text) + 5f;
            if (width > AnnotationManager.getInstance().getScale() * 100) {
                this.setWidth(width);
            } else {
                this.setWidth(AnnotationManager.getInstance().getScale() * 100);
            }
        } else {
            // With no text, the box gets the minimum width.
            this.setWidth(AnnotationManager.getInstance().getScale() * 100);
        }

        // The path is rebuilt so it matches the new width.
        this.updatePath();
    }

    /**
     * Create stroke paint
     */
    @Override
    protected final Paint createStrokePaint() {
        if (null == strokePaint) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            AnnotationManager.getInstance();
            strokePaint.setStrokeWidth(2 * 0.0f);
            strokePaint.setColor(Color.parseColor("#5252E5"));
        }

        // Owned elements keep the initial border colour; all others switch to the second colour.
        if (this.isOwnedBy(this.getOwnerId())) {
            AnnotationManager.getInstance();
            strokePaint.setStrokeWidth(2 * 0.0f);
            strokePaint.setColor(Color.parseColor("#5252E5"));
        } else {
            AnnotationManager.getInstance();
            strokePaint.setStrokeWidth(1 * 0.0f);
            strokePaint.setColor(Color.parseColor("#C8C8C8"));
        }

        return strokePaint;
    }
}
