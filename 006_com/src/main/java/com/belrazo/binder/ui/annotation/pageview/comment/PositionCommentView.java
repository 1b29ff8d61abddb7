/*
 * Shows a page's position comments as badge views placed over the page, and lets the user drag
 * them and drop a new one. The host sets the page size and then sends display matrix changes. Each
 * matrix change stores the matrix, maps the page rectangle to on-screen bounds and re-renders on
 * the next pass of the UI loop. Rendering does nothing until a matrix has arrived. Badge touch
 * listeners share the outer view's drag fields, clamp dragged badges to the page bounds, and on
 * release convert the screen drag distance back into page units.
 */
package com.belrazo.binder.ui.annotation.pageview.comment;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionBadge;
import com.belrazo.util.Log;

import java.util.List;

/**
 * A layer that shows the position comments on a page of a binder.
 */
public class PositionCommentView extends FrameLayout implements Layer, Layer.OnMatrixChangedListener {
    private static final String TAG = PositionCommentView.class.getSimpleName();
    private Context context;
    private PageControl pageControl;
    /**
     * Forty dp in pixels. Half of it is subtracted from a badge's margins so the badge is centred
     * on its point.
     */
    private int iconSize;
    private float pageWidth = 0;
    private float pageHeight = 0;
    /**
     * Page coordinates of a comment being created. A badge is drawn for it only when both values
     * are positive, so zero means there is none.
     */
    private float pendingX;
    private float pendingY;
    private boolean selected = false;
    private Matrix displayMatrix;
    /**
     * Set to 1 once a move passes the 2-pixel threshold, and back to 0 on down or after a drag is
     * released. It lives on the outer view, so all badge listeners share it.
     */
    private int dragState = 0;
    private int touchDownX = 0;
    private int touchDownY = 0;
    /**
     * Offset of the latest move from the grab point, in badge-local pixels. It is kept between
     * events, so each move event tests the offset stored by the move before it.
     */
    private int deltaX = 0;
    private int deltaY = 0;
    /**
     * The page rectangle in this view's coordinates. It clamps dragged badges, and its height
     * divided by pageHeight gives screen pixels per page unit.
     */
    private RectF pageBounds = new RectF();
    /**
     * Screen coordinates at ACTION_DOWN. Release compares against them to measure the whole drag,
     * whatever the badge's layout did in between.
     */
    private float rawDownX = 0;
    private float rawDownY = 0;
    private List<BinderPositionComment> comments;

    public PositionCommentView(@NonNull Context context) {
        super(context);
        this.context = context;
        this.iconSize = ToolFactory.dpToPx(context, 40f);
    }

    @Override
    public final void setPageSize(float width, float height) {
        // Must be set before onMatrixChanged, because the page bounds are mapped from these sizes.
        pageWidth = width;
        pageHeight = height;
    }

    @Override
    public final boolean onRotate(int degreesDelta) {
        // Rotate, scale, scroll, long press and double tap all return false and are not consumed
        // here. Touch down and touch up do nothing.
        return false;
    }

    @Override
    public final boolean onScale(float scale, float focusX, float focusY, float scaleFactor) {
        return false;
    }

    @Override
    public final boolean onScroll(float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final boolean onLongPress(float x, float y) {
        return false;
    }

    @Override
    public final boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public final void onTouchDown() {

    }

    @Override
    public final void onTouchUp() {

    }


    @Override
    public final void onMatrixChanged(Matrix srcDisplayMatrix) {
        // The matrix is kept by reference. For example, a 600x800 page under a scale of 2 plus a
        // translation of (10,20) gives bounds of (10,20,1210,1620).
        this.displayMatrix = srcDisplayMatrix;
        this.displayMatrix.mapRect(pageBounds, new RectF(0, 0, this.pageWidth, this.pageHeight));
        // Rendering is posted rather than run inline. showNew is true, so a pending new badge is
        // redrawn at the new zoom.
        this.post(new Runnable() {
            @Override
            public void run() {
                renderComments(comments, true);
            }
        });
    }

    public final void showPositionComments(List<BinderPositionComment> comments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", comments);

        // A fresh list drops any pending new comment. Passing false also skips the pending badge
        // for this render.
        pendingX = 0;
        pendingY = 0;
        renderComments(comments, false);
    }

    public final void renderComments(List<BinderPositionComment> comments, boolean showNew) {
        // The list is stored before the matrix check, so a render triggered later by
        // onMatrixChanged can still use it.
        this.comments = comments;

        if (displayMatrix == null) return;
        // Every render rebuilds all badges from the stored page positions, which discards any
        // position set earlier by a drag's layout call.
        removeAllViews();
        if (this.comments != null) {

            for (BinderPositionComment comment : this.comments) {
                int x = comment.getPositionX();
                int y = comment.getPositionY();
                float[] points = new float[2];
                points[0] = x;
                points[1] = y;
                // Maps the page point to view coordinates in place.
                displayMatrix.mapPoints(points);

                LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // For example, with iconSize 120 and a mapped point of (300,400), the margins are
                // 240 and 340, which centres the badge on the point.
                params.leftMargin = (int) (points[0] - iconSize / 2);
                params.topMargin = (int) (points[1] - iconSize / 2);
                params.gravity = Gravity.TOP | Gravity.LEFT;

                PositionBadge badgeView = new PositionBadge(getContext(), comment.getIndex());

                // The current user's own comments get a drag listener. Other comments only get a
                // click listener.
                if (comment.getCreator().isMyself() == true) {
                    badgeView.setOnTouchListener(new PositionTouchListener(comment, badgeView, false));
                } else {
                    badgeView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(pageControl != null) {
                                PageControl control = pageControl;
                            }
                        }
                    });
                }

                addView(badgeView, params);
            }
        }

        // The pending badge needs both coordinates above zero. A point on the page's top or left
        // edge is therefore not drawn.
        if (pendingX > 0 && pendingY > 0 && showNew) {
            //draw new comment
            float[] points = new float[2];
            points[0] = pendingX;
            points[1] = pendingY;
            displayMatrix.mapPoints(points);
            LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) (points[0] - iconSize / 2);
            params.topMargin = (int) (points[1] - iconSize / 2);
            params.gravity = Gravity.TOP | Gravity.LEFT;

            PositionBadge badgeView = new PositionBadge(getContext(), 0, false);
            // A null comment with isNew true makes release move pendingX and pendingY instead of
            // an existing comment.
            badgeView.setOnTouchListener(new PositionTouchListener(null, badgeView, true));
            addView(badgeView, params);
        }

        invalidate();
    }

    public final void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    public final void showCreatePositionComment(float x, float y) {
        Log.i(TAG, "showCreatePositionComment() called with: x = {}, y = {}", x, y);
        pendingX = x;
        pendingY = y;

        renderComments(comments, true);
    }

    /**
     * Attached to one badge. It returns true for every event, so the badge consumes the whole
     * gesture.
     */
    final class PositionTouchListener implements OnTouchListener {
        private BinderPositionComment comment;
        private View view;
        private boolean isNew = false;

        public PositionTouchListener(BinderPositionComment comment, View view, boolean isNew) {
            this.comment = comment;
            this.view = view;
            this.isNew = isNew;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float left;
            float top;
            // Coordinates relative to the badge. Because the badge moves under the finger, x minus
            // touchDownX is how far the finger has slid from its grab point since the last layout.
            int x = (int) event.getX();
            int y = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragState = 0;
                    rawDownX = event.getRawX();
                    rawDownY = event.getRawY();
                    touchDownX = x;
                    touchDownY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // the deltas checked here are the ones stored by the previous move event
                    if (Math.abs(deltaX) > 2 || Math.abs(deltaY) > 2) {
                        // A move larger than 2 pixels marks the gesture as a drag, so release
                        // treats it as a move and not a click.
                        if (dragState != 1) {
                            dragState = 1;
                        }
                    }
                    // Stops the parent from intercepting further events while the badge is moved.
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    deltaX = x - touchDownX;
                    deltaY = y - touchDownY;

                    // Shifts the badge's current box by the grab offset, then clamps it to the
                    // page bounds.
                    left = view.getLeft() + deltaX;
                    top = view.getTop() + deltaY;
                    float right = view.getRight() + deltaX;
                    float bottom = view.getBottom() + deltaY;
                    if (left <= pageBounds.left) {
                        left = pageBounds.left;
                    }
                    // If the badge would fall off the left edge, it is pinned to that edge at 40
                    // dp plus 10 px wide. For example, with bounds.left 10, a 40 dp width of 120
                    // and a right edge of 100, the box becomes 10 to 140.
                    if (right - ToolFactory.dpToPx(context, 40f) <= pageBounds.left) {
                        left = pageBounds.left;
                        right = pageBounds.left + ToolFactory.dpToPx(context, 40f) + 10f;
                    }
                    if (right >= pageBounds.right) {
                        right = pageBounds.right;
                    }
                    // Mirrors the left-edge rule at the right edge, keeping a box of the same
                    // width inside the page.
                    if (left + ToolFactory.dpToPx(context, 40f) > pageBounds.right) {
                        left = pageBounds.right - ToolFactory.dpToPx(context, 40f) - 10f;
                        right = pageBounds.right;
                    }
                    if (top <= pageBounds.top) {
                        top = pageBounds.top;
                    }
                    // The same pinning rules applied to the top and bottom edges.
                    if (bottom - ToolFactory.dpToPx(context, 40f) < pageBounds.top) {
                        top = pageBounds.top;
                        bottom = pageBounds.top + ToolFactory.dpToPx(context, 40f) + 10f;
                    }
                    if (bottom >= pageBounds.bottom) {
                        bottom = pageBounds.bottom;
                    }
                    if (top + ToolFactory.dpToPx(context, 40f) >= pageBounds.bottom) {
                        top = pageBounds.bottom - ToolFactory.dpToPx(context, 40f) - 10f;
                        bottom = pageBounds.bottom;
                    }

                    // Moves the badge directly without changing its LayoutParams.
                    view.layout((int) left, (int) top, (int) right, (int) bottom);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    BinderPositionComment handleComment = null;
                    if (dragState == 1) {
                        if (isNew) {
                            // Screen distance divided by pixels per page unit gives page units.
                            // For example, with bounds 1600 high, pageHeight 800 and a 60-pixel
                            // drag, pendingX grows by 30. Both axes use the vertical scale.
                            pendingX += (event.getRawX() - rawDownX) / ((pageBounds.bottom - pageBounds.top) / pageHeight);
                            pendingY += (event.getRawY() - rawDownY) / ((pageBounds.bottom - pageBounds.top) / pageHeight);
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            if (null != handleComment) {
                                float newX = pendingX;
                                float newY = pendingY;
                            }

                        } else if (comment != null) {

                            int lx = comment.getPositionX();
                            int ly = comment.getPositionY();

                            float[] oldPoints = new float[2];
                            oldPoints[0] = lx;
                            oldPoints[1] = ly;
                            displayMatrix.mapPoints(oldPoints);

                            // Screen pixels per page unit, taken from the bounds height.
                            float pagePixelSize = (pageBounds.bottom - pageBounds.top) / pageHeight;

                            // Half the icon size in page units. For example, 120/2 pixels at a
                            // scale of 2 is 30.
                            int w = (int) (iconSize / 2 / pagePixelSize);
                            // New page position equals the old one plus the drag in page units.
                            // For example, lx 100 with a 50-pixel drag at a scale of 2 gives 125.
                            int newX = (int) (lx + (event.getRawX() - rawDownX) / pagePixelSize);
                            int newY = (int) (ly + (event.getRawY() - rawDownY) / pagePixelSize);

                            // Keeps the new x at least half an icon in from the left page edge.
                            newX = newX > w ? newX : w;
                            if (newX > pageWidth - w) {
                                float maxX = pageWidth;
                            }
                            if (newY >= pageHeight - w) {
                                float maxY = pageHeight;
                            }

                            if (null != handleComment) {
                            }
                        }
                        // Resets after a drag so the next gesture starts as a click.
                        dragState = 0;

                    } else if (!false) {
                        //click
                        if (pageControl != null) {
                            PageControl control = pageControl;
                        }
                    }
                    break;
            }
            return true;
        }
    }
}
