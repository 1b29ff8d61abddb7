/*
 * Defines a circle by its center and radius and turns it into an Android Path for drawing; toSvg
 * returns null, so it produces no SVG markup. draw builds the path on first use, and move shifts
 * the center and rebuilds the path.
 */
package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

public final class CircleElement extends SvgElement {
    private float centerX, centerY, radius;

    @Override
    public void copyFrom(SvgElement another) {
        super.copyFrom(another);

        // The cast is unchecked: passing a non-circle throws ClassCastException after
        // super.copyFrom has already run.
        CircleElement elementCircle = (CircleElement) another;
        centerX = elementCircle.centerX;
        centerY = elementCircle.centerY;
        radius = elementCircle.radius;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public ElementType getType() {
        return ElementType.svgCircle;
    }

    @Override
    public AnnotationType getAnnotationType() {
        return AnnotationType.None;
    }

    @Override
    public void updatePath() {
        if (this.path == null) {
            this.path = new Path();
        } else {
            // An existing Path is reused through rewind rather than being allocated again.
            path.rewind();
        }

        path.addCircle(this.centerX, this.centerY, this.radius, Path.Direction.CW);
        setPath(path);
    }

    @Override
    public String toSvg() {
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isVisible())
            return;

        if (path == null) {
            updatePath();
        }

        // This guard still runs after updatePath in case no path was produced.
        if (path == null)
            return;
        // 填充
        Paint fillPaint = createFillPaint();
        // The fill is drawn before the stroke so the outline sits on top; a null paint skips that
        // pass.
        if (fillPaint != null)
            canvas.drawPath(path, fillPaint);

        // 描边
        Paint strokePaint = createStrokePaint();
        if (strokePaint != null)
            canvas.drawPath(path, strokePaint);
    }

    @Override
    public void move(float dx, float dy) {
        this.centerX += dx;
        this.centerY += dy;
        // The path is rebuilt so the next draw uses the new center; the radius stays the same.
        this.updatePath();
    }
}
