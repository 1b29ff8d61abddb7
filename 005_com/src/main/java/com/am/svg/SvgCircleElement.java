/*
 * Represents an SVG circle by a center (cx, cy) and a radius, and turns them into an Android Path
 * that draw renders with the element's fill and stroke paints. Setters change only the fields, and
 * the path is rebuilt by generatePath, which translate calls after moving the center and draw
 * calls when no path exists yet.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

public class SvgCircleElement extends SvgElement
{
    @Override
    public void copyWithElement(SvgElement element)
    {
        super.copyWithElement(element);
        // The cast throws if element is not a circle; the base fields are copied first, then the
        // center and radius.
        SvgCircleElement svgCircle = (SvgCircleElement) element;
        cx = svgCircle.cx;
        cy = svgCircle.cy;
        radius = svgCircle.radius;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public SvgCircleElement copy()
    {
        SvgCircleElement circle = new SvgCircleElement();
        // Builds a fresh instance and fills it through copyWithElement instead of clone.
        circle.copyWithElement(this);
        return circle;
    }

    private float cx;
    private float cy;
    private float radius;

    public float getCx()
    {
        return cx;
    }

    public void setCx(float cx)
    {
        this.cx = cx;
    }

    public float getCy()
    {
        return cy;
    }

    public void setCy(float cy)
    {
        this.cy = cy;
    }

    public float getR()
    {
        return radius;
    }

    public void setR(float r)
    {
        this.radius = r;
    }

    @Override
    public Type getType()
    {
        return Type.svgCircle;
    }

    @Override
    public void generatePath()
    {
        if (path == null) {
            path = new Path();
        } else {
            // Rewinding clears the old contour but reuses the Path object, so regenerating does
            // not allocate.
            path.rewind();
        }
        path.addCircle(getCx(), getCy(), getR(), Path.Direction.CW);
        setPath(path);
    }

    @Override
    public String tagGenerate()
    {
        return null;
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (!canDraw()) {
            return;
        }

        if (path == null) {
            // The path is built lazily on the first draw.
            generatePath();
        }

        if (path != null) {
            // Fill is drawn before stroke so the outline sits on top; a null paint skips that
            // pass.
            Paint p = getFillPaint();
            if (p != null) {
                canvas.drawPath(path, p);
            }
            p = getStrokePaint();
            if (p != null) {
                canvas.drawPath(path, p);
            }
        }
    }

    @Override
    public void translate(float dx, float dy)
    {
        // For example, cx 10 with dx 5 becomes 15, and the path is regenerated so the next draw
        // follows.
        cx += dx;
        cy += dy;
        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle()
    {
        return ShapeDrawStyle.None;
    }

}
