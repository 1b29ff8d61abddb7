/*
 * Shows the binders of one category in a grid: it loads them in the background and then keeps the
 * grid in step with board events. onCreate finds the category from the unique id that newInstance
 * puts in the arguments. onViewCreated sets up the grid and, once per fragment, schedules a task
 * that turns the BinderStore's boards for that category into BinderItems sorted latest first.
 * While attached, the fragment is registered on the EventBus. Its subscribed handlers, also
 * reached through runPendingAction, add, update or remove binders in the BinderCoverAdapter, or
 * accept and decline invitations by grid position.
 */
package com.belrazo.binder.category;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ColorPalette;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.PageEvent;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.BounceGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BinderGridFragment extends QueuedFragment implements AdapterView.OnItemLongClickListener,
		BinderCoverAdapter.BinderActionListener {
	private static final String TAG = BinderGridFragment.class.getSimpleName();

	private BounceGridView gridView;
	private BinderCoverAdapter adapter = null;
	private ContactItem category;
	private String categoryName;
	private ProgressBar progressBar;
	private AsyncTask<Void, Void, List<BinderItem>> loadTask;

	/**
	 * getCategory2 later looks up the unique id. The index is only stored and read back through
	 * getCategoryIndex.
	 */
	public static Fragment newInstance(String catSequence, int index) {
		Fragment f = new BinderGridFragment();
		Bundle args = new Bundle();

		args.putString("categorySequence", catSequence);
		args.putInt("categoryIndex", index);
		f.setArguments(args);

		return f;
	}

	/**
	 * Returns -1 when there are no arguments or when the arguments hold no index.
	 */
	public int getCategoryIndex() {
		Bundle b = getArguments();
		if (b == null) {
			return -1;
		}

		return b.getInt("categoryIndex", -1);
	}

	private String getCategorySequence() {
		if (getArguments() == null) {
			return "-1";
		}
		return getArguments().getString("categorySequence", "-1");
	}

	/**
	 * Returns null while detached. Otherwise it returns whatever CategoryManager gives for the id,
	 * and a missing argument is looked up as "-1".
	 */
	public ContactItem getCategory2() {
		if (super.isDetached()) {
			Logger.warn(TAG, "getCategory(), detached");
			return null;
		}
		CategoryManager manager = CategoryManager.getInstance();
		return manager.getCategoryByUniqueId(getCategorySequence());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the same two keys the arguments use, so the values can be read back under the
		// same names.
		if (outState != null) {
			outState.putString("categorySequence", getCategorySequence());
			outState.putInt("categoryIndex", getCategoryIndex());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.debug(TAG, "onCreate()");

		// A null category is only logged. The load task then adds nothing, and the grid stays
		// empty.
		category = getCategory2();
		if (category == null) {
			Logger.error(TAG, String.format("Category ID: %s, mCategory is null",
					getCategorySequence()));
		}

		adapter = new BinderCoverAdapter(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info(TAG, "onCreateView()");
		rootView = inflater.inflate(R.layout.fragment_binder_grid, container, false);
		gridView = (BounceGridView) rootView.findViewById(R.id.gridview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pb_binder_loading);
		// Thumbnails are hidden only while the grid is flinging. When the grid settles or follows
		// the finger, they come back and the adapter refreshes so the visible cells redraw them.
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int scrollState;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				this.scrollState = scrollState;

				if (this.scrollState == SCROLL_STATE_IDLE
						|| this.scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					adapter.setHideThumbnails(false);
					adapter.notifyDataSetChanged();
				} else {
					adapter.setHideThumbnails(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
		return rootView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int num_count;

		float density = AppUtils.getDensity(ApplicationDelegate.getContext());
		// The column width in pixels is the first card-size entry times the screen density, cut to
		// an int; tablets use cardSizeD and phones use cardSizeC. For example, an entry of 100 at
		// density 1.5 gives 150.
		if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
			num_count = (int) (ColorPalette.cardSizeD[0] * density);
		} else {
			num_count = (int) (ColorPalette.cardSizeC[0] * density);
		}
		gridView.setAdapter(adapter);
		gridView.setColumnWidth(num_count);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter != null) {
					BinderItem binder = adapter.getItem(position);
					if (binder == null) {
						return;
					}
					// Opening is left to the host's chat listener, with target view 1 in the
					// bundle; after an approval, 0 is passed instead.
					if (MXUICustomizer.getOpenChatEventListener() != null) {
						Bundle bundle = new Bundle();
						bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 1);
						MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(
								binder.getBinder().getBoardKey(), bundle);
					}

					// After opening, the item re-reads its page, member and comment counts and is
					// marked as selected.
					if (position < adapter.getCount()) {
						binder.refreshCounts();
						adapter.getItem(position).setSelected(true);
					}

				}
			}
		});
		gridView.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
			}
		});
		gridView.setOnItemLongClickListener(this);

		// The task is built only once per fragment instance, so a recreated view keeps the loaded
		// items and does not load again.
		if (loadTask == null) {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			loadTask = new AsyncTask<Void, Void, List<BinderItem>>() {
				@Override
				protected List<BinderItem> doInBackground(Void... params) {
					List<BinderItem> binders = new ArrayList<BinderItem>();
					if (category != null) {
						// categoryName is set here on the background thread and is only read by
						// the lifecycle log lines.
						categoryName = category.getCategory();
						BinderStore manager = CategoryManager.getInstance().getManager();
						if (manager == null) {
							return binders;
						}
						List<BoardItem3> boardItems = manager.getItems(category);
						for (BoardItem3 boardItem : boardItems) {
							binders.add(new BinderItem(boardItem));
						}
					}

					if (!binders.isEmpty()) {
						// Sorting happens off the main thread, so the adapter receives the list
						// already in LATEST_FIRST order.
						Collections.sort(binders, BinderCoverAdapter.LATEST_FIRST);
					}
					return binders;
				}

				@Override
				protected void onPostExecute(List<BinderItem> binders) {
					// After onDestroy the adapter is null and the result is dropped. The progress
					// bar is hidden either way.
					if (adapter != null) {
						adapter.addAll(binders);
					}

					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
				}
			};
			// Start loading the binders after a short delay
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// onDestroy sets loadTask to null, so the start delayed by 800 ms does nothing
					// if the fragment was destroyed first.
					if (loadTask != null) {
						loadTask.execute();
					}
				}
			}, 800);
		}
	}

	@Override
	public void onPause() {
		Logger.debug(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onResume() {
		Logger.debug(TAG, "onResume() - category: " + categoryName);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Logger.debug(TAG, "onDestroy() - category: " + categoryName);

		// Setting adapter and loadTask to null makes the event handlers and the pending start do
		// nothing after this point.
		if (adapter != null) {
			ViewRecycler.releaseViews(adapter);
			adapter = null;
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Paired with unregister in onDetach, so the subscribed handlers receive events only while
		// attached.
		EventBus.getInstance().register(this);
	}

	@Override
	public void onDetach() {
		EventBus.getInstance().unregister(this);
		super.onDetach();
	}

	private void onEditingChanged(boolean editing) {
		refreshList();
	}

	private void refreshList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void onBoardCreated(BoardItem3 board) {
		if (adapter == null) {
			Logger.debug(TAG, "userBoardCreated, it is conversation! name=" + board.getBoardName());
			return;
		}

		if (CategoryManager.getInstance().matchesCategory(board, category)) {
			// The position is traced from the count. With 3 items, last is 2 and the board goes in
			// before the final item. With 1 item, last is 0 and the board is appended. With none,
			// last is -1 and it goes to index 0. sortByLatest then reorders the whole list.
			int last = adapter.getCount() - 1;
			if (last == 0) {
				adapter.add(new BinderItem(board));
			} else {
				adapter.insert(new BinderItem(board), (last < 0) ? 0 : last);
			}
			adapter.sortByLatest();

			refreshList();
		}
	}

	private void onBoardUpdated(BoardItem3 board) {
		if (board == null || category == null) {
			return;
		}
		if (adapter == null) {
			return;
		}

		// A board that matches this category is updated in place. One that does not is removed
		// only if the grid holds it and its version differs from the category's contact id.
		if (CategoryManager.getInstance().matchesCategory(board, this.category)) {
			adapter.updateBoard(board);
		} else {
			boolean existed = adapter.containsBoard(board);
			long seq = board.getVersion();
			if (existed && category != null && seq != category.getContactId()) {
				adapter.removeBoard(board); // this board moved out of this screen
			}
		}
	}

	private void onBoardRemoved(BoardItem3 board) {
		if (adapter == null) {
			return;
		}
		// The alert appears only when the adapter actually held the board and the board reports
		// that it is ready.
		boolean removed = adapter.removeBoard(board);
		if (removed && board.isReady()) {
			super.showAlert3(getString(R.string.Binder_is_removed_from_Business_Library,
					board.getBoardName()));
		}
	}

	private BoardItem3 getBinderAt(int position) {
		// Positions outside 0 to count-1 give null, and every caller then does nothing.
		if (position < 0 || position >= adapter.getCount()) {
			return null;
		}
		return adapter.getItem(position).getBinder();
	}

	/**
	 * Accepts the invitation when a BinderStore exists, then asks the host to open the binder with
	 * target view 0.
	 */
	@Override
	public void onApprove(int position) {
		BoardItem3 board = getBinderAt(position);
		if (board == null) {
			return;
		}
		BinderStore mgr = CategoryManager.getInstance().getManager();
		if (mgr != null) {
			mgr.acceptInvitation(board);
		}
		if (MXUICustomizer.getOpenChatEventListener() != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
			MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(board.getBoardKey(), bundle);
		}
	}

	/**
	 * Only declines the invitation; unlike onApprove, nothing is opened.
	 */
	@Override
	public void onReject(int position) {
		BoardItem3 board = getBinderAt(position);
		if (board == null) {
			return;
		}

		BinderStore mgr = CategoryManager.getInstance().getManager();
		if (mgr != null) {
			mgr.declineInvitation(board);
		}
	}

	@com.squareup.otto.Subscribe
	public void processEvent(Message message) {
		// Code 127 carries an isEditing flag, but the grid only redraws. Code 113 accepts the
		// invitation at the position given in the bundle.
		switch (message.getWhat()) {
		case 127:
			onEditingChanged(message.getBundle().getBoolean("isEditing"));
			break;
		case 113:
			onPositionEvent(message);
			break;
		default:
			break;
		}
	}

	@com.squareup.otto.Subscribe
	public void onBoardListViewEvent(PageEvent message) {
		// Codes 2 and 7 only redraw the grid, while 4, 5 and 6 carry the affected BoardItem3 as
		// their payload.
		switch (message.getCode()) {
		case 2:
		case 7: {
			Logger.debug(TAG, "onBoardRequestSuccess()");
			refreshList();
			break;
		}
		case 4: {
			onBoardCreated((BoardItem3) message.getPayload());
			break;
		}
		case 6: {
			onBoardRemoved((BoardItem3) message.getPayload());
			break;
		}
		case 5: {
			onBoardUpdated((BoardItem3) message.getPayload());
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void runPendingAction(Object action) {
		if (action instanceof Message) {
			processEvent((Message) action);
		}
		if (action instanceof PageEvent) {
			onBoardListViewEvent((PageEvent) action);
		}
	}

	private void onPositionEvent(Message event) {
		Bundle data = event.getBundle();
		if (data == null) {
			return;
		}
		// -1 means the bundle carried no position, so no invitation is accepted.
		int position = data.getInt("position", -1);
		if (position != -1) {
			BoardItem3 board = getBinderAt(position);
			BinderStore manager = CategoryManager.getInstance().getManager();
			if (board != null && manager != null) {
				manager.acceptInvitation(board);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
		return true;
	}
}
