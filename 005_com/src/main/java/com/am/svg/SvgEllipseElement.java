/*
 * Models an ellipse by its centre (cx, cy) and radii (rx, ry), and turns them into an SVG ellipse
 * tag, an Android oval Path for drawing, and four corner handles for resizing. Edits arrive
 * through translate, scale and moveHandle: translate and moveHandle rebuild the cached path, while
 * draw builds it only when none exists yet. moveHandle expects mSelectedHandle to hold one of the
 * points getHandles returned, because it finds the dragged corner by exact comparison.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SvgEllipseElement extends SvgElement {

    private float cx;
    private float cy;
    private float rx;
    private float ry;

    @Override
    public void copyWithElement(SvgElement element) {
        super.copyWithElement(element);
        // Throws ClassCastException when given another element type; the base fields are copied
        // first, then the geometry.
        SvgEllipseElement ellipse = (SvgEllipseElement) element;
        this.cx = ellipse.cx;
        this.cy = ellipse.cy;
        this.rx = ellipse.rx;
        this.ry = ellipse.ry;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public float getCx() {
        return cx;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public float getCy() {
        return cy;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public float getRx() {
        return rx;
    }

    public void setRx(float rx) {
        this.rx = rx;
    }

    public float getRy() {
        return ry;
    }

    public void setRy(float ry) {
        this.ry = ry;
    }

    @Override
    public SvgElement.Type getType() {
        return Type.svgEllipse;
    }

    @Override
    public String svgAttributes() {
        StringBuffer sb = new StringBuffer();

        // A null colour is written as "none". Color.red/green/blue read the packed ARGB int, so
        // the colour's alpha is dropped here and only the stroke alpha is written, as
        // stroke-opacity.
        String strokeColor = "none";
        if (getStrokeColor() != null) {
            int r = Color.red(getStrokeColor());
            int g = Color.green(getStrokeColor());
            int b = Color.blue(getStrokeColor());
            strokeColor = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }

        String fillColor = "none";
        if (getFillColor() != null) {
            int r = Color.red(getFillColor());
            int g = Color.green(getFillColor());
            int b = Color.blue(getFillColor());
            fillColor = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }

        // Maps alpha 0..255 to 0..1; for example, 128 gives 0.501961, because %f prints six
        // decimals.
        double strokeOpacity = getStrokeAlpha() * 1.0 / 255.0;

        // The stroke width is truncated to an int (2.7 becomes 2) and the same value is used as
        // the miter limit; the line join is always round, and any cap other than ROUND is written
        // as butt.
        String style = String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillColor,
                strokeColor,
                strokeOpacity,
                (int) getStrokeWidth(),
                getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt",
                "round",
                (int) getStrokeWidth());
        sb.append(style);

        return sb.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer sb = new StringBuffer();
        sb.append("<ellipse ");
        // %.0f rounds to a whole number, so a cx of 10.6 is written as "11".
        String circleStr = String.format(Locale.US, "cx=\"%.0f\" cy=\"%.0f\" ", cx, cy);
        sb.append(circleStr);
        String rxryStr = String.format(Locale.US, "rx=\"%.0f\" ry=\"%.0f\" ", rx, ry);
        sb.append(rxryStr);

        sb.append(this.svgAttributes());

        sb.append(" />");
        return sb.toString();
    }

    @Override
    public void generatePath() {
        // The existing Path object is reused: rewind clears its contours before the new oval is
        // added.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        // The bounding box is the centre plus or minus each radius; for example, cx 50 and rx 20
        // give left 30 and right 70.
        final RectF rect = new RectF();
        rect.top = getCy() - getRy();
        rect.bottom = getCy() + getRy();
        rect.left = getCx() - getRx();
        rect.right = getCx() + getRx();
        path.addOval(rect, Path.Direction.CCW);
        this.setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!canDraw()) {
            return;
        }

        // The setters do not rebuild the path, and only the stroke paint is drawn here; the fill
        // is not.
        if (path == null) {
            generatePath();
        }
        Paint stroke = getStrokePaint();
        if (stroke != null) {
            canvas.drawPath(path, stroke);
        }
    }
    
    @Override
    public void scale(float scale) {
        super.scale(scale);
        // Centre and radii are multiplied together, so the ellipse scales about the origin rather
        // than its own centre (cx 10 at scale 2 becomes 20). The path is not rebuilt here.
        this.cx *= scale;
        this.cy *= scale;
        this.rx *= scale;
        this.ry *= scale;
    }
    
    
    @Override
    public void translate(float offsetX, float offsetY) {
        // Only the centre moves; the radii stay the same and the path is rebuilt at once.
        this.cx += offsetX;
        this.cy += offsetY;
        this.generatePath();
    }
    
    @Override
    public List<PointF> getHandles() {
        List<PointF> handles = new ArrayList<PointF>(4);

        // The handles are ordered top-left, bottom-left, bottom-right, top-right, with y growing
        // downward.
        handles.add(new PointF(cx - rx, cy - ry));
        handles.add(new PointF(cx - rx, cy + ry));
        handles.add(new PointF(cx + rx, cy + ry));
        handles.add(new PointF(cx + rx, cy - ry));
        return handles;
    }
    
    @Override
    public void moveHandle(float x, float y) {
        float oldleft = cx - rx;
        float oldtop = cy - ry;
        float oldRight = cx + rx;
        float oldbottom = cy + ry;

        // Uses exact float equality. If no corner matches, the geometry stays unchanged and the
        // path is still regenerated.
        if (mSelectedHandle.x == oldleft && mSelectedHandle.y == oldtop) {
            // The opposite corner stays fixed. For example, with oldRight 100 and oldbottom 80,
            // dragging to (40, 20) gives cx 70, cy 50, rx 30, ry 30.
            cx = (x + oldRight) / 2.0f;
            cy = (y + oldbottom) / 2.0f;
            rx = Math.abs(x - oldRight) / 2.0f;
            ry = Math.abs(y - oldbottom) / 2.0f;
            // Moves the stored handle to the recomputed corner so that the next call still matches
            // it exactly.
            mSelectedHandle.x = cx - rx;
            mSelectedHandle.y = cy - ry;
        } else if (mSelectedHandle.x == oldleft && mSelectedHandle.y == oldbottom) {
            cx = (x + oldRight) / 2.0f;
            cy = (y + oldtop) / 2.0f;
            rx = Math.abs((x - oldRight) / 2.0f);
            ry = Math.abs((y - oldtop) / 2.0f);
            mSelectedHandle.x = cx - rx;
            mSelectedHandle.y = cy + ry;
        } else if (mSelectedHandle.x == oldRight && mSelectedHandle.y == oldbottom) {
            cx = (x + oldleft) / 2.0f;
            cy = (y + oldtop) / 2.0f;
            rx = Math.abs((x - oldleft) / 2.0f);
            ry = Math.abs((y - oldtop) / 2.0f);
            mSelectedHandle.x = cx + rx;
            mSelectedHandle.y = cy + ry;
        } else if (mSelectedHandle.x == oldRight && mSelectedHandle.y == oldtop) {
            cx = (x + oldleft) / 2.0f;
            cy = (y + oldbottom) / 2.0f;
            rx = Math.abs((x - oldleft) / 2.0f);
            ry = Math.abs((y - oldbottom) / 2.0f);
            mSelectedHandle.x = cx + rx;
            mSelectedHandle.y = cy - ry;
        }
        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Ellipse;
    }
}
