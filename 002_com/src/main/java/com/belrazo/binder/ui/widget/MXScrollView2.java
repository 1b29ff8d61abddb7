/*
 * Lets horizontal drags pass through to child views while vertical drags can still scroll.
 * Movement is summed from each ACTION_DOWN, and once the horizontal total exceeds the vertical
 * total the view stops intercepting.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MXScrollView2 extends ScrollView {
    
    /**
     * Last reported touch position, used as the base for the next move delta.
     */
    private float lastX, lastY;  
    private float totalDeltaX, totalDeltaY;  
   
    public MXScrollView2(Context context, AttributeSet attrs) {  
        super(context, attrs);
    }  
   
    /**
     * Does not intercept the gesture while the horizontal movement outweighs the vertical one.
     */
    @Override  
    public boolean onInterceptTouchEvent(MotionEvent ev) {  
    	 final int action = ev.getAction();
         float deltaX = 0.0F;
         float deltaY = 0.0F;
         float x = 0.0F;
         float y = 0.0F;

         switch (action) {
             case MotionEvent.ACTION_DOWN:
                 // A new gesture starts its totals from zero, so earlier gestures do not bias the
                 // comparison.
                 totalDeltaX = totalDeltaY = 0.0F;
                 lastX = ev.getX();
                 lastY = ev.getY();
                 break;
             case MotionEvent.ACTION_MOVE:
                 x = ev.getX();
                 y = ev.getY();
                 deltaX = Math.abs(x - lastX);
                 deltaY = Math.abs(y - lastY);
                 totalDeltaX += deltaX;
                 totalDeltaY += deltaY;
                 lastX = x;
                 lastY = y;
                 // Totals are compared, not single steps: moves of (5,2) then (1,3) give 6 against
                 // 5, so the event is left to the children.
                 if(totalDeltaX > totalDeltaY)
                	 return false;
                 break;
         }

    	return super.onInterceptTouchEvent(ev);  
    }  
}
