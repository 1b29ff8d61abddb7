/*
 * Shows meeting participants in a GridView whose column width depends on the device type and whose
 * column count depends on orientation. An invite cell opens the invite flow unless the meeting is
 * locked, and it gets no context menu. Touches on both the root layout and the grid pass through
 * onTouch. A press on the root layout or a fling on the grid notifies the single-tap listener
 * directly. Taps on the grid go through a gesture detector that notifies only when the tap lands
 * outside every cell. setupGridView runs in onViewCreated after super.onViewCreated and reuses the
 * base class's mListView as the grid.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

public class ParticipantGridFragment extends AbsParticipantFragment implements View.OnTouchListener {

    private GridView gridView;
    /**
     * Built when the fragment is constructed. TapGestureListener is an inner class, so it reads
     * this fragment's gridView and singleTapListener.
     */
    GestureDetectorCompat gestureDetector = new GestureDetectorCompat(ApplicationDelegate.getContext(), new TapGestureListener());


    public interface OnSingleTapListener {
        void onSingleTapConfirmed();
    }
    private OnSingleTapListener singleTapListener;

	/**
	 * Landscape takes its column count from a resource integer, while portrait is fixed at two.
	 * The null checks cover calls made before setupGridView has assigned the grid.
	 */
	private void updateGridColumns(int orientation){
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (gridView != null)
				gridView.setNumColumns(getResources().getInteger(R.integer.row_grid_count));
		} else {
			if (gridView != null)
				gridView.setNumColumns(2);
		}		
	}
	
	private void setupGridView() {
		// The first entry of the cell-size array is multiplied by screen density. For example, 100
		// at density 2.0 gives a column width of 200.
		float density = UIDevice.getDensity(ApplicationDelegate.getContext());
		int ivw;
		if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
			ivw = (int) (AppDefs.MEET_GRID_VIEW_CELL_SIZE_TABLET[0] * density);
		} else {
			ivw = (int) (AppDefs.MEET_GRID_VIEW_CELL_SIZE_PHONE[0] * density);
		}

		// The cast throws ClassCastException if the inflated layout's list view is not a GridView.
		gridView = (GridView) super.mListView;
		gridView.setColumnWidth(ivw);

        gridView.setOnTouchListener(this);
		gridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (gridView == null) {
					return;
				}

				// The position comes from the adapter context info of the long-pressed cell.
				int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				SessionRoster sr = (SessionRoster) gridView.getItemAtPosition(position);

				if (sr == null || sr == ParticipantsGridAdapter.INVITE_BUTTON) {
					// the invite cell has no context menu
				} else {
					// The constant 13 is passed through unchanged to the base class's
					// createContextMenu.
					createContextMenu(menu, sr, 13);
				}
			}
		});

		gridView.setOnItemClickListener(this);

        // Reads the current orientation here, because onConfigurationChanged only fires on later
        // changes.
        updateGridColumns(getResources().getConfiguration().orientation);
	}

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    public void onDestroy(){
        super.onDestroy();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_meet_control, container, false);
        return mRootView;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRootView.findViewById(R.id.fragment_meet_control_layout).setOnTouchListener(this);

		setupGridView();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGridColumns(newConfig.orientation);
    }

	@Override
    protected AbsParticipantAdapter createListAdapter(){
        return new ParticipantsGridAdapter(getContext());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Identity comparison against the adapter's shared invite sentinel. While the meeting is
        // locked, tapping it does nothing.
        if(item == ParticipantsGridAdapter.INVITE_BUTTON){
            if(!isMeetLocked())
                inviteButtonPressed();
        } else
            super.onItemClick(parent, view, position, id);
    }

    public void setOnSingleTapListener(OnSingleTapListener singleTapListener){
        this.singleTapListener = singleTapListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // A press on the root layout calls a fresh listener's onFling with the same event as both
        // points and zero velocity. The only effect is notifying the single-tap listener.
        if (view.getId() == R.id.fragment_meet_control_layout) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                TapGestureListener tapGestureListener = new TapGestureListener();
                tapGestureListener.onFling(motionEvent, motionEvent, 0, 0);
            }
        } else {
            gestureDetector.onTouchEvent(motionEvent);
        }

        // Returning false leaves the event unconsumed, so the views still get their normal
        // handling, such as grid item clicks and context menus.
        return false;
    }

    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (singleTapListener != null) {
                singleTapListener.onSingleTapConfirmed();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Only taps on empty grid space, where pointToPosition gives INVALID_POSITION, notify
            // the listener. Taps on a cell are left to onItemClick.
            int position = gridView.pointToPosition((int)e.getX(), (int)e.getY());
            if (position == GridView.INVALID_POSITION) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTapConfirmed();
                }
            }
            return super.onSingleTapConfirmed(e);
        }

    }
}
