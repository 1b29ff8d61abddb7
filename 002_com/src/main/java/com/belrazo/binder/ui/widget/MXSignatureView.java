/*
 * Draws a handwritten signature into an offscreen bitmap as a chain of cubic Bézier segments whose
 * width narrows as the pen moves faster. A caller feeds touch events to onTouchBegin, onTouchMove
 * and onTouchEnd in that order. Each sample passes through addPoint into pendingPoints, and
 * drawCurve turns every new window of four points into a segment that drawBezier paints onto the
 * bitmap, which onDraw then copies to the screen. When a stroke ends, its points move to points.
 * That list is used for cropping, for reading back, and for replay through rebuildFromPoints when
 * the color, the width or the bitmap changes.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.ui.widget.MXSignatureBezier.MXSignaturePoint;

import java.util.ArrayList;

public class MXSignatureView extends View {
    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;
    private int strokeColor = Color.BLUE;

    private float lastX;
    private float lastY;
    /**
     * Width at the end of the previous segment, so the next segment starts where the last one
     * finished; it is not reset between strokes.
     */
    private float lastWidth;
    /**
     * Running velocity average that each new segment's raw velocity is blended with, which damps
     * sudden width jumps.
     */
    private float smoothedVelocity;
    /**
     * Index in pendingPoints of the first point of the next segment; it advances by 3 because
     * adjacent cubic segments share an endpoint.
     */
    private int pointIndex = 0;
    /**
     * Points of finished strokes, each stroke closed by a point flagged as an end point.
     */
    private ArrayList<MXSignaturePoint> points =
            new ArrayList<MXSignaturePoint>();
    /**
     * Points of the stroke currently being drawn.
     */
    private ArrayList<MXSignaturePoint> pendingPoints =
            new ArrayList<MXSignaturePoint>();
    /**
     * Numerator of the width formula in drawCurve, divided by velocity before clamping.
     */
    private float strokeWidth = 15;

    public MXSignatureView(Context context) {
        this(context, null);
    }


    public MXSignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXSignatureView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        // lastWidth is taken from the initial value 15 before strokeWidth drops to 5 below, so the
        // first segment starts at width 15.
        lastWidth = clampWidth(strokeWidth);
        smoothedVelocity = 3.0f;
        lastX = lastY = Float.NaN;
        strokeWidth = 5.0f;
    }

    /**
     * Bounding box of all stored points, grown by 10 px on each side and clipped to the view, or
     * null when nothing is stored; points spanning x 50..120 give left 40 and right 130.
     */
    private RectF getValidRect() {
        if (points.size() == 0)
            return null;
        float minX = getWidth(), maxX = 0, maxY = 0, minY = getHeight();
        for (MXSignaturePoint point : points) {
            minX = (minX > point.x) ? point.x : minX;
            maxX = (maxX < point.x) ? point.x : maxX;
            minY = (minY > point.y) ? point.y : minY;
            maxY = (maxY < point.y) ? point.y : maxY;
        }

        maxX += 10;
        minY -= 10;
        maxY += 10;
        minX -= 10;
        if (minX < 0) minX = 0;
        if (maxX > getWidth()) maxX = getWidth();
        if (minY < 0) minY = 0;
        if (maxY > getHeight()) maxY = getHeight();

        return new RectF(minX, minY, maxX, maxY);
    }

    /**
     * Replays every stored point onto a freshly cleared bitmap so new color or width settings take
     * effect. The copy is taken first because clear() and points.clear() empty the list being
     * replayed. Each end point moves the accumulated pendingPoints back into points and restarts
     * the segment window.
     */
    private void rebuildFromPoints() {
        ArrayList<MXSignaturePoint> temp =
                new ArrayList<MXSignaturePoint>();
        temp.addAll(points);
        clear();
        this.points.clear();
        for (MXSignatureBezier.MXSignaturePoint point : temp) {
            boolean lastPoint = point.isEndPoint();
            addPoint(point);
            if (lastPoint) {
                this.points.addAll(pendingPoints);
                pendingPoints.clear();
                pointIndex = 0;
            }
        }
    }

    /**
     * Draws one segment once four points are available from pointIndex. The velocity of p3
     * relative to p0 is averaged 50/50 with the previous smoothed value, and the width is
     * strokeWidth / velocity clamped to 1..20. With strokeWidth 5, a raw velocity of 3 and a
     * smoothed value of 1 give velocity 2 and width 2.5, drawn tapering from lastWidth to 2.5.
     */
    private void drawCurve() {
        if (pendingPoints.size() >= 4 &&
                pointIndex + 4 <= pendingPoints.size()) {
            MXSignaturePoint p0 = pendingPoints.get(pointIndex);
            MXSignaturePoint p1 = pendingPoints.get(pointIndex + 1);
            MXSignaturePoint p2 = pendingPoints.get(pointIndex + 2);
            MXSignaturePoint p3 = pendingPoints.get(pointIndex + 3);

            MXSignatureBezier bezier = new MXSignatureBezier(p0, p1, p2, p3);
            bezier.setColor(strokeColor);
            float velocity = p3.velocityFrom(p0);
            velocity = velocity * 0.5f + smoothedVelocity * 0.5f;
            float width = clampWidth(strokeWidth / velocity);
            drawBezier(bezier, lastWidth, width);
            invalidate();
            lastWidth = width;
            smoothedVelocity = velocity;
            // p3 becomes the next segment's p0, so segments join without a gap.
            pointIndex += 3;
        } else if (pendingPoints.size() > 0) {
            MXSignaturePoint p0 = pendingPoints.get(0);
            MXSignaturePoint p3 = pendingPoints.get(0);
            MXSignatureBezier bezier = new MXSignatureBezier(p0, p0, p3, p3);
            float velocity = p3.velocityFrom(p0);
            float width = clampWidth(strokeWidth / velocity);
            drawBezier(bezier, lastWidth, width);
            invalidate();
        }
    }

    /**
     * Creates the bitmap lazily at the view's current size. Before layout, when either dimension
     * is 0, nothing is drawn, and onDraw later replays the points.
     */
    private void drawBezier(MXSignatureBezier b, float startWidth, float endWidth) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        b.draw(canvas, paint, startWidth, endWidth);
    }

    /**
     * Appends the point only when it differs from the last pending point in both position and
     * time, so repeated samples at the same spot or timestamp are dropped. The first point of a
     * stroke is always kept, and every call then tries to draw.
     */
    private void addPoint(MXSignaturePoint insertPoint) {
        if (pendingPoints.size() > 0) {
            MXSignaturePoint lastPoint =
                    pendingPoints.get(pendingPoints.size() - 1);
            if (lastPoint.x != insertPoint.x ||
                    lastPoint.y != insertPoint.y) {
                if(lastPoint.time != insertPoint.time){
                    pendingPoints.add(insertPoint);
                }
            }
        } else {
            pendingPoints.add(insertPoint);
        }

        drawCurve();
    }

    /**
     * Keeps segment widths within 1 to 20 px.
     */
    private float clampWidth(float width) {
        if (width > 20.0f)
            width = 20.0f;

        if (width < 1.0f) {
            width = 1.0f;
        }

        return width;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * Both setters redraw existing strokes at once with the new value.
     */
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        rebuildFromPoints();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        rebuildFromPoints();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Returns the live list, so changes made by the caller alter what later replays and crops use.
     */
    public ArrayList<MXSignaturePoint> getAllPoints() {
        return points;
    }

    /**
     * Restores saved strokes. Setting color and width first replays any existing points, then each
     * given point is drawn, and a stroke is committed to points only at a point flagged as an end
     * point.
     */
    public void initWithPoints(ArrayList<MXSignaturePoint> points,
                               int color,
                               int width) {
        setStrokeColor(color);
        setStrokeWidth(width);
        for (MXSignaturePoint point : points) {
            boolean lastPoint = point.isEndPoint();
            addPoint(point);
            if (lastPoint) {
                this.points.addAll(pendingPoints);
                pendingPoints.clear();
                pointIndex = 0;
            }
        }
    }

    /**
     * Does nothing while no bitmap has been created, in which case the lists stay as they are.
     */
    public void clear() {
        if (canvas == null)
            return;

        points.clear();
        pendingPoints.clear();
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The bitmap is released on detach; onDraw rebuilds it from points when the view is drawn
        // again.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            canvas = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Crops the bitmap to the padded box of the stored points; returns null when there is no
     * bitmap, no points or an empty box.
     */
    public Bitmap getSignatureBitmap() {
        if (bitmap != null) {
            RectF validRect = getValidRect();
            if (validRect == null || validRect.isEmpty())
                return null;
            return Bitmap.createBitmap(bitmap,
                    (int)validRect.left,
                    (int)validRect.top,
                    (int)validRect.width(),
                    (int)validRect.height());
        }

        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else if (points.size() > 0) {
            rebuildFromPoints();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the offered sizes whatever the mode, so the view fills the space it is given.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Starts a stroke with a point flagged as a start point. It also stops the parent from
     * intercepting later moves, which in a scrolling container would otherwise take over the
     * gesture.
     */
    public boolean onTouchBegin(MotionEvent event) {
        Log.d("MXSignatureView", "onTouchBegin totalPoints=" + pendingPoints.size());
        lastX = event.getX();
        lastY = event.getY();
        MXSignaturePoint p = new MXSignaturePoint(lastX,
                lastY,
                event.getEventTime(),
                true,
                false);
        addPoint(p);
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    /**
     * Adds the batched historical samples before the current one, so fast movement keeps every
     * recorded position in time order.
     */
    public boolean onTouchMove(MotionEvent event) {
        drawCurve();
        int historySize = event.getHistorySize();
        for (int i = 0; i < historySize; i++) {
            float historicalX = event.getHistoricalX(i);
            float historicalY = event.getHistoricalY(i);
            MXSignaturePoint p = new MXSignaturePoint(historicalX,
                    historicalY,
                    event.getHistoricalEventTime(i),
                    false,
                    false);
            addPoint(p);
        }

        MXSignaturePoint p = new MXSignaturePoint(event.getX(), event.getY(), event.getEventTime(), false, false);
        addPoint(p);
        return true;
    }

    /**
     * Pads the stroke to a length of 3n + 1, the count that n segments sharing endpoints consume,
     * and flags the last point as the end point. For 6 points, (6-1)/3 = 1 and 6 > 4 raises it to
     * 2 curves, so 7 points are expected and 1 is padded; a single tap expects 4 and adds 3.
     * Padded points are offset by i+1 px and ms from the final event so addPoint does not drop
     * them as duplicates.
     */
    public boolean onTouchEnd(MotionEvent event) {
        int totalPoints = pendingPoints.size();

        int curveCount = totalPoints - 1;
        curveCount = curveCount / 3;
        if (totalPoints > curveCount * 3 + 1) {
            curveCount++;
        }
        int expectedPoints = curveCount * 3 + 1;
        if(totalPoints == 1){//just 1 point
            expectedPoints = 4;
        }
        int missPoints = expectedPoints - pendingPoints.size();
        Log.d("MXSignatureView", "onTouchEnd totalPoints=" + totalPoints + " missPoints="
                + missPoints + " expectedPoints=" + expectedPoints);
        if(missPoints == 0) {
            pendingPoints.get(totalPoints - 1).setEndPoint();
        }else {
            for (int i = 0; i < missPoints; i++) {
                MXSignaturePoint p = new MXSignaturePoint(event.getX() + i + 1,
                        event.getY() + i + 1,
                        event.getEventTime() + i + 1,
                        false,
                        (i==missPoints - 1) ? true : false);
                addPoint(p);
            }
        }

        lastX = lastY = 0f;
        // Commits the stroke and resets the segment window for the next one.
        this.points.addAll(pendingPoints);
        pendingPoints.clear();

        pointIndex = 0;
        // Hands touch interception back to the parent.
        getParent().requestDisallowInterceptTouchEvent(false);
        return true;
    }
}
