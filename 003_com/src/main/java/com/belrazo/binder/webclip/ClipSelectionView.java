package com.belrazo.binder.webclip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.R;

import java.util.ArrayList;

/**
 * Overlay with eight handles kept in a fixed order: 0 top-left, 1 left edge, 2 bottom-left, 3
 * bottom edge, 4 bottom-right, 5 right edge, 6 top-right, 7 top edge. Even indices are corners and
 * odd indices are edge midpoints. Handles 0 and 4 define the reported rectangle.
 */
public class ClipSelectionView extends View {
	private static final String TAG = ClipSelectionView.class.getSimpleName();

	public static class Handle {
		Bitmap bitmap;
		Context context;
		Point position;
		/**
		 * createHandles resets the static counter to 0, so the eight handles get ids 0..7 in
		 * creation order. onTouchEvent uses an id as a list index. Creating another
		 * ClipSelectionView resets the counter for all instances.
		 */
		int id = nextId++;
		
		public Handle (Context context,
				int drawableId,
				Point position) {
			super();
			
			this.bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
			this.context = context;
			// The Point is stored, not copied, so setX/setY also move the matching entry in
			// corners, which onDraw reads.
			this.position = position;
			
		}
	
		
		public int getWidth() {
			return bitmap.getWidth();
		}
	
		public int getHeight() {
			return bitmap.getHeight();
		}
	
		public Bitmap getBitmap() {
			return bitmap;
		}
		
	
		public int getX () {
			return position.x;
		}
	
	
		public int getY () {
			return position.y;
		}
	
		public int getId() {
			return id;
		}
		
		public void setX(int x) {
			position.x = x;
		}
	
		public void setY(int y) {
			position.y = y;
		}
	
	}
	
	/**
	 * corners[0] or corners[7] being null means no handles exist yet.
	 */
	Point[] corners = new Point[8];
	static int nextId = -1;
	
	private ArrayList <Handle> handles = new ArrayList <Handle>();
	/**
	 * Id of the handle being dragged. It is -1 when the touch began away from every handle, and
	 * then the whole rectangle is dragged.
	 */
	private int activeHandle = 0;
	Paint paint = new Paint();
	Canvas canvas ;
	private Rect bounds;

	// This is added so that the handle is on the edge and not on the middle
	public int handleWidth;
	public int handleHeight;
	private int lastX;
	private int lastY;

	private SelectionListener listener;

    public void setOnRectSelectedListener(SelectionListener sel) {
        this.listener = sel;
    }
	
	public ClipSelectionView(Context context) {
		super (context);
		setFocusable(true);
		canvas = new Canvas();

		// Starting ID setup
		nextId = 0;

	}
	
	/**
	 * Handle positions are bitmap top-left corners, so the limits are shifted up and left by half
	 * a handle. Example: r (0,0,1000,800) with a 40x40 ball gives bounds (-20,-20,980,780).
	 */
	public void setBounds(Rect r) {
		Bitmap ball= BitmapFactory.decodeResource(getResources(),
				R.drawable.ball);

		// Find the width and height of the Ball
		handleWidth = ball.getWidth();
		handleHeight = ball.getHeight();
		// Make sure the handle width is taken into account when
		//   the boundaries are calculated.
		bounds = new Rect (r.left- handleWidth/2, r.top-handleHeight/2, r.right- handleWidth/2, r.bottom - handleWidth/2);
		// Clearing the corners hides the drawing and makes the next touch create fresh handles.
		for (int i =0; i < corners.length; i++) {
			corners[i] = null;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until all eight points exist.
		if (corners[7]==null) 
			return;
		// Outline the boundaries
		int minX = corners[0].x;
		int minY = corners[0].y;
		int maxX = corners[0].x;
		int maxY = corners[0].y;
		
        // Bounding box of all eight points, so the shaded area is right even when corners have
        // crossed.
        for (int i=1; i<corners.length; i++) {
        	minX = minX > corners[i].x ? corners[i].x: minX;
        	minY = minY > corners[i].y ? corners[i].y: minY;
        	maxX = maxX < corners[i].x ? corners[i].x: maxX;
        	maxY = maxY < corners[i].y ? corners[i].y: maxY;
        
        }
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#AADB1255"));
        paint.setStrokeWidth(2);
        // Adding half a handle width turns bitmap top-left positions into handle centres. The
        // outline is drawn first, then the fill over the same rectangle.
        canvas.drawRect(minX + handles.get(0).getWidth()/2, minY + handles.get(0).getWidth()/2, 
				maxX + handles.get(4).getWidth()/2, maxY + handles.get(4).getWidth()/2, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#55DB1255"));
		paint.setStrokeWidth(0);
		canvas.drawRect(minX + handles.get(0).getWidth()/2, minY + handles.get(0).getWidth()/2, 
				maxX + handles.get(4).getWidth()/2, maxY + handles.get(4).getWidth()/2, paint);
		// Draw the bitmap of each handle
        paint.setColor(Color.BLUE);
        paint.setTextSize(18);
        paint.setStrokeWidth(0);
        for (int i=0; i<handles.size(); i++) {
        	Handle h = handles.get(i);
			canvas.drawBitmap(h.getBitmap(), h.getX(), h.getY(), paint);
			
 		}
		
	}
	
	/**
	 * Re-centres each odd (edge) handle between its two neighbouring corners. (i+7)%8 is i-1 with
	 * wrap-around, so i=7 uses handles 6 and 0. This needs exactly eight handles.
	 */
	private void adjustEdgeHandles() {
    	Handle edge1, edge2, corner;
    	for (int i=0; i<handles.size(); i++){
    		if (i%2==1) {
    			edge1 = handles.get((i+7)%8);
    			edge2 = handles.get((i+1)%8);
    			corner = handles.get(i);
    			corner.setX((edge1.getX() + edge2.getX())/2);
    			corner.setY((edge1.getY() + edge2.getY())/2);
    		}
    	}

    	
    }
    	
	
	/**
	 * The default rectangle runs from a quarter to three quarters of bounds.right/bottom.
	 * old_width and old_height are the far coordinates, not sizes. Example: right 980, bottom 780
	 * gives x 245..735 and y 195..585, with edge midpoints near 490 and 389. Halving each term
	 * separately can lose 1.
	 */
	public void createHandles() {
		int old_x0 = bounds.right / 4;
		int old_y0 = bounds.bottom / 4;
		int old_width = bounds.right/4 * 3;
		int old_height = bounds.bottom/4 * 3;
		corners[0] = new Point ();
		corners[0].x = old_x0; corners[0].y = old_y0;

		corners[1] = new Point();
		corners[1].x = old_x0; corners[1].y = old_height/2 + old_y0/2;

		corners[2] = new Point();
		corners[2].x = old_x0; corners[2].y = old_height;
		
		corners[3] = new Point();
		corners[3].x = old_width/2 + old_x0/2; corners[3].y = old_height;
		
		corners[4] = new Point();
		corners[4].x = old_width; corners[4].y = old_height;
		
		corners[5] = new Point();
		corners[5].x = old_width; corners[5].y = old_height/2 + old_y0/2;
		
		corners[6] = new Point();
		corners[6].x = old_width; corners[6].y = old_y0;
		
		
		corners[7] = new Point();
		corners[7].x = old_width/2 + old_x0/2; corners[7].y = old_y0;
		
		// Appends eight handles that share the corner Points. List indices must match corner
		// indices, so the list is emptied and the id counter reset first.
		handles.clear();
		nextId = 0;
		for (Point handle : corners) {
			handles.add(new Handle(getContext(), R.drawable.ball, handle));
		}
		invalidate();
        // Reports the default rectangle at once, so the listener can react without waiting for a
        // touch.
        notifySelection();
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getAction();
		int x = (int) e.getX(); 
		int y = (int) e.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
            // Every new touch first tells the listener the previous selection is cancelled.
            // ACTION_UP reports the rectangle again.
            notifySelectionStart();
			if (corners[0]==null) {
				// Auto rectangle
				activeHandle = -1;
				lastX = x;
				lastY = y;
				createHandles();
				break;
			}
			activeHandle = -1;
			// Searches from last to first, so the handle drawn on top wins. The hit test measures
			// the distance to the bitmap's bottom-right corner (x+width, y+height) and accepts
			// anything closer than one handle width.
			for (int i =handles.size()-1; i >= 0 ; i--) {
				Handle h = handles.get(i);
				int cornerX = h.getX() + h.getWidth();
				int cornerY = h.getY() + h.getHeight();
				paint.setColor(Color.CYAN);
				int hypotenuse = (int) Math.sqrt( (cornerX - x) * (cornerX-x) + (cornerY-y) * (cornerY-y));
				if (hypotenuse < h.getWidth()) {
					activeHandle = h.getId();
					invalidate();
					break;
				}
				invalidate();
			}
			// A touch away from every handle starts a whole-rectangle drag from this point.
			if ((activeHandle == -1)) {
				lastX = x;
				lastY = y;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// The corners can move in 2 ways - from the center which moves all 
			// or hold one corner constant and change the other 2
			// Check for left boundary
			if (x < bounds.left)
				x = bounds.left;
			if (x > bounds.right)
				x = bounds.right;
			if (y < bounds.top )
				y = bounds.top;
			if (y > bounds.bottom)
				y = bounds.bottom;
			
			// x and y are already clamped to bounds, so a dragged handle can't leave them.
			if (activeHandle>-1) {
				Handle ah = handles.get(activeHandle);
				ah.setX(x); ah.setY(y);
				if ((activeHandle%2)==0) {
					Log.d(TAG, "Corner move");
					// Move adjacent horizontal corner's x
					int ahx = (10 - activeHandle ) % 8;
					Handle adh = handles.get(ahx);
					adh.setX(x);
					// Move adjacent vertical corner's y
					int ahy = (6 - activeHandle) % 8;
					Handle adv = handles.get(ahy);
					adv.setY(y);
					adjustEdgeHandles();
				} else {
					// Move two corners
					Log.d(TAG, "No Corner move");
					// Edge handles 1 and 5 sit on the left and right sides, so they move x.
					// Handles 3 and 7 sit on the top and bottom, so they move y. Their neighbours
					// a±1 are the corners on that side. adjustEdgeHandles then re-centres the edge
					// handle that was just set to the raw touch point.
					if ((activeHandle%4)==1) {
						// Is on left or right - modify x
						handles.get((activeHandle+7)%8).setX(x);
						handles.get((activeHandle+1)%8).setX(x);
					}else {
						// is on top or bottom - modify y
						handles.get((activeHandle+7)%8).setY(y);
						handles.get((activeHandle+1)%8).setY(y);
					}
					adjustEdgeHandles();
				}
			
				paint.setColor(Color.CYAN);
				invalidate();
			} else { // Drag the handles differently
				// lastX/lastY advance even when the move below is rejected, so the rectangle
				// doesn't jump when the finger comes back inside.
				int xDiff = x - lastX;
				int yDiff = y - lastY;
				lastX = x;
				lastY = y;
				// Check for boundaries - all are fine
				boolean fitBounds = true;
				for (Handle hand: handles) {
					int cx = hand.getX() + xDiff;
					int cy = hand.getY() + yDiff;
					if ((cx < bounds.left)||
							(cx > bounds.right)||
							(cy < bounds.top)||
							(cy > bounds.bottom))
						fitBounds = false;
				}
				// For a move drag, move all the handles 
				if (fitBounds) {
					for (Handle hand: handles) {
						int nx = hand.getX() + xDiff;
						int ny = hand.getY() + yDiff;
						hand.setX(nx);
						hand.setY(ny);
					}
				}
				
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Calls the event listener here.
			notifySelection();

		
			break;
		}
		invalidate();
		return true;
	}

    /**
     * The rectangle is in this view's coordinates, from the centres of handles 0 and 4, taken as
     * they are.
     */
    private void notifySelection() {
        if (listener != null) {
            Rect selectedRect = new Rect(handles.get(0).getX() + handleWidth / 2,
                    handles.get(0).getY() + handleHeight / 2,
                    handles.get(4).getX() + handleWidth / 2,
                    handles.get(4).getY() + handleHeight / 2);
            Log.d(TAG, "selected: " + selectedRect);
            listener.onRectSelected(selectedRect);
        }
    }

    private void notifySelectionStart() {
        if (listener != null) {
            listener.onSelectionCancelled();
        }
    }

	public interface SelectionListener {
		void onRectSelected(Rect in);
		void onSelectionCancelled();
	}
}
