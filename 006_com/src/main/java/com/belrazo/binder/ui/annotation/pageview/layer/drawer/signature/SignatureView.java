/*
 * Captures a finger-drawn signature: touch samples are smoothed into cubic Bezier segments and
 * painted into an offscreen bitmap, with thinner lines where the finger moves faster. The host
 * forwards touch events to onTouchBegin, onTouchMove and onTouchEnd. Samples of the current stroke
 * collect in mNewPoints, and each finished stroke is padded and moved into mCachedPoints. init
 * must run before save, because it creates the SignatureModel that loads and replays the last
 * saved strokes and style; save then persists the points and writes a cropped PNG. Changing the
 * color or width, or losing the bitmap, rebuilds the picture by replaying mCachedPoints.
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

import com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature.SignatureBezier.MXSignaturePoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SignatureView extends View implements ISignatureView {
    private static final float STROKE_WIDTH = 5f;
    /**
     * Starting speed for width smoothing before any segment has been measured, in pixels per
     * millisecond.
     */
    private static final float MIDDLE_VELOCITY = 3.0f;

    private int mStrokeColor = Color.BLUE;

    private Bitmap mBitmap;

    /**
     * Index in mNewPoints where the next segment starts. It advances by 3, so consecutive segments
     * share an end point: 0-3, 3-6, 6-9.
     */
    private int mPointIndex = 0;
    private ArrayList<SignatureBezier.MXSignaturePoint> mCachedPoints = new ArrayList<>();
    private ArrayList<SignatureBezier.MXSignaturePoint> mNewPoints = new ArrayList<>();
    /**
     * Field initializers run before the constructor body, so mLastWidth below is computed from
     * this 15 even though the constructor then sets the base width to 5. As a result, the first
     * segment's width starts at 15.
     */
    private float mStrokeWidth = STROKE_WIDTH * 3;
    private float mCurrentY;
    private float mCurrentX;
    private float mLastWidth = strokeWidth(mStrokeWidth);
    /**
     * mLastWidth and mLastVelocity carry across segments. onTouchEnd does not reset them, so they
     * also carry across strokes.
     */
    private float mLastVelocity = MIDDLE_VELOCITY;

    private Paint mPenPaint;

    private Canvas mCanvas;
    boolean mIsEmpty; // set when the canvas is cleared, reset once a curve is drawn

    private SignatureModel mSignatureModel;

    private String mTempFolderPath;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setFocusable(true);

        mPenPaint = new Paint();
        mPenPaint.setAntiAlias(true);
        mPenPaint.setColor(mStrokeColor);
        mPenPaint.setStrokeWidth(mStrokeWidth);
        mPenPaint.setStrokeJoin(Paint.Join.ROUND);
        mPenPaint.setStrokeCap(Paint.Cap.ROUND);
        mPenPaint.setStyle(Paint.Style.STROKE);

        mCurrentY = Float.NaN;
        mCurrentX = Float.NaN;
        mStrokeWidth = STROKE_WIDTH;
    }

    public int getStrokeColor() {
        return this.mStrokeColor;
    }

    /**
     * Redraws all finished strokes in the new color by replaying them.
     */
    public void setStrokeColor(int val) {
        mStrokeColor = val;
        refreshView();
    }

    public void setStrokeWidth(float val) {
        mStrokeWidth = val;
        refreshView();
    }

    public float getStrokeWidth() {
        return this.mStrokeWidth;
    }

    public ArrayList<SignatureBezier.MXSignaturePoint> getAllPoints() {
        return mCachedPoints;
    }

    /**
     * Replays saved points as if they were being drawn: each point goes through addPoint, and an
     * end-flagged point closes its stroke the same way onTouchEnd does. addPoint's duplicate
     * filter applies here too.
     */
    public void initWithPoints(ArrayList<SignatureBezier.MXSignaturePoint> points) {
        for (SignatureBezier.MXSignaturePoint p : points) {
            boolean isEndPoint = p.isEndPoint();
            addPoint(p);
            // the end point of each stroke..
            if (isEndPoint) {
                mCachedPoints.addAll(mNewPoints);
                mNewPoints.clear();
                mPointIndex = 0;
            }
        }
    }

    /**
     * Does nothing before the bitmap exists, which includes leaving both point lists intact.
     * refreshView clears mCachedPoints itself to cover that case.
     */
    public void clear() {
        if (mCanvas == null) {
            return;
        }
        mCachedPoints.clear();
        mNewPoints.clear();
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mIsEmpty = true;
        invalidate();
    }


    @Override
    protected void onDetachedFromWindow() {
        // The next onDraw then sees a null bitmap with cached points and rebuilds the bitmap
        // through refreshView.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
            mCanvas = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Crops to the area covered by finished strokes. Returns null when there is no bitmap or no
     * finished point. save recycles the returned bitmap after writing it.
     */
    public Bitmap getSignatureBitmap() {
        if (mBitmap != null) {
            RectF validRect = getValidRect();
            if (validRect == null || validRect.isEmpty())
                return null;
            return Bitmap.createBitmap(mBitmap,
                    (int) validRect.left,
                    (int) validRect.top,
                    (int) validRect.width(),
                    (int) validRect.height());

        }
        return null;
    }

    /**
     * Bounding box of mCachedPoints, padded by 10 px on each side and clamped to the view.
     * Example: x from 50 to 200 and y from 30 to 80 in a 300x100 view give (40, 20, 210, 90).
     * Points of an unfinished stroke are not included.
     */
    private RectF getValidRect() {
        if (mCachedPoints.size() == 0)
            return null;
        float minX = getWidth();
        float maxX = 0;
        float minY = getHeight();
        float maxY = 0;
        for (SignatureBezier.MXSignaturePoint p: mCachedPoints) {
            if (minX > p.x) {
                minX = p.x;
            }
            if (maxX < p.x) {
                maxX = p.x;
            }
            if (minY > p.y)
                minY = p.y;
            if (maxY < p.y)
                maxY = p.y;
        }
        minX -= 10;
        maxX += 10;
        minY -= 10;
        maxY += 10;
        if (minX < 0)
            minX = 0;
        if (maxX > getWidth())
            maxX = getWidth();
        if (minY < 0)
            minY = 0;
        if (maxY > getHeight())
            maxY = getHeight();
        return new RectF(minX, minY, maxX, maxY);
    }

    /**
     * Works on a copy because clear and the replay both modify mCachedPoints. Each stroke is
     * redrawn with the current color and width.
     */
    private void refreshView() {
        ArrayList<SignatureBezier.MXSignaturePoint> points = new ArrayList<>();
        points.addAll(mCachedPoints);
        clear();
        // Needed when clear returned early because no canvas existed yet.
        mCachedPoints.clear();
        for (SignatureBezier.MXSignaturePoint p : points) {
            boolean isEndPoint = p.isEndPoint();
            addPoint(p);
            // the end point of each stroke..
            if (isEndPoint) {
                mCachedPoints.addAll(mNewPoints);
                mNewPoints.clear();
                mPointIndex = 0;
            }
        }
    }

    /**
     * Draws at most one segment per call, from the four points starting at mPointIndex. addPoint
     * calls this after every sample, so a segment is drawn as soon as its fourth point arrives.
     */
    private void drawPoints() {
        if (mNewPoints.size() >= 4 && 4 + mPointIndex <= mNewPoints.size()) {
            SignatureBezier.MXSignaturePoint startPoint = mNewPoints.get(mPointIndex);
            SignatureBezier.MXSignaturePoint controlPoint1 = mNewPoints.get(1 + mPointIndex);
            SignatureBezier.MXSignaturePoint controlPoint2 = mNewPoints.get(2 + mPointIndex);
            SignatureBezier.MXSignaturePoint endPoint = mNewPoints.get(3 + mPointIndex);

            SignatureBezier bezier = new SignatureBezier(startPoint, controlPoint1, controlPoint2,
                    endPoint);
            bezier.setColor(mStrokeColor);
            // Speed is averaged with the previous one, and width is the base width divided by that
            // speed, clamped to 1..20. Example: a segment speed of 1.0 with a last speed of 3.0
            // gives 2.0, and a base width of 5 then gives 2.5.
            float velocity = 0.5f * endPoint.velocityFrom(startPoint) + 0.5f * mLastVelocity;
            float width = strokeWidth(mStrokeWidth / velocity);

            addBezier(bezier, mLastWidth, width);
            invalidate();

            mLastWidth = width;
            mLastVelocity = velocity;
            mPointIndex = 3 + mPointIndex;

            mIsEmpty = false;
        } else if (mNewPoints.size() > 0) {
            // Fallback for fewer than four pending points: all four curve points are
            // mNewPoints[0], so the curve's step count is zero. The call still creates the bitmap
            // when the view has a size, and it requests a redraw.
            SignatureBezier.MXSignaturePoint startPioint = mNewPoints.get(0);
            SignatureBezier.MXSignaturePoint endPoint = mNewPoints.get(0);
            SignatureBezier.MXSignaturePoint controlPoint1 = startPioint;
            SignatureBezier.MXSignaturePoint controlPoint2 = endPoint;

            SignatureBezier bezier = new SignatureBezier(startPioint, controlPoint1, controlPoint2,
                    endPoint);
            float width = strokeWidth(mStrokeWidth
                    / endPoint.velocityFrom(startPioint));
            addBezier(bezier, mLastWidth, width);

            invalidate();
        }
    }

    private void addBezier(SignatureBezier curve, float lastWidth, float newWidth) {

        // Before layout the view has no size, so curves are skipped. Once cached points exist,
        // onDraw later replays them through refreshView.
        if (this.getWidth() == 0 || this.getHeight() == 0)
            return;

        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(),
                    Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        curve.draw(mCanvas, mPenPaint, lastWidth, newWidth);
    }

    /**
     * A sample is kept only when it differs from the last kept one in both position and time. The
     * first sample of a stroke is always kept, and drawPoints runs either way.
     */
    private void addPoint(SignatureBezier.MXSignaturePoint newPoint) {
        SignatureBezier.MXSignaturePoint endPoint = null;

        if (mNewPoints.size() > 0) {
            endPoint = mNewPoints.get(mNewPoints.size() - 1);
            if (endPoint.x != newPoint.x || endPoint.y != newPoint.y) {
                if (endPoint.time != newPoint.time) {
                    mNewPoints.add(newPoint);
                }
            }
        } else {
            mNewPoints.add(newPoint);
        }

        drawPoints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        } else {
            if (mCachedPoints.size() > 0)
                refreshView();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size offered by the parent, whatever the measure mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }


    public boolean onTouchBegin(MotionEvent event) {
        Log.d("MXSignatureView", "onTouchBegin totalPoints=" + mNewPoints.size());

        mCurrentX = event.getX();
        mCurrentY = event.getY();
        MXSignaturePoint p = new MXSignaturePoint(mCurrentX, mCurrentY, event.getEventTime(), true, false);
        addPoint(p);
        // Stops parents, such as scroll containers, from taking over the gesture mid-stroke;
        // onTouchEnd releases this.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    public boolean onTouchMove(MotionEvent event) {
        drawPoints();
        // MotionEvent batches intermediate samples. Feeding them in order, before the current
        // position, keeps fast strokes from losing detail.
        for (int j = 0; j < event.getHistorySize(); j++) {
            MXSignaturePoint p = new MXSignaturePoint(
                    event.getHistoricalX(j), event.getHistoricalY(j), event.getHistoricalEventTime(j), false, false);
            addPoint(p);
        }
        MXSignaturePoint p = new MXSignaturePoint(event.getX(), event.getY(), event.getEventTime(), false, false);
        addPoint(p);

        return true;
    }

    public boolean onTouchEnd(MotionEvent event) {
        // complete the bezier points..
        int totalPoints = mNewPoints.size();
        // Pads the stroke to 3k+1 points so every segment has its four points. Examples: 6 points
        // give 2 groups and 7 expected points, so 1 point is added; 7 points need none; a lone
        // start point is padded to 4. With no points, Java's truncating division gives 0 groups
        // and one point is added.
        int pointGroups = (totalPoints - 1) / 3;
        if (totalPoints > pointGroups * 3 + 1) {
            pointGroups++;
        }
        int expectedPoints = pointGroups * 3 + 1;
        if (totalPoints == 1) // only start point in array, auto generate other 3 points..
            expectedPoints = 4;
        int missedPoints = expectedPoints - mNewPoints.size();
        Log.d("MXSignatureView", "onTouchEnd totalPoints=" + totalPoints + " missPoints=" + missedPoints + " expectedPoints=" + expectedPoints);
        // Nothing needs adding, so the last real sample carries the end flag that replay uses to
        // split strokes.
        if (missedPoints == 0) {
            MXSignaturePoint p = mNewPoints.get(totalPoints - 1);
            p.setEndPoint();
        } else {
            for (int i = 0; i < missedPoints; i++) {
                boolean isEnd = i == missedPoints - 1;
                // Each synthetic point steps 1 px and 1 ms past the final event, so addPoint's
                // position and time filter accepts it; only the last one carries the end flag.
                MXSignaturePoint p = new MXSignaturePoint(event.getX() + i + 1, event.getY() + i + 1, event.getEventTime() + 1 + i, false, isEnd);
                addPoint(p);
            }
        }
        // One stroke completed..
        mCurrentY = 0;
        mCurrentX = 0;

        // The padded stroke moves to the finished list, and the next stroke's segments start from
        // index 0.
        mCachedPoints.addAll(mNewPoints);
        mNewPoints.clear();
        mPointIndex = 0;

        getParent().requestDisallowInterceptTouchEvent(false);
        return true;
    }

    /**
     * Clamps widths to the range 1..20; for example, 30 becomes 20 and 0.4 becomes 1.
     */
    private float strokeWidth(float val) {
        if (val > 20f)
            val = 20f;
        if (val < 1f)
            val = 1f;
        return val;
    }

    @Override
    public void save() {
        // Requires init to have run first. The width is truncated to an int for storage, so 2.5 is
        // saved as 2.
        mSignatureModel.savePoints(getAllPoints(), getStrokeColor(), (int) getStrokeWidth());
        Bitmap bmpRet = getSignatureBitmap();
        if (bmpRet != null) {
            // The PNG is first written to a timestamped file in the temp folder, then the model
            // copies it over the per-user image.
            String fileName = this.mTempFolderPath + String.valueOf(System.currentTimeMillis()) + ".png";
            File fSignature = new File(fileName);

            try {
                if (!fSignature.exists())
                    fSignature.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try (FileOutputStream out = new FileOutputStream(fSignature)) {
                bmpRet.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!bmpRet.isRecycled())
                bmpRet.recycle();

            mSignatureModel.saveSignatureImage(fileName);
        }
    }


    @Override
    public void init(String tempFolderPath, String userId) {
        this.mTempFolderPath = tempFolderPath;

        mSignatureModel = new SignatureModel(tempFolderPath, userId);
        // A stored width of 0 means nothing was saved, so the defaults stay. Each setter replays
        // the existing strokes.
        if (mSignatureModel.getStrokeWidth() != 0) {
            setStrokeWidth(mSignatureModel.getStrokeWidth());
            setStrokeColor(mSignatureModel.getStrokeColor());
        }

        // Replays the loaded strokes. Before layout, the strokes only collect in mCachedPoints,
        // and they get drawn on the first onDraw.
        initWithPoints(mSignatureModel.getPoints());
    }

    public String getSignatureImageFile() {
        return mSignatureModel.getSignatureImageFile();
    }
}
