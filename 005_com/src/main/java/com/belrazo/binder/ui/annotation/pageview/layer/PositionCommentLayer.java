/*
 * Draws pin views for comments anchored to page points and lets the user drag them. Positions are
 * in page units; onDisplayMatrixChanged records the page-to-view matrix and the page's on-screen
 * bounds, then rebuilds every pin, and showPositionComments maps each point through that matrix to
 * centre a pin on it. Pins for the user's own comments and the pending new-comment pin move while
 * dragged, stay inside the page bounds, and on release convert the screen displacement back to
 * page units for the drag listener; a plain tap opens the comment through the page control.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionView;
import com.belrazo.binder.ui.annotation.util.GraphicsUtil;
import com.belrazo.util.Log;

import java.util.List;

public class PositionCommentLayer extends FrameLayout implements ILayer, ILayer.MatrixListener, IPositionCommentLayer {
    private static final String TAG = PositionCommentLayer.class.getSimpleName();
    /**
     * Last list passed in; kept even while no matrix is known, so the next matrix change can draw
     * it.
     */
    private List<BinderPositionComment> comments;
    private boolean hidden = false;
    private Matrix matrix;
    private PositionCommentDragListener dragListener;
    private boolean previewMode = false;
    private IPageControl pageControl;
    /**
     * Drag state lives on the layer and is shared by all pins; a touch becomes a drag once a move
     * exceeds 2 px.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    private int dragState = STATE_IDLE;
    /**
     * The page rectangle in view coordinates, recomputed on every matrix change; it bounds
     * dragging, and its height over pageHeight gives the display scale.
     */
    private RectF pageBounds = new RectF();
    private float pageWidth;
    private float pageHeight;
    private Context context;
    /**
     * Touch bookkeeping shared by every pin listener: the down point local to the pin, the last
     * move delta, and the raw screen down point used to measure the whole drag.
     */
    private int downX = 0;
    private int downY = 0;
    private int deltaX = 0;
    private int deltaY =0;
    private float rawDownX = 0;
    private float rawDownY =0;
    /**
     * Pin size, 40 dp in pixels; pins are offset by half of it so their centre sits on the mapped
     * point.
     */
    private int positionViewSize;

    public PositionCommentLayer(@NonNull Context context) {
        super(context);
        this.context = context;
        positionViewSize = GraphicsUtil.dip2px(context,40);
    }

    @Override
    public boolean scaleTo(float focusX, float focusY, float scale, float previous) {
        return false;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        return false;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean rotate(int degrees) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        return false;
    }

    @Override
    public void onScaleEnd() {

    }

    @Override
    public void onScaleBegin() {

    }


    @Override
    public void setPageSize(float width, float height) {
        this.pageWidth = width;
        this.pageHeight = height;
    }

    @Override
    public void onDisplayMatrixChanged(Matrix displayMatrix) {
        matrix = displayMatrix;
        // A 600 by 800 page under scale 1.5 and translation (20, 10) gives bounds (20, 10, 920,
        // 1210). The rebuild is posted to run later and keeps any pending new-comment pin.
        displayMatrix.mapRect(pageBounds, new RectF(0, 0, pageWidth, pageHeight));
        post(new Runnable() {
            @Override
            public void run() {
                showPositionComments(comments, true);
            }
        });
    }

    @Override
    public void showPositionComments(List<BinderPositionComment> positionComments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", positionComments);
        createX = 0;
        createY = 0;
        showPositionComments(positionComments, false);
    }

    /**
     * Page coordinates of the pending new-comment pin; 0 on either axis means none is shown.
     */
    private float createX;
    private float createY;
    public void showPositionComments(List<BinderPositionComment> positionComments,boolean isCreate) {
        comments = positionComments;
        // The list is stored before this check, so without a matrix nothing is drawn yet but
        // nothing is lost.
        if (matrix == null) {
            return;
        }
        removeAllViews();
        if (comments != null) {
            for (final BinderPositionComment comment : comments) {
                int x = comment.getX();
                int y = comment.getY();
                float[] pts = new float[] {x, y};
                // (100, 200) under scale 1.5 and translation (20, 10) becomes (170, 310); with a
                // 120 px pin the margins are (110, 250).
                matrix.mapPoints(pts);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) (pts[0] - positionViewSize/2);
                params.topMargin = (int) (pts[1] - positionViewSize/2);
                params.gravity = Gravity.LEFT | Gravity.TOP;
                final PositionView tack = new PositionView(getContext(), comment.getPagePosition());
                // Own comments get the drag listener, which also opens them on tap; other comments
                // open by click, and in preview mode they get no listener.
                if(comment.getCommenter().isMyself()) {
                    tack.setOnTouchListener(new PositionTouchListener(comment, tack, false));
                } else if (!previewMode) {
                    tack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (pageControl != null) {
                                pageControl.showPositionComment(comment);
                            }
                        }
                    });
                }
                addView(tack, params);
            }
        }

        // The new-comment pin is drawn only when requested and both coordinates are positive, so a
        // point on the page's top or left edge is not shown.
        if(createX>0&&createY>0&&isCreate){
            float[] pts = new float[] {createX, createY};
            matrix.mapPoints(pts);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) (pts[0] - positionViewSize/2);
            params.topMargin = (int) (pts[1] - positionViewSize/2);
            params.gravity = Gravity.LEFT | Gravity.TOP;

            final PositionView tack = new PositionView(getContext(), 0, false);
            tack.setOnTouchListener(new PositionTouchListener(null, tack, true));
            addView(tack, params);
        }
        invalidate();
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public void showCreatePositionComment(float x, float y) {
        Log.i(TAG, "showCreatePositionComment() called with: x = {}, y = {}", x, y);
        // The point is kept until showPositionComments(List) clears it.
        createX = x;
        createY = y;
        showPositionComments(comments,true);
    }

    @Override
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public interface PositionCommentDragListener {
        void onPositionChanged(BinderPositionComment comment, float x, float y);
        void onDragChanged(float x, float y);
    }

    public void setPositionCommentDragListener(PositionCommentDragListener positionCommentDragListener) {
        dragListener = positionCommentDragListener;
    }

    class PositionTouchListener implements View.OnTouchListener{

        private BinderPositionComment comment;
        private View view;
        private boolean isDragMode = false;
        public PositionTouchListener(BinderPositionComment comment, View view,boolean isDragMode){
            this.comment = comment;
            this.view = view;
            this.isDragMode = isDragMode;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Event coordinates are local to the pin. Each move shifts the pin by the delta, so
            // eventX minus downX is the increment since the previous move, not the total drag.
            int eventX = (int) event.getX();
            int eventY = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    dragState = STATE_IDLE;
                    rawDownX = event.getRawX();
                    rawDownY = event.getRawY();
                    downX = eventX;
                    downY = eventY;
                    deltaX = 0;
                    deltaY = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Tests the delta from the previous move, before it is recomputed below, so
                    // dragging is flagged one move after a step of more than 2 px.
                    if(Math.abs(deltaX) > 2 || Math.abs(deltaY) > 2) {
                        if(dragState != STATE_DRAGGING) {
                            dragState = STATE_DRAGGING;
                        }
                    }
                    // Stops the parent from intercepting so the page does not scroll while a pin
                    // moves.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    deltaX = eventX - downX;
                    deltaY = eventY - downY;
                    float newLeft, newRight, newTop, newBottom;
                    newLeft = view.getLeft() + deltaX;
                    newTop = view.getTop() + deltaY;
                    newRight = view.getRight() + deltaX;
                    newBottom = view.getBottom() + deltaY;
                    // Keeps the pin inside pageBounds: with bounds.left at 20, a new left of 15
                    // becomes 20. When the right edge comes within 40 dp of the left bound, the
                    // pin is set at the left bound with width 40 dp plus 10; the right, top and
                    // bottom edges follow the same pattern.
                    if (newLeft <= pageBounds.left) {
                        newLeft = pageBounds.left;
                    }

                    if (newRight-GraphicsUtil.dip2px(context,40) <= pageBounds.left) {
                        newLeft = pageBounds.left;
                        newRight = pageBounds.left + GraphicsUtil.dip2px(context,40) + 10;
                    }

                    if (newRight >= pageBounds.right) {
                        newRight = pageBounds.right;
                    }

                    if (newLeft+GraphicsUtil.dip2px(context,40)>pageBounds.right)
                    {
                        newLeft = pageBounds.right-GraphicsUtil.dip2px(context,40) - 10;
                        newRight = pageBounds.right;
                    }

                    if (newTop <= pageBounds.top) {
                        newTop = pageBounds.top;
                    }

                    if (newBottom-GraphicsUtil.dip2px(context,40) < pageBounds.top) {
                        newTop = pageBounds.top;
                        newBottom = pageBounds.top + GraphicsUtil.dip2px(context,40)+10;
                    }

                    if (newBottom >= pageBounds.bottom) {
                        newBottom = pageBounds.bottom;
                    }

                    if ((newTop+GraphicsUtil.dip2px(context,40)) >= pageBounds.bottom)
                    {
                        newTop = pageBounds.bottom - GraphicsUtil.dip2px(context,40) - 10;
                        newBottom = pageBounds.bottom;
                    }
                    view.layout((int) newLeft, (int) newTop, (int) newRight, (int) newBottom);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    if (dragState == STATE_DRAGGING) {
                        if(isDragMode){
                            // The raw displacement since down is divided by the display scale:
                            // bounds 1200 px tall for an 800-unit page give scale 1.5, so a 30 px
                            // drag moves the point 20 units.
                            createX += (event.getRawX() - rawDownX)/((pageBounds.bottom - pageBounds.top)/pageHeight);
                            createY += (event.getRawY() - rawDownY)/((pageBounds.bottom - pageBounds.top)/pageHeight);
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            if (dragListener != null) {
                                dragListener.onDragChanged(createX,createY);
                            }
                        } else if(comment != null) {

                            int x = comment.getX();
                            int y = comment.getY();
                            float[] pts = new float[] {x, y};
                            matrix.mapPoints(pts);
                            // Range is half a pin in page units, so a 120 px pin at scale 1.5
                            // gives 40.
                            float scale = (pageBounds.bottom - pageBounds.top)/pageHeight;
                            int range = (int) (positionViewSize/2/scale);
                            // the new position is computed from the unmapped page coordinates
                            int newX = (int) (x + (event.getRawX() - rawDownX)/scale);
                            int newY = (int) (y + (event.getRawY() - rawDownY)/scale);

                            // Keeps the whole pin on the page: on a 600-unit page newX runs from
                            // 40 to 555, since anything above 560 becomes 555. Bottom is clamped
                            // before top, so on a page shorter than a pin the top clamp wins.
                            if(newX<=range){
                                newX = range;
                            }
                            if(newX> (pageWidth-range)){
                                newX = (int) (pageWidth-range - 5);
                            }
                            if(newY >= (pageHeight-range)){
                                newY = (int) (pageHeight - range)-5;
                            }
                            if(newY<=range){
                                newY = range;
                            }

                            // The comment object is not changed here; the pin keeps its dragged
                            // layout until the next rebuild.
                            if (dragListener != null) {
                                dragListener.onPositionChanged(comment,newX,newY);
                            }
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!previewMode) {
                            if (pageControl != null) {
                                pageControl.showPositionComment(comment);
                            }
                        }
                    }
                    // Returning true claims every event, so the pin receives the whole gesture.
                    dragState = STATE_IDLE;
                    break;
            }
            return true;
        }
    }


}
