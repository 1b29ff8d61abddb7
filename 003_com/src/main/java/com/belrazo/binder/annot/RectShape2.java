/*
 * Models a rectangle annotation as two opposite corners in the inherited points2, reusing the
 * line's touch flow: the first placement touch fixes one corner and each later one moves the
 * other. Every use of the corners goes through min and max, so dragging in any direction yields a
 * proper rectangle. updatePath and toSvg round the corners with cornerRadius clamped to the
 * rectangle's size. moveHandle writes the normalized rectangle into an attached SvgRectElement.
 * Handle picking, control points and dashed selection drawing repeat the line's behaviour.
 */
package com.belrazo.binder.annot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.am.svg.SvgRectElement;
import com.am.svg.SvgElement;
import com.belrazo.binder.annot.ShapeMenu.MenuItem2;
import com.belrazo.binder.annot.BaseShape.HandleType;
import com.belrazo.binder.annot.BaseShape.TouchPhase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

public class RectShape2 extends LineShape {
    public final static String TAG3 = RectShape2.class.getSimpleName();

    /**
     * Set to twice the stroke width in applyAttributes; stays 0 until then.
     */
    private float cornerRadius = 0;

    @Override
    public ShapeType getType() {
        return ShapeType.Rect;
    }

    @Override
    public void applyAttributes(Hashtable<String, Object> attrs) {
        super.applyAttributes(attrs);
        // Fill color is cleared after the parent's attributes. The radius then follows the
        // resulting stroke width, so a stroke of 4 gives radius 8.
        this.setFillColor((Integer)null);
        cornerRadius = 2*this.getStrokeWidth();
        this.drawHandles = false;
    }

    @Override
    public void setShape(SvgElement shape) {
        // The parent call leaves points2 alone for a rect element, since it only reads line
        // elements. The corners are then taken from x,y and x+width,y+height.
        super.setShape(shape);

        if (shape != null && (shape instanceof SvgRectElement) == true) {
            SvgRectElement rshape = (SvgRectElement) shape;
            points2 = new ArrayList<PointF>();
            points2.add(new PointF(rshape.getX(), rshape.getY()));
            points2.add(new PointF(rshape.getX() + rshape.getWidth(), rshape.getY() + rshape.getHeight()));
        }
        // Handles are turned off for any element, including null or non-rect ones.
        this.drawHandles = false;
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

        // An attached element's path is used as is, and generated only when missing or empty.
        if (this.shape != null) {
            Path path = shape.getPath();
            if (path == null || path.isEmpty()) {
                shape.generatePath();
            }
            cachedPath = shape.getPath();
        } else {
            cachedPath.reset();

            int size = points2.size();
            // Corners are normalized, then the radius is limited to half the shorter side minus 1
            // and floored at 0. With cornerRadius 8, a 100 by 10 rectangle gets 4, and a 100 by 2
            // one gets 0, giving square corners.
            if (size == 2) {
                RectF rect = new RectF (Math.min(points2.get(0).x, this.points2.get(1).x), Math.min(points2.get(0).y, this.points2.get(1).y),
                        Math.max(points2.get(0).x, this.points2.get(1).x), Math.max(points2.get(0).y, this.points2.get(1).y));

                float minSize = Math.min(rect.height(), rect.width());
                float radius = Math.min(this.cornerRadius, minSize/2 -1);
                if (radius <=0) {
                    radius = 0;
                }
                cachedPath.addRoundRect(rect, radius, radius, Path.Direction.CCW);
            }
        }
    }

    @Override
    public boolean isOpenPath() {
        return false;
    }

    @Override
    public boolean onTouchStart(PointF pt, long time, View view, boolean onEdit) {
        // Same placement rule as the line: the first touch fixes a corner, and each later touch
        // replaces the opposite corner until the shape is inserted.
        if (this.getShapes().size() == 0) {/*not inset yet*/
            while (this.points2.size() >= 2) {
                this.points2.remove(1);
            }
            this.points2.add(new PointF(pt.x, pt.y));
            this.updatePath();
            if (listener != null) {
                listener.onShapeChanged(this, this.getBounds(), true);
            }
            return true;
        }

        return super.onTouchStart(pt, time, view, onEdit);
    }

    @Override
    public HandleType getHandleAt(PointF point) {
        // Touches beyond a 40-unit margin around the bounds hit nothing.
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
        // These are 90 by 90 squares around the two stored corners; the first corner wins where
        // they overlap, and the match is kept in activeHandle for moveHandle. Only these two
        // corners can be dragged, not the rectangle's other two.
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

        // Anywhere else inside the bounds means moving the whole rectangle.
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

        // Cleared first, then filled with copies of both corners, or left empty.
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
        // Only an attached element is edited here.
        if (shape == null) {
            return;
        }

        // Dragging inside shifts both corners; a corner drag shifts only the one in activeHandle.
        if (ht == HandleType.TouchInsideHandle) {
            Iterator<PointF> it = points2.iterator();
            while (it.hasNext()) {
                PointF pt = it.next();
                pt.x += offsetx;
                pt.y += offsety;
            }
        } else if (ht == HandleType.TouchPointAdjustHandle){
            PointF pt = null;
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
            // Other handle types move the active corner too, with no size check.
            PointF pt = null;
            if (activeHandle == 0) {
                pt =  points2.get(0);
            } else {
                pt = points2.get(1);
            }

            pt.x += offsetx;
            pt.y += offsety;
        }

        // The element gets the normalized rectangle, so corners that crossed over still give
        // positive width and height. rx and ry take cornerRadius as is, without the size clamp
        // used in updatePath and toSvg. generatePath runs before updatePath because updatePath
        // only regenerates an empty path.
        if (this.shape != null) {
            SvgRectElement rect = (SvgRectElement)this.shape;
            RectF rectf = new RectF (Math.min(points2.get(0).x, this.points2.get(1).x), Math.min(points2.get(0).y, this.points2.get(1).y),
                    Math.max(points2.get(0).x, this.points2.get(1).x), Math.max(points2.get(0).y, this.points2.get(1).y));
            rect.setHeight(rectf.height());
            rect.setWidth(rectf.width());
            rect.setX(rectf.left);
            rect.setY(rectf.top);
            rect.setRx(cornerRadius);
            rect.setRy(cornerRadius);

            rect.generatePath();
        }
        this.updatePath();
    }

    @Override
    public boolean isBigEnough() {
        if (points2 == null || points2.size() <= 1) {
            return false;
        }
        PointF pt1 = null;
        PointF pt2 = null;
        pt1 = points2.get(0);
        pt2 = points2.get(1);
        // With an element attached, any two corners count as big enough. Only a shape still being
        // placed needs its corners 10 units apart.
        if (shape == null) {
            float dist = DrawUtils.distance(pt1, pt2);
            if (dist < 10.0) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toSvg() {
        if (this.shape != null) {
            return shape.tagGenerate();
        }

        // Returns null, not an empty string, unless exactly two corners exist.
        if (points2.size() != 2) {
            return null;
        }

        // Corners (50,80) and (10,20) give x=10, y=20, width=40, height=60.
        RectF rect = new RectF (Math.min(points2.get(0).x, this.points2.get(1).x), Math.min(points2.get(0).y, this.points2.get(1).y),
                Math.max(points2.get(0).x, this.points2.get(1).x), Math.max(points2.get(0).y, this.points2.get(1).y));

        StringBuffer svg = new StringBuffer();
        svg.append("<rect ");

        // Same radius clamp as updatePath, so the written rx and ry match the drawn path; all
        // values are rounded to whole numbers.
        float minSize = Math.min(rect.height(), rect.width());
        float radius = Math.min(this.cornerRadius, minSize/2 -1);
        if (radius <=0) {
            radius = 0;
        }

        svg.append(String.format(Locale.US, "x=\"%.0f\" y=\"%.0f\" ",rect.left , rect.top));
        svg.append(String.format(Locale.US, "rx=\"%.0f\" ry=\"%.0f\" ", radius, radius) );
        svg.append(String.format(Locale.US, "width=\"%.0f\" height=\"%.0f\" ", rect.width(), rect.height()));

        // The inherited style always writes fill:none.
        svg.append(getSvgStyle());
        svg.append(" />");

        return svg.toString();
    }

    @Override
    public ArrayList<MenuItem2> getMenuItems() {
        ArrayList<MenuItem2> items  = new ArrayList<MenuItem2>();

        // Done and Delete appear only once the rectangle is big enough.
        if (this.isBigEnough()) {
            items.add(MenuItem2.MenuItemDone);
            items.add(MenuItem2.MenuItemDelete);
        }
        return items;
    }

    @Override
    public void drawShape(Canvas canvas) {
        canvas.save();
        // Drawing matches the line. It saves and restores the canvas; while selected it picks a
        // dash pattern from the element's animation step before advancing it. Stroke is drawn,
        // then fill, then handles on top during any touch phase.
        boolean selected = getTouchPhase() != TouchPhase.TouchNonePhase;
        if (cachedPath == null) {
            this.updatePath();
        }

        if (cachedPath != null) {
            Paint strokepaint = getStrokePaint();
            if (selected && shape != null) {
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

            Paint fillpaint = createFillPaint();
            if(fillpaint != null) {
                canvas.drawPath(cachedPath, fillpaint);
            }
        }

        if (getTouchPhase() != TouchPhase.TouchNonePhase) {
            this.drawHandles(canvas);
        }

        canvas.restore();
    }

}
