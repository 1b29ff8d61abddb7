/*
 * Models a straight-line annotation as two endpoints in points2. The endpoints come from touches
 * before the shape is inserted, or from an attached SvgLineElement. onTouchStart fixes the start
 * on the first touch and replaces the end on each later touch. getHandleAt picks the endpoint a
 * touch grabs by setting activeHandle, and moveHandle then shifts that endpoint, or both, and
 * writes them back into the element. updatePath keeps cachedPath in step, drawShape strokes it
 * with a cycling dash while selected, and toSvg and getMenuItems serialize the line and offer
 * Done/Delete once isBigEnough holds.
 */
package com.belrazo.binder.annot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.am.svg.SvgElement;
import com.am.svg.SvgLineElement;
import com.belrazo.binder.annot.ShapeMenu.MenuItem2;
import com.belrazo.binder.annot.BaseShape.HandleType;
import com.belrazo.binder.annot.BaseShape.TouchPhase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

public class LineShape extends FreehandAnnotation {
    public final static String TAG2 = FreehandAnnotation.class.getSimpleName();

    /**
     * Endpoints of the line, start at index 0 and end at index 1. Most methods act only when
     * exactly two are present; otherwise they yield an empty path, no handle or no control points.
     */
    protected ArrayList<PointF> points2 = new ArrayList<PointF>();
    /**
     * Which endpoint getHandleAt last matched. moveHandle reads it, so getHandleAt must be called
     * first for an endpoint drag to move the right end.
     */
    protected int activeHandle = 0; /* 0: start. 1: end*/

    @Override
    public void applyAttributes(Hashtable<String, Object> attrs) {
        super.applyAttributes(attrs);
        // Cleared after super.applyAttributes so this value wins over any set there.
        this.drawHandles = false;
    }

    @Override
    public void setShape(SvgElement shape) {
        super.setShape(shape);

        // Any other element type keeps the current points2; only a line element replaces them.
        if (shape == null || (shape instanceof SvgLineElement == false)) {
            return;
        }

        SvgLineElement line = (SvgLineElement) shape;
        this.drawHandles = false;
        // A fresh list, so the endpoints come from the element's x1,y1 and x2,y2 rather than from
        // earlier touches.
        points2 = new ArrayList<PointF>();
        points2.add(new PointF(line.getX1(), line.getY1()));
        points2.add(new PointF(line.getX2(), line.getY2()));
    }

    @Override
    public ShapeType getType() {
        return ShapeType.Line;
    }

    @Override
    public boolean isPointBased() {
        return true;
    }

    @Override
    public void updatePath() {
        if (cachedPath != null) {
            cachedPath.reset();
        } else {
            cachedPath = new Path();
        }

        // With an element attached, its path is the source and is generated on demand if missing
        // or empty. cachedPath then refers to the element's own Path object, so the Path reset
        // above is dropped.
        if (this.shape != null) {
            Path path = shape.getPath();
            if (path == null || path.isEmpty()) {
                shape.generatePath();
            }
            cachedPath = shape.getPath();
        } else {
            cachedPath.reset();

            int size = points2.size();
            // Without an element, the path is one segment from start to end; with only one point
            // it stays empty.
            if (size == 2) {
                cachedPath.moveTo(points2.get(0).x, points2.get(0).y);
                cachedPath.lineTo(points2.get(1).x, points2.get(1).y);
            }
        }
    }

    @Override
    public boolean isOpenPath() {
        return false;
    }

    @Override
    public boolean isHandleEnabled(HandleType  ht) {
        // With a listener, only endpoint drags and whole-line moves are enabled. Without one,
        // every handle type except endpoint adjustment is reported as enabled.
        if (listener != null) {
            if (ht == HandleType.TouchPointAdjustHandle) {
                return true;
            }
            if (ht == HandleType.TouchInsideHandle) {
                return true;
            }
            return false;
        }

        if (ht != HandleType.TouchPointAdjustHandle) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchStart(PointF pt, long time, View view, boolean onEdit) {
        // Before insertion, each touch sets the end point: the loop trims the list to at most the
        // start point, then the touch is appended. A first touch at (10,10) gives [(10,10)];
        // (50,20) then gives [(10,10),(50,20)]; a later (60,30) gives [(10,10),(60,30)].
        if (this.getShapes().size() == 0) {/*not inset yet*/
            while (this.points2.size() >= 2) {
                this.points2.remove(1);
            }
            this.points2.add(new PointF(pt.x, pt.y));
            this.updatePath();
            if (listener != null) {
                // The new bounds go to the listener after each placement touch.
                listener.onShapeChanged(this, this.getBounds(), true);
            }
            return true;
        }

        return super.onTouchStart(pt, time, view, onEdit);
    }

    @Override
    public HandleType getHandleAt(PointF point) {
        // Touches more than 40 units outside the bounds are rejected before any endpoint test.
        RectF rect =  this.getBounds();
        rect.inset(-40, -40);
        if (rect.contains(point.x, point.y)) {
        } else {
            return HandleType.TouchNoneEffectHandle;
        }

        if (points2.size() != 2) {
            return HandleType.TouchNoneEffectHandle;
        }

        PointF source =  points2.get(0);
        PointF target =  points2.get(1);
        // Each endpoint gets a 90 by 90 square, and start is tested first, so start wins where the
        // squares overlap. With start (100,100), a touch at (130,120) is within 45 on both axes
        // and selects activeHandle 0.
        RectF srcrc =  new RectF(source.x -45, source.y - 45, source.x + 45, source.y + 45);
        RectF tarrc =  new RectF(target.x -45, target.y - 45, target.x + 45, target.y + 45);
        if (srcrc.contains(point.x, point.y)) {
            activeHandle = 0;
            return HandleType.TouchPointAdjustHandle;
        }
        if (tarrc.contains(point.x, point.y)) {
            activeHandle = 1;
            return HandleType.TouchPointAdjustHandle;
        }

        // A touch that misses both endpoints counts as a whole-line move only inside the bounds
        // proper, not in the 40-unit margin.
        if (this.getBounds().contains(point.x, point.y)) {
            return HandleType.TouchInsideHandle;
        }
        return HandleType.TouchNoneEffectHandle;
    }

    @Override
    public void fillControlPoints(ArrayList<PointF> points) {
        if (points ==null) {
            return;
        }

        // The caller's list is cleared and filled with copies, so editing those points does not
        // move the line. It stays empty unless both endpoints exist.
        points.clear();
        if (points2.size() != 2) {
            return ;
        }

        PointF source = new PointF(points2.get(0).x, points2.get(0).y);
        PointF target = new PointF(points2.get(1).x, points2.get(1).y);

        points.add(source);
        points.add(target);
    }

    @Override
    public void moveHandle(RectF bounds, float offsetx, float offsety, HandleType ht) {
        // Only an attached element is edited; a line still being placed by touches is not moved
        // here.
        if (this.shape == null) {
            return;
        }

        // A whole-line move shifts both endpoints by the same offset.
        if (ht == HandleType.TouchInsideHandle) {
            Iterator<PointF> it = points2.iterator();
            while (it.hasNext()) {
                PointF pt = it.next();
                pt.x += offsetx;
                pt.y += offsety;
            }
        } else if (ht == HandleType.TouchPointAdjustHandle){
            PointF pt = null;
            // An endpoint drag moves only the endpoint picked by the last getHandleAt call, and
            // only when both endpoints exist.
            if (points2.size() == 2) {
                if (activeHandle == 0) {
                    pt = points2.get(0);
                } else {
                    pt = points2.get(1);
                }
            }

            if (pt != null) {
                pt.set(pt.x + offsetx, pt.y + offsety);
            }
        } else {
            // Any other handle type also moves the active endpoint; here both endpoints are
            // assumed present.
            PointF pt = null;
            if (activeHandle == 0) {
                pt =  points2.get(0);
            } else {
                pt = points2.get(1);
            }

            pt.x += offsetx;
            pt.y += offsety;
        }

        // updatePath only regenerates an empty element path, so generatePath must run here first
        // for the new coordinates to reach cachedPath.
        if (this.shape != null) {
            SvgLineElement line = (SvgLineElement)this.shape;
            line.setX1(this.points2.get(0).x);
            line.setY1(this.points2.get(0).y);
            line.setX2(this.points2.get(1).x);
            line.setY2(this.points2.get(1).y);
            line.generatePath();
        }
        this.updatePath();
    }


    @Override
    public boolean isBigEnough() {
        // Needs both endpoints at least 10 units apart. (0,0) to (6,8) is exactly 10 and passes,
        // while a single tap point fails.
        if (points2 == null || points2.size() <= 1) {
            return false;
        }
        PointF pt1 = null;
        PointF pt2 = null;

        pt1 = points2.get(0);
        pt2 = points2.get(1);

        if (DrawUtils.distance(pt1,pt2) >= 10.0) {
            return true;
        }

        return false;
    }

    @Override
    public String getSvgStyle() {
        StringBuffer style = new StringBuffer();
        // Fill is always none. Opacity 0–255 maps to 0–1 with three decimals, so 128 gives 0.502.
        // Stroke width is truncated to an integer and reused as miter limit; non-round cap becomes
        // butt and non-round join becomes miter. Locale.US keeps a dot as decimal separator.
        style.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%.3f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                "none", DrawUtils.toRgbString(this.getStrokeColor()), this.getOpacity()/255.0f, (int)(this.getDisplayStrokeWidth()),
                (this.strokeCap == Paint.Cap.ROUND ) ? "round" : "butt",
                (this.strokeJoin == Paint.Join.ROUND ) ?  "round" :"miter",
                (int)this.getDisplayStrokeWidth()));
        return style.toString();
    }

    @Override
    public String toSvg() {
        // An attached element writes its own tag. Otherwise a line tag is built from points2,
        // which must hold at least two points here.
        if (this.shape != null) {
            return shape.tagGenerate();
        }

        StringBuffer svg = new StringBuffer();
        svg.append("<line ");
        // %.0f rounds coordinates to whole numbers, so 12.6 is written as 13.
        svg.append(String.format(Locale.US, "x1=\"%.0f\" y1=\"%.0f\" ",points2.get(0).x , this.points2.get(0).y));
        svg.append(String.format(Locale.US, "x2=\"%.0f\" y2=\"%.0f\" ", this.points2.get(1).x,this.points2.get(1).y));

        svg.append(getSvgStyle());
        svg.append(" />");

        return svg.toString();
    }

    @Override
    public ArrayList<MenuItem2> getMenuItems() {
        ArrayList<MenuItem2> items  = new ArrayList<MenuItem2>();

        // Lines that are too short offer no menu items at all.
        if (this.isBigEnough()) {
            items.add(MenuItem2.MenuItemDone);
            items.add(MenuItem2.MenuItemDelete);
        }
        return items;
    }

    @Override
    public void drawShape(Canvas canvas) {
        // save and restore wrap all drawing, so canvas state changed here is undone before other
        // shapes draw.
        canvas.save();
        boolean selected = getTouchPhase() != TouchPhase.TouchNonePhase;
        if (cachedPath == null) {
            this.updatePath();
        }

        if (cachedPath != null) {
            Paint strokepaint = getStrokePaint();
            if (selected && shape != null) {
                // The step is read before it advances. Steps 0 and 2 use the 4-8-4 pattern and
                // step 1 uses 8-4-8.
                int strokeState = shape.getAnimationStep();
                shape.setAndAddAnimationStep();

                // cycle the dash pattern on every redraw while selected
                android.graphics.DashPathEffect dpe = null;
                if ( strokeState % 3 == 0) {
                    dpe = new android.graphics.DashPathEffect( new float[] { 4f, 8f, 4f }, 1f);
                } else if ( strokeState % 3 == 1 ) {
                    dpe = new android.graphics.DashPathEffect( new float[] { 8f, 4f, 8F}, 1f);
                }

                if (strokeState % 3 == 2 ) {
                    dpe = new android.graphics.DashPathEffect( new float[] { 4f, 8f, 4f}, 1f);
                }

                strokepaint.setPathEffect(dpe);
            }

            if (strokepaint != null) {
                canvas.drawPath(cachedPath, strokepaint);
            }
            // Fill is drawn after the stroke, on top of it.
            Paint fillpaint = createFillPaint();
            if(fillpaint != null) {
                canvas.drawPath(cachedPath, fillpaint);
            }
        }

        // Handles are drawn last, over the line, during any touch phase other than none.
        if (getTouchPhase() != TouchPhase.TouchNonePhase) {
            this.drawHandles(canvas);
        }

        canvas.restore();
    }

}
