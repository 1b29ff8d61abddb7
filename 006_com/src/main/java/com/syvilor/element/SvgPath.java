/*
 * Models an SVG path whose geometry lives in a list of typed segments, which updatePath turns into
 * an Android Path and buildPathData turns into SVG path data. move and scale change the segment
 * coordinates in place and then rebuild the Path, while draw builds it only when none exists, so
 * other edits to the list reach the screen only after updatePath runs. Each method switches on the
 * segment type code to pick the cast, and copyFrom builds new segment objects so a copy does not
 * share segments with its source.
 */
package com.syvilor.element;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An SVG path element built from a list of segments (move, line, cubic, quadratic, arc and close).
 * Arc segments are drawn and written as straight lines to their end point. No relative
 * coordinates are handled here.
 */
@SuppressLint("DefaultLocale")
public class SvgPath extends SvgElement {
    /**
     * A copy-on-write list lets a loop run over a snapshot while segments are added, without
     * ConcurrentModificationException. setSegments and copyFrom replace it with whatever list they
     * get or build, so this holds only until one of them runs.
     */
    protected List<PathSegment> segments = new CopyOnWriteArrayList<PathSegment>();
    /**
     * When true, updatePath closes the Path after all segments, on top of any CLOSE segments;
     * buildPathData does not read it, so the SVG output gets no extra Z from it.
     */
    private boolean closed = false;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone gives a shallow copy that would share the segment list, and copyFrom(this)
        // then gives the clone new segment objects. If super.clone throws, cloned stays null,
        // copyFrom is skipped and the exception propagates; an exception from copyFrom is printed
        // and the partly copied clone is still returned.
        SvgElement cloned = null;
        try {
            cloned = (SvgElement) super.clone();
        } finally {
            try {
                if (cloned != null) {
                    cloned.copyFrom(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cloned;
    }

    @Override
    public void copyFrom(SvgElement another) {
        super.copyFrom(another);

        SvgPath cloned = (SvgPath) another;
        // Each segment is rebuilt from its getters instead of shared, so moving or scaling the
        // copy leaves the source's segments untouched. New quad segments start with no cached SVG
        // text, and a segment whose type matches no case is dropped.
        List<PathSegment> segments = new ArrayList<PathSegment>();
        for (PathSegment pathElement : cloned.segments) {
            PathSegment clonedPathElement = null;
            switch (pathElement.getType()) {
                case PathSegment.SegmentType.MOVE:
                    MoveSegment moveTo = (MoveSegment) pathElement;
                    clonedPathElement = new MoveSegment(moveTo.getPointX(), moveTo.getPointY());
                    break;
                case PathSegment.SegmentType.LINE:
                    LineSegment lineTo = (LineSegment) pathElement;
                    clonedPathElement = new LineSegment(lineTo.getPointX(), lineTo.getPointY());
                    break;
                case PathSegment.SegmentType.CUBIC:
                    CubicSegment cubicCurve = (CubicSegment) pathElement;
                    clonedPathElement = new CubicSegment(cubicCurve.getX(), cubicCurve.getY(),
                            cubicCurve.getX1(), cubicCurve.getY1(),
                            cubicCurve.getX2(), cubicCurve.getY2());
                    break;
                case PathSegment.SegmentType.QUAD:
                    QuadSegment quadraticCurve = (QuadSegment) pathElement;
                    clonedPathElement = new QuadSegment(quadraticCurve.getX(), quadraticCurve.getY(),
                            quadraticCurve.getX1(), quadraticCurve.getY1());
                    break;
                case PathSegment.SegmentType.ARC:
                    ArcSegment arcTo = (ArcSegment) pathElement;
                    clonedPathElement = new ArcSegment(arcTo.getX(), arcTo.getY(),
                            arcTo.getRx(), arcTo.getRy(),
                            arcTo.getXAxisRotation(),
                            arcTo.isLargeArcFlag(),
                            arcTo.isSweepFlag());
                    break;
                case PathSegment.SegmentType.CLOSE:
                    clonedPathElement = new ToolFactory();
                    break;
                default:
                    break;
            }
            if (clonedPathElement != null) {
                segments.add(clonedPathElement);
            }
        }
        this.segments = segments;

        this.closed = cloned.closed;
    }

    /**
     * Convert the list of segments to an SVG path data string
     *
     * @param segments the list of segments describing a path
     * @return the SVG path data string (the d)
     */
    private static String buildPathData(List<PathSegment> segments) {
        StringBuffer p = new StringBuffer();

        // Each segment writes its cached getSvgString text if it has one, otherwise a command
        // formatted with %.0f, which rounds half up to whole numbers. Commands are separated by
        // trailing spaces.
        for (int i = 0; i < segments.size(); i++) {
            PathSegment segment = segments.get(i);
            String svgString = segment.getSvgString();
            switch (segment.getType()) {
                case PathSegment.SegmentType.MOVE:
                    MoveSegment moveTo = (MoveSegment) segment;
                    if (svgString != null) {
                        p.append(svgString);
                    } else {
                        p.append(String.format(Locale.US, "M%.0f,%.0f ", moveTo.getPointX(), moveTo.getPointY()));
                    }
                    break;
                case PathSegment.SegmentType.LINE:
                    // SVG path data must begin with a moveto, so a path whose first segment is not
                    // MOVE gets M0,0 first: a lone line to (5,5) gives "M0,0 L5,5 ".
                    if (i == 0) {
                        p.append("M0,0 ");
                    }
                    LineSegment lineTo = (LineSegment) segment;
                    if (svgString != null) {
                        p.append(svgString);
                    } else {
                        p.append(String.format(Locale.US, "L%.0f,%.0f ", lineTo.getPointX(), lineTo.getPointY()));
                    }
                    break;
                case PathSegment.SegmentType.CUBIC:
                    if (i == 0) {
                        p.append("M0,0 ");
                    }
                    CubicSegment cubicCurve = (CubicSegment) segment;
                    if (svgString != null) {
                        p.append(svgString);
                    } else {
                        // Written in SVG C order: first control, second control, end point.
                        p.append(String.format(Locale.US, "C%.0f,%.0f,%.0f,%.0f,%.0f,%.0f ", cubicCurve.getX1(), cubicCurve.getY1(),
                                cubicCurve.getX2(), cubicCurve.getY2(),
                                cubicCurve.getX(), cubicCurve.getY()));
                    }
                    break;
                case PathSegment.SegmentType.QUAD:
                    if (i == 0) {
                        p.append("M0,0 ");
                    }
                    QuadSegment quadraticCurve = (QuadSegment) segment;
                    if (svgString != null) {
                        p.append(svgString);
                    } else {
                        // Without cached text, a quad is written as a C command whose first
                        // control is the quad control and whose second control equals the end
                        // point: x1=10, y1=20, x=30, y=40 gives "C10,20,30,40,30,40 ".
                        p.append(String.format(Locale.US, "C%.0f,%.0f,%.0f,%.0f,%.0f,%.0f ", quadraticCurve.getX1(),
                                quadraticCurve.getY1(),
                                quadraticCurve.getX(),
                                quadraticCurve.getY(),
                                quadraticCurve.getX(),
                                quadraticCurve.getY()));
                    }
                    break;
                case PathSegment.SegmentType.ARC:
                    if (i == 0) {
                        p.append("M0,0 ");
                    }
                    ArcSegment arcTo = (ArcSegment) segment;
                    if (svgString != null) {
                        p.append(svgString);
                    } else {
                        p.append(String.format(Locale.US, "L%.0f,%.0f ", arcTo.getX(), arcTo.getY()));
                    }
                    break;
                case PathSegment.SegmentType.CLOSE:
                    if (i == 0) {
                        // There is no trailing space here, so a path that begins with CLOSE writes
                        // "M0,0Z".
                        p.append("M0,0");
                    }
                    if (svgString != null) {
                        p.append(svgString);
                    } else {
                        p.append("Z");
                    }
                    break;
            }
        }
        return p.toString();
    }

    /**
     * @return the list of PathSegment objects
     */
    public final List<PathSegment> getSegments() {
        // Returns the live list, not a copy; changes made through it show on screen only after
        // updatePath, since draw rebuilds only a missing Path.
        return this.segments;
    }

    /**
     * Set a new list of PathSegment objects.
     *
     * @param segments a new list of PathSegment objects
     */
    public final void setSegments(List<PathSegment> segments) {
        // The list is kept by reference, and the Path is not rebuilt here.
        this.segments = segments;
    }

    /**
     * Add one new segment to the segments list
     *
     * @param segment to add
     */
    public final void addSegment(PathSegment segment) {
        // The new segment is not drawn until updatePath runs, which draw does only while no Path
        // exists yet.
        segments.add(segment);
    }

    /**
     * @return the last segment in the segments list, or null if the list is empty
     */
    public final PathSegment getLastSegment() {
        int size = segments.size();
        if (size > 0) {
            return segments.get(size - 1);
        }
        return null;
    }

    /**
     * Set the closed flag of the path. A closed path is closed after all its segments are added.
     *
     * @param closed closed true or false
     */
    public final void setClosed(boolean closed) {
        // Takes effect at the next updatePath; the current Path stays as it is.
        this.closed = closed;
    }

    @Override
    public final boolean hitTest(PointF testPoint) {
        // Any point inside getBounds counts as a hit, including points away from the stroke
        // itself.
        if (path == null) {
            return getBounds().contains(testPoint.x, testPoint.y);
        }
        return getBounds().contains(testPoint.x, testPoint.y);
    }

    @Override
    public final ElementType getType() {
        return ElementType.svgPath;
    }


    @Override
    public String getStyleString() {
        StringBuffer buf = new StringBuffer();
        // Builds the same style as SvgLine: rgb() from the colour channels, opacity as
        // getAlpha()/255.0, and width and miter limit as the int stroke width. The fill colour
        // matters here, since draw also paints a fill.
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
        buf.append(
                String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;"
                                + "stroke-miterlimit:%d;\"",
                        fillColor, strokeColor, getAlpha() / 255.0, (int) getStrokeWidth(),
                        getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt", "round", (int) getStrokeWidth()));

        return buf.toString();
    }


    @Override
    public final String toSvg() {
        StringBuffer buf = new StringBuffer();
        buf.append("<path ");

        buf.append("d=\"");
        // With no cached segment texts, a move to (0,0) and a line to (10,10) give d="M0,0 L10,10
        // ", followed by the style attribute.
        buf.append(SvgPath.buildPathData(segments));
        buf.append("\" ");

        buf.append(getStyleString());

        buf.append(" />");

        return buf.toString();
    }


    @Override
    public void updatePath() {
        // Rewinding reuses the same Path object across move and scale calls instead of allocating
        // a new one.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        List<PathSegment> segments = this.segments;
        // A path of exactly one move and one line to the same point would draw nothing. Here
        // Move(50,50) and Line(50,50) become a one-unit diagonal from (50,50) to (51,51).
        if (segments.size() == 2) {
            PathSegment one = segments.get(0);
            PathSegment two = segments.get(1);
            if (one.getType() == PathSegment.SegmentType.MOVE
                    && two.getType() == PathSegment.SegmentType.LINE) {
                MoveSegment first = (MoveSegment) one;
                LineSegment second = (LineSegment) two;
                if (first.getPointX() == second.getPointX() && first.getPointY() == second.getPointY()) {
                    path.moveTo(first.getPointX(), first.getPointY());
                    // A zero-length line draws nothing, so extend it by one unit to leave a visible dot
                    path.lineTo(second.getPointX() + 1, second.getPointY() + 1);
                    setPath(path);

                    // Closing still applies in this case, and the early return keeps the general
                    // loop from adding the zero-length segments again.
                    if (closed) {
                        path.close();
                    }
                    return;
                }
            }
        }
        // Segments are replayed in list order: a MOVE starts a new contour, and a CLOSE closes
        // only the contour open at that point.
        for (PathSegment segment : segments) {
            switch (segment.getType()) {
                case PathSegment.SegmentType.MOVE:
                    MoveSegment moveTo = (MoveSegment) segment;
                    path.moveTo(moveTo.getPointX(), moveTo.getPointY());
                    break;
                case PathSegment.SegmentType.LINE:
                    LineSegment lineTo = (LineSegment) segment;
                    path.lineTo(lineTo.getPointX(), lineTo.getPointY());
                    break;
                case PathSegment.SegmentType.CUBIC:
                    CubicSegment cubicCurve = (CubicSegment) segment;
                    path.cubicTo(cubicCurve.getX1(), cubicCurve.getY1(),
                            cubicCurve.getX2(), cubicCurve.getY2(),
                            cubicCurve.getX(), cubicCurve.getY());
                    break;
                case PathSegment.SegmentType.QUAD:
                    QuadSegment quadraticCurve = (QuadSegment) segment;
                    // Android quadTo takes the control point first, then the end point.
                    path.quadTo(quadraticCurve.getX1(), quadraticCurve.getY1(),
                            quadraticCurve.getX(), quadraticCurve.getY());
                    break;
                case PathSegment.SegmentType.ARC:
                    ArcSegment arcTo = (ArcSegment) segment;
                    path.lineTo(arcTo.getX(), arcTo.getY());
                    break;
                case PathSegment.SegmentType.CLOSE:
                    path.close();
                    break;
                default:
                    break;
            }
        }

        // This runs after the loop, so it closes the last contour even when no CLOSE segment ends
        // the list.
        if (closed) {
            path.close();
        }

        setPath(path);
    }

    @Override
    public final void draw(Canvas canvas) {
        if (!isVisible()) {
            return;
        }

        // The Path is built lazily on first draw; once it exists, later segment changes show only
        // after updatePath runs.
        if (path == null) {
            updatePath();
        }

        if (path != null) {
            // The fill is drawn before the stroke, so the stroke stays on top along the outline;
            // either paint may be null and is then skipped.
            Paint fillPaint = createFillPaint();
            canvas.save();

            if (fillPaint != null) {
                canvas.drawPath(path, fillPaint);
            }
            Paint strokePaint = createStrokePaint();
            if (strokePaint != null) {
                canvas.drawPath(path, strokePaint);
            }
            canvas.restore();
        }
    }

    @Override
    public void move(float dx, float dy) {
        // Every stored point, control points included, shifts by (dx, dy); CLOSE segments hold no
        // coordinates and fall to default. Arc radii stay the same, since a shift does not change
        // them.
        for (PathSegment pathElement : segments) {
            switch (pathElement.getType()) {
                case PathSegment.SegmentType.MOVE:
                    MoveSegment moveTo = (MoveSegment) pathElement;
                    moveTo.setPointX(moveTo.getPointX() + dx);
                    moveTo.setPointY(moveTo.getPointY() + dy);
                    break;
                case PathSegment.SegmentType.LINE:
                    LineSegment lineTo = (LineSegment) pathElement;
                    lineTo.setPointX(lineTo.getPointX() + dx);
                    lineTo.setPointY(lineTo.getPointY() + dy);
                    break;
                case PathSegment.SegmentType.CUBIC:
                    CubicSegment cubicCurve = (CubicSegment) pathElement;
                    cubicCurve.setX(cubicCurve.getX() + dx);
                    cubicCurve.setY(cubicCurve.getY() + dy);
                    cubicCurve.setX1(cubicCurve.getX1() + dx);
                    cubicCurve.setY1(cubicCurve.getY1() + dy);
                    cubicCurve.setX2(cubicCurve.getX2() + dx);
                    cubicCurve.setY2(cubicCurve.getY2() + dy);
                    break;
                case PathSegment.SegmentType.QUAD:
                    QuadSegment quadraticCurve = (QuadSegment) pathElement;
                    quadraticCurve.setX(quadraticCurve.getX() + dx);
                    quadraticCurve.setY(quadraticCurve.getY() + dy);
                    quadraticCurve.setX1(quadraticCurve.getX1() + dx);
                    quadraticCurve.setY1(quadraticCurve.getY1() + dy);
                    break;
                case PathSegment.SegmentType.ARC:
                    ArcSegment arcTo = (ArcSegment) pathElement;
                    arcTo.setX(arcTo.getX() + dx);
                    arcTo.setY(arcTo.getY() + dy);
                    break;
                default:
                    break;
            }
        }
        updatePath();
    }

    @Override
    public void scale(float scroll) {
        super.scale(scroll);

        // All points are multiplied about the origin: scroll 0.5 turns a cubic end point (100,40)
        // into (50,20), and its control points scale the same way. For arcs only the end point is
        // scaled.
        for (PathSegment pathElement : segments) {
            switch (pathElement.getType()) {
                case PathSegment.SegmentType.MOVE:
                    MoveSegment moveTo = (MoveSegment) pathElement;
                    moveTo.setPointX(moveTo.getPointX() * scroll);
                    moveTo.setPointY(moveTo.getPointY() * scroll);
                    break;
                case PathSegment.SegmentType.LINE:
                    LineSegment lineTo = (LineSegment) pathElement;
                    lineTo.setPointX(lineTo.getPointX() * scroll);
                    lineTo.setPointY(lineTo.getPointY() * scroll);
                    break;
                case PathSegment.SegmentType.CUBIC:
                    CubicSegment cubicCurve = (CubicSegment) pathElement;
                    cubicCurve.setX(cubicCurve.getX() * scroll);
                    cubicCurve.setY(cubicCurve.getY() * scroll);
                    cubicCurve.setX1(cubicCurve.getX1() * scroll);
                    cubicCurve.setY1(cubicCurve.getY1() * scroll);
                    cubicCurve.setX2(cubicCurve.getX2() * scroll);
                    cubicCurve.setY2(cubicCurve.getY2() * scroll);
                    break;
                case PathSegment.SegmentType.QUAD:
                    QuadSegment quadraticCurve = (QuadSegment) pathElement;
                    quadraticCurve.setX(quadraticCurve.getX() * scroll);
                    quadraticCurve.setY(quadraticCurve.getY() * scroll);
                    quadraticCurve.setX1(quadraticCurve.getX1() * scroll);
                    quadraticCurve.setY1(quadraticCurve.getY1() * scroll);
                    break;
                case PathSegment.SegmentType.ARC:
                    ArcSegment arcTo = (ArcSegment) pathElement;
                    arcTo.setX(arcTo.getX() * scroll);
                    arcTo.setY(arcTo.getY() * scroll);
                    break;
                default:
                    break;
            }
        }

        // Rebuilding here keeps the drawn Path in step with the scaled segments, since draw would
        // not rebuild an existing Path.
        updatePath();
    }

    @Override
    public final void drawWithHandles(Canvas canvas) {
        // With no handles to show, the path is first stroked in blue at alpha 100 of 255, 10 wider
        // than its own stroke width, and the element is then drawn over that outline.
        if (getHandles() == null || getHandles().size() == 0) {
            Paint mTempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTempPaint.setColor(Color.BLUE);
            mTempPaint.setStyle(Paint.Style.STROKE);
            mTempPaint.setStrokeWidth(getStrokeWidth() + 10);
            mTempPaint.setAlpha(100);
            canvas.drawPath(path, mTempPaint);
            draw(canvas);
        } else {
            super.drawWithHandles(canvas);
        }
    }

    @Override
    public AnnotationType getAnnotationType() {
        // Reports no annotation type; subclasses may override this, since the method is not final.
        return AnnotationType.None;
    }
}
