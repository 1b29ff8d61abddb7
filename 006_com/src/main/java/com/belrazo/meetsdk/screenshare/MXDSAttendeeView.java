/*
 * Shows a meeting attendee's view of a shared screen. Monitor views are added, refreshed and
 * removed as the screen share provider reports monitors, and a cursor view is laid over them. Each
 * monitor view is held in three places: mMonitors, the inherited mLayers list, and the child
 * views. Adding or removing one must therefore touch all three. Layout stretches each monitor view
 * over the client area and places the cursor in a rectangle centred by mCurScaleFactor. Until
 * setScaleFactor is called that factor is 0, so scaled cursor positions and the centred rect
 * collapse to the origin.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.dsjava.DSDefines;
import com.belrazo.binder.ui.annotation.pageview.PageViewBase;
import com.belrazo.binder.ui.annotation.pageview.layer.ILayer;

import java.util.ArrayList;
import java.util.List;

public class MXDSAttendeeView extends PageViewBase implements ILayer.MatrixListener {
	private static final String TAG = MXDSAttendeeView.class.getSimpleName();	
	/**
	 * Of these callbacks only onPageSize is called from this class, after a monitor is shared,
	 * with the union size of all monitor rects.
	 */
	public static interface OnViewEventListener       
	{
		void onSingleTouch(int monitorId, Point pt);
		void onDoubleTouch(int monitorId, Point pt);
		void onTouchMoving(int monitorId, Point pt);
		void onPageSize(DSDefines.Size pgSize);
	}
	private OnViewEventListener mEvtListener;
	private boolean mIsMultipleTouch = false; // during OnTouch, if a multiple touch point exists
	
    //Source monitors
    private List<MXDSMonitorView> mMonitors = new ArrayList<MXDSMonitorView>();
    private MXDSCursorView mDsCursor;
	private DSDefines.Size mClientSize = new DSDefines.Size();
	private Rect mTargetMonRect = new Rect();
	private Point mTargetPoint = new Point();	// the target absolute point
	private Rect mClientRect = new Rect();
	/**
	 * Multiplies both the cursor position and the size of the centred rect; stays 0 until
	 * setScaleFactor sets it.
	 */
	private float mCurScaleFactor = 0.f;	
	private DSDefines.Size mMyClientSize = new DSDefines.Size();
	/**
	 * Cached union of the monitor rects, returned by getAllMonitorsRect once no monitor views
	 * remain, so the page size and cursor mapping keep the last known extent after unsharing.
	 */
	private Rect mLastAllMonViewsRect = new Rect();
	
    public void setEventListener(OnViewEventListener evt){
    	mEvtListener = evt;
    }
    public MXDSAttendeeView(Context context)
	{
		super(context);
		showBlankScreen();
	}
	
    /**
     * Walks backwards because removeMonitorView also removes the entry from mMonitors; a forward
     * index would skip the element that shifts into the freed slot.
     */
    public void releaseChildViews(){
		Log.d(TAG, "releaseChildViews");
		if(mMonitors != null){
    	for(int i=mMonitors.size()-1; i>=0; i--){
    		MXDSMonitorView monView = mMonitors.get(i);
    		if(monView != null){
    			removeMonitorView(monView);
    			mLayers.remove(monView);
    		}
    	}
		}
    }
    
	@Override
	public boolean handleTouchEvent(MotionEvent event){
		// we do not allow zoom and drag but just allow the view to handle the swipe & tap gesture
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			mIsMultipleTouch = false;
		}else if(event.getAction() == MotionEvent.ACTION_POINTER_DOWN ||
				event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN){
			mIsMultipleTouch = true;
		}
		// The base class sees the event before gesture detection runs; the false result reports
		// the event as not consumed.
		super.handleTouchEvent(event);
		detectGeneralGesture(event);		
		return false;
	}
		
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		Log.e(TAG, "onSizeChanged w="+w+" h="+h+" oldW=" + oldw +" oldh="+oldh);
		// Zero-size callbacks are ignored so that a collapsed view does not overwrite the last
		// real client size.
		if(w != 0 && h != 0){
		mMyClientSize.cx = w;
		mMyClientSize.cy = h;
		Log.e(TAG, "onSizeChanged mMyClientSize=" + mMyClientSize.toString());
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
		
    /**
     * Only a monitor id not yet present gets a new view, and only while the list is empty, so a
     * second distinct monitor is dropped. A repeated id reuses its view and reinitialises it with
     * the new buffer. The new view is sized to this view and appended as the last child and last
     * layer.
     */
    public void shareMointor(MxScreenShareProvider.Monitor mon, int[] pMonitorBuf){   
    	Log.e(TAG, "shareMointor the monitor id=" + mon.id +" total monitorViews=" + mMonitors.size());
    	MXDSMonitorView monView = hasMonitor(mon.id);
    	if(monView == null){
    		if(mMonitors.size() >= 1)
    			return; // only one monitor view is supported
    		
			Log.w(TAG, "shareMointor doesn't have the monitor id=" + mon.id);	    			
			monView = new MXDSMonitorView(mon, getContext());
			mMonitors.add(monView);
			monView.addMatrixListener(this);
 		    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.getWidth(), this.getHeight());
			monView.setLayoutParams(params);			
			addView(monView);// added into the last position
			
			mLayers.add(monView);// added into the last position on the layers also
    	}
    	// Refreshes the cached union before initView; an existing view still reports the monitor
    	// object it already held.
    	mLastAllMonViewsRect = getAllMonitorsRect();
    	monView.initView(mon, pMonitorBuf);
    	
    	super.requestLayout();
    	// requestLayout only schedules a pass, so children are positioned right away with the
    	// current size.
    	layoutChildViews(0, 0, getWidth(), getHeight());
    	
    	//--notify the size of the page view
    	if(mEvtListener != null){
    		mEvtListener.onPageSize(getAllViewsSize());
    	}
    }

    public void unsharedMonitor(MxScreenShareProvider.Monitor mon){    	
    	Log.e(TAG, "unsharedMonitor the monitor id=" + mon.id + " total Monitor Views=" + mMonitors.size());
    	MXDSMonitorView monView = hasMonitor(mon.id);

    	// Caches the union while the view is still present, so that removing the last monitor
    	// leaves its extent for getAllMonitorsRect.
    	mLastAllMonViewsRect = getAllMonitorsRect();
    	if(monView != null){
    		if(mMonitors.size() == 0)
    		{
    			setVisibility(INVISIBLE);
    		}
    		removeMonitorView(monView);
    		mLayers.remove(monView);
    		
    		// Re-applies the client rect recorded by the last layoutChildViews call.
    		layout(mClientRect.left, mClientRect.top, mClientRect.right, mClientRect.bottom);
    		setVisibility(VISIBLE);
    	}
    }

	/**
	 * Centres the scaled union inside the client area, with coordinates relative to 0,0
	 * (clientRect's origin is not added). Example: a 1920x1080 union at scale 0.5 is 960x540; in a
	 * 1200x800 client it becomes (120,130,1080,670). An axis where the scaled size is not smaller
	 * than the client keeps offset 0.
	 */
	protected Rect getCentralRect(Rect viewsRect, Rect clientRect){
		Rect rcCentral = new Rect();
		
		//--center the scaled views inside the client rect
		int widthViewsScaled = (int)(viewsRect.width() * mCurScaleFactor);
		int heightViewsScaled = (int)(viewsRect.height() * mCurScaleFactor);
		int left = 0;
		int top = 0;
		if(widthViewsScaled < clientRect.width())
			left += (clientRect.width() - widthViewsScaled)/2;
		if(heightViewsScaled < clientRect.height())
			top += (clientRect.height() - heightViewsScaled)/2;
		
		rcCentral.set(left, top, left+widthViewsScaled, top+heightViewsScaled);
		return rcCentral;
	}
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
    		int bottom) {
    	layoutChildViews(left, top, right, bottom);    	
    }
    
    /**
     * Returns early with no width or no monitor extent, leaving the previous layout. right and
     * bottom are stored as the client size, which equals width and height when left and top are 0,
     * as in the call from shareMointor.
     */
    private void layoutChildViews(int left, int top, int right, int bottom){    	
    	Rect viewsRect = getAllMonitorsRect();
    	if(right == 0 || viewsRect.width()==0 || viewsRect.height()==0)
    		return;
    	
    	float scale = mCurScaleFactor;	
    	Rect rcCentral= null;
    	
    	mMyClientSize.cx = right;
        mMyClientSize.cy = bottom;
        
    	mClientRect.set(left, top, right, bottom);
    	rcCentral = getCentralRect(viewsRect, mClientRect);
    	
    	// Every monitor view fills the whole client rect, while the cursor view gets only the
    	// centred, scaled rect.
    	for(MXDSMonitorView monView : mMonitors)    		
    		monView.layout(left, top, right, bottom);
    	
    	if(mDsCursor != null){
    		mDsCursor.setScaleFactor(scale);
    		mDsCursor.layout(rcCentral.left, rcCentral.top, rcCentral.right, rcCentral.bottom);
    	}
    }
    
    public void showBlankScreen(){
    	setBackgroundColor(Color.rgb(88, 95, 97));
    }
	
	/**
	 * Passes the update through to the matching monitor view; an unknown id is logged and dropped.
	 */
	public void updateMonitor(MxScreenShareProvider.Monitor mon, Rect updateRect, int[] scrnBuf) 
    {
		MXDSMonitorView monView = hasMonitor(mon.id);
    	if(monView != null){
    		monView.updateView(updateRect, scrnBuf);
    	}
    	else
    		Log.e(TAG, "updateMonitor can't find monView id=" + mon.id);
    }


	/**
	 * A null mouseInfo hides the cursor, and the cursor view is created lazily on the first real
	 * update. The cursor bitmap is replaced only when the info carries image data. Example of
	 * mapping: with the monitor at left 1920 in a union starting at 0, point (100,50) becomes
	 * (2020,50) and, at scale 0.5, moves to (1010,25).
	 */
	public void updateMouse(MxScreenShareProvider.MouseInfo mouseInfo) 
    {
		if(mouseInfo == null){
			if(mDsCursor != null){
				mDsCursor.hide();
			}
			return;
		}
		
        if(mDsCursor == null){
        	mDsCursor = new MXDSCursorView(getContext());
        	mDsCursor.setScaleFactor(mCurScaleFactor);
        	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        			FrameLayout.LayoutParams.WRAP_CONTENT, 
        			FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 0;
            params.topMargin = 0;
        	mDsCursor.setLayoutParams(params);
        	addView(mDsCursor);
        }
        
        // hide detaches the image view and setCursor attaches it again. A size outside the array's
        // bounds decodes nothing, and setCursor(null) then clears the image.
        if(mouseInfo.cursor.nDataSize > 0 || mouseInfo.cursor.arrDataBits != null ){
        	if(mDsCursor != null){
        		mDsCursor.hide();
        		
                Bitmap bmpCursor = null;
                if(mouseInfo.cursor.arrDataBits != null && mouseInfo.cursor.nDataSize >= 0
                		&& mouseInfo.cursor.nDataSize <= mouseInfo.cursor.arrDataBits.length){
                	bmpCursor = BitmapFactory.decodeByteArray(mouseInfo.cursor.arrDataBits, 0, mouseInfo.cursor.nDataSize);
                }
                mDsCursor.setCursor(bmpCursor);
        	}
        }
                
        //--for moving mouse, we should store the pos to do the reverting, and draw it
        Point p = mouseInfo.mousePos;           
        p = pointToAttendeeViewByMonitorId(p, mouseInfo.monitorId);
        // Stored unscaled so the cursor view can rescale it on later layouts. p is a new Point, so
        // scaling it below leaves mouseInfo.mousePos unchanged.
        mDsCursor.setCursorPos(p);
        
        p.x = (int)(((float)p.x) * mCurScaleFactor);
        p.y = (int)(((float)p.y) * mCurScaleFactor); 
        mDsCursor.move(p.x, p.y);
    }
	
	/**
	 * Converts a monitor-relative point into union coordinates by adding the monitor's offset from
	 * the union's top-left. An unknown id yields an empty rect at the origin, so only the union's
	 * offset is subtracted.
	 */
	private Point pointToAttendeeViewByMonitorId(Point p, int monId) {
		Point np = new Point();
		Rect rcMon = getMonitorRectById(monId);
		Rect rcAll = getAllMonitorsRect();
		int left = rcMon.left - rcAll.left;
		int top = rcMon.top - rcAll.top;
		np.x = p.x + left;
		np.y = p.y + top;
		return np;
	}
	

	/**
	 * Linear scan returning the first view with the id, or null.
	 */
	private MXDSMonitorView hasMonitor(int monitorId){
		for(int i=0; i<mMonitors.size(); i++){
			if(mMonitors.get(i).getMonitorId() == monitorId)
				return mMonitors.get(i);
		}
		return null;
	}
	
	/**
	 * Releases the view's buffers before detaching it, and removes only the first child that is
	 * this exact instance.
	 */
	private void removeMonitorView(MXDSMonitorView monView){
		monView.release();
		mMonitors.remove(monView);
		for(int i=0; i<getChildCount(); i++){
			View v = getChildAt(i);
			if(v == monView){
				removeViewAt(i);
				break;
			}
		}		
	}
	
	public DSDefines.Size getAllViewsSize(){
		Rect viewsRect = getAllMonitorsRect();
		return new DSDefines.Size(viewsRect.width(), viewsRect.height());
	}
	
	/**
	 * Copies the first rect so that union does not modify a monitor's own rcMonitor. Every call
	 * with monitors present also refreshes the cache.
	 */
	public Rect getAllMonitorsRect()
	{
		if(mMonitors.size() == 0)
			return mLastAllMonViewsRect;
		
		Rect rect = new Rect(mMonitors.get(0).getMonitorRect());
		for(int i=1; i<mMonitors.size(); i++){
			rect.union(mMonitors.get(i).getMonitorRect());
		}
		mLastAllMonViewsRect = rect;
		return rect; 
	}
	
	/**
	 * Returns a copy, or an empty rect at the origin when no view has the id.
	 */
	private Rect getMonitorRectById(int monId) {
		Rect rcMon = new Rect();
		for(int i=0;i<mMonitors.size();i++){
			if(mMonitors.get(i).getMonitorId() == monId){
				rcMon = new Rect(mMonitors.get(i).getMonitorRect());
				break;
			}
		}
		return rcMon;
	}
	public float getScale(){
		return mCurScaleFactor;
	}
	
	/**
	 * Does not trigger layout; the new factor shows on the next layout or mouse update.
	 */
	public void setScaleFactor(float factor){
		Log.e(TAG, "setScaleFactor factor=" + factor);
		mCurScaleFactor = factor;
		if(mDsCursor != null)
			mDsCursor.setScaleFactor(factor);
	}
	
	@Override
	public void onDisplayMatrixChanged(Matrix displayMatrix) {
		if(mDsCursor != null){
		}
	}

}
