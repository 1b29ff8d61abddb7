/*
 * Shows a single icon image at a stored position inside an absolute layout, hidden until a
 * position is first set. The icon's size comes from the drawable's intrinsic size or from
 * setOriginalIconSize, multiplied by the scale during measuring. Each layout pass copies the
 * stored position into a scratch point, lets a ParentAdjustable parent rewrite it, and places the
 * icon there, so the parent never alters the stored position itself.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.belrazo.binder.util.Dimens;

public class MovableIconView extends AbsoluteLayout {
    private final String tag = MovableIconView.class.getSimpleName();
    protected ImageView movableView;
    /**
     * Factor applied to the original icon size in onMeasure; 1.0 draws the icon at its unscaled
     * size.
     */
    private float scale = 1.0F;
    private Point position = new Point(0, 0);
    /**
     * Scratch point reused on each layout, so the parent's adjustment never changes position.
     */
    private Point layoutPoint = new Point(0, 0);
    private Dimens originalIconSize = new Dimens();

    public MovableIconView(Context context) {
        super(context);
        this.initView();
    }

    private void initView() {
        this.movableView = new ImageView(super.getContext());
        this.addView(this.movableView);
        this.movableView.setVisibility(View.GONE);
    }

    public Dimens getOriginalIconSize() {
        return this.originalIconSize;
    }

    /**
     * Only requests a redraw; the new size reaches the icon when a later layout pass measures it.
     */
    public void setOriginalIconSize(int width, int height) {
        if (this.movableView != null) {
            boolean needInvalidate = false;
            if (this.originalIconSize.width != (float)width) {
                this.originalIconSize.width = (float)width;
                needInvalidate = true;
            }

            if (this.originalIconSize.height != (float)height) {
                this.originalIconSize.height = (float)height;
                needInvalidate = true;
            }

            if (needInvalidate) {
                this.movableView.postInvalidate();
            }
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.movableView != null) {
            // The icon is always measured at exactly
            // original size times scale. For example, 48 x 48 at scale 1.5 measures 72 x 72.
            int widthSpec = MeasureSpec.makeMeasureSpec((int)(this.originalIconSize.width * this.scale), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec((int)(this.originalIconSize.height * this.scale), MeasureSpec.EXACTLY);
            this.movableView.measure(widthSpec, heightSpec);
        }

    }

    /**
     * Takes the new drawable's intrinsic size as the unscaled icon size; if the view ends up with
     * no drawable, the previous size is kept.
     */
    public void setIconResId(int resId) {
        if (this.movableView != null) {
            this.movableView.setImageResource(resId);
            Drawable drawable = null;
            if ((drawable = this.movableView.getDrawable()) != null) {
                this.originalIconSize.width = (float)drawable.getIntrinsicWidth();
                this.originalIconSize.height = (float)drawable.getIntrinsicHeight();
            }
        }

    }

    /**
     * requestLayout makes onMeasure apply the new factor on the next pass.
     */
    public void setScale(float scale) {
        this.scale = scale;
        if (this.movableView != null) {
            this.movableView.requestLayout();
        }

    }

    /**
     * Also makes a hidden icon visible; the move itself happens in onLayout.
     */
    public void setPosition(int x, int y) {
        this.position.x = x;
        this.position.y = y;
        if (this.movableView != null) {
            if (this.movableView.getVisibility() != View.VISIBLE) {
                this.movableView.setVisibility(View.VISIBLE);
            }

            this.movableView.requestLayout();
        }

    }

    /**
     * super.onLayout first places the icon from its AbsoluteLayout params, and the explicit layout
     * call after it overrides that with the adjusted position.
     */
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = this.movableView.getMeasuredWidth();
        int height = this.movableView.getMeasuredHeight();
        this.layoutPoint.set(this.position.x, this.position.y);
        this.adjustForParent(this.layoutPoint);
        int x = this.layoutPoint.x;
        int y = this.layoutPoint.y;
        this.movableView.layout(x, y, x + width, y + height);
    }

    void adjustForParent(Point point) {
        ViewParent parent = super.getParent();
        if (parent instanceof ParentAdjustable) {
            ((ParentAdjustable)parent).adjustForParent(point);
        }

    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Returns the stored Point itself, so changing it moves the icon at the next layout.
     */
    public Point getPosition() {
        return this.position;
    }

    public void hide() {
        this.movableView.setVisibility(View.GONE);
    }

    /**
     * Re-applies the stored position, which also shows the icon again after hide.
     */
    public void reposition() {
        this.setPosition(this.position.x, this.position.y);
    }

    public ImageView getMovableView() {
        return this.movableView;
    }
}
