/*
 * Hosts the page viewer. A static start method stores the board and page in static fields and
 * launches PageViewActivity. This activity then builds or restores a PageViewFragment and
 * initialises the shared BinderFileSource once against that board, guarded by modelInitialized.
 * One-shot intent extras are applied in onResume, board events on the event bus either copy items
 * or queue pages to send to the board, and share menu choices go to a ShareMenu. onNewIntent
 * rebuilds the fragment, finishing clears the static fields, and onDestroy releases the file
 * source and share menu.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.AppContext;
import com.belrazo.binder.activity.BaseBinderActivity;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BinderListenerAdapter;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.PageTypes;
import com.belrazo.binder.event.BoardEvent;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.page.PageFragment;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.service.ServiceManager;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.FilePicker;
import com.belrazo.binder.util.FragmentHelper;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressDialogs;
import com.belrazo.binder.share.ShareMenu;
import com.belrazo.binder.passcode.PasscodeManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public abstract class PageViewBaseActivity extends BaseBinderActivity
			implements
			PageViewFragment.PageViewCallback,
			PageViewFragment.PageSelectionListener {

    
    /**
     * The concrete PageViewFragment type. It must be set before a fragment is first created,
     * because createContentFragment reads its class name.
     */
    private static Class<? extends PageViewFragment> fragmentClass;
    public static void setFragmentClass(Class<? extends PageViewFragment> claz){
        fragmentClass = claz;
    }
	// sdk related
	protected BinderFileSource sdkModel;
	/**
	 * Set by initModel once the file source is initialised against the fragment and board, so
	 * later calls skip initSdkModel. onNewIntent clears it to force a fresh initialisation.
	 */
	protected boolean modelInitialized;

	protected int initialPageIndex = 0;

	/**
	 * Static, so the start methods can set these before the activity exists. They are shared by
	 * every instance and cleared in onPause once the activity is finishing.
	 */
	private static BoardItem currentBinder;
	private static Page pendingPage;

	protected PageViewFragment contentFragment;
	private View dummyView;
	private Page currentPage;
	private String currentPageId;
	private ShareMenu actionHandler;

	/**
	 * FIFO of {page id, generated UUID} pairs waiting for sendPage, created on first use.
	 * isProcessingPages marks that a drain loop is running.
	 */
	private Queue<String[]> pendingPages = null;
	private boolean isProcessingPages = false;

	private ImageView webIndicator;
	/**
	 * Message 1 hides the web indicator. onPageSwitched posts it one second after showing the
	 * indicator, so the indicator appears briefly for web and URL pages.
	 */
	private Handler indicatorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (webIndicator != null) {
					webIndicator.setVisibility(View.GONE);
					removeMessages(1);
				}
				break;
			default:
				break;
			}
		}
	};


	/**************************** Public methods ************************************/

	public static void setCurrentBinder(BoardItem binder) {
		currentBinder = binder;
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the first chance: if it closes its add-page bar, the press ends there.
		// Otherwise back navigation happens only while the passcode lock is not engaged.
		boolean hdl = false;
		if (contentFragment != null) {
			hdl = contentFragment.closeAddPageBar(); 
		}
		if (hdl) {
			return;
		}
		if (!PasscodeManager.getInstance().isLocked()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		Log.d("PageView", "onCreate");

		// should init engine first
		initSdkViewModel();

		// initSdkViewModel runs before this call because the superclass restores saved fragments
		// here, and onAttachFragment passes sdkModel to them.
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_page_detail);

		// webdoc indicator
		webIndicator = (ImageView) findViewById(R.id.iv_web_indicator);
		webIndicator.setVisibility(View.GONE);

		// setup content fragment
		setupContentFragment();
		contentFragment.setInitialPosition(initialPageIndex);

		// register event bus
		EventBusHolder.getBus().register(this);

		// setup context menu for sharing
		dummyView = super.findViewById(R.id.MX_DummyView);
		// The hidden dummy view only anchors the share context menu built in onCreateContextMenu.
		// ShareMenu receives this activity and the file source so it can carry out the chosen
		// action.
		super.registerForContextMenu(dummyView);
		actionHandler = ShareMenu.create();
		actionHandler.setActivity(this);
		actionHandler.setFileSource(sdkModel);
	}

	@Override
	protected void onResume() {
		super.onResume();		

		// Extras are applied on every resume but removed once read, so each request runs only once
		// per intent.
		handleIntentExtras();
	}


	/**
	 * False when either board is missing; otherwise isSameBoard decides.
	 */
	boolean isSameBinder(BoardItem binder) {
		if (currentBinder != null && binder != null) {
			return binder.isSameBoard(currentBinder);
		}
		return false;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		Log.d("PageView", "onAttachFragment fragment="+fragment);
		super.onAttachFragment(fragment);
		// Every attached PageViewFragment receives the file source. The first one becomes
		// contentFragment and triggers model initialisation, which covers fragments attached
		// before setupContentFragment assigns it.
		if (fragment  instanceof PageViewFragment) {
			PageViewFragment frag = (PageViewFragment) fragment;
			frag.setSdkModel(sdkModel);

			// check if it's content fragment
            if (contentFragment == null) {
                contentFragment = frag;
                // init viewModel here
                initModel();
            }
		}

		// PageFragment children get the file source as their page manager and, when it is already
		// known, the content fragment.
		if (fragment instanceof PageFragment) {
			((PageFragment) fragment).setPageManager(sdkModel);

			if (contentFragment != null)
				((PageFragment) fragment)
						.setContentFragment(contentFragment);
		}
		Log.d("PageView", "onAttachFragment end fragment="+fragment);
	}

	
	@Override
	public void selectPicture() {
		FilePicker.startPicker(contentFragment, 8);		
	}


	protected void initSdkViewModel() {
		Log.d("PageView", "onInitSdkViewModel start mSdkModel="+sdkModel);
		// Fetches the file source only on the first call. If a content fragment already sits in
		// the container, as after recreation, the model is initialised right away.
		if (sdkModel == null) {
			sdkModel = AppContext.getInstance().getFileSource();
			boolean restored = restoreContentFragment();
			if (restored) {
				// setup model here
				initModel();
			}
		}
		Log.d("PageView", "onInitSdkViewModel end mSdkModel.id="+sdkModel.getId());
	}

	
	private void handleIntentExtras() {
		Intent intent = super.getIntent();
		if (intent == null) {
			return;
		}

		// The start index defaults to 0, and the extra is removed so a later resume does not
		// reapply it.
		initialPageIndex = intent.getIntExtra(
				"@pageview_init_page_index@", 0);
		intent.removeExtra("@pageview_init_page_index@");
		
		// Each auto extra is removed after reading and acts only when true and a content fragment
		// exists. Comment mode calls onDoneClick with a null view; annotation mode calls
		// onBackHandled(true).
		if (intent.hasExtra("autoEnableComment")) {
			boolean autoComment = intent.getBooleanExtra(
					"autoEnableComment", false);
			intent.removeExtra("autoEnableComment");
			if (autoComment && (contentFragment != null)) {
				contentFragment.onDoneClick((View) null);
			}
		}
		
		if (intent.hasExtra("autoEnableAnno")) {
			boolean autoAnno = intent.getBooleanExtra(
					"autoEnableAnno", false);
			intent.removeExtra("autoEnableAnno");
			if (autoAnno && (contentFragment != null)) {
				contentFragment.onBackHandled(true);
			}
		}

		// Web doc editing starts on an entry the file source creates for the static pending page.
		if (intent.hasExtra("autoEditWebDoc")) {
			intent.removeExtra("autoEditWebDoc");
			contentFragment.startWebNoteEdit(
					sdkModel.createEntry(getPendingPage(), null));
		}
	}
		
	/**
	 * A fragment already in the container is reused and only given the model and start position.
	 * Otherwise a new one is created, given the pending page, added with the intent extras, and
	 * the model is initialised. In both cases the activity becomes its selection listener and
	 * callback.
	 */
	protected void setupContentFragment() {
		// should init engine first
		initSdkViewModel();

		boolean restored = restoreContentFragment();
		if (restored == false) {
			contentFragment = createContentFragment();
			contentFragment.setSdkModel(sdkModel);
			contentFragment.setInitialPage(getPendingPage());
			contentFragment.setInitialPosition(initialPageIndex);

			Intent intent = getIntent();
			FragmentManager fragMan = getSupportFragmentManager();
			FragmentHelper.addFragment(fragMan, contentFragment, intent.getExtras());

			// setup model here
			initModel();

		} else {
			contentFragment.setSdkModel(sdkModel);
			contentFragment.setInitialPosition(initialPageIndex);
		}
		if(contentFragment != null){
			contentFragment.setPageSelectionListener(this);
			contentFragment.setPageViewCallback(this);
		}
	}

	
	/**
	 * Reports whether the content container already holds a fragment, assigning it to
	 * contentFragment when it does.
	 */
	protected boolean restoreContentFragment() {
		FragmentManager fragMan = getSupportFragmentManager();
		if (null != fragMan.findFragmentById(R.id.layout_content_container)) {
			contentFragment = (PageViewFragment) fragMan
					.findFragmentById(R.id.layout_content_container);
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Called from initSdkViewModel, setupContentFragment and onAttachFragment. The flag makes only
	 * the first call per intent initialise the file source with the content fragment and current
	 * board.
	 */
	protected void initModel() {
		Log.e("PageView", "onInitSdkViewModel inputBinder="
				+ getCurrentBinder() + " mIsModelInited="+modelInitialized);
		if (!modelInitialized) {
			sdkModel.initSdkModel(contentFragment, getCurrentBinder());
		}
		if (getCurrentBinder() != null) {
			Log.e("PageView", "onInitSdkViewModel inputBinderId="
					+ getCurrentBinder().getBoardId());
		}
		modelInitialized = true;
	}


	protected PageViewFragment createContentFragment() {
		// Instantiates fragmentClass by name through Fragment.instantiate, which needs a public
		// no-argument constructor.
		return (PageViewFragment) Fragment.instantiate(this, fragmentClass.getName());
	}
	
	/**
	 * The existing content fragment is removed and a new one is built, so it picks up the static
	 * pending page set by the latest start call. The new intent is stored and the model is
	 * initialised again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Clearing the flag before setupContentFragment makes initModel run initSdkModel again for
		// the new fragment.
		modelInitialized = false;

		if (contentFragment != null) {
			FragmentManager fragMan = getSupportFragmentManager();
			FragmentHelper.removeFragment(fragMan, R.id.layout_content_container);
			contentFragment = null;
		}

		// init again
		setupContentFragment();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("PageView", "onPause");

		// Static state is dropped only when the activity is really finishing, not on a plain
		// pause, so a later start cannot see a stale board or page.
		if (super.isFinishing()) {
			PageViewBaseActivity.currentBinder = null;
			pendingPage = null;
		}
	}

	@Override
	public void onDestroy() {
		Log.d("PageView", "onDestroy()");

		// Teardown releases the share menu and file source and nulls them. A session stop is
		// requested only when finishing while the service is running.
		EventBusHolder.getBus().unregister(this);
		if (actionHandler != null) {
			actionHandler.release();
			actionHandler = null;
		}

		if (sdkModel != null) {
			sdkModel.release();
			sdkModel = null;
		}		
		if (super.isFinishing() && (ServiceManager.getInstance().isRunning())) {
			// stop mox service for super.finish()
			ServiceManager.getInstance().stopSession(PageViewBaseActivity.this, null);
		}
		super.onDestroy();
	}

	@Override
	public void onShareRequested() {
		DeviceUtils.setFullScreen(false, PageViewBaseActivity.this);
	}
	
	@Override
	public void onDataChanged() {
		
	}

	@Override
	public void onPageSwitched(Page page, int index, boolean showAnnotation,
			boolean showXOD) {
		Log.d("PageView", "onPageSwitched bShowAnnot=" + showAnnotation);
		currentPage = page;
		if (page != null && webIndicator != null) {
			PageTypes.PageType type = page.getType();
			// Web and URL pages flash the indicator, and any other type hides it at once. A null
			// page only updates currentPage.
			if (type == PageTypes.PageType.PAGE_TYPE_WEB	|| type == PageTypes.PageType.PAGE_TYPE_URL) {
				webIndicator.setVisibility(View.VISIBLE);
				indicatorHandler.sendEmptyMessageDelayed(1, 1000);
			} else {
				webIndicator.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onAnnotationToggled(boolean show) {
	}


	/****************************  event bus  *******************************/

	
	protected BoardItem getSdkBinder() {
		// Relies on sdkModel being set; it is null after onDestroy.
		return sdkModel.getCurrentBoard();
	}
	
	
	/**
	 * Code 164: if the event's sourceBoardId matches the open board, it shows import progress,
	 * opens a separate file source on that board and copies the event items to a BoardItem target.
	 * That source is released and the dialog dismissed in the cancel and failure callbacks. Code
	 * 166 queues pages only when REQUEST_FROM is "PAGE_VIEW".
	 */
	protected void processEvent(BoardEvent event) {
		int code = event.getCode();
		switch (code) {
			case 164: {
				Bundle data = event.getData();
				if (data != null) {
					String srcBinderId = data.getString("sourceBoardId");
					// TextUtils.equals treats two nulls as equal, so a missing board id and a
					// missing sourceBoardId also match.
					if (getSdkBinder() != null && TextUtils.equals(getSdkBinder().getBoardId(), srcBinderId)) {
						ProgressDialogs.show(this, AppContext.getResourceString(R.string.Import));
						final BinderFileSource fileSource = AppContext.getInstance().getFileSource();
						fileSource.openBinder(new BinderListenerAdapter(){
							@Override
							public void onCancelled() {
								fileSource.release();
								ProgressDialogs.dismiss();
							}

							@Override
							public void onFailed(int errorCode, String msg) {
								fileSource.release();
								ProgressDialogs.dismiss();
							}
						},getSdkBinder());
						// Items are copied only when the event target is a BoardItem. The open and
						// the copy are issued one after the other on the same file source.
						if (event.target instanceof BoardItem) {
							fileSource.copyEntries((List) (event.getItems()),
								(List) (event.others), (BoardItem) event.target, null, false);
						}

					}
				}
				break;
			}
			case 166: {
				// Only requests tagged as coming from the page view are queued here.
				if ("PAGE_VIEW".equals(event.getData().getString("REQUEST_FROM"))) {
					final List<String> pages = (List) (event.getPages());
					addPagesToQueue(pages);
				}
				break;
			}
			default:
				break;
		}
	}
	
	
	/**********************  send page to binder with queue **********************/

	public boolean addPagesToQueue(List<String> pages) {
		if (pendingPages == null) {
			pendingPages = new LinkedList<String[]>();
		}

		// Each page id is paired with a fresh random UUID, as [id, uuid], which sendPage passes as
		// the last argument.
		for (int i = 0; i < pages.size(); i++) {
			String[] pageInfo = { (String) (pages.get(i)), UUID.randomUUID().toString()	};
			pendingPages.offer(pageInfo);
		}
		
		// process all pages in queue
		if(!isProcessingPages){
			isProcessingPages = true;
			while (!pendingPages.isEmpty()) {
				String[] page = pendingPages.poll();
				if (page != null) {
					sendPage(page);
				}
			}			
			isProcessingPages = false;
		}

		return true;
	}

	
	private void sendPage(String[] page) {
		BoardItem binder = getSdkBinder();
		// When there is no open board or file source, the page is dropped without sending, since
		// it has already been taken off the queue.
		if (binder == null || sdkModel == null) {
			return;
		}
		// send page to board here
		sdkModel.sendPageToBinder(page[0], binder, null,page[1]);
	}



	/***************************  get/set *****************************/

	
	protected BoardItem getCurrentBinder() {
		return currentBinder;
	}

	protected Page getPendingPage() {
		return pendingPage;
	}


	/***************************  Context menu *****************************/

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (dummyView != null) {
			super.unregisterForContextMenu(dummyView);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		contextMenu.setHeaderTitle(R.string.Share_Options);
		// If the viewed page is the fragment's pending page, the menu offers Email (8) and Copy
		// (9) and the pending UUID is cleared. Otherwise it offers a Public Link submenu with Copy
		// (1) and Email Link (4), Save to Album (2) and, for PDF pages, Email (3).
		if (contentFragment != null && contentFragment.isPendingPage(currentPage)) {
			contextMenu.add(0, 8, 0, AppContext.getResourceString(R.string.Email));
			contextMenu.add(0, 9, 0, R.string.Copy);
			
			contentFragment.clearPendingPageUuid();
		} else {
			SubMenu subMenu = contextMenu.addSubMenu(0,
					5, 0, R.string.Public_Link);
			subMenu.add(0, 1, 0, R.string.Copy);
			subMenu.add(0, 4, 0, R.string.Email_Link);
			contextMenu.add(0, 2, 0,
					AppContext.getResourceString(R.string.Save_to_Album));
			if (currentPage != null && currentPage.getType() == PageTypes.PageType.PAGE_TYPE_PDF)
				contextMenu.add(0, 3, 0, AppContext.getResourceString(R.string.Email));
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Ids match those added in onCreateContextMenu. False is returned in every case, so the
		// selection is not reported as consumed.
		switch (item.getItemId()) {
		case 1:
			if (actionHandler != null)
				actionHandler.copyLink(currentPageId);
			break;
		case 2:
			if (actionHandler != null) {
				List<Page> toSave = new ArrayList<Page>();
				toSave.add(currentPage);
				actionHandler.saveToAlbum(toSave);
			}
			break;
		case 3:
			if (actionHandler != null) {
				actionHandler.sendPageAsEmail(currentPage);
			}
			break;
		// Email Link stores the current page in the share menu, then opens the invite screen with
		// invite_type 9 under request 101. onActivityResult then sends the page to the chosen
		// receivers.
		case 4: {
			if (actionHandler != null) {
				ArrayList<Page> pages = new ArrayList<Page>();
				pages.add(currentPage);
				actionHandler.setPages(pages);
			}
			Bundle config = new Bundle();
			config.putInt("invite_type", 9);
			UiUtils.startActivityForResult(this,
					101, MXInviteActivity.class, null, config);
			break;
		}
		case 8:
			if (actionHandler != null)
				actionHandler.sendEmailWithLink(currentPageId);
			break;
		case 9:
			if (actionHandler != null)
				actionHandler.copyLink(currentPageId);
			break;
		default:
			break;
		}
		return false;
	}	
	

	/*******************************  Intents *****************************/

	public static void startPageView(Context context, BoardItem binder,
			Page page) {
		// Each start method passes the board and page through static fields rather than the
		// intent, so these are set before startActivity; only flags and options travel as extras.
		setCurrentBinder(binder);
		Intent intent = new Intent(context, PageViewActivity.class);
		pendingPage = page;
		
		context.startActivity(intent);
	}
	
	public static void startPageViewWithAnnotation(Context context,
			BoardItem binder, Page page, boolean isOpenByFloatingAnno) {
		
		setCurrentBinder(binder);
		Intent intent = new Intent(context, PageViewActivity.class);
		pendingPage = page;
		intent.putExtra("autoEnableAnno", true);
		intent.putExtra("caller_annotation_sdk", isOpenByFloatingAnno);
		if (isOpenByFloatingAnno) {
			//FLAG_ACTIVITY_NO_ANIMATION
			intent.addFlags(0x10000);
		}
		context.startActivity(intent);
	}

	public static void startPageViewForWebDocEdit(Context context,
                                                  BoardItem binder, Page page, boolean isOpenByFloatingAnno) {
		setCurrentBinder(binder);
		Intent intent = new Intent(context, PageViewActivity.class);
		pendingPage = page;
		intent.putExtra("autoEditWebDoc", true);
		context.startActivity(intent);
	}
	
	public static void startPageViewForRecording(Context context,
			BoardItem binder, Page page) {
		
		setCurrentBinder(binder);
		Intent intent = new Intent(context, PageViewActivity.class);
		pendingPage = page;
		intent.putExtra("startRecording", true);
		context.startActivity(intent);
	}
	
	public static void startPageViewWithComment(Context context,
			BoardItem binder, Page page) {
		
		setCurrentBinder(binder);		
		Intent intent = new Intent(context, PageViewActivity.class);
		intent.putExtra("autoEnableComment", true);
		pendingPage = page;
		
		context.startActivity(intent);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 100 finishes this activity. Request 101 sends the pages held by the share menu
		// to the receivers listed in the "data" extra, and a missing result intent is ignored. The
		// superclass is called for every result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 100:
				super.finish();				
				break;
			case 101: {
				if (data == null)
					break;				
				ArrayList<String> receivers = data.getStringArrayListExtra("data");			
				if (actionHandler != null) {
					actionHandler.sendPagesToChats(receivers);
				}
				break;
			}
			default:
				break;
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
			
}
