/*
 * Lets the user mark out a rectangle over the view with eight ball handles: four corners and four
 * edge middles. Each ball shares its Point with the handles array, and onDraw reads that array to
 * paint a dimmed background, a lighter rect and the balls. setBounds must be called first: it
 * measures the ball bitmap, sets the allowed area and clears any old rect. The first touch builds
 * a default rect through initRect. Later touches either drag one ball, with its linked corners and
 * middles following, or move the whole rect when no ball is hit. The listener hears each touch
 * start and gets the rect on release.
 */
package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;

/**
 * Rect View component, which provide a convenient way to draw a Web Clip rect.
 */
public class RectDrawView extends View {
    private final static String logTag = RectDrawView.class.getSimpleName();

    /**
     * Color ball id counter
     */
    static int ballIdCounter = -1;

    /**
     * Handles: 0, 2, 4, 6 is coners, 1, 3, 5, 7 is center of each edges.
     */
    Point handles[] = new Point[8];

    // array that holds the balls
    private ArrayList<ColorBall> balls = new ArrayList<ColorBall>();

    // variable to know what ball is being dragged
    private int selectedIndex = 0;
    /**
     * One Paint is reused for every shape; onDraw resets its style and colour before each draw
     * call.
     */
    Paint paint;

    /**
     * Area that a ball's top-left corner may occupy. It is null until setBounds runs, and initRect
     * and ACTION_MOVE dereference it, so setBounds has to come first.
     */
    private Rect bounds;

    /**
     * Size of the ball bitmap, measured in setBounds. It turns a ball's top-left position into its
     * centre when the rect is reported.
     */
    public int ballWidth;
    public int ballHeight;

    // last touch point while moving the whole rect
    private int lastX, lastY;

    private OnRectSelectedListener listener;

    public RectDrawView(Context context) {
        super(context);
        paint = new Paint();
        setFocusable(true);
        @SuppressWarnings("unused")
        Canvas canvas = new Canvas();
        ballIdCounter = 0;

    }

    public RectDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        setFocusable(true);
        @SuppressWarnings("unused")
        Canvas canvas = new Canvas();
        ballIdCounter = 0;
    }

    public RectDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        ballIdCounter = 0;
    }

    /**
     * adjust mid balls on base of circumjacent balls
     */
    private void updateMidBalls() {
        // Each odd slot is placed at the midpoint of its two neighbouring corners, wrapping with
        // (i + 7) % 8 and (i + 1) % 8. For example, i = 7 averages balls 6 and 0. This assumes the
        // eight balls are in initRect's order.
        for (int i = 0; i < balls.size(); i++) {
            if (i % 2 != 1)
                continue;
            // 1,3,5,7...only calculate the center points.
            ColorBall prev = balls.get((i + 7) % 8);
            ColorBall next = balls.get((i + 1) % 8);
            ColorBall mid = balls.get(i);
            mid.setX((prev.getX() + next.getX()) / 2);
            mid.setY((prev.getY() + next.getY()) / 2);
        }
    }

    private void notifySelected() {
        if (listener != null) {
            Rect selectedRect;
            // Ball positions are top-left corners, so half the bitmap size is added to report
            // centres. Ball 0 starts top-left and ball 4 starts bottom-right.
            selectedRect = new Rect(balls.get(0).getX() + ballWidth/2, balls.get(0).getY() + ballHeight/2,
                         balls.get(4).getX() + ballWidth/2, balls.get(4).getY() + ballHeight/2);

            Log.d(logTag, "selected: " + selectedRect);
            listener.onSelected(selectedRect);
        }
    }

    private void notifyStartMove() {
        if (listener != null) {
            listener.onStartMove();
        }
    }

    public void setOnRectSelectedListener(OnRectSelectedListener listener){
        this.listener = listener;
    }

    public void setBounds(Rect bounds) {
        // ball bounds
        Bitmap mBall = BitmapFactory.decodeResource(getResources(), R.drawable.ball);
        ballWidth = mBall.getWidth();
        ballHeight= mBall.getHeight();
        // The area is shifted up and left by half a ball, so a ball whose top-left stays inside it
        // has its centre inside the given rect. For example, with left 0 and a 40 px ball, the
        // ball's x may go down to -20.
        this.bounds = new Rect(bounds.left - ballWidth/2, bounds.top - ballHeight/2, bounds.right - ballWidth/2, bounds.bottom - ballWidth/2);
        // clear old points
        balls.clear();
        // With the handles cleared, onDraw skips drawing and the next ACTION_DOWN calls initRect.
        for (int i = 0; i < handles.length; i++) {
            handles[i] = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // is not initialized, no point to draw it
        if (handles[7] == null)
            return;

        // The whole view is dimmed first; the selection is then drawn lighter on top.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#75000000"));
        paint.setStrokeWidth(0);
        canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(), paint);

        // calculate the range of the rectangle
        int L = handles[0].x;
        int T = handles[0].y;
        int R = handles[0].x;
        int B = handles[0].y;

        // Bounding box of all eight handles, so the drawing still covers them when corners are
        // dragged past each other.
        for (int i = 1; i < handles.length; i++) {
            if (L > handles[i].x) L = handles[i].x;
            if (T > handles[i].y) T = handles[i].y;
            if (R < handles[i].x) R = handles[i].x;
            if (B < handles[i].y) B = handles[i].y;
        }

        // The border and fill are shifted by half the ball width on both axes, so they pass
        // through the ball centres rather than their top-left corners.
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#33FFFFFF"));
        paint.setStrokeWidth(2);

        // draw border of rect
        canvas.drawRect(L + balls.get(0).getWidthOfBall()/2,
                        T + balls.get(0).getWidthOfBall()/2,
                        R + balls.get(4).getWidthOfBall()/2,
                        B + balls.get(4).getWidthOfBall()/2,
                        paint);

        // draw background of rect
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#33FFFFFF"));
        paint.setStrokeWidth(0);
        canvas.drawRect(L + balls.get(0).getWidthOfBall()/2,
                        T + balls.get(0).getWidthOfBall()/2,
                        R + balls.get(4).getWidthOfBall()/2,
                        B + balls.get(4).getWidthOfBall()/2,
                        paint);

        paint.setColor(Color.BLUE);
        paint.setTextSize(18);
        paint.setStrokeWidth(0);

        // draw the balls on the canvas
        for (int i = 0; i < balls.size(); i++) {
            ColorBall ball = balls.get(i);
            // Each bitmap is drawn at its stored top-left position.
            canvas.drawBitmap(ball.getBitmap(), ball.getX(), ball.getY(), paint);
        }
    }

    /**
     * Init view edges
     */
    public void initRect() {
        // Only the right and bottom of bounds are used as the size, and the starting rect spans
        // its middle half. For example, right 400 and bottom 800 give left 100, top 200, right
        // 300, bottom 600, with midpoints 200 and 400.
        int w = bounds.right, h = bounds.bottom;
        int left, top, right, bottom;
        left = w / 4;
        top = h / 4;
        right = w / 4 * 3;
        bottom = h / 4 * 3;

        // Slots go round the rect: 0 top-left, 1 left middle, 2 bottom-left, 3 bottom middle, 4
        // bottom-right, 5 right middle, 6 top-right, 7 top middle. Even slots are corners.
        handles[0] = new Point(); handles[0].x = left; 						handles[0].y = top;
        handles[1] = new Point(); handles[1].x = left; 						handles[1].y = top / 2 + bottom / 2;
        handles[2] = new Point(); handles[2].x = left; 						handles[2].y = bottom;
        handles[3] = new Point(); handles[3].x = left / 2 + right / 2; handles[3].y = bottom;
        handles[4] = new Point(); handles[4].x = right; 						handles[4].y = bottom;
        handles[5] = new Point(); handles[5].x = right; 						handles[5].y = top / 2 + bottom / 2;
        handles[6] = new Point(); handles[6].x = right; 						handles[6].y = top;
        handles[7] = new Point(); handles[7].x = left / 2 + right / 2; handles[7].y = top;
        // declare each ball with the ColorBall class
        ballIdCounter = 0;
        // Each ball keeps the handle Point itself, so moving a ball moves the handle that onDraw
        // reads. Because the counter is reset just above, the ids come out 0 to 7 and match the
        // list positions, which onTouchEvent relies on when it uses getID() as an index.
        for (Point pt : handles) {
            balls.add(new ColorBall(getContext(), R.drawable.ball, pt));
        }
        invalidate();
        // The starting rect is reported right away.
        notifySelected();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // check with action is
        int action = event.getAction();
        // store the xc / yc values when its pressed
        int xc = (int) event.getX();
        int yc = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // notify start move
                notifyStartMove();
                // check are object to be dragged ?
                if(handles[0] != null) {
                    // -1 means no ball was hit, which turns the gesture into a whole-rect drag.
                    // The loop checks from the last ball down and takes the first hit.
                    selectedIndex = -1;
                    // if its inside the balls area
                    // necessary to reverse the loop so that we drag the last ball
                    for (int i = balls.size() - 1; i >= 0; i--) {
                        ColorBall ball = balls.get(i);
                        // collision detected
                        int dx = ball.getX() + ball.getWidthOfBall() / 2;
                        int dy = ball.getY() + ball.getHeightOfBall() / 2;

                        paint.setColor(Color.CYAN);
                        // A hit is a touch within one ball width of the ball's centre. For
                        // example, a 40 px ball centred at (120,120) is hit by a touch at
                        // (140,150), about 36 px away.
                        double distance = Math.sqrt( (dx - xc)*(dx - xc) + (dy - yc) * (dy - yc) );
                        if( distance < ball.getWidthOfBall() ) {
                            selectedIndex = ball.getID();
                            invalidate();
                            break;
                        }
                        invalidate();
                    }
                    // The touch is stored so ACTION_MOVE can compute the drag step.
                    if (selectedIndex == -1) {
                        lastX = xc;
                        lastY = yc;
                    }
                } else {
                    // no object yet, initialize the objects
                    initRect();
                    // A first touch creates the rect and starts a whole-rect drag from this point.
                    selectedIndex = -1;
                    lastX = xc;
                    lastY = yc;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // clamp x y in bounds rect
                if (xc < bounds.left) xc = bounds.left;
                if (xc > bounds.right) xc = bounds.right;
                if (yc < bounds.top) yc = bounds.top;
                if (yc > bounds.bottom) yc = bounds.bottom;

                if(selectedIndex > -1) {
                    // get the selected ball by index and drag its x y
                    // methods of that selected object
                    // move as same as the touched point
                    ColorBall toBeDragged = balls.get(selectedIndex);
                    // The dragged ball's top-left follows the clamped touch point.
                    toBeDragged.setX(xc);
                    toBeDragged.setY(yc);

                    // A corner shares x with one corner and y with another. For 0 these are 2 (10
                    // % 8) and 6, for 2 they are 0 and 4, for 4 they are 6 and 2, and for 6 they
                    // are 4 and 0. The middles are then recomputed.
                    if (selectedIndex % 2 == 0) {
                        Log.d(logTag, "Corner move");
                        // corner move
                        int adx = (10 - selectedIndex) % 8; //auxX = the symmetary ball
                        ColorBall toBeDraggedAux = balls.get(adx); // adjust aux x
                        toBeDraggedAux.setX(xc);

                        int ady = (6 - selectedIndex) % 8;
                        toBeDraggedAux = balls.get(ady);
                        toBeDraggedAux.setY(yc);

                        // Adjust others
                        updateMidBalls();
                    } else {
                        // Slots 1 and 5 are the left and right middles, so their neighbouring
                        // corners take the new x. Slots 3 and 7 are the bottom and top middles, so
                        // their corners take the new y. updateMidBalls then re-centres the dragged
                        // middle itself.
                        Log.d(logTag, "No Corner move");
                        // edge move
                        // adjust midballs
                        // check which side of the rectangle is being moved
                        if (selectedIndex % 4 == 1) { // vertical
                            balls.get((selectedIndex + 7) % 8).setX(xc);
                            balls.get((selectedIndex + 1) % 8).setX(xc);
                        } else { // horizonal
                            balls.get((selectedIndex + 7) % 8).setY(yc);
                            balls.get((selectedIndex + 1) % 8).setY(yc);
                        }
                        updateMidBalls();
                    }

                    paint.setColor(Color.CYAN);
                    invalidate();
                } else {
                    // Whole-rect move: the step since the last event is applied to every ball.
                    int L = bounds.left;
                    int T = bounds.top;
                    int R = bounds.right;
                    int B = bounds.bottom;

                    int nx = xc;
                    int ny = yc;
                    nx = (nx < L) ? L : nx;
                    nx = (nx > R) ? R : nx;
                    ny = (ny < T) ? T : ny;
                    ny = (ny > B) ? B : ny;

                    // move whole rect
                    int dx = nx - lastX;
                    int dy = ny - lastY;
                    // The move is all or nothing: if any ball would leave the area, none move. For
                    // example, a ball at x 10 with L 0 blocks a step of -15. lastX and lastY still
                    // advance, so a blocked step is dropped, not saved up.
                    boolean change = true;
                    lastX = nx;
                    lastY = ny;

                    // check if the selection is out of bounds
                    for (ColorBall ball : balls) {
                        int tempX = ball.getX() + dx;
                        int tempY = ball.getY() + dy;
                        if (tempX < L || tempX > R ||
                            tempY < T || tempY > B) {
                            change = false;
                            break;
                        }
                    }
                    // adjust and move
                    if (change) {
                        for (ColorBall ball : balls) {
                            ball.setX(ball.getX() + dx);
                            ball.setY(ball.getY() + dy);
                        }
                    }
                    invalidate();
                }
                break;

            // Lifting the finger reports the current rect.
            case MotionEvent.ACTION_UP:
                // touch drop - just do things here after dropping
                notifySelected();
                break;
        }
        // redraw the canvas
        invalidate();

        // Consuming every event keeps ACTION_MOVE and ACTION_UP coming to this view after
        // ACTION_DOWN.
        return true;
    }

    /**
     * A draggable handle: a ball bitmap plus the shared handle Point, whose x and y are the
     * bitmap's top-left corner.
     */
    public static class ColorBall {
        Bitmap bitmap;
        Point point;
        int id;

        public ColorBall(Context context, int resourceId, Point point) {
            // Ids come from the static counter, which is shared by all instances.
            this.id = ballIdCounter++;
            this.bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            this.point = point;
        }

        public int getWidthOfBall() {
            return bitmap.getWidth();
        }

        public int getHeightOfBall() {
            return bitmap.getHeight();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getX() {
            return point.x;
        }

        public int getY() {
            return point.y;
        }

        public int getID() {
            return id;
        }

        public void setX(int x) {
            point.x = x;
        }

        public void setY(int y) {
            point.y = y;
        }
    }

    /**
     * onStartMove fires on every ACTION_DOWN. onSelected gets the rect between the centres of
     * balls 0 and 4, after initRect and on each ACTION_UP.
     */
    public interface OnRectSelectedListener {
        void onStartMove();
        void onSelected(Rect selected);
    }
}
