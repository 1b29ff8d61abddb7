/*
 * Shows one icon image inside an absolute layout. The icon is hidden until a position is set,
 * sized to its original size times a scale, and placed at that position. The position is first
 * passed through MovableIconContainer.adjustPosition when the parent is one. Setters store state
 * and request a layout, and onMeasure and onLayout apply it.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.belrazo.binder.util.Size;

public class MovableIconView extends AbsoluteLayout {
	private final String tag = MovableIconView.class.getSimpleName();
	protected ImageView movableView;
	private float scale = 1.0f;
	private Point position = new Point(0,0);
	/**
	 * Kept apart from position so that the parent's adjustment never changes the stored position.
	 */
	private Point adjustedPosition = new Point(0, 0);
	private Size originalIconSize = new Size();
	
	public MovableIconView(Context context) {
		super(context);
		initView();
	}

	private void initView(){
		movableView = new ImageView(super.getContext());
		addView(movableView);
		movableView.setVisibility(GONE);
	}
	
	public Size getOriginalIconSize(){
		return originalIconSize;
	}
	
	/**
	 * Redraws only when a side actually changes; the size is applied at the next measure.
	 */
	public void setOriginalSize(int w, int h) {
		if (null == movableView)
			return;
		boolean bSizeChanged = false;

		if (originalIconSize.width != w) {
			originalIconSize.width = w;
			bSizeChanged = true;
		}

		if (originalIconSize.height != h) {
			originalIconSize.height = h;
			bSizeChanged = true;
		}

		if (bSizeChanged) {
			movableView.postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (null != movableView) {
			// The icon is measured exactly at its original size times scale, ignoring the parent's
			// specs; for example, 48x32 at scale 1.5 becomes 72x48.
			movableView.measure(
					View.MeasureSpec.makeMeasureSpec((int) (originalIconSize.width * scale),
							View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(
							(int) (originalIconSize.height * scale),
							View.MeasureSpec.EXACTLY));
		}
	}
	public void setIconResId(int resId) {
        if (null != movableView) {
            movableView.setImageResource(resId);
            Drawable drawable = movableView.getDrawable();
            if (drawable != null) {
                originalIconSize.width = drawable.getIntrinsicWidth();
                originalIconSize.height = drawable.getIntrinsicHeight();
            }
        }
	}

	public void setScale(float fScale) {
		scale = fScale;
		if (null != movableView) {
			movableView.requestLayout();
		}
	}
	
	/**
	 * Any position makes a hidden icon visible again.
	 */
	public void setPosition(int x, int y){
		position.x = x;
		position.y = y;
		if(null != movableView){
			if(movableView.getVisibility() != VISIBLE)
				movableView.setVisibility(VISIBLE);
			movableView.requestLayout();		
		}
	}
	
	@Override
	public void onLayout (boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
		int w = movableView.getMeasuredWidth();
		int h = movableView.getMeasuredHeight();
		// Copies the raw position each layout pass so adjustments never add up across passes.
		adjustedPosition.set(position.x, position.y);
		adjustPosition(adjustedPosition); // convert position according to its parent
		int x = adjustedPosition.x, y = adjustedPosition.y;
		movableView.layout(x, y, x+w, y+h);
	}
	void adjustPosition(Point position){
		ViewParent parent = super.getParent();
		if(parent instanceof MovableIconContainer)
			((MovableIconContainer)parent).adjustPosition(position);
	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh){
		super.onSizeChanged(w,  h, oldw, oldh);
	}
	
	/**
	 * Returns the live Point, so callers changing it move the icon at the next layout.
	 */
	public Point getPosition(){
		return position;
	}
	
	public void hide(){
		movableView.setVisibility(GONE);
	}
	
	/**
	 * Shows the icon again and relayouts it at its stored position, for example after hide or a
	 * change in the parent's adjustment.
	 */
	public void reapplyPosition() {
		setPosition(position.x, position.y);
	}
	
	public ImageView getMovableView() {
		return movableView;
	}
	

}
