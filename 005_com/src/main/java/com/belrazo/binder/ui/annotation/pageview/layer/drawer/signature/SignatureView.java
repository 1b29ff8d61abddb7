/*
 * Captures a handwritten signature as timestamped touch points and draws them into an offscreen
 * bitmap as chained cubic Bezier segments whose width shrinks as the computed velocity grows.
 * Touch points enter through onTouchBegin, onTouchMove and onTouchEnd, or through initWithPoints
 * when replaying saved data, and all of them go through addPoint into a pending list.
 * drawPendingSegment then draws four points at a time into the shared bitmap. Once a stroke ends,
 * its points move to allPoints, which drives redraws, the cropped signature image and saving
 * through SignatureModel. init must run before save or getSignatureImageFile, because it creates
 * the model.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Signature drawing view
 */


public class SignatureView extends View implements ISignatureView {
    private final static String TAG = "MXSignatureView";
    private int strokeColor = 0xFF0000FF; // blue

    // Backing bitmap and canvas the strokes are drawn into
    private Bitmap bitmap;
    private Canvas canvas;

    // Used to render the strokes
    private Paint paint;

    // All points of the signature
    private ArrayList<SignatureBezier.MXSignaturePoint> allPoints = new ArrayList<>();
    // Points waiting for process. It will be removed after processed
    private ArrayList<SignatureBezier.MXSignaturePoint> pendingPoints = new ArrayList<>();
    private int pointOffset = 0;

    private float strokeWidth = 15;
    private float lastX;
    private float lastY;
    /**
     * Field initializers run in order, so this uses the initial width of 15, and clampWidth leaves
     * it at 15.
     */
    private float lastWidth = clampWidth(strokeWidth);
    private float lastVelocity = 3;

    boolean dirty;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setFocusable(true);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(strokeColor);
        this.paint.setStrokeWidth(strokeWidth);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStyle(Paint.Style.STROKE);
        this.lastY = Float.NaN;
        this.lastX = Float.NaN;

        // The paint keeps the width of 15 set above, and later segments scale from this value of 5
        // instead.
        float width = 5;
        this.strokeWidth = width;

    }

    public int getStrokeColor() {
        return this.strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        redrawStrokes();
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        redrawStrokes();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    // Getter for all of the points don't include pending points
    public ArrayList<SignatureBezier.MXSignaturePoint> getAllPoints() {
        return allPoints;
    }

    // Init with points
    public void initWithPoints(ArrayList<SignatureBezier.MXSignaturePoint> points) {
        // Replays saved points as if they had been touched, so each stroke is drawn. At every end
        // point the stroke's pending points move to allPoints and the segment offset restarts at
        // zero, ready for the next stroke.
        for (SignatureBezier.MXSignaturePoint point : points) {
            boolean isEndPoint = point.isEndPoint();
            addPoint(point);
            if (isEndPoint) {
                // End point found then move all points from pending to all
                allPoints.addAll(pendingPoints);
                pendingPoints.clear();
                pointOffset = 0;
            }
        }
    }

    // Clear screen of current signature
    public void clear() {
        // Without a canvas nothing has been drawn yet, so the method returns and leaves the point
        // lists as they are.
        if (this.canvas == null) return;
        allPoints.clear();
        pendingPoints.clear();
        // Fill the page transparent
        this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        this.dirty = true;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (bitmap != null) {
            // Frees the pixel memory when the view leaves the window. If points remain, onDraw
            // later finds no bitmap and rebuilds it through redrawStrokes.
            bitmap.recycle();
            bitmap = null;
            canvas = null;
        }
        super.onDetachedFromWindow();
    }

    public Bitmap getSignatureBitmap() {
        if (bitmap != null) {
            RectF validRect = getValidRect();
            if (validRect == null || validRect.isEmpty()) {
                return null;
            }

            // Crops the backing bitmap to the padded bounds of the saved points, so the returned
            // image holds only the signature area.
            return Bitmap.createBitmap(bitmap,(int) validRect.left, (int)validRect.top, (int)validRect.width(),(int)validRect.height());
        }
        return null;
    }

    private RectF getValidRect() {
        if (allPoints.size()==0) {
            return null;
        }

        // The bounds start inverted (left at the view width, right at zero) so the first point
        // sets all four edges. After that they are padded by 10 pixels and clamped to the view, so
        // points at x 5..100 give left 0 and right 110.
        float left = getWidth();
        float right = 0;
        float top = getHeight();
        float bottom = 0;
        for (SignatureBezier.MXSignaturePoint p : allPoints) {
            if (left>p.x) {
                left = p.x;
            }
            if (right<p.x) {
                right = p.x;
            }
            if (top>p.y) {
                top = p.y;
            }
            if (bottom<p.y) {
                bottom = p.y;
            }
        }
        float offSet = 10;
        left -= offSet;
        right += offSet;
        top -= offSet;
        bottom += offSet;
        if (left<0) {
            left = 0;
        }
        if (right>getWidth()) {
            right = getWidth();
        }
        if (top<0) {
            top = 0;
        }
        if (bottom>getHeight()) {
            bottom = getHeight();
        }
        return new RectF(left, top, right, bottom);
    }

    private void redrawStrokes() {
        // Copies the finished points, wipes the bitmap and lists, then replays every stroke
        // through addPoint, so a new colour or width applies to all of them.
        ArrayList<SignatureBezier.MXSignaturePoint> pointsCopy = new ArrayList<>();
        pointsCopy.addAll(allPoints);
        clear();
        allPoints.clear();
        for (SignatureBezier.MXSignaturePoint point : pointsCopy) {
            boolean isEndPoint = point.isEndPoint();
            addPoint(point);
            if (isEndPoint) {
                // End point found then move all points from pending to all
                allPoints.addAll(pendingPoints);
                pendingPoints.clear();
                pointOffset = 0;
            }
        }
    }

    private void drawPendingSegment() {
        // Each segment needs four points starting at pointOffset, and consecutive segments share
        // an endpoint, so the offset moves by 3. With an offset of 3 and 7 pending points, points
        // 3 to 6 are drawn.
        if (pendingPoints.size() >= 4 && (4 + pointOffset) <= pendingPoints.size()) {
            SignatureBezier.MXSignaturePoint p1 = pendingPoints.get(pointOffset);
            SignatureBezier.MXSignaturePoint p2 = pendingPoints.get(1 + pointOffset);
            SignatureBezier.MXSignaturePoint p3 = pendingPoints.get(2 + pointOffset);
            SignatureBezier.MXSignaturePoint p4 = pendingPoints.get(3 + pointOffset);
            SignatureBezier sb = new SignatureBezier(p1, p2, p3, p4);
            sb.setColor(strokeColor);

            // Averages this segment's velocity with the previous one to smooth width changes. The
            // width is strokeWidth divided by velocity, clamped to 1..20: with a width of 5, a
            // velocity of 0.5 gives 10 and a velocity of 0.1 gives 50, which is clamped to 20.
            final float velocity = 0.5f * p4.velocityFrom(p1) + 0.5f * lastVelocity;
            final float newWidth = clampWidth(strokeWidth / velocity);
            drawSegment(sb, lastWidth, newWidth);
            invalidate();

            lastWidth = newWidth;
            lastVelocity = velocity;
            pointOffset += 3;

            this.dirty = false;
        } else if(pendingPoints.size() > 0) {
            // Less then 4 points then draw segment with enough points
            SignatureBezier.MXSignaturePoint p1 = pendingPoints.get(0);
            // Without four fresh points, this draws a curve whose control points are all the first
            // pending point. It leaves lastWidth, lastVelocity and pointOffset unchanged.
            SignatureBezier.MXSignaturePoint p = pendingPoints.get(0);
            SignatureBezier sb = new SignatureBezier(p1, p1, p, p);

            final float velocity = p.velocityFrom(p1);
            final float newWidth = clampWidth(strokeWidth / velocity);
            drawSegment(sb, lastWidth, newWidth);
            invalidate();
        }
    }

    private void drawSegment(SignatureBezier sb, float lstWidth, float newWidth) {
        // Before layout, the size is zero and no bitmap can be made, so the segment is skipped.
        // The bitmap is created lazily at the current view size.
        if (getWidth() == 0 || getHeight() == 0) return;
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        sb.draw(canvas, this.paint, lstWidth, newWidth);
    }

    private void addPoint(SignatureBezier.MXSignaturePoint point) {
        SignatureBezier.MXSignaturePoint lastPoint = null;
        if (pendingPoints.size() > 0) {
            lastPoint = pendingPoints.get(pendingPoints.size() - 1);
        }
        // Skips a point if it falls at the same position as the last pending point, or has the
        // same timestamp. The drawing attempt still runs after that.
        if (lastPoint==null || (lastPoint.x != point.x || lastPoint.y != point.y) && lastPoint.time != point.time) {
            pendingPoints.add(point);
        }
        drawPendingSegment();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else if (allPoints.size() > 0) {
            // Rebuilds a bitmap that was released, for example after detaching. The invalidate
            // calls inside drawPendingSegment schedule another pass that draws it.
            redrawStrokes();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the size from each spec regardless of its mode, so the view fills whatever space
        // its parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    // Process touch event

    public boolean onTouchBegin(MotionEvent event) {
        Log.d(TAG, "onTouchBegin totalPoints=" + pendingPoints.size());
        float eventX = event.getX();
        float eventY = event.getY();

        lastX = eventX;
        lastY = eventY;

        // The fourth constructor argument is true only for this first point of a stroke.
        SignatureBezier.MXSignaturePoint point = new SignatureBezier.MXSignaturePoint(lastX, lastY, event.getEventTime(), true, false);
        addPoint(point);

        // Stops parent containers from taking over the gesture while drawing. onTouchEnd allows it
        // again.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    public boolean onTouchMove(MotionEvent event) {
        drawPendingSegment();
        // Batched historical samples are added in order before the current position, so fast
        // movement keeps its intermediate points.
        for (int i = 0, n = event.getHistorySize(); i < n; i++) {
            float historicalX = event.getHistoricalX(i);
            float historicalY = event.getHistoricalY(i);
            long eventTime = event.getHistoricalEventTime(i);

            SignatureBezier.MXSignaturePoint point = new SignatureBezier.MXSignaturePoint(historicalX, historicalY, eventTime, false, false);
            addPoint(point);
        }

        SignatureBezier.MXSignaturePoint point = new SignatureBezier.MXSignaturePoint(event.getX(), event.getY(), event.getEventTime(), false, false);
        addPoint(point);

        return true;
    }

    public boolean onTouchEnd(MotionEvent event) {
        int totalPoints = pendingPoints.size();
        // Rounds the pending count up to the next value of 3n+1, which is the number of points n
        // full segments need. For example, 5 points gives n = 2 and 7 expected points; 4 points
        // already fits; a single tap is raised to 4.
        int mod = (totalPoints - 1) / 3;
        if (totalPoints > mod * 3 + 1) {
            mod += 1;
        }

        int expectedPoints = mod * 3 + 1;

        // At least one segment
        if (totalPoints == 1) {
            expectedPoints = 4;
        }

        int missPoints = expectedPoints - pendingPoints.size();
        Log.d(TAG, "onTouchEnd totalPoints=" + totalPoints + " missPoints=" + missPoints + " expectedPoints=" + expectedPoints);
        if (missPoints == 0) {
            SignatureBezier.MXSignaturePoint point = pendingPoints.get(totalPoints - 1);
            point.setEndPoint();
        } else {
            // Add missing points to complete the segment
            for (int i = 0; i < missPoints; i++) {
                int nextPointIndex = (i + 1);
                // Padding points are shifted by 1, 2, ... pixels and milliseconds so that addPoint
                // does not drop them as duplicates. Only the last one is created as the end point.
                SignatureBezier.MXSignaturePoint point = new SignatureBezier.MXSignaturePoint(event.getX() + nextPointIndex, event.getY() + nextPointIndex, event.getEventTime() + nextPointIndex, false, i == (missPoints - 1));
                addPoint(point);
            }
        }

        // The pending stroke becomes part of allPoints, and the offset is reset so the next
        // stroke's first segment starts at index 0.
        lastX = lastY = 0;

        allPoints.addAll(pendingPoints);
        pendingPoints.clear();
        pointOffset = 0;

        getParent().requestDisallowInterceptTouchEvent(false);
        return true;
    }

    private float clampWidth(float x) {
        float STROKE_WIDTH_MAX = 20;
        float STROKE_WIDTH_MIN = 1;
        float xAux = x;
        if (xAux > STROKE_WIDTH_MAX) {
            xAux = STROKE_WIDTH_MAX;
        }
        if (xAux < STROKE_WIDTH_MIN) {
            xAux = STROKE_WIDTH_MIN;
        }
        return xAux;
    }

    private SignatureModel model;
    private String saveDir;

    @Override
    public boolean save() {
        // The points, colour and width are stored through the model whether or not an image can be
        // produced. The method returns false only when there is no cropped bitmap.
        model.savePoints( getAllPoints(), getStrokeColor(), (int)getStrokeWidth());
        Bitmap bmp = getSignatureBitmap();
        if (bmp != null) {

            final String id = String.valueOf(System.currentTimeMillis());
            // saveDir is joined directly to the timestamp, so it must end with a separator or a
            // prefix such as the initials one.
            String path = saveDir + id + ".png";
            File file = new File(path);
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The cropped copy is released once it is written, and the stored path is then
            // recorded in the model.
            if (!bmp.isRecycled()) bmp.recycle();
            model.saveSignatureImage(path);
            return true;
        }
        return false;
    }

    @Override
    public void init(String saveDir, String threadId) {
        this.saveDir = saveDir;
        model = new SignatureModel(saveDir, threadId);
        // A stored width of zero is treated as having no saved style, so the current defaults
        // stay. Each setter redraws the existing strokes.
        if (model.getStrokeWidth() != 0) {
            setStrokeWidth(model.getStrokeWidth());
            setStrokeColor(model.getStrokeColor());
        }
        initWithPoints(model.getPoints());
    }

    /**
     * Initials keep their own strokes and image: their files take an "initials_" prefix in the
     * same folder.
     */
    public void init(String saveDir, String userId, boolean isInitials) {
        init(isInitials ? saveDir + "initials_" : saveDir, userId);
    }

    public String getSignatureImageFile() {
        return model.getSignatureImageFile();
    }
}
