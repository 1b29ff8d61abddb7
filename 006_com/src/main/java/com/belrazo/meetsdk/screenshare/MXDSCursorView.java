/*
 * Draws the remote mouse cursor as one ImageView inside a FrameLayout, placed by margins and an
 * explicit layout call. mIsAttached records whether the image view is currently a child, so
 * setCursor and move add it on demand and hide removes it. The cursor position is stored unscaled
 * and multiplied by mScaleFactor each time this view is laid out.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MXDSCursorView extends FrameLayout  
{
    private ImageView mIvCursor;
    private Bitmap mCursorBmp;
    private boolean mIsAttached = false;
    private Point mCursorPoint = new Point();
    private float mScaleFactor = 1.f;
    /**
     * One params object is reused for every update: margins hold the position, width and height
     * the scaled bitmap size.
     */
    FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
	

	public MXDSCursorView(Context context)
	{
		super(context);
		init(context);
	}
	
	protected void init(Context context) 
	{    
		mIvCursor = new ImageView(context);               
		
		mParams.leftMargin = 10;
		mParams.topMargin = 10;
		mIvCursor.setLayoutParams(mParams);	    
		mIsAttached = false;
	}
	
    /**
     * Recycles the previous bitmap before taking the new one, so callers must not keep drawing
     * with the old one; null clears the image. Width and height go back to WRAP_CONTENT until the
     * next move applies the scale.
     */
    public void setCursor(Bitmap bmp){
    	if(mCursorBmp != null && !mCursorBmp.isRecycled()) {
    		mCursorBmp.recycle();
		}
    	mCursorBmp = null;
        
    	mCursorBmp = bmp;
		
	    mParams.height = LayoutParams.WRAP_CONTENT;
	    mParams.width = LayoutParams.WRAP_CONTENT;
	    if(!mIsAttached){
	    	mIvCursor.setLayoutParams(mParams);
	    	addView(mIvCursor);
	    	mIsAttached = true;
	    }

		mIvCursor.setImageBitmap(mCursorBmp); 
		mIvCursor.setLayoutParams(mParams);
	}
    
    /**
     * Example: a 32x32 bitmap at scale 0.5 is laid out as 16x16 with its top-left at (x,y). layout
     * is called directly, so the image moves without waiting for a layout pass.
     */
    public void move(int x, int y){
	    mParams.leftMargin = x;
	    mParams.topMargin = y;
	    
	    if(mCursorBmp != null){
	    	mParams.width = (int)((float)mCursorBmp.getWidth()*mScaleFactor);
	    	mParams.height = (int)((float)mCursorBmp.getHeight()*mScaleFactor);
	    }

	    if(!mIsAttached){
	    	mIvCursor.setLayoutParams(mParams);
	    	addView(mIvCursor);
	    	mIsAttached = true;
	    }
	    
	    mIvCursor.layout(x, y, x+mParams.width, y+mParams.height);   	    
    }
    
    public void setScaleFactor(float scale){
    	 mScaleFactor = scale;
    }
    
    public void setCursorPos(Point p){
    	mCursorPoint.set(p.x, p.y);
    }
    
    public void hide(){
    	if(mIsAttached){
    		removeView(mIvCursor);
    		mIsAttached = false;
    	}
    }
    
    public boolean isAttached(){
    	return mIsAttached;
    }
	
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);   
        
    	// Re-applies the stored point at the current scale, e.g. (200,100) at 0.5 becomes
    	// move(100,50), so a scale change shows on the next layout.
    	int targetX = (int)((float)mCursorPoint.x * mScaleFactor); 
    	int targetY = (int)((float)mCursorPoint.y * mScaleFactor); 
        if(mIsAttached){
            move(targetX, targetY);
        }
    }	
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    }
    
}
