/*
 * Shows the folders and files of one board in a RecyclerView, as either a list or a grid, and lets
 * the user open folders, view the pages of a multi-page file, and act on one or several selected
 * items: move, copy, share, delete, merge, rotate, rename and add to-dos. Board work is handed to
 * the BoardBase view model; picker screens get their input through the BoardActionManager
 * singleton and are started as stack activities. Results come back as Otto bus events. A change
 * inside the current folder updates the adapter in place; any other change, or any change during
 * selection mode, only sets pendingRefresh, and exitSelectionMode then reloads the folder. Two
 * ViewFlippers hold the screen state: mainFlipper shows the file list (child 0) or one file's page
 * strip (child 1), and toolbarFlipper shows the normal or the selection toolbar.
 */
package com.belrazo.binder.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.ErrorHandler;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.browser2.AddViewDialog;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.SessionController;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.pageview.PageViewLauncher;
import com.belrazo.binder.prefs.ConfigPrefs;
import com.belrazo.binder.sdk.ShareResourceCallback;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.share2.FilesShareHelper;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.widget.MultiPagesContainer;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.ui.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own listener for the popup move/copy menu, the file adapter's item events,
 * FileOptionDialog choices (through onItemClick), button clicks, page-strip actions and the list
 * divider decoration.
 */
public class FilesFragment extends BaseFragment
		implements PopupMenu.OnMenuItemClickListener, FileListAdapter3.ItemEventListener, AdapterView.OnItemClickListener,
		View.OnClickListener, PageAdapter.PageActionListener, DividerItemDecoration.OnDividerListener {
	private static final String TAG = "MXFilesFragment";

	/**
	 * These values are used directly as ViewFlipper child indexes, so they must match the child
	 * order in the layout; isPagesMode compares against the literal 1, which is MAIN_VIEW_PAGES.
	 */
	private static final int MAIN_VIEW_LIST = 0;
	private static final int MAIN_VIEW_PAGES = 1;

	/**
	 * Child indexes of toolbarFlipper; the normal toolbar holds the view-mode and action-menu
	 * buttons, and the selection toolbar holds cancel plus the bulk action buttons.
	 */
	private static final int TOOLBAR_NORMAL = 0;
	private static final int TOOLBAR_SELECTION = 1;

	/**
	 * The chosen mode is stored under two keys: in the instance-state bundle across rotation, and
	 * in ConfigPrefs across launches.
	 */
	private static final int VIEW_MODE_LIST = 0;
	private static final int VIEW_MODE_GRID = 1;

	/**
	 * These ids do two jobs: they are keys of the SparseIntArray that builds the long-press option
	 * list (read back through adapter.getItemId), and they are item ids in the popup from
	 * showActionMenu, where only MOVE_TO and COPY_TO are added and handled.
	 */
	private static final int MENU_MOVE_TO = 0;
	private static final int MENU_COPY_TO = 1;
	private static final int MENU_SHARE = 2;
	private static final int MENU_ADD_TODO = 3;
	private static final int MENU_ROTATE = 4;
	private static final int MENU_RENAME = 5;
	private static final int MENU_DELETE = 6;
	private static final int MENU_DOWNLOAD = 7;
	private static final int MENU_SAVE_TO_ALBUM = 8;

	/**
	 * Results for both codes are delivered through the parent fragment, because the activities are
	 * started with getParentFragment() as the requester.
	 */
	private static final int REQUEST_CODE_SELECT_CONTACTS = 100;
	private static final int REQUEST_CODE_SELECT_BINDER = 101;

	/**
	 * KEY_VIEW_MODE names the rotation bundle entry; KEY_FILE_VIEW_MODE names the persistent
	 * preference written each time the layout switches.
	 */
	private static final String KEY_VIEW_MODE = "view_mode";
	private static final String KEY_FILE_VIEW_MODE = "file_view_mode";

	private RecyclerView recyclerView;
	private FileListAdapter3 filesAdapter;

	private LinearLayoutManager linearLayoutManager;
	private GridLayoutManager gridLayoutManager;
	private DividerItemDecoration itemDecoration;

	/**
	 * Holds VIEW_MODE_LIST or VIEW_MODE_GRID; onFileItemClick reads it to decide whether a
	 * multi-page file opens the page strip.
	 */
	private int viewMode;// List or Grid

	/**
	 * While true, isInCurrentFolder and isItemInCurrentFolder return false. Board events then
	 * leave the list alone and only set pendingRefresh, so items do not move under the user's
	 * selection.
	 */
	private boolean selectionMode;
	/**
	 * Set by folder and file events that were not applied in place; exitSelectionMode reloads
	 * currentFolder and then clears it.
	 */
	private boolean pendingRefresh = false;

	/*Main content views*/
	private RecyclerView.AdapterDataObserver dataObserver;
	/**
	 * Shown when the files adapter has no items; the data observer created in onCreate keeps it in
	 * step.
	 */
	private View emptyView;
	private ViewFlipper mainFlipper;
	private ViewFlipper toolbarFlipper;
	/**
	 * Shows the pages of one file; its tag holds that PageGroupItem, and navigation and event
	 * handlers compare against the tag to learn which file is on screen.
	 */
	private MultiPagesContainer multiPagesContainer;

	/*Toolbar actions*/
	private ImageButton fileActionMenuButton;
	/**
	 * Toggles between list and grid; it is hidden while the page strip is shown.
	 */
	private ImageButton viewModeButton;
	private View addPageContainer;
	/**
	 * Child fragment that holds the add-item panel; its listener is the parent fragment, so the
	 * parent has to implement AddViewDialog.AddItemListener.
	 */
	private AddViewDialog addPageFragment;

	private BoardBase boardViewModel;

	/**
	 * Null means the top level of the board; loadFolder(null) loads that level.
	 */
	private BoardNode currentFolder;
	private View backToParentButton;
	private Button folderNameButton;

	private Button cancelButton;
	private ImageButton shareButton;
	private BrandingStateImageView deleteButton;
	private ImageButton moveButton;
	private ImageButton groupButton;
	private ImageButton rotateButton;

	private Animation slideInLeftAnimation;
	private Animation slideOutLeftAnimation;

	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;

	/**
	 * Download progress and finish events (codes 112 to 114) act only when their resource is this
	 * same object, compared by reference.
	 */
	private BoardResource downloadingFile;
	private ProgressDialog progressDialog;
	private ProgressBar loadingProgressBar;

	/**
	 * The view model is set here, before the fragment manager calls onCreate, because onCreate
	 * passes it on to the new adapter.
	 */
	public static FilesFragment newInstance(BoardBase boardVM) {
		FilesFragment filesFrag = new FilesFragment();
		filesFrag.setBoardViewModel(boardVM);
		return filesFrag;
	}

	public void setBoardViewModel(BoardBase boardViewModel) {
		this.boardViewModel = boardViewModel;
	}

	/**
	 * Registers on the event bus here and unregisters in onDestroy, so events arrive for the whole
	 * fragment lifetime, including times when no view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getInstance().register(this);

		// The adapter is created once per fragment instance and survives view recreation;
		// onDestroyView only clears its items.
		filesAdapter = new FileListAdapter3(this, this);

		// Insert, remove and full change all call updateEmptyView, so the empty view follows the
		// item count whatever way the adapter changes.
		dataObserver = new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				updateEmptyView();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				updateEmptyView();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				updateEmptyView();
			}
		};
		filesAdapter.registerAdapterDataObserver(dataObserver);
		filesAdapter.setPageProvider(boardViewModel);
		itemDecoration = new DividerItemDecoration(getActivity(), null);
		itemDecoration.setOnDividerListener(this);
	}

	/**
	 * The RecyclerView holds the adapter only while the fragment is visible to the user. Detaching
	 * does not clear the adapter, so its items are still there when it is attached again.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			attachAdapter();
		} else {
			detachAdapter();
		}
	}

	/**
	 * Does nothing before onViewCreated (recyclerView is null) or when an adapter is already
	 * attached, so repeated visible calls do not jump the scroll position; a fresh attach scrolls
	 * to the last item.
	 */
	private void attachAdapter() {
		Logger.debug(TAG, "onVisible(), begin");
		if (recyclerView != null && recyclerView.getAdapter() == null) {
			Logger.debug(TAG, "setAdapter()");
			recyclerView.setAdapter(filesAdapter);
			scrollToLatest();
		}
		Logger.debug(TAG, "onVisible(), end");
	}

	private void detachAdapter() {
		Logger.debug(TAG, "onInvisible(), begin");
		if (recyclerView != null) {
			Logger.debug(TAG, "setAdapter(null)");
			recyclerView.setAdapter(null);
		}
		Logger.debug(TAG, "onInvisible(), end");
	}

	/**
	 * The decoration asks this for every position; it exists only in list mode, because
	 * switchToGridLayout removes it. Unknown positions get no divider.
	 */
	@Override
	public boolean isDividerEnabled(RecyclerView recyclerView, int position, long id) {
		if (filesAdapter == null) {
			return false;
		}
		ListItem item = filesAdapter.getItemAt(position);
		if (item == null) {
			return false;
		}
		//folder or locked file is not selectable
		return !item.isLocked() && !item.isFolder();
	}

	/**
	 * Folders are opened in place; files go to onFileItemClick, which ignores disabled (uploading)
	 * items.
	 */
	@Override
	public void onItemClick3(View v, int position, long id) {
		if (filesAdapter == null) {
			return;
		}
		ListItem fileItem = filesAdapter.getItemAt(position);
		if (fileItem == null) {
			return;
		}
		if (fileItem.isFolder()) {
			openFolder(fileItem);
		} else {
			onFileItemClick(fileItem);
		}
	}

	/**
	 * Only the toolbar buttons depend on the selection, so all that changes here is their enabled
	 * state.
	 */
	@Override
	public void onItemCheck(View v, int position, long id, boolean isChecked) {
		// update button states here
		updateButtonStates();
	}

	/**
	 * A null item at that position is ignored inside showFileOptionsDialog.
	 */
	@Override
	public void onItemLongClick(View v, int position, long id) {
		if (filesAdapter == null) {
			return;
		}
		ListItem fileItem = filesAdapter.getItemAt(position);
		showFileOptionsDialog(fileItem);
	}

	@Override
	public void onPageChecked(PageItem pageItem, boolean isChecked) {
		updateButtonStates();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_files, container, false);

		return rootView;
	}


	/**
	 * Only the view mode is saved; the open folder, selection mode and the page strip are not.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// when rotating screen, save current state of view mode
		outState.putInt(KEY_VIEW_MODE, viewMode);
	}

	/**
	 * Views are bound in the order the helper calls need them: switchToGridLayout and
	 * switchToListLayout use recyclerView and viewModeButton, which are bound above it. The early
	 * switchToolbar call reaches updateButtonStates before the action buttons are bound, which is
	 * harmless because it null-checks each button.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		slideInLeftAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidein_from_left);
		slideOutLeftAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout_to_left);

		fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);

		emptyView = view.findViewById(android.R.id.empty);
		multiPagesContainer = (MultiPagesContainer) view.findViewById(R.id.multi_pages_container);

		ImageButton closeBtn = (ImageButton)view.findViewById(R.id.btn_close_multi_pages);
		closeBtn.setOnClickListener(this);

		mainFlipper = (ViewFlipper) view.findViewById(R.id.flipper01);
		// Also resets selectionMode through exitSelectionMode when it is set.
		switchMainView(MAIN_VIEW_LIST);

		toolbarFlipper = (ViewFlipper) view.findViewById(R.id.flipper02);
		switchToolbar(TOOLBAR_NORMAL);

		addPageContainer = view.findViewById(R.id.add_page_container);
		addPageContainer.setVisibility(View.GONE);

		viewModeButton = (ImageButton) view.findViewById(R.id.btn_view_mode);
		viewModeButton.setOnClickListener(this);

		fileActionMenuButton = (ImageButton) view.findViewById(R.id.btn_file_action_menu);
		// Tag 1 means a click opens FileOptionDialog; tag 0 means the add panel is open and a
		// click closes it. onClick casts the tag to int, so it must always hold an Integer.
		fileActionMenuButton.setTag(1);
		fileActionMenuButton.setOnClickListener(this);

		backToParentButton = view.findViewById(R.id.btn_back_to_parent);
		backToParentButton.setOnClickListener(this);

		folderNameButton = (Button) view.findViewById(R.id.btn_folder_name);
		folderNameButton.setOnClickListener(this);

		loadingProgressBar = (ProgressBar) view.findViewById(R.id.pb_binder_loading);

		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

		// A saved bundle wins over the preference; both fall back to grid.
		if (savedInstanceState == null) {
			// restore the last saved view mode, the default is Grid
			viewMode = ConfigPrefs.getInt(KEY_FILE_VIEW_MODE, VIEW_MODE_GRID);
		} else {
			viewMode = savedInstanceState.getInt(KEY_VIEW_MODE, VIEW_MODE_GRID);
		}

		if (viewMode == VIEW_MODE_GRID) {
			switchToGridLayout();
		} else {
			switchToListLayout();
		}

		// The fragment manager recreates a showing FileOptionDialog after a configuration change
		// but not its listener, so the listener is set again here; the tag is the one
		// showFileOptionDialog uses.
		if (savedInstanceState != null) {
			FileOptionDialog fileOptionDlg =
					(FileOptionDialog) FragmentUtils.findFragmentByTag(super.getFragmentManager(), "file_option_dialog");
			if (fileOptionDlg != null) {
				fileOptionDlg.setItemClickListener(this);
			}
		}

		// The add panel is added only on first creation. Otherwise the child fragment manager
		// already holds it, and only the listener is attached again. Its REQUEST_FROM value
		// "FILES" is the value that processEvent code 160 checks before it closes the panel.
		if (savedInstanceState == null && addPageFragment == null) {
			Bundle args = new Bundle();
			args.putString("REQUEST_FROM", "FILES");
			addPageFragment = AddViewDialog.newInstance((AddViewDialog.AddItemListener)getParentFragment());
			FragmentUtils.addFragment(getChildFragmentManager(), addPageFragment, args, R.id.add_page_container);
		} else {
			addPageFragment = (AddViewDialog)FragmentUtils.findFragment(getChildFragmentManager(),
					R.id.add_page_container);
			if (addPageFragment != null) {
				addPageFragment.setListener((AddViewDialog.AddItemListener)getParentFragment());
			}
		}

		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		deleteButton = (BrandingStateImageView) view.findViewById(R.id.btn_file_delete);
		deleteButton.setOnClickListener(this);
		moveButton = (ImageButton) view.findViewById(R.id.btn_file_move);
		moveButton.setOnClickListener(this);
		groupButton = (ImageButton) view.findViewById(R.id.btn_file_group);
		groupButton.setOnClickListener(this);
		shareButton = (ImageButton) view.findViewById(R.id.btn_file_share);
		shareButton.setOnClickListener(this);
		rotateButton = (ImageButton) view.findViewById(R.id.btn_file_rotate);
		rotateButton.setOnClickListener(this);
	}

	/**
	 * Works out three flags from the active view. In the page strip, group needs two or more
	 * selected pages and rotate needs one. In the file list, group and rotate both need allReady.
	 * Example: three selected files, one without a preview, enable move but not group or rotate.
	 * Share, delete and rotate also need canEdit.
	 */
	private void updateButtonStates() {
		boolean hasSelections = false;
		boolean canMerge = false;
		boolean enableRotate = false;

		if (isPagesMode()) {
			if (multiPagesContainer != null) {
				RecyclerView recyclerView = multiPagesContainer.getRecyclerView();
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter instanceof PageAdapter) {
						PageAdapter pagesAdapter = (PageAdapter) adapter;
						List<PageItem> selectedPages = pagesAdapter.getSelectedPages();
						if (selectedPages != null) {
							hasSelections = !selectedPages.isEmpty();
							canMerge = selectedPages.size() > 1;
							enableRotate = hasSelections;
						}
					}
				}
			}
		} else {
			if (filesAdapter != null) {
				List<PageGroupItem> selectedFiles = filesAdapter.getSelectedFiles();
				if (selectedFiles != null) {
					hasSelections = !selectedFiles.isEmpty();
					canMerge = allReady(selectedFiles);
					enableRotate = canMerge;
				}
			}
		}
		if (moveButton != null) {
			moveButton.setEnabled(hasSelections);
		}
		if (groupButton != null) {
			groupButton.setEnabled(canMerge);
		}
		if (shareButton != null) {
			shareButton.setEnabled(canEdit() && hasSelections);
		}
		if (deleteButton != null) {
			deleteButton.setEnabled(canEdit() && hasSelections);
		}
		if (rotateButton != null) {
			rotateButton.setEnabled(canEdit() && hasSelections && enableRotate);
		}
	}

	/**
	 * True only for two or more files that all have a preview; one file, an empty list or null
	 * gives false.
	 */
	private boolean allReady(List<PageGroupItem> files) {
		if (files == null || files.isEmpty()) {
			return false;
		}
		if (files.size() < 2) {
			return false;
		}
		boolean ready = true;
		for (PageGroupItem file : files) {
			if (!file.hasPreview()) {
				ready = false;
				break;
			}
		}
		return ready;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Chooses the slide animations by direction: going to the list slides in from the top, going
	 * to the pages slides in from the bottom. Going back to the list always leaves selection mode,
	 * which also runs any pending folder reload.
	 */
	private void switchMainView(int which) {
		boolean directionNext = (which == MAIN_VIEW_LIST);

		if (mainFlipper != null) {
			mainFlipper.setInAnimation(getActivity(), directionNext ? R.anim.abc_slide_in_top : R.anim.abc_slide_in_bottom);
			mainFlipper.setOutAnimation(getActivity(), directionNext ? R.anim.abc_slide_out_bottom : R.anim.abc_slide_out_top);
			mainFlipper.setDisplayedChild(which);
		}


		if (viewModeButton != null) {
			viewModeButton.setVisibility((which == MAIN_VIEW_PAGES ? View.GONE : View.VISIBLE));
		}
		if (directionNext) {
			// exit selection mode when going to main view
			if (selectionMode) {
				exitSelectionMode();
			}
		}
	}

	/**
	 * Refreshes the button states before flipping, so the selection toolbar never shows stale
	 * enabled states.
	 */
	private void switchToolbar(int which) {
		updateButtonStates();
		if (toolbarFlipper != null) {
			toolbarFlipper.setInAnimation(getActivity(), R.anim.abc_fade_in);
			toolbarFlipper.setOutAnimation(getActivity(), R.anim.abc_fade_out);
			toolbarFlipper.setDisplayedChild(which);
		}
	}

	/**
	 * Used after attaching the adapter, after each layout switch and before showing the add panel,
	 * so the newest item at the end stays in view.
	 */
	private void scrollToLatest() {
		if (recyclerView != null && filesAdapter != null) {
			recyclerView.scrollToPosition(filesAdapter.getItemCount() - 1);
		}
	}

	/**
	 * False before the view exists, since mainFlipper is null until onViewCreated.
	 */
	private boolean isPagesMode() {
		return mainFlipper != null && mainFlipper.getDisplayedChild() == 1;
	}

	/**
	 * Turns off selection on the adapter of whichever view is showing. The order matters: the flag
	 * is cleared before the reload, because isInCurrentFolder checks selectionMode, and the reload
	 * then brings in events that were held back during selection.
	 */
	private void exitSelectionMode() {
		selectionMode = false;
		if (isPagesMode()) {
			RecyclerView recyclerView = multiPagesContainer.getRecyclerView();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter instanceof PageAdapter) {
				PageAdapter pagesAdapter = (PageAdapter) adapter;
				pagesAdapter.setSelectionMode(false);
			}
		} else {
			if (filesAdapter != null) {
				filesAdapter.setSelectionMode(false);
			}
		}
		switchToolbar(TOOLBAR_NORMAL);
		if (pendingRefresh) {
			loadFolder(currentFolder);
			pendingRefresh = false;
		}
	}

	/**
	 * Builds the long-press list from a SparseIntArray of menu id to string resource. Example: a
	 * file on a board that is not loaded yet gets only Copy to, plus Download when it has file
	 * info. A folder on a loaded board gets Share, Rename Folder and Delete Folder, plus Save to
	 * Album when it has shareable pages.
	 */
	private void showFileOptionsDialog(ListItem item) {
		if (item == null || boardViewModel == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(item.getDisplayName(true));

		SparseIntArray dataMap = new SparseIntArray();
		boolean canEdit = canEdit();
		if (!item.isFolder()) { // files
			if (canEdit) {
				dataMap.put(MENU_MOVE_TO, R.string.Move_to);
			}
			dataMap.put(MENU_COPY_TO, R.string.Copy_to);
		}
		if (canEdit) {
			dataMap.put(MENU_SHARE, R.string.Share);
			if (FilesShareHelper.hasShareablePages(FilesShareHelper.getPages(item, boardViewModel))) {
				dataMap.put(MENU_SAVE_TO_ALBUM, R.string.Save_to_Album);
			}
			if (!item.isFolder()) { // files
				dataMap.put(MENU_ADD_TODO, R.string.Add_a_To_Do);
				dataMap.put(MENU_ROTATE, R.string.Rotate);
			}
			dataMap.put(MENU_RENAME, item.isFolder() ? R.string.Rename_Folder : R.string.Rename_File);
			dataMap.put(MENU_DELETE, item.isFolder() ? R.string.Delete_Folder : R.string.Delete_File);
		}
		if (item.getFileInfo() != null) {
			dataMap.put(MENU_DOWNLOAD, R.string.Download);
		}

		// The adapter's item id for each row is the SparseIntArray key, which is why the click
		// handler reads getItemId rather than the row position.
		final ArrayAdapter adapter = AndroidUtils.createResourceAdapter(getActivity(), dataMap);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Folders are sent to onFolderOptionSelected and files to onOptionSelected.
				int itemId = (int) adapter.getItemId(which);
				if (item.isFolder()) {
					//folder
					onFolderOptionSelected(item, itemId);
				} else {
					//file
					onOptionSelected(item, itemId);
				}
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * The copy path stores the file in BoardActionManager before launching the picker, because the
	 * picker reads its input from that singleton.
	 */
	private void onOptionSelected(ListItem item, int which) {
		switch (which) {
			case MENU_MOVE_TO:
				if (item != null) {
					List<PageGroupItem> files = new ArrayList<PageGroupItem>();
					files.add((PageGroupItem) item.getValue());
					moveFiles(files);
				}
				break;
			case MENU_COPY_TO:
				if (item != null) {
					List<PageGroupItem> files = new ArrayList<PageGroupItem>();
					files.add((PageGroupItem) item.getValue());
					BoardActionManager.getInstance().setFilesToCopy(files);
					launchBinderPicker("action_copy");
				}
				break;
			case MENU_SHARE:
				shareItem(item);
				break;
			case MENU_ADD_TODO:
				showAddToDoDialog(item);
				break;
			case MENU_ROTATE:
				rotateItem(item);
				break;
			case MENU_RENAME:
				renameItem(item);
				break;
			case MENU_DELETE:
				confirmDeleteItem(item);
				break;
			case MENU_DOWNLOAD:
				if (item != null) {
					BoardResource file = item.getFileInfo();
					// The download takes its URI from the resource's board URL and its name from
					// the resource's file name.
					DownloadUtils.download(getActivity(), android.net.Uri.parse(file.getBoardUrl().toString()), file.getFileName());
				}
				break;
			case MENU_SAVE_TO_ALBUM:
				saveToAlbum(item);
				break;
		}
	}

	/**
	 * Removes audio, web and URL pages from the file's page list, then hands the rest to movePages
	 * with 90L, the same call that the bulk rotate paths use. A file with only such pages causes
	 * no call.
	 */
	private void rotateItem(ListItem item) {
		if (item == null || boardViewModel == null) {
			return;
		}
		if (item.getValue() instanceof PageGroupItem) {
			PageGroupItem file = (PageGroupItem)item.getValue();
			List<PageItem> pages = boardViewModel.getChildPages(file);
			if (pages != null) {
				Iterator<PageItem> itr = pages.iterator();
				while (itr.hasNext()) {
					PageItem page = itr.next();
					if (!isRotatable(page)) {
						itr.remove();
					}
				}
				if (!pages.isEmpty()) {
					boardViewModel.movePages(pages, 90L);
				}
			}
		}
	}

	/**
	 * The Done handler sends the typed text on to the file or page helper; which one depends on
	 * the item's value type.
	 */
	private void showAddToDoDialog(ListItem item) {
		if (item == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Add_a_To_Do_item);
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View view = inflater.inflate(R.layout.dialog_with_edit, null);
		final EditText input = (EditText) view.findViewById(R.id.editText);
		builder.setView(view);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				AppUtils.hideSoftKeyboard(getActivity(), input);

				String value = input.getText().toString();

				if (item.getValue() instanceof PageGroupItem) {
					PageGroupItem file = (PageGroupItem) item.getValue();
					addToDoForFile(file, value);
				} else if (item.getValue() instanceof PageItem) {
					PageItem page = (PageItem) item.getValue();
					addToDoForPage(page, value);
				}
			}
		};
		DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				AppUtils.hideSoftKeyboard(getActivity(), input);
			}
		};
		builder.setPositiveButton(R.string.Done, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onCancelListener);

		Dialog dialog = builder.create();
		// Asks for the soft keyboard as soon as the dialog opens; each button handler hides it
		// again.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * The typed text is used as the id passed to getTodoById. The file is added as a one-element
	 * page list to the controller from openTodoDetail, and the toast appears only when that
	 * controller exists. Empty text does nothing.
	 */
	private void addToDoForFile(PageGroupItem file, String value) {
		if (boardViewModel == null || file == null || TextUtils.isEmpty(value)) {
			return;
		}
		BoardItem todoItem = boardViewModel.getTodoById(value);
		if (todoItem != null) {
			SessionController todoController = boardViewModel.openTodoDetail(todoItem, null);
			if (todoController != null) {
				todoController.addPages(Arrays.asList(new PageItem[]{file}));
				AppUtils.showLongToast(getActivity(), R.string.New_To_Do_added);
			}
		}
	}

	private void addToDoForPage(PageItem page, String value) {
		if (boardViewModel == null || page == null || TextUtils.isEmpty(value)) {
			return;
		}
		BoardItem todoItem = boardViewModel.getTodoById(value);
		if (todoItem != null) {
			SessionController todoController = boardViewModel.openTodoDetail(todoItem, null);
			if (todoController != null) {
				todoController.addPages(Arrays.asList(new PageItem[]{page}));
				AppUtils.showLongToast(getActivity(), R.string.New_To_Do_added);
			}
		}
	}

	/**
	 * Only share, rename and delete are acted on for folders; any other id is ignored.
	 */
	private void onFolderOptionSelected(ListItem item, int which) {
		switch (which) {
			case MENU_SHARE:
				shareItem(item);
				break;
			case MENU_RENAME:
				renameItem(item);
				break;
			case MENU_DELETE:
				confirmDeleteItem(item);
				break;
		}
	}

	/**
	 * The singleton share helper is reset first, even for a null item, so no state from an earlier
	 * share carries over. The HUD shown here stays up until the public-view-URL success or failure
	 * event (137 or 138) dismisses it.
	 */
	private void shareItem(ListItem item) {
		FilesShareHelper.getInstance().reset();
		if (item == null) {
			return;
		}
		FilesShareHelper.getInstance().setActivity(getActivity());
		FilesShareHelper.getInstance().setItem(item);
		FilesShareHelper.getInstance().setSharer(boardViewModel);
		if (boardViewModel != null) {
			ProgressHud.showEmpty(getActivity());
			if (item.isFolder()) {
				boardViewModel.setFolderShared((BoardNode) item.getValue(), true);
			} else {
				boardViewModel.removeFile((PageGroupItem) item.getValue());
			}
		}
	}

	/**
	 * Prepares the same shared helper as shareItem and asks it for an image share.
	 */
	private void saveToAlbum(ListItem item) {
		FilesShareHelper.getInstance().reset();
		FilesShareHelper.getInstance().setActivity(getActivity());
		FilesShareHelper.getInstance().setItem(item);
		FilesShareHelper.getInstance().setSharer(boardViewModel);
		FilesShareHelper.getInstance().shareAsImage();
	}

	@Override
	public void onPageClick(PageItem pageItem) {
		if (pageItem != null) {
			PageViewLauncher.openPageViewAtPage(getActivity(), MeetSessionState.getInstance().getBoard(), pageItem);
		}
	}

	/**
	 * Sends each click to its action by view id; the action-menu button also uses its tag, which
	 * says whether the add panel is open.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_view_mode) {
			toggleViewMode();
		} else if (id == R.id.btn_file_action_menu) {
			int tag = (int) view.getTag();
			if (tag == 1) {
				showFileOptionDialog(view);
			} else if (tag == 0) {
				hideAddPanel();
			}
		} else if (id == R.id.btn_cancel) {
			exitSelectionMode();
		} else if (id == R.id.btn_file_delete) {
			deleteSelected();
		} else if (id == R.id.btn_back_to_parent) {
			navigateUp();
		} else if (id == R.id.btn_file_move) {
			showActionMenu(view);
		} else if (id == R.id.btn_close_multi_pages) {
			switchMainView(MAIN_VIEW_LIST);
		} else if (id == R.id.btn_file_share) {
			shareSelected();
		} else if (id == R.id.btn_folder_name) {
			navigateUp();
		} else if (id == R.id.btn_file_group) {
			mergeSelected();
		} else if (id == R.id.btn_file_rotate) {
			rotateSelected();
		}
	}

	/**
	 * Leaves selection mode right after sending the request, without waiting for a result event.
	 */
	private void rotateSelected() {
		if (isPagesMode()) {
			rotatePages2();
		} else {
			rotateFiles2();
		}
		exitSelectionMode();
	}

	/**
	 * Filters the selected pages in place with an iterator, so non-rotatable pages drop out before
	 * the single movePages call.
	 */
	private void rotatePages2() {
		if (boardViewModel == null) {
			Logger.error(TAG, "rotatePages(), mBoardViewModel is null");
			return;
		}
		List<PageItem> selectedPages = getSelectedPages();
		if (selectedPages == null || selectedPages.isEmpty()) {
			Logger.error(TAG, "rotatePages(), no selected pages");
			return;
		}
		Iterator<PageItem> itr = selectedPages.iterator();
		while (itr.hasNext()) {
			PageItem page = itr.next();
			if (!isRotatable(page)) {
				itr.remove();
			}
		}
		if (!selectedPages.isEmpty()) {
			boardViewModel.movePages(selectedPages, 90L);
		}
	}

	/**
	 * Collects the rotatable pages of every selected file into one list and calls movePages once.
	 * Example: two files with three pages each, one of them an audio page, give five pages. Null
	 * files and files without pages are skipped.
	 */
	private void rotateFiles2() {
		if (boardViewModel == null) {
			Logger.error(TAG, "rotateFiles(), mBoardViewModel is null");
			return;
		}
		List<PageGroupItem> selectedFiles = getSelectedFiles();
		if (selectedFiles == null || selectedFiles.isEmpty()) {
			Logger.error(TAG, "rotateFiles(), no selected files");
			return;
		}
		List<PageItem> pages = new ArrayList<>();
		for (PageGroupItem file : selectedFiles) {
			if (file == null) {
				continue;
			}
			List<PageItem> filePages = boardViewModel.getChildPages(file);
			if (filePages == null || filePages.isEmpty()) {
				continue;
			}
			for (PageItem page : filePages) {
				if (isRotatable(page)) {
					pages.add(page);
				}
			}
		}
		if (!pages.isEmpty()) {
			boardViewModel.movePages(pages, 90L);
		}
	}

	/**
	 * Works on pages when the page strip is showing and on whole files otherwise.
	 */
	private void mergeSelected() {
		if (isPagesMode()) {
			mergePages2();
		} else {
			mergeFiles2();
		}
	}

	/**
	 * A blank name (after trimming) does nothing, and the user stays in the page strip. On a name,
	 * selected PageGroupItems are expanded into their child pages, plain pages are added as they
	 * are, and replacePage creates the new file in currentFolder. Going back to the list then
	 * leaves selection mode.
	 */
	private void mergePages2() {
		if (boardViewModel == null) {
			Logger.error(TAG, "mergePages(), mBoardViewModel is null");
			return;
		}
		final List<PageItem> selectedPages = getSelectedPages();
		if (selectedPages == null || selectedPages.size() < 2) {
			Logger.error(TAG, "mergePages(), the selected pages count should be over than 2");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Create_a_New_File);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_with_edit, null);
		final EditText input = (EditText) view.findViewById(R.id.editText);
		input.setHint(R.string.Input_File_Name);
		builder.setView(view);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.hideSoftKeyboard(getActivity(), input);
				String fileName = input.getText().toString();
				if (fileName != null) {
					fileName = fileName.trim();
				}
				if (!TextUtils.isEmpty(fileName)) {
					// get all pages of the selected file
					List<PageItem> pages = new ArrayList<>();
					for(PageItem item: selectedPages){
						if(item == null){
							continue;
						}
						if(item instanceof  PageGroupItem){
							List<PageItem> tmpPages = boardViewModel.getChildPages(item);
							if(tmpPages != null){
								pages.addAll(tmpPages);
							}
						}else{
							pages.add(item);
						}
					}
					if(pages != null && !pages.isEmpty()) {
						boardViewModel.replacePage(pages, fileName, null, currentFolder);
					}
					switchMainView(MAIN_VIEW_LIST);
				}
			}
		};
		DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				AppUtils.hideSoftKeyboard(getActivity(), input);
			}
		};
		builder.setPositiveButton(R.string.Create, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onCancelListener);

		Dialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * The selection is captured when the dialog opens. On confirm, tagFiles runs only with a
	 * non-blank trimmed name, but selection mode is left whatever the name, as long as the adapter
	 * reports a last selected file.
	 */
	private void mergeFiles2() {
		if (boardViewModel == null) {
			Logger.error(TAG, "mergeFiles(), mFilesAdapter or mBoardViewModel is null");
			return;
		}
		final List<PageGroupItem> selectedFiles = getSelectedFiles();
		if (selectedFiles == null || selectedFiles.size() < 2) {
			Logger.error(TAG, "mergeFiles(), the selected files count should be over than 2");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Create_a_New_File);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_with_edit, null);
		final EditText input = (EditText) view.findViewById(R.id.editText);
		input.setHint(R.string.Input_File_Name);
		builder.setView(view);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.hideSoftKeyboard(getActivity(), input);
				PageGroupItem file = filesAdapter.getLastSelectedFile();
				if (file != null) {
					filesAdapter.getNextFile(file);
					String fileName = input.getText().toString();
					if (fileName != null) {
						fileName = fileName.trim();
					}
					if (!TextUtils.isEmpty(fileName)) {
						// tag all files
						boardViewModel.tagFiles(selectedFiles, fileName);
					}
					exitSelectionMode();
				}
			}
		};
		DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				AppUtils.hideSoftKeyboard(getActivity(), input);
			}
		};
		builder.setPositiveButton(R.string.Create, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onCancelListener);

		Dialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Sends both lists to linkPagesToFiles, and one of them is always null: the pages list in file
	 * mode and the files list in page mode. A failed permission check stops the share after the
	 * helper has been reset.
	 */
	private void shareSelected() {
		FilesShareHelper.getInstance().reset();
		if (boardViewModel == null) {
			return;
		}
		if (!ErrorHandler.checkBinderPermission(getActivity(), boardViewModel.getSortOrder(), BinderDisplayUtils.getBoardName(boardViewModel))) {
			return;
		}
		FilesShareHelper.getInstance().setActivity(getActivity());
		FilesShareHelper.getInstance().setSharer(boardViewModel);
		List<PageGroupItem> files = null;
		List<PageItem> pages = null;
		if (isPagesMode()) {
			pages = getSelectedPages();
			FilesShareHelper.getInstance().setSelectedPages(pages);
		} else {
			files = getSelectedFiles();
			FilesShareHelper.getInstance().setPages(files);
		}
		// The returned code is passed to handleShareError, which deals with the failure cases.
		int result = boardViewModel.linkPagesToFiles(files, pages);
		ErrorHandler.handleShareError(getActivity(), result);
	}

	/**
	 * Falls back to a new empty list when the strip's adapter is not a PageAdapter, so callers
	 * only need to check for empty.
	 */
	private List<PageItem> getSelectedPages() {
		RecyclerView recyclerView = multiPagesContainer.getRecyclerView();

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter instanceof PageAdapter) {
			PageAdapter pagesAdapter = (PageAdapter) adapter;
			return pagesAdapter.getSelectedPages();
		}
		return new ArrayList<PageItem>();
	}

	/**
	 * Returns an empty list rather than null when the adapter is missing.
	 */
	private List<PageGroupItem> getSelectedFiles() {
		if (filesAdapter != null) {
			return filesAdapter.getSelectedFiles();
		}
		return new ArrayList<PageGroupItem>();
	}

	/**
	 * Move sends the page strip's selection through movePages and the file selection through
	 * moveFiles. Copy stores the selection in BoardActionManager and opens the picker with the
	 * copy action for pages or files. Returns false in every case.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_MOVE_TO:
			if (isPagesMode()) {
				List<PageItem> selectedPages = getSelectedPages();
				movePages(selectedPages);
			} else {
				if (filesAdapter != null) {
					List<PageGroupItem> selectedFiles = filesAdapter.getSelectedFiles();
					moveFiles(selectedFiles);
				}
			}
			break;
		case MENU_COPY_TO:
			if (isPagesMode()) {
				List<PageItem> selectedPages = getSelectedPages();
				if (selectedPages != null && !selectedPages.isEmpty()) {
					BoardActionManager.getInstance().setSelectedPages(selectedPages);
					launchBinderPicker("action_copy_pages");
				}
			} else {
				List<PageGroupItem> files = getSelectedFiles();
				if (files != null && !files.isEmpty()) {
					BoardActionManager.getInstance().setFilesToCopy(files);
					launchBinderPicker("action_copy");
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Move to is offered only when canEdit holds; Copy to is always offered. The themed wrapper
	 * gives the popup the app style.
	 */
	private void showActionMenu(View v) {
		ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.BelrazoTheme);
		PopupMenu popup = new PopupMenu(wrapper, v);
		popup.setOnMenuItemClickListener(this);
		if (canEdit()) {
			popup.getMenu().add(0, MENU_MOVE_TO, 0, R.string.Move_to);
		}
		popup.getMenu().add(0, MENU_COPY_TO, 0, R.string.Copy_to);
		popup.show();
	}

	/**
	 * Handles bus Messages. 237 and 238 show a Moving or Copying HUD only for this fragment's own
	 * view model, compared by reference; the result events 141/142 and 135/136 in onBoardViewEvent
	 * dismiss it.
	 */
	@Subscribe
	public void processEvent(Message message) {
		int what = message.getWhat();
		switch (what) {
			case 160: { // close the add panel
				Bundle msgData = message.getBundle();
				if (msgData != null && "FILES".equals(msgData.getString("REQUEST_FROM"))) {
					hideAddPanel();
				}
				break;
			}
			// The link and the type 233 travel through the invite screen and return in
			// onActivityResult, which then shares to the chosen contacts.
			case 233: { // send the public link by email
				Bundle bundle = new Bundle();
				bundle.putInt("invite_type", 9);
				bundle.putString("public_link", (String) message.getReplyTo());
				bundle.putInt("email_public_link_type", what);
				AppUtils.startStackActivityForResult(getActivity(), getParentFragment(), REQUEST_CODE_SELECT_CONTACTS,
						MXInviteActivity.class, null, bundle);
				break;
			}
			case 237: {
				if (!super.isDetached() && message.getObj() == boardViewModel) {
					ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Moving));
				}
				break;
			}
			case 238: {
				if (!super.isDetached() && message.getObj() == boardViewModel) {
					ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Copying));
				}
				break;
			}
		}
	}

	/**
	 * Results other than RESULT_OK are logged and dropped, before data is checked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			Logger.warn(TAG,
					String.format("onActivityResult(), requestCode = %d, resultCode = %d", requestCode, resultCode));
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_SELECT_CONTACTS: {
			if (data == null) {
				Logger.warn(TAG, "REQUEST_CODE_SELECT_CONTACTS, data is null");
				break;
			}
			ArrayList<String> result = data.getStringArrayListExtra("data");

			// Only type 233, the value processEvent sent, shares to the returned list; any other
			// type is ignored.
			int type = data.getIntExtra("email_public_link_type", 0);
			if (type == 233) {
				FilesShareHelper.getInstance().shareTo(result);
			}
			break;
		}
		case REQUEST_CODE_SELECT_BINDER: {
			if (data == null) {
				Logger.warn(TAG, "REQUEST_CODE_SELECT_BINDER, data is null");
				break;
			}
			// Only page moves and copies come back here; the page strip is then closed, because
			// its pages may have changed.
			String actionType = data.getStringExtra("action");
			if ("action_move_pages".equals(actionType)
					|| "action_copy_pages".equals(actionType)) {
				if (isPagesMode()) {
					switchMainView(MAIN_VIEW_LIST);
				}
			}
			break;
		}
		}
	}

	/**
	 * Handles FileOptionDialog rows by id: 0 opens the add panel and 1 asks for a new folder name.
	 * 2 and 3 both start selection mode on the adapter that is showing; 3 also selects everything,
	 * through selectAll for pages and syncSelection for files. Both end on the selection toolbar.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch ((int) id) {
		case 0: //add a page
			showAddPanel();
			break;
		case 1: //new a folder
			showNewFolderDialog();
			break;
		case 2: //select
		case 3: //select all

			selectionMode = true;
			if (isPagesMode()) {
				RecyclerView.Adapter adapter = multiPagesContainer.getRecyclerView().getAdapter();
				if (adapter instanceof PageAdapter) {
					((PageAdapter) adapter).setSelectionMode(true);
					if ((int) id == 3) {
						((PageAdapter) adapter).selectAll();
					}
				}
			} else {
				if (filesAdapter != null) {
					filesAdapter.setSelectionMode(true);
					if ((int) id == 3) {
						filesAdapter.syncSelection();
					}
				}
			}
			switchToolbar(TOOLBAR_SELECTION);
			break;
		}

	}

	/**
	 * Undoes what onCreate set up, and resets the shared helper so it does not keep this
	 * fragment's activity.
	 */
	@Override
	public void onDestroy() {
		FilesShareHelper.getInstance().reset();

		if (filesAdapter != null) {
			filesAdapter.unregisterAdapterDataObserver(dataObserver);
		}

		EventBus.getInstance().unregister(this);

		super.onDestroy();
	}

	/**
	 * The adapter outlives the view, so its items are cleared here; after recreation, loadFolder
	 * or the board-loaded event (54) fills it again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (filesAdapter != null) {
			filesAdapter.clearItems();
		}
	}

	/**
	 * The add panel closes first, then folders are climbed one level at a time. At the top level
	 * with no panel it returns false, so the caller handles back itself.
	 */
	public boolean handleBack() {
		if (addPageContainer != null && addPageContainer.getVisibility() == View.VISIBLE) {
			hideAddPanel();
			return true;
		} else if (currentFolder != null) {
			navigateUp();
			return true;
		}
		return false;
	}


	/**
	 * Show dialog with the file options
	 *
	 * @param anchor
	 *            View that was clicked
	 */
	private void showFileOptionDialog(View anchor) {
		// Passes edit permission, whether the adapter has files, and whether the file list rather
		// than the page strip is showing, each to two or three of the dialog's flags. The tag must
		// match the lookup in onViewCreated.
		FragmentManager fm = super.getFragmentManager();

		boolean hasFile = filesAdapter != null && filesAdapter.hasFiles();

		boolean canEdit = canEdit();

		FileOptionDialog fileOptDlg = FileOptionDialog.newInstance(canEdit,
				canEdit,
				hasFile,
				hasFile,
				!isPagesMode(),
				!isPagesMode(),
				!isPagesMode());
		fileOptDlg.setItemClickListener(this);
		fileOptDlg.show(fm, "file_option_dialog");
	}

	/**
	 * Each switch also writes the new mode to ConfigPrefs.
	 */
	private void toggleViewMode() {
		if (viewMode == VIEW_MODE_LIST) {
			viewMode = VIEW_MODE_GRID;
			switchToGridLayout();
		} else {
			viewMode = VIEW_MODE_LIST;
			switchToListLayout();
		}
	}

	/**
	 * Sends the delete to the page strip or the file list, whichever is on screen.
	 */
	private void deleteSelected() {
		if (isPagesMode()) {
			deletePages2();
		} else {
			deleteFiles2();
		}
	}

	/**
	 * Delete pages from a file
	 */
	private void deletePages2() {
		// The selected pages are captured before the confirmation dialog opens, so the pages
		// deleted are those selected at that moment. Confirm deletes through the view model and
		// leaves selection mode; cancel keeps both the selection and the mode.
		if (multiPagesContainer == null) {
			Logger.error(TAG, "deletePages(), mPagesContainer is null");
			return;
		}
		RecyclerView recyclerView = multiPagesContainer.getRecyclerView();
		if (recyclerView == null) {
			Logger.error(TAG, "deletePages(), recyclerView is null");
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter instanceof PageAdapter) {
			PageAdapter pagesAdapter = (PageAdapter) adapter;

			final List<PageItem> selectedPages = pagesAdapter.getSelectedPages();
			if (selectedPages == null || selectedPages.isEmpty()) {
				Logger.error(TAG, "deletePages(), no selected pages");
				return;
			}

			int textResId = R.string.Do_you_want_to_delete_the_selected_files;

			MXAlertDialog.showConfirm(getActivity(), getString(R.string.Confirm),
					getString(textResId), R.string.Remove, new MXAlertDialog.ConfirmCallback() {
						@Override
						public void onConfirm() {
							if (boardViewModel != null) {
								boardViewModel.deletePages(selectedPages);
							}

							exitSelectionMode();
						}

						@Override
						public void onCancel() {
						}
					});
		}
	}

	/**
	 * Delete the selected files
	 */
	private void deleteFiles2() {
		// The list is updated by the file-deleted event (132), not here; confirming only asks the
		// view model and leaves selection mode.
		if (filesAdapter == null) {
			Logger.error(TAG, "deleteFiles(), mFilesAdapter is null");
			return;
		}

		final List<PageGroupItem> selectedFiles = filesAdapter.getSelectedFiles();
		if (selectedFiles == null || selectedFiles.isEmpty()) {
			Logger.error(TAG, "deleteFiles(), no selected files");
			return;
		}

		int textResId = R.string.Do_you_want_to_delete_the_selected_files;

		MXAlertDialog.showConfirm(getActivity(), getString(R.string.Confirm),
				getString(textResId), R.string.Remove, new MXAlertDialog.ConfirmCallback() {
					@Override
					public void onConfirm() {
						if (boardViewModel != null) {
							boardViewModel.deleteFiles(selectedFiles);
						}

						exitSelectionMode();
					}

					@Override
					public void onCancel() {
					}
				});
	}

	/**
	 * The value of a folder item is cast to BoardNode; this is called only for items that report
	 * isFolder.
	 */
	private void openFolder(ListItem item) {
		if (item != null) {
			BoardNode folder = (BoardNode)item.getValue(); // folder
			loadFolder(folder);
		}
	}

	/**
	 * Items disabled during upload are logged and ignored. In grid mode a file with more than one
	 * page opens the page strip; in list mode, or with one page, the page viewer opens directly.
	 * Example: four pages in grid go to the strip, four pages in list go to the viewer, and one
	 * page in grid goes to the viewer.
	 */
	private void onFileItemClick(ListItem listItem) {
		if (listItem == null || boardViewModel == null) {
			return;
		}
		if (!listItem.isEnabled()) {
			String msg = "onFileItemClick file is uploading " +
					"fileName=" + listItem.getDisplayName(false) +
					" progress=" + listItem.getProgress();
			Logger.warn(TAG, msg);
			return;
		}
		PageGroupItem file = (PageGroupItem)listItem.getValue();
		if (file == null) {
			return;
		}
		List<PageItem> pages = boardViewModel.getChildPages(file);
		if (pages != null && pages.size() > 1 && viewMode != VIEW_MODE_LIST) {
			if (multiPagesContainer != null) {
				// The file is kept as the strip's tag so that later events and navigateUp can tell
				// which file is shown.
				multiPagesContainer.setTag(file);
				PageAdapter pagesAdapter = new PageAdapter(pages, this);
				multiPagesContainer.getRecyclerView().setAdapter(pagesAdapter);
				multiPagesContainer.setTitle(listItem.getDisplayName(true));
				multiPagesContainer.setTitlebarColor(listItem.getIndex());
			}
			switchMainView(MAIN_VIEW_PAGES);
		} else {
			PageViewLauncher.openPageViewAtPage(getActivity(), MeetSessionState.getInstance().getBoard(), file);
		}
	}


	/**
	 * In the page strip, the strip closes only when the shown file sits in currentFolder, matched
	 * by reference or isSameAs. The parent of currentFolder is then loaded; at the top level
	 * currentFolder is null and nothing more happens.
	 */
	private void navigateUp() {
		if (isPagesMode()) {
			// check if the folder is the parent of the file displayed in File view pager
			Object data = multiPagesContainer.getTag();
			if (data instanceof PageGroupItem) {
				PageGroupItem item = (PageGroupItem)data;
				BoardNode folder = item.getSource();
				if (folder != null && (folder == currentFolder || folder.isSameAs(currentFolder))) {
					// back to grid view
					switchMainView(MAIN_VIEW_LIST);
				}
			}
		}
		if (currentFolder != null) {
			BoardNode parentFolder = currentFolder.getParent();
			loadFolder(parentFolder);
		}
	}

	/**
	 * Load files from a folder
	 */
	private void loadFolder(BoardNode newFolder) {
		// Rebuilds the adapter for a folder, with null meaning the top level. The sequence is:
		// record the folder, clear, add the subfolders, add the files, then sort, so the final
		// order comes from sortItems and not from insertion. The adapter must exist, because it is
		// not null-checked.
		Logger.debug(TAG, "loadFiles(), begin");
		if (boardViewModel == null) {
			return;
		}

		setCurrentFolder(newFolder);

		filesAdapter.clearItems();

		List<BoardNode> subFolders = boardViewModel.getSubFolders(newFolder);
		if (subFolders != null) {
			for (BoardNode folder : subFolders) {
				filesAdapter.addFolder(folder);
			}
		}

		List<PageGroupItem> files = boardViewModel.getFilesInFolder(newFolder);
		if (files != null) {
			for (PageGroupItem file : files) {
				filesAdapter.addFile(file);
			}
		}
		
		filesAdapter.sortItems();

		Logger.debug(TAG, "loadFiles(), end");
	}

	/**
	 * Also stores the folder in MeetSessionState as the desktop page. The back button slides in
	 * only when it was not already visible, so moving from one folder to another does not animate
	 * it again; it slides out when the top level is reached. The folder-name button fades in or
	 * out on every call.
	 */
	private void setCurrentFolder(BoardNode folder) {
		MeetSessionState.getInstance().setDesktopPage(folder);
		currentFolder = folder;

		if (backToParentButton != null) {
			if (folder != null && backToParentButton.getVisibility() != View.VISIBLE) {
				backToParentButton.setVisibility(View.VISIBLE);
				backToParentButton.startAnimation(slideInLeftAnimation);
			} else if (folder == null) {
				backToParentButton.setVisibility(View.GONE);
				backToParentButton.startAnimation(slideOutLeftAnimation);
			}
		}
		if (folderNameButton != null) {
			// update folder name here
			folderNameButton.setVisibility(folder != null ? View.VISIBLE : View.GONE);
			if (folderNameButton.getVisibility() == View.VISIBLE) {
				folderNameButton.startAnimation(fadeInAnimation);
			} else {
				folderNameButton.startAnimation(fadeOutAnimation);
			}
			folderNameButton.setText(folder == null ? "" : folder.getLabel());
		}
	}

	/**
	 * A folder belongs to the shown list when its parent is currentFolder, by reference or
	 * isSameAs. Example: at the top level a new top-level folder has a null parent, which equals
	 * the null currentFolder, so it is true. Selection mode always gives false, which defers the
	 * change to pendingRefresh.
	 */
	private boolean isInCurrentFolder(BoardNode folder) {
		if (folder == null) {
			return false;
		}
		if (selectionMode) {
			return false;
		}
		BoardNode parentFolder = folder.getParent();
		if (parentFolder == currentFolder) {
			return true;
		}
		// Equivalent to parentFolder != null && parentFolder.isSameAs(currentFolder).
		return !(parentFolder == null || !parentFolder.isSameAs(currentFolder));
	}

	/**
	 * Same rule as isInCurrentFolder, with the file's source taken as its parent folder.
	 */
	private boolean isItemInCurrentFolder(PageGroupItem item) {
		if (item == null) {
			return false;
		}
		if (selectionMode) {
			return false;
		}
		BoardNode parentFolder = item.getSource();
		if (parentFolder == currentFolder) {
			return true;
		}
		return !(parentFolder == null || !parentFolder.isSameAs(currentFolder));
	}

	/**
	 * Called from the data observer, so every adapter change also updates the empty view.
	 */
	private void updateEmptyView() {
		if (emptyView != null && filesAdapter != null) {
			boolean empty = (filesAdapter.getItemCount() == 0);
			emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Confirm to remove the selected file or folder
	 */
	private void confirmDeleteItem(final ListItem item) {
		// Both the adapter and the view model must still exist when the user confirms; the list
		// itself is updated by the folder-deleted or file-deleted event.
		if (item == null) {
			return;
		}
		int textResId = R.string.Do_you_want_to_delete_the_file;
		if (item.isFolder()) {
			textResId = R.string.Do_you_want_to_delete_the_folder;
		}

		MXAlertDialog.showConfirm(getActivity(), getString(R.string.Confirm),
				getString(textResId), R.string.Remove, new MXAlertDialog.ConfirmCallback() {
					@Override
					public void onConfirm() {
						if (filesAdapter != null && boardViewModel != null) {
							if (item.isFolder()) {
								boardViewModel.deleteFolder((BoardNode)item.getValue());
							} else {
								ArrayList<PageGroupItem> result = new ArrayList<PageGroupItem>();
								result.add((PageGroupItem)item.getValue());
								boardViewModel.deleteFiles(result);
							}
						}
					}

					@Override
					public void onCancel() {
					}
				});

	}

	/**
	 * The field starts with the current name, fully selected, so typing replaces it. Unlike the
	 * merge dialogs the new name is not trimmed; only an empty field is rejected.
	 */
	private void renameItem(ListItem item) {
		if (item == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (item.isFolder()) {
			builder.setTitle(R.string.Rename_Folder);
		} else {
			builder.setTitle(R.string.Rename_File);
		}
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View view = inflater.inflate(R.layout.dialog_with_edit, null);
		final EditText input = (EditText) view.findViewById(R.id.editText);
		input.setText(item.getDisplayName(true));
		input.selectAll();
		builder.setView(view);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.hideSoftKeyboard(getActivity(), input);
				String value = input.getText().toString();
				if (boardViewModel != null && !TextUtils.isEmpty(value)) {
					if (item.isFolder()) {
						boardViewModel.renameFolder((BoardNode)item.getValue(), value);
					} else {
						boardViewModel.renameFile((PageGroupItem)item.getValue(), value);
					}
				}
			}
		};
		DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.hideSoftKeyboard(getActivity(), input);
			}
		};
		builder.setPositiveButton(R.string.Rename, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onCancelListener);

		Dialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Show dialog for input name of new folder
	 */
	private void showNewFolderDialog() {
		// The new folder is created under currentFolder, which is the top level when null; the
		// list gains it through the folder-added event (119).
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Folder_Name);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_with_edit, null);
		final EditText input = (EditText) view.findViewById(R.id.editText);
		input.setHint(R.string.Enter_Folder_Name);
		builder.setView(view);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.hideSoftKeyboard(getActivity(), input);
				String value = input.getText().toString();
				if (boardViewModel != null && !TextUtils.isEmpty(value)) {
					boardViewModel.createFolder(value, currentFolder);
				}
			}
		};

		DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.hideSoftKeyboard(getActivity(), input);
			}
		};
		builder.setPositiveButton(R.string.Done, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onCancelListener);

		Dialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/*Hide panel of add items*/
	private void hideAddPanel() {
		// Sets the action-menu button's tag back to 1, so its next click opens the option dialog
		// again.
		if (addPageContainer != null) {
			addPageContainer.setVisibility(View.GONE);
		}

		if (fileActionMenuButton != null) {
			fileActionMenuButton.setTag(1);
			fileActionMenuButton.setImageResource(R.drawable.files_action_menu);
		}

		switchToolbar(TOOLBAR_NORMAL);
	}

	/*Show panel of add items*/
	private void showAddPanel() {
		// Scrolls first so the newest item stays visible above the panel; tag 0 makes the next
		// action-menu click close the panel.
		scrollToLatest();

		if (addPageContainer != null) {
			addPageContainer.setVisibility(View.VISIBLE);
		}

		if (fileActionMenuButton != null) {
			fileActionMenuButton.setTag(0);
			fileActionMenuButton.setImageResource(R.drawable.add_page_close);
		}
	}

	// switch into List mode
	private void switchToListLayout() {
		// remember the view mode in the ConfigPrefs
		ConfigPrefs.putInt(KEY_FILE_VIEW_MODE, VIEW_MODE_LIST);
		// Adds the divider decoration, which only list mode uses, and puts in a new
		// LinearLayoutManager; the button then shows the grid icon to switch back.
		linearLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.setLayoutManager(linearLayoutManager);
		if(filesAdapter != null) {
			filesAdapter.setViewMode(FileListAdapter3.ViewMode.LIST);
		}
		viewModeButton.setImageResource(R.drawable.files_thumbnail);

		scrollToLatest();
	}

	// switch into Grid mode
	private void switchToGridLayout() {
		// remember the view mode in the ConfigPrefs
		ConfigPrefs.putInt(KEY_FILE_VIEW_MODE, VIEW_MODE_GRID);
		gridLayoutManager = new GridLayoutManager(getActivity(), ApplicationDelegate.getInteger2(R.integer.pages_thumb_grid_columns));
		// Items take one cell and section headers take the whole row. Example: with three columns
		// from the resource, a header spans 3 and a file spans 1.
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (filesAdapter != null && !filesAdapter.isSectionAt(position)) {
					// normal item 1/xxx
					return 1;
				}
				// the section header, always occupy full row.
				return gridLayoutManager.getSpanCount();
			}
		});
		recyclerView.removeItemDecoration(itemDecoration);
		recyclerView.setLayoutManager(gridLayoutManager);
		if(filesAdapter != null) {
			filesAdapter.setViewMode(FileListAdapter3.ViewMode.TILE);
		}
		viewModeButton.setImageResource(R.drawable.files_list);

		scrollToLatest();
	}

	/**
	 * Keeps the picker to folders, and offers the current binder as a target only when this board
	 * can be edited. The target board and the controller go into BoardActionManager before the
	 * launch, and the result returns through the parent fragment as REQUEST_CODE_SELECT_BINDER.
	 */
	private void launchBinderPicker(String actionType) {
		if (boardViewModel == null) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("sourceBoardId", boardViewModel.getBoardId());
		bundle.putBoolean("only_show_folders", true);
		bundle.putBoolean("show_current_binder", canEdit());
		bundle.putString("action_type", actionType);

		BoardActionManager.getInstance().setTargetBoard(MeetSessionState.getInstance().getBoard());
		BoardActionManager.getInstance().setBoardController(boardViewModel);
		AppUtils.startStackActivityForResult(getActivity(),
				getParentFragment(),
				REQUEST_CODE_SELECT_BINDER,
				MXStackActivity.class, SelectBinderFragment.class.getName(), bundle);
	}

	/**
	 * Select the move target binder/folder
	 * @param selectedFiles
	 */
	private void moveFiles(List<PageGroupItem> selectedFiles) {
		// Started without a result request, so onActivityResult never sees file moves; completion
		// is reported by events 141 and 142.
		if (selectedFiles == null || boardViewModel == null) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("sourceBoardId", boardViewModel.getBoardId());
		bundle.putBoolean("only_show_folders", true);
		bundle.putString("action_type", "action_move_files");
		BoardActionManager.getInstance().setTargetBoard(MeetSessionState.getInstance().getBoard());
		BoardActionManager.getInstance().setBoardController(boardViewModel);
		BoardActionManager.getInstance().setFilesToMove(selectedFiles);
		AppUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderFragment.class.getName(),
				bundle);
	}

	/**
	 * Select the move target binder/folder
	 * @param selectedPages
	 */
	private void movePages(List<PageItem> selectedPages) {
		// Unlike moveFiles, this asks for a result, so onActivityResult can close the page strip
		// after the move.
		if (selectedPages == null || boardViewModel == null) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("sourceBoardId", boardViewModel.getBoardId());
		bundle.putBoolean("only_show_folders", true);
		bundle.putString("action_type", "action_move_pages");
		BoardActionManager.getInstance().setTargetBoard(MeetSessionState.getInstance().getBoard());
		BoardActionManager.getInstance().setBoardController(boardViewModel);
		BoardActionManager.getInstance().setPagesToMove(selectedPages);
		AppUtils.startStackActivityForResult(getActivity(),
				getParentFragment(),
				REQUEST_CODE_SELECT_BINDER,
				MXStackActivity.class, SelectBinderFragment.class.getName(), bundle);
	}

	/**
	 * Editing, sharing and moving need a loaded board; copy and download do not check this.
	 */
	private boolean canEdit() {
		return boardViewModel != null && boardViewModel.isLoaded();
	}

	/**
	 * A null page counts as not rotatable.
	 */
	private boolean isRotatable(PageItem page) {
		return page != null && page.getPageType() != BinderTypes.PageType.PAGE_TYPE_AUDIO
				&& page.getPageType() != BinderTypes.PageType.PAGE_TYPE_WEB
				&& page.getPageType() != BinderTypes.PageType.PAGE_TYPE_URL;
	}

	/**
	 * Ignores events while detached, events whose extra is not a BoardItem3, and events for any
	 * board other than the session's current one. The codes are then handled one by one.
	 */
	@Subscribe
	public void onBoardViewEvent(PairEvent event) {
		if (super.isDetached()) {
			return;
		}

		Object board = event.getExtra();
		BoardItem3 currentBoard = MeetSessionState.getInstance().getBoard();
		if (!(board instanceof BoardItem3)) {
			return;
		}
		if (!((BoardItem3)board).isSameBoard(currentBoard)) {
			String msg = "onBoardViewEvent(), ignore this event: " + event;
			Logger.warn(TAG, msg);
			return;
		}
		switch (event.getCode()) {
		case 6:
			updateButtonStates();
			break;
		// Finds the file from the upload's first page, or else from its folder id, and stops when
		// neither gives a file.
		case 18:
		case 101: { // upload progress of a file
			FeedItem upload = (FeedItem) event.getPayload();
			if (upload != null && boardViewModel != null) {
				PageGroupItem file = null;
				if (upload.getFirstPage() != null) {
					file = boardViewModel.getFileOfPage(upload.getFirstPage());
				}
				if (file == null) {
					String fileId = upload.getFolderId();
					if (fileId == null) {
						return;
					}
					file = boardViewModel.getFileById(fileId);
					if (file == null) {
						return;
					}
				}
				ListItem listItem = filesAdapter.findFileItem(file);
				// Only local items show upload state; enabled is set from isComplete on every
				// event.
				if (listItem != null && listItem.isLocal()) {
					// Example: an item already at 40 that receives 30 stays at 40.
					listItem.setEnabled(upload.isComplete());
					// the progress only grows
					if (listItem.getProgress() < upload.getProgress()) {
						listItem.setProgress(upload.getProgress());
					}
					filesAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
		// Refreshes the page strip only when it shows the changed file and no selection is
		// running, and refreshes the list when the file sits in the current folder.
		case 49: { // page properties changed
			Object obj = event.getPayload();
			PageGroupItem file3 = null;
			if (obj instanceof PageGroupItem) {
				file3 = (PageGroupItem) obj;
			} else if (obj instanceof PageItem) {
				PageItem page = (PageItem) obj;
				if (boardViewModel != null) {
					file3 = boardViewModel.getFileOfPage(page);
				}
			}
			if (!selectionMode && isPagesMode()) {
				Object tag = multiPagesContainer.getTag();
				if (tag instanceof PageGroupItem
						&& ((tag == file3)
						|| ((PageGroupItem) tag).isSamePageGroup(file3))) {
					RecyclerView.Adapter adapter = multiPagesContainer.getRecyclerView().getAdapter();
					if (adapter instanceof PageAdapter) {
						((PageAdapter) adapter).notifyDataSetChanged();
					}
				}
			}

			if (isItemInCurrentFolder(file3) && filesAdapter != null) {
				filesAdapter.notifyDataSetChanged();
			}
			break;
		}
		// Loads the top level once the board is loaded; the adapter is attached here if the
		// fragment is already visible, because the earlier visible call may have found no view.
		case 54: {
			Logger.debug(TAG, "Action_onBoardLoadSuccess");
			loadFolder(null);
			if (getUserVisibleHint()) {
				attachAdapter();
			}

			if (loadingProgressBar != null) {
				loadingProgressBar.setVisibility(View.GONE);
			}
			break;
		}
		// The dialog is created on the first progress event and reused. Long byte counts are cut
		// to int for setMax and setProgress, and a missing value stays 0.
		case 112: { // download progress
			BoardResource resource = (BoardResource) event.getPayload();
			if (resource != null && resource == downloadingFile) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getActivity());
				}
				progressDialog.setTitle(R.string.Downloading);
				Object first = event.first;
				Object second = event.second;
				int progress = 0;
				int max = 0;
				if (first instanceof Long) {
					progress = ((Long) first).intValue();
				}
				if (second instanceof Long) {
					max = ((Long) second).intValue();
				}
				progressDialog.setMax(max);
				progressDialog.setProgress(progress);
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
			break;
		}
		// Dismisses the dialog only for the same resource and only when it is showing.
		case 113:
		case 114: { // download finished
			BoardResource resource = (BoardResource) event.getPayload();
			if (resource != null && resource == downloadingFile && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			break;
		}
		// Changes inside the current folder are applied in place; the break skips the fallback
		// that marks the list for a later reload.
		case 119: { // folder added
			Object obj = event.getPayload();
			if (obj instanceof BoardNode) {
				BoardNode newFolder = (BoardNode) obj;
				if (isInCurrentFolder(newFolder)) {
					filesAdapter.addFolder(newFolder);
					filesAdapter.sortItems();
					break;
				}
				pendingRefresh = true;
			}
			break;
		}
		case 120: { // folder deleted
			Object obj = event.getPayload();
			if (obj instanceof BoardNode) {
				BoardNode folder = (BoardNode) obj;
				if (isInCurrentFolder(folder)) {
					filesAdapter.removeFolder(folder);
					filesAdapter.notifyDataSetChanged();
					break;
				}
				pendingRefresh = true;
			}
			break;
		}
		// When the open folder itself is updated, the view moves up to its parent. A child of the
		// open folder is refreshed in place, and any other folder is marked for a later reload.
		case 121: { // folder updated
			Object obj = event.getPayload();
			if (obj instanceof BoardNode) {
				BoardNode folder = (BoardNode) obj;
				if (folder == currentFolder) {
					loadFolder(folder.getParent());
					break;
				}
				if (isInCurrentFolder(folder)) {
					if (filesAdapter != null) {
						filesAdapter.updateFolder(folder);
						filesAdapter.notifyDataSetChanged();
					}
					break;
				}
				pendingRefresh = true;
			}
			break;
		}
		// Loads whatever folder the event carries, which includes null for the top level.
		case 122:
			loadFolder((BoardNode) event.getPayload());
			break;
		// Looks the file up first so that a repeated event does not add it twice. A new local file
		// that is still pending starts disabled at progress 10.0, and the upload events then move
		// it forward.
		case 130: { // file added
			Object obj = event.getPayload();
			if (obj instanceof PageGroupItem) {
				PageGroupItem file = (PageGroupItem) obj;
				if (isItemInCurrentFolder(file)) {
					if (filesAdapter != null) {
						ListItem listItem = filesAdapter.findFileItem(file);
						if (listItem == null) {
							listItem = filesAdapter.addFile(file);
						}
						if (listItem != null && listItem.isLocal() && listItem.isPending()) {
							listItem.setEnabled(false);
							listItem.setProgress(10.0);
						}
						filesAdapter.sortItems();
					}
					break;
				}
				pendingRefresh = true;
			}
			break;
		}
		case 131: { // file updated
			Object obj = event.getPayload();
			if (obj instanceof PageGroupItem) {
				PageGroupItem updatedItem = (PageGroupItem) obj;
				if (isItemInCurrentFolder(updatedItem)) {
					// When the page strip is showing this file, its page list is rebuilt from the
					// view model.
					if (isPagesMode()) {
						refreshFileAdapter(updatedItem);
					}
					if (filesAdapter != null) {
						ListItem listItem = filesAdapter.updateFile(updatedItem);
						// A disabled item is re-enabled once the server has given the file an id
						// and can be edited.
						if (listItem != null && !listItem.isEnabled() && !updatedItem.isNew()
								&& boardViewModel != null && boardViewModel.canEditPage(updatedItem)) {
							listItem.setEnabled(true);
						}
						filesAdapter.notifyDataSetChanged();
					}
					break;
				}
				pendingRefresh = true;
			}
			break;
		}
		// After the list is updated or marked for reload, the strip is closed when it shows the
		// deleted file, matched by reference or isSamePageGroup.
		case 132: { // file deleted
			Object obj = event.getPayload();
			if (obj instanceof PageGroupItem) {
				PageGroupItem file2 = (PageGroupItem) obj;
				if (isItemInCurrentFolder(file2)) {
					if (filesAdapter != null) {
						filesAdapter.removeFile(file2);
						filesAdapter.notifyDataSetChanged();
					}
				} else {
					pendingRefresh = true;
				}

				// If file of the current displayed pages is deleted, leave the file pages view
				if (isPagesMode() && multiPagesContainer != null) {
					Object tag = multiPagesContainer.getTag();
					if (tag instanceof PageGroupItem) {
						PageGroupItem shownFile = (PageGroupItem) tag;
						// A different file leaves the strip open; the break exits the switch.
						if (shownFile != file2 && !shownFile.isSamePageGroup(file2)) {
							break;
						}
						switchMainView(MAIN_VIEW_LIST);
					}
				}
			}
			break;
		}
		// Resolves the file the same way as the progress event and enables its local item,
		// whatever its recorded progress.
		case 134: { // upload of a file finished
			FeedItem upload = (FeedItem) event.getPayload();
			if (upload != null && boardViewModel != null) {
				PageGroupItem file = null;
				if (upload.getFirstPage() != null) {
					file = boardViewModel.getFileOfPage(upload.getFirstPage());
				}
				if (file == null) {
					String fileId = upload.getFolderId();
					file = boardViewModel.getFileById(fileId);
					if (file == null) {
						return;
					}
				}
				ListItem listItem = filesAdapter.findFileItem(file);
				if (listItem != null && listItem.isLocal()) {
					listItem.setEnabled(true);
					filesAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
		// Copy succeeded: dismisses the Copying HUD from message 238 and leaves selection mode;
		// 136 reports failure and keeps the selection.
		case 135: {
			ProgressHud.dismiss2();
			AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Copy_successfully);
			if (selectionMode) {
				exitSelectionMode();
			}
			break;
		}
		case 136: {
			ProgressHud.dismiss2();
			AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
			break;
		}
		// A share callback set in SDKFeatureConfig receives the URL and item id and returns early;
		// without one, the share helper shows its own dialog.
		case 137: {
			Logger.debug(TAG, "Action_onBoardFileFolderRequestPublicViewUrlSuccess, url = " + event.getPayload());
			if (super.isDetached()) {
				break;
			}
			ProgressHud.dismiss2();
			String url = (String) event.getPayload();
			String itemId = (String) event.first;
			ShareResourceCallback callback = SDKFeatureConfig.getInstance().getShareResourceCallback();
			if (callback != null) {
				callback.shareResource(url, itemId);
				return;
			}
			FilesShareHelper.getInstance().showShareDialog(url);
			break;
		}
		// Dismisses the HUD from shareItem and forwards the code and tag to the SDK callback when
		// there is one.
		case 138: {
			Logger.debug(TAG, "Action_onBoardFileFolderRequestPublicViewUrlFailed, code = " + event.getCode() + ", message = " + event.getTag());
			ProgressHud.dismiss2();
			ShareResourceCallback callback = SDKFeatureConfig.getInstance().getShareResourceCallback();
			if (callback != null) {
				callback.shareResourceFailed(event.getCode(), event.getTag());
			}
			break;
		}
		case 139:
			if (filesAdapter != null) {
				filesAdapter.sortItems();
			}
			break;
		// Move succeeded: dismisses the Moving HUD from message 237 and leaves selection mode; 142
		// reports failure.
		case 141: {
			ProgressHud.dismiss2();
			AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Move_successfully);
			if (selectionMode) {
				exitSelectionMode();
			}
			break;
		}
		case 142: {
			ProgressHud.dismiss2();
			AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed_to_move);
			break;
		}
		case 143:
			if (selectionMode) {
				exitSelectionMode();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the strip's pages only when the strip shows this file, matched by reference or
	 * isSamePageGroup, and reads the new pages for the tagged file.
	 */
	private void refreshFileAdapter(PageGroupItem file) {
		if (boardViewModel != null && multiPagesContainer != null) {
			Object tag = multiPagesContainer.getTag();
			if (tag instanceof PageGroupItem
					&& ((tag == file)
						|| ((PageGroupItem) tag).isSamePageGroup(file))) {
				RecyclerView.Adapter adapter = multiPagesContainer.getRecyclerView().getAdapter();
				if (adapter instanceof PageAdapter) {
					((PageAdapter) adapter).setPages(boardViewModel.getChildPages((PageGroupItem) tag));
				}
			}
		}
	}
}
