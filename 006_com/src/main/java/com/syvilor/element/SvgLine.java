/*
 * Models a straight SVG line between two end points, drawn as a stroke-only Android Path and
 * written as an SVG line element with an inline style. move, scale and resize each change the end
 * points and then rebuild the Path right away through updatePath, while draw builds the Path only
 * when none exists yet. getHandles exposes the two end points, and resize decides which one to
 * move by comparing selectedHandle with them.
 */
package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SvgLine extends SvgElement {

    private float x1;
    private float y1;
    private float x2;
    private float y2;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void copyFrom(SvgElement another) {
        super.copyFrom(another);

        // Assumes another is an SvgLine; any other SvgElement raises ClassCastException after the
        // superclass part has already been copied.
        SvgLine cloned = (SvgLine) another;
        this.x1 = cloned.x1;
        this.x2 = cloned.x2;
        this.y1 = cloned.y1;
        this.y2 = cloned.y2;
    }

    public float getX1() {
        return x1;
    }

    public void setX1(float x) {
        this.x1 = x;
    }

    public float getY1() {
        return y1;
    }

    public void setY1(float y) {
        this.y1 = y;
    }

    public float getX2() {
        return x2;
    }

    public void setX2(float x) {
        this.x2 = x;
    }

    public float getY2() {
        return y2;
    }

    public void setY2(float y) {
        this.y2 = y;
    }

    @Override
    public ElementType getType() {
        return ElementType.svgLine;
    }


    @Override
    public String getStyleString() {
        StringBuffer buf = new StringBuffer();
        // Colours are written as rgb() from the red, green and blue channels only: 0xFF336699
        // gives rgb(51,102,153), and a null colour gives none.
        Integer color = getStrokeColor();
        String strokeColor = "none";

        if (color != null) {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            strokeColor = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }
        String fillColor = "none";

        if (getFillColor() != null) {
            int r = Color.red(getFillColor());
            int g = Color.green(getFillColor());
            int b = Color.blue(getFillColor());
            fillColor = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }
        // Opacity comes from getAlpha, not from the colour's alpha channel, so alpha 127 gives
        // stroke-opacity:0.498039. stroke-width and stroke-miterlimit both get the stroke width
        // truncated to int, and any cap other than ROUND is written as butt.
        buf.append(
                String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;"
                                + "stroke-miterlimit:%d;\"",
                        fillColor, strokeColor, getAlpha() / 255.0, (int) getStrokeWidth(),
                        getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt", "round", (int) getStrokeWidth()));

        return buf.toString();
    }


    @Override
    public String toSvg() {
        StringBuffer buf = new StringBuffer();
        buf.append("<line ");

        // %.0f rounds half up, so x1=10.5 is written as 11.
        buf.append(String.format(Locale.US, "x1=\"%.0f\" y1=\"%.0f\" ", x1, y1));
        buf.append(String.format(Locale.US, "x2=\"%.0f\" y2=\"%.0f\" ", x2, y2));

        buf.append(getStyleString());

        buf.append(" />");

        return buf.toString();
    }

    @Override
    public void updatePath() {
        // Rewinding reuses one Path, so a move or resize does not allocate a new one.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        path.moveTo(x1, y1);
        path.lineTo(x2, y2);

        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isVisible()) {
            return;
        }

        // The path is built lazily on the first draw. Later changes rebuild it through move,
        // scale and resize.
        if (path == null) {
            updatePath();
        }
        // Only the stroke paint is used, with no fill pass, and a null paint draws nothing.
        Paint strokePaint = createStrokePaint();
        if (strokePaint != null) {
            canvas.drawPath(path, strokePaint);
        }
    }

    @Override
    public void scale(float scroll) {
        // Scaling is about the origin: with scroll 2, the line (10,20)-(30,40) becomes
        // (20,40)-(60,80).
        super.scale(scroll);

        this.x1 *= scroll;
        this.y1 *= scroll;

        this.x2 *= scroll;
        this.y2 *= scroll;

        updatePath();
    }

    @Override
    public void move(float dx, float dy) {
        x1 += dx;
        y1 += dy;
        x2 += dx;
        y2 += dy;
        updatePath();
    }

    @Override
    public List<PointF> getHandles() {
        // A new list is built on each call, first point then second, so changing the returned
        // points does not move the line.
        List<PointF> handles = new ArrayList<PointF>();
        handles.add(new PointF(x1, y1));
        handles.add(new PointF(x2, y2));
        return handles;
    }

    @Override
    public void resize(float toX, float toY) {
        Log.d("SvgLineElement", "currentHandle: " + selectedHandle);
        Log.d("SvgLineElement", "current x1 = "
                + x1 + ", y1 = " + y1 + ", x2 = " + x2 + ", y2 = " + y2);
        Log.d("SvgLineElement", "moveHandle() called with: toX = "
                + "[" + toX + "], toY = [" + toY + "]");

        // Exact float comparison: selectedHandle must hold the same values as an end point, as
        // getHandles gives them, or neither point moves. If both end points are equal, the first
        // one is moved.
        if (selectedHandle.x == x1 && selectedHandle.y == y1) {
            x1 = toX;
            y1 = toY;
        } else if (selectedHandle.x == x2 && selectedHandle.y == y2) {
            x2 = toX;
            y2 = toY;
        }
        updatePath();
        // Moving the handle to the new spot keeps it equal to the moved end point, so the next
        // resize call in the same drag matches again.
        selectedHandle.x = toX;
        selectedHandle.y = toY;
    }


    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        info.append("uniqueId = ").append(getUniqueId())
                .append(" isHidden: ").append(this.isHidden())
                .append(" Line: [").append(x1).append(", ").append(y1)
                .append("] -> [").append(x2).append(", ").append(y2).append("]");
        return info.toString();
    }

    @Override
    public AnnotationType getAnnotationType() {
        return AnnotationType.Line;
    }
}
