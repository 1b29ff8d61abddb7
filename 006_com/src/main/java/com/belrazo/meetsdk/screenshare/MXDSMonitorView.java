/*
 * Renders one shared monitor as a background layer. initView records the monitor and the caller's
 * pixel buffer, then initBitmap fetches the provider's monitor bitmap, wraps it in a Canvas and
 * copies pixels from the buffer onto it. updateView repeats the copy into the same bitmap, or
 * retries initBitmap while no canvas exists yet. Copies go through the full-size path or, when
 * mIsOOM is set, a half-resolution path via mQuaterBuf. Each path checks with fitsInBuffer that
 * the region lies inside its array before drawing.
 */
package com.belrazo.meetsdk.screenshare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.isdk.util.Log;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.share.Size;

public class MXDSMonitorView extends BackgroundLayer{
	private static final String TAG = MXDSMonitorView.class.getSimpleName();	
	
	private MxScreenShareProvider.Monitor mMonitor;
    private Size mPageSize = new Size(0,0);
    private Bitmap mMonitorBmp; //the bitmap provided by the screen share provider
    private Canvas mMyCanvas;
	private int[] mScreenBuf;
    private int[] mQuaterBuf;
    private boolean mIsOOM;
	
    /**
     * Yields -1 when no monitor is held, for example after release.
     */
    public int getMonitorId()
    {
    	int nMonitorId = -1;
    	if(mMonitor != null){
    		nMonitorId = mMonitor.id;
    	}
    	return nMonitorId;
    }
    
    /**
     * Returns the monitor's own rect object, not a copy, so callers that modify it must copy
     * first, as getAllMonitorsRect does.
     */
    public Rect getMonitorRect()
    {
    	Rect rcMon = null;
    	if(mMonitor != null){
    		rcMon = mMonitor.rcMonitor;
    	}else
    		rcMon = new Rect(0,0,0,0);
    	return rcMon;
    }
	
    @SuppressLint("NewApi")
	public Matrix getImageMatrix() {
    	return getMatrix();
    }	
    
	public MXDSMonitorView(MxScreenShareProvider.Monitor mon, Context context)
	{
		super(context);		
		mMonitor = mon;
	}
	
	
	public MXDSMonitorView(Context context){
		super(context);
	}
	

	
	public void release(){
		Log.d(TAG, "release");
		mScreenBuf = null;
		
		releaseBitmap();
		
		mMonitorBmp = null;
		mMonitor = null;
		mMyCanvas = null;
		mQuaterBuf = null;
	}

	private void releaseBitmap(){
    	Log.d(TAG, "releaseBitmap");
	}

	/**
	 * The page size comes from the monitor rect. The buffer is kept by reference and reused by
	 * every later updateView.
	 */
	public void initView(MxScreenShareProvider.Monitor mon, int[] pScrnBuf){
		Log.d(TAG, "initView");
		mMonitor = mon;
		mPageSize = new Size(mon.rcMonitor.width(), mon.rcMonitor.height());
		
		mScreenBuf = pScrnBuf;
		initBitmap();
	}
	
	private void initBitmap(){
		// A zero-sized monitor skips all setup and leaves mMyCanvas null, so each updateView
		// retries initBitmap.
		if(mPageSize.width > 0 && mPageSize.height > 0) {
			if(MxSessionManager.getInstance().getSessionProvider() != null) {
				MxScreenShareProvider ssProvider = MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
				mMonitorBmp = ssProvider.getMonitorBitmap();
			}
			//--no usable monitor bitmap yet
			if(mMonitorBmp == null || mMonitorBmp.isRecycled()) {
				Log.d(TAG, "initBitmap ScreenShare Monitor Bitmap is NULL");
				mMonitorBmp = null;
				return;
			}
			
			if(mMyCanvas != null){
				mMyCanvas = null;
				System.gc();
			}
			mMyCanvas = new Canvas(mMonitorBmp);
			
			drawOnCanvas(mMyCanvas, mMonitor.rcMonitor);
			
			setImageBitmapResetBase(mMonitorBmp, true, 0);
			
			setBackgroundColor(0xff333333);
		}
	}

	 /**
	  * Redraws the whole monitor rect from the buffer kept by initView, then schedules a redraw
	  * with invalidate.
	  */
	 public void updateView(Rect rcUpdated, int[] pScrnBuf){
		Log.d(TAG, "updateView rcUpdated=" + rcUpdated.toString());
		
		if(mMyCanvas != null){
			drawOnCanvas(mMyCanvas, mMonitor.rcMonitor);
			
			invalidate();
		}
		else{			
			initBitmap();
		}
	}
	

	 @Override
	protected void onDraw(Canvas canvas){
		// Keeps the base class from drawing a missing or recycled bitmap.
		if(mMonitorBmp == null || mMonitorBmp.isRecycled())
		 return;
		 
		super.onDraw(canvas);
	 }
	
	private void drawOnCanvas(Canvas canvas, Rect rcUpdated){
		if(mIsOOM){
			drawQuaterOnCanvas(canvas, rcUpdated);
		} else {
			drawFullSizeOnCanvas(canvas, rcUpdated);
		}		
	}
	
	private void drawFullSizeOnCanvas(Canvas canvas, Rect rcUpdated){
		if(mMonitorBmp.isRecycled()) return;
		canvas.save();
		// the whole src image;		
     	int[] pixels = mScreenBuf;
		// Each buffer row is one monitor width of ints.
		int stride = mMonitor.rcMonitor.width();
		    	 
		// With rcUpdated equal to the monitor rect, e.g. (1920,0,3840,1080), this gives
		// (0,0,1920,1080) and offset 0, copying the full monitor from the start of the buffer.
		Rect rcCentral = calcCentralRect(rcUpdated);			
   	 	
	 	int w = rcCentral.width();
	 	int h = rcCentral.height();
	 	
	 	int x = rcCentral.left;
	 	int y = rcCentral.top;
	 	
   	 	int offset = 0;
   	 	offset = y*w + x;
   	 	if(!fitsInBuffer(pixels, offset, stride, w, h)){
   	 		Log.d(TAG, "drawFullSizeOnCanvas region exceeds screen buffer");
   	 		// Restores before returning so the save above stays balanced.
   	 		canvas.restore();
   	 		return;
   	 	}
   	 	canvas.drawBitmap(pixels,
   	   		  			  offset,
   	   		  			  stride,
   	   		  			  x,
   	   		  			  y,
   	   		  			  w,
   	   		  			  h,
   	   		  			  false, 
   	   		  			  null);
		canvas.restore();
	}
	
	private void drawQuaterOnCanvas(Canvas canvas, Rect rcUpdated){
		if(mQuaterBuf == null)  return;
		
		canvas.save();
		
		smallerImage(rcUpdated);
		
		int[] pixels = mQuaterBuf;
		// The quarter buffer holds rows of half the monitor width, and the region is halved on
		// both axes.
		int stride = mMonitor.rcMonitor.width()/2;
   	 	
		Rect rcCentral = calcCentralRect(rcUpdated); 
	 	int w = rcCentral.width()/2;
	 	int h = rcCentral.height()/2;
	 	int x = rcCentral.left;
   	 	int y = rcCentral.top;
   	 	int offset = 0;
   	 	offset = y*w/2 + x;
   	 	if(!fitsInBuffer(pixels, offset, stride, w, h)){
   	 		Log.d(TAG, "drawQuaterOnCanvas region exceeds quarter buffer");
   	 		canvas.restore();
   	 		return;
   	 	}
   	 	canvas.drawBitmap(pixels,
   	   		  			  offset,
   	   		  			  stride,
   	   		  			  x,
   	   		  			  y,
   	   		  			  w,
   	   		  			  h,
   	   		  			  false,
   	   		  			  null);
		canvas.restore();
	}
	
	/**
	 * Checks that the last row ends inside the array: offset + (h-1)*stride + w, computed in long
	 * so large sizes cannot overflow int. Example: offset 0, stride 1920, 1920x1080 ends at
	 * 2,073,600, exactly a 1920*1080 buffer. stride below w is rejected, and empty regions pass.
	 */
	private static boolean fitsInBuffer(int[] buf, int offset, int stride, int w, int h){
		if(buf == null || w < 0 || h < 0 || offset < 0 || stride < w)
			return false;
		if(w == 0 || h == 0)
			return true;
		long end = (long)offset + (long)(h - 1) * stride + w;
		return end <= buf.length;
	}

	//Downsamples the screen buffer into the quarter buffer, taking one pixel of each 2x2 block
	private void smallerImage(Rect rcUpdated){	
		if(mScreenBuf == null || mQuaterBuf == null) return;
		Rect rcCentral = calcCentralRect(rcUpdated);
		int width = rcCentral.width();
        int height = rcCentral.height();
        
        int indexOfHalf = 0;
        int[] val = new int[1];
        for (int i = 0; i < height; i+=2)  
        {  
             // Steps two columns in every second row, reading the element at idx+1 and writing
             // outputs sequentially. Each break leaves only the current row; the next even row is
             // tried again.
             for (int j = 0; j < width; j+=2)  
             {
                    long idx = (long)i*width+j;
                    if(idx < 0 || idx+1 >= mScreenBuf.length){
                    	Log.d(TAG, "i="+i+"j=" + j + " idx="+idx);
                    	break;
                    }
                    long val1 = mScreenBuf[(int)idx];                    
                    long val2 = mScreenBuf[(int)idx+1];

	             	if(indexOfHalf < mScreenBuf.length/4 && indexOfHalf < mQuaterBuf.length){
	             		mQuaterBuf[indexOfHalf] = (int)val2;
	             	}else{
	             		Log.d(TAG, "i="+i+"j=" + j + " indexOfHalf="+indexOfHalf);
	             		break;
	             	}
	             	indexOfHalf++;
             }   
        }           
	}	

	/**
	 * Moves the update rect into monitor-local coordinates but sizes it to the whole monitor,
	 * whatever the update rect's own size.
	 */
	private Rect calcCentralRect(Rect rcUpdated){
		Rect rcMonitor = mMonitor.rcMonitor;
		Rect rcCentral = new Rect(rcUpdated);
		rcCentral.left -= rcMonitor.left;
		rcCentral.top -= rcMonitor.top;
		rcCentral.right = rcCentral.left +rcMonitor.width();
		rcCentral.bottom = rcCentral.top +rcMonitor.height();
		return rcCentral;
	}
	

    /**
     * Scales by the smaller of the two fit ratios. Example: a 1000x500 canvas and a 1920x1080 page
     * give scaleX 0.521 and scaleY 0.463, so the canvas translates by (0.521-0.463)*1920, about
     * 111, on x and scales by 0.463.
     */
    void PrepareCanvas(Canvas canvas)
    {
		float canvasHeight = canvas.getHeight();
		float canvasWidth = canvas.getWidth();
		float scaleX = (canvasWidth)/mPageSize.width;
		float scaleY = (canvasHeight)/mPageSize.height;
		
		if(scaleX > scaleY)
		{
			float dx = (scaleX -scaleY)*mPageSize.width;
			canvas.translate(dx, 0);
			canvas.scale(scaleY, scaleY);
		}
		else
		{
			float dy = (scaleY-scaleX)*mPageSize.height;
			canvas.translate(0, dy);
			canvas.scale(scaleX, scaleX);
		}
    }	

    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
    	Log.e(TAG, "onSizeChanged w="+w+" h="+h+" oldW=" + oldw +" oldh="+oldh);
    	super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
    		int bottom) {
    	Log.e(TAG, "onLayout left=" + left + " right=" + right + " top=" + top + " bottom=" + bottom);
    	super.onLayout(changed, left, top, right, bottom);
    }    
}
