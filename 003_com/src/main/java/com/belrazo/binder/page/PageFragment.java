/*
 * Hosts one binder page as a fragment. It works out the page item and page model from a BoardBase
 * using the arguments set by newInstance. Page groups share a model through a static weak cache
 * keyed by page uuid; other pages get a model from the manager. onCreateView builds a view that
 * fits the page type, and the model's BinderListener callbacks then update that view, while
 * comment events are relayed to a PageEventListener. setPageManager must be called before
 * onCreate, and setPrimary/setNotPrimary decide whether the view's listeners are attached.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderListener;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.annot.BaseShape;
import com.belrazo.binder.annot.StyleChangeTracker;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.widget.MXHScrollView;
import com.belrazo.binder.widget.MXScrollView;

import java.util.WeakHashMap;

public class PageFragment extends com.belrazo.binder.browser2.BaseFragment
		implements BinderListener, BasePageView.OnPageViewEventListener, GestureFrameLayout.TransformListener,
		MXHScrollView.OnHScrollListener, MXScrollView.OnVScrollListener {

	/**
	 * Returns the static cache itself rather than a copy, so callers read and change the same map
	 * that onCreate fills.
	 */
	public static WeakHashMap<String, BinderStore2> getPageCache() {
		return pageCache;
	}

	/**
	 * Receives the comment lifecycle and comment URL results that the model callbacks onPageAdded,
	 * onPageUpdated2, onPageRemoved, onPageEvent and onPageEventCode relay, each paired with the
	 * current pageModel where the method takes one.
	 */
	public static interface PageEventListener {
		public void onCommentCreated(BinderStore2 pageModel, PageComment pageItem);

		public void onCommentUpdated(BinderStore2 pageModel, PageComment pageItem);

		public void onCommentDeleted(BinderStore2 pageModel, PageComment pageItem);

		public void onCommentUrlReady(PageComment comment, String url, String error);

		public void onCommentUrlFailed(PageComment comment, String error, int code);
	}

	private static String TAG = PageFragment.class.getSimpleName();
	protected PageItem boardPage;
	protected String pageUuid;
	/**
	 * Page key recorded by the last onRefresh; hasPageChanged compares against it.
	 */
	protected String lastPageKey;
	protected BinderStore2 pageModel;
	/**
	 * Weak keys: an entry may be dropped once its uuid string is no longer strongly referenced,
	 * for example after every fragment holding that pageUuid is gone.
	 */
	private static WeakHashMap<String, BinderStore2> pageCache = new WeakHashMap<String, BinderStore2>();

	protected BoardBase pageManager;
	/**
	 * True while this fragment is the active page; listeners are attached to the view and download
	 * progress is shown on the overlay only in this state.
	 */
	private boolean isPrimary;
	/**
	 * Set when setPrimary has already attached listeners to an existing container, so
	 * createRootView2 doesn't attach them again; onDestroyView clears it so a rebuilt view
	 * attaches afresh.
	 */
	private boolean pendingRefresh;
	protected PageEventListener listener;
	protected GestureFrameLayout pageView;
	protected BasePageView pageContainer;
	private MXScrollView vScrollView;
	private MXHScrollView hScrollView;
	/**
	 * Non-null while a rotation check still waits for content; its presence is passed to
	 * onPageUpdated3, onRefresh retries it until check succeeds, and setNotPrimary drops it.
	 */
	private ContentChecker checker;

	// Refreshes the page view once the note text of the page model is available.
	private class ContentChecker {
		/**
		 * Returns false without touching the view when there is no model or
		 * loadOriginalImage(false) gives null; otherwise refreshes the view and returns true, so
		 * the caller can discard the checker.
		 */
		public boolean check() {
			if (pageModel == null || pageModel.loadOriginalImage(false) == null) {
				return false;
			}

			if (pageView instanceof BasePageView) {
				((BasePageView) pageView).onPageUpdated3(true);
			}
			return true;
		}
	}

	/**
	 * Must be set before onCreate runs; otherwise boardPage and pageModel stay null and
	 * createRootView2 has no page to show.
	 */
	public void setPageManager(BoardBase pageManager) {
		this.pageManager = pageManager;
	}

	public void setListener(PageEventListener listener) {
		this.listener = listener;
	}

	public PageItem getBoardPage() {
		return boardPage;
	}

	public BinderStore2 getPageModel() {
		return pageModel;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreate start this=" + this);
		super.onCreate(savedInstanceState);
		// Relies on arguments being present, as newInstance sets them; a missing bundle throws a
		// NullPointerException here, unlike the null-checked isPageGroup.
		pageUuid = getArguments().getString("page_uuid");
		boolean isGroup = getArguments().getBoolean("is_page_group");

		Logger.debug(TAG, "onCreate() - page uuid: " + pageUuid);

		if (pageManager != null) {
			// A group item is looked up with getFileById and its model is reused from pageCache,
			// so fragments with the same group uuid share one model; other pages get a new model
			// from the manager's createPageView.
			if (isGroup) {
				boardPage = pageManager.getFileById(pageUuid);
				pageModel = pageCache.get(pageUuid);
				if (pageModel == null) {
					pageModel = ApplicationDelegate.getClient().createPageModel();
					pageCache.put(pageUuid, pageModel);
				}
			} else {
				boardPage = pageManager.findPageById(pageUuid);
				pageModel = pageManager.createPageView(boardPage, this);
			}

			if (pageModel != null) {
				// Passes this fragment, which implements BinderListener, to the model.
				pageModel.setState(this);
			}
		}
	}

	@Override
	public void onDestroyView() {
		if (pageView != null) {
			pageView.resetView();
		}
		pendingRefresh = false;

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Logger.debug(TAG, "onDestroy() this=" + this);
		super.onDestroy();
		// The view is released before the model is cleared and removed from the manager; that step
		// runs only when both the model and the manager are present.
		releasePageView();

		if (pageModel != null && pageManager != null) {
			pageModel.clearCache();
			pageManager.removePageView(pageModel);
			pageModel = null;
		}

		pageManager = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When createRootView2 yields no view, for example with no board page before any scroll
		// container exists, the base class view is used instead.
		rootView = createRootView2(inflater, container);
		if (rootView == null) {
			rootView = super.onCreateView(inflater, container, savedInstanceState);
		}

		return rootView;
	}

	public boolean isImagePage() {
		if (pageModel == null) {
			return false;
		}

		return pageModel.getPageType() == PageType.PAGE_TYPE_IMAGE && pageModel.isImageWithOriginal();
	}

	public void checkRotation() {
		if (pageModel == null) {
			return;
		}

		// Only images with an original are handled. An empty or null result from
		// loadOriginalImage(true) leaves the new checker in place for onRefresh to retry; a
		// non-empty one refreshes the view at once and drops the checker.
		if (pageModel.isImageWithOriginal()) {
			String noteText = pageModel.loadOriginalImage(true);
			checker = new ContentChecker();
			if (TextUtils.isEmpty(noteText)) {
			} else {
				checker.check();
				checker = null;
			}
		}
	}

	/**
	 * Builds one of three layouts: web pages and page groups each go into a simple container, and
	 * every other page goes into nested vertical and horizontal scroll views that host a view
	 * chosen by createPageView.
	 */
	protected View createRootView2(LayoutInflater inflater, ViewGroup container) {
		if (boardPage == null) {
			Logger.error(TAG, "createRootView(), mBoardPage is null");
			return vScrollView;
		}

		// Decides by the model's type, whereas createPageView decides by boardPage's type.
		if (isWebPage()) {
			ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.simple_page_container, container, false);
			pageView = new WebPageView(container.getContext(), isPrimary);
			if (pageView instanceof BasePageView) {
				pageContainer = (BasePageView) pageView;
				pageContainer.setPageViewModel(pageModel);
				layout.addView(pageContainer);
				pageContainer.setOnPageViewEventListener(this);
				// Listeners are attached only for the primary page, and only when setPrimary
				// hasn't already attached them.
				if (!pendingRefresh && isPrimary) {
					pageContainer.attachListeners();
				}
			}

			return layout;
		}

		if (isPageGroup()) {
			ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.simple_page_container, container, false);
			pageView = new UnknownFileView(container.getContext());
			((UnknownFileView) pageView).setPageViewModel(pageModel);
			layout.addView(pageView);
			return layout;
		}

		// The layout's root must be an MXScrollView containing an MXHScrollView with id
		// page_hscroll_view, or the casts fail.
		vScrollView = (MXScrollView) inflater.inflate(R.layout.layout_page_container, container, false);
		hScrollView = (MXHScrollView) vScrollView.findViewById(R.id.page_hscroll_view);
		pageView = createPageView(hScrollView.getContext());
		// The scroll listeners are still set when createPageView returns null for an unsupported
		// type.
		if (pageView != null) {
			pageView.setListener(this);
			if (pageView instanceof BasePageView) {
				pageContainer = (BasePageView) pageView;
				pageContainer.setPageViewModel(pageModel);
				pageContainer.setOnPageViewEventListener(this);
				if (!pendingRefresh && isPrimary) {
					pageContainer.attachListeners();
				}
			}
			hScrollView.addView(pageView);
		}

		hScrollView.setOnHScrollListener(this);
		vScrollView.setOnVScrollListener(this);
		return vScrollView;
	}

	protected GestureFrameLayout createPageView(Context context) {
		// A PageGroupItem always gets UnknownFileView. Otherwise images map to
		// ImageBackgroundView, PDF to PdfPageView, whiteboard to BitmapPageView, video, audio and
		// note to VideoLayerView, and URL and web to WebPageView; any other type gets null.
		if (boardPage instanceof PageGroupItem) {
			return new UnknownFileView(context);
		}

		PageType type = boardPage.getPageType();
		if (type == PageType.PAGE_TYPE_IMAGE) {
			return new ImageBackgroundView(context);
		} else if (type == PageType.PAGE_TYPE_PDF) {
			return new PdfPageView(context);
		} else if (type == PageType.PAGE_TYPE_WHITEBOARD) {
			return new BitmapPageView(context);
		} else if (type == PageType.PAGE_TYPE_VIDEO || type == PageType.PAGE_TYPE_AUDIO
				|| type == PageType.PAGE_TYPE_NOTE) {
			return new VideoLayerView(context);
		} else if (type == PageType.PAGE_TYPE_URL || type == PageType.PAGE_TYPE_WEB) {
			return new WebPageView(context, isPrimary);
		} else {
			return null;
		}
	}

	/**
	 * This and the following forwarders do nothing while no BasePageView is bound, such as before
	 * onCreateView or after releasePageView.
	 */
	public void setStatusText(String text) {
		if (pageContainer != null) {
			pageContainer.addImageFromPath(text);
		}
	}

	public void setNoteText(String text) {
		if (pageContainer != null) {
			pageContainer.setSignaturePath(text);
		}
	}

	public void stopEditing() {
		if (pageContainer != null) {
			pageContainer.endTextInput();
		}
	}

	public void insertTemplate(StyleChangeTracker tracker) {
		if (pageContainer != null) {
			pageContainer.insertTemplate(tracker);
		}
	}

	public void applyInsertRequest(StyleChangeTracker tracker) {
		if (pageContainer != null) {
			pageContainer.applyInsertRequest(tracker);
		}
	}

	public void onPageResumed() {
		if (pageContainer != null) {
			pageContainer.clearSelection();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateContents();
	}

	/**
	 * A visible fragment refreshes its view, passing whether a rotation check is pending; a hidden
	 * one only preloads. An UnknownFileView is rebound to the file on every call.
	 */
	protected void updateContents() {
		Logger.debug(TAG, "updateContents()");
		if (getUserVisibleHint()) {
			if (pageContainer != null) {
				pageContainer.onPageUpdated3(checker != null);
			}
		} else {
			preloadPage();
		}

		if (pageView instanceof UnknownFileView) {
			((UnknownFileView) pageView).bindFile(boardPage);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		int width = getView().getWidth();
		Logger.debug(TAG, "onViewStateRestored view width=" + width);
	}

	public void onPagePaused() {
		if (pageContainer != null) {
			pageContainer.refreshSelectionBounds();
		}
	}

	protected void rotatePage() {
		// Needs a non-null model, which onRotateClicked checks first. It logs the current angle
		// plus 90 (270 logs 360), then asks the model for a 90-degree turn.
		long rotation = pageModel.getRotation();
		rotation += 90;
		Logger.debug(TAG, "rotatePage degree=" + rotation);
		pageModel.rotatePage(90L);
	}

	public void onRotateClicked() {
		// Only whiteboard document pages rotate. If the page has entries, the user must confirm
		// first, and cancelling does nothing.
		if (!BinderDisplayUtils.isWhiteboardDocumentPage(boardPage)) {
			return;
		}

		if (pageModel == null) {
			return;
		}

		if (BinderDisplayUtils.hasEntries(pageModel)) {
			MXAlertDialog.showConfirm(getActivity(), null, getString(R.string.Rotate_Page_Warning), R.string.OK,
					new MXAlertDialog.ConfirmCallback() {

						@Override
						public void onConfirm() {
							rotatePage();
						}

						@Override
						public void onCancel() {
						}
					});
		} else {
			rotatePage();
		}
	}

	public boolean isPageReady() {
		if (pageContainer != null) {
			return pageContainer.isReady();
		} else {
			return false;
		}
	}

	/**
	 * Returns false when the fragment has no arguments.
	 */
	public boolean isPageGroup() {
		if (getArguments() == null) {
			return false;
		}

		return getArguments().getBoolean("is_page_group");
	}

	public boolean isWebPage() {
		if (pageModel == null) {
			return false;
		}

		return pageModel.getPageType() == PageType.PAGE_TYPE_WEB || pageModel.getPageType() == PageType.PAGE_TYPE_URL;
	}

	public void onPageShown() {
		if (pageContainer != null) {
			pageContainer.clearTextWindow();
		}
	}

	public void setTextWindowPosition(int x, int y) {
		if (pageContainer != null) {
			pageContainer.setTextWindowPosition(x, y);
		}
	}

	/**
	 * Only asks the model for its page key, without storing it, so a hidden page does this instead
	 * of a view refresh.
	 */
	protected void preloadPage() {
		Logger.debug(TAG, "preloadPage this=" + this);
		if (pageModel == null) {
			return;
		}

		pageModel.getPageKey();
	}

	/**
	 * Detaches listeners and removes the container's children before dropping both view
	 * references; pageView is cleared even when it isn't a BasePageView.
	 */
	protected void releasePageView() {
		if (pageContainer != null) {
			pageContainer.detachListeners();
			pageContainer.removeAllViews();
			pageContainer = null;
		}

		pageView = null;
	}

	/**
	 * With a container, listeners are attached now and pendingRefresh is set so createRootView2
	 * skips a second attach. Without one, the flag is cleared so the next view created attaches,
	 * since isPrimary is now true.
	 */
	public void setPrimary() {
		if (pageContainer != null) {
			pendingRefresh = true;
			pageContainer.attachListeners();
		} else {
			pendingRefresh = false;
		}

		isPrimary = true;
	}

	/**
	 * Also discards any pending rotation checker, so only the primary page retries it.
	 */
	public void setNotPrimary() {
		if (pageContainer != null) {
			pageContainer.detachListeners();
		}

		isPrimary = false;
		checker = null;
	}

	public void onIndicatorVisibilityChanged(boolean visible) {
		if (!visible) {
			hideIndicator();
		}
	}

	public void showIndicator() {
		if (pageContainer != null) {
			pageContainer.setTextWindowVisible(true);
		}
	}

	public void hideIndicator() {
		if (pageContainer != null) {
			pageContainer.setTextWindowVisible(false);
		}
	}

	/**
	 * A null-aware comparison of the item's key with the last refreshed key. For example, last "a"
	 * and now null gives true, both null gives false, and "a" with "b" gives true.
	 */
	protected boolean hasPageChanged(PageItem item) {
		String pageKey = item.getBackgroundOrLoad();
		if (pageKey == null && lastPageKey != null) {
			return true;
		}

		if (lastPageKey == null && pageKey != null) {
			return true;
		}

		if (pageKey != null && lastPageKey != null && !pageKey.equals(lastPageKey)) {
			return true;
		}

		return false;
	}

	@Override
	public void onHotSpotMoved(Point start, Point dist) {
		// Adds the drag delta to the current offsets, so scrollX 100 with start.x 40 and dist.x 70
		// gives 130. The vertical view scrolls at once and the horizontal one on a later message
		// loop pass; the values are final so the Runnable can capture them.
		if (vScrollView != null) {
			int hOffset = hScrollView.getScrollX();
			int vOffset = vScrollView.getScrollY();
			final int offsetX = hOffset + (dist.x - start.x);
			final int offsetY = vOffset + (dist.y - start.y);
			vScrollView.scrollTo(offsetX, offsetY);

			hScrollView.post(new Runnable() {

				@Override
				public void run() {
					hScrollView.scrollTo(offsetX, offsetY);
				}
			});
		}
	}

	@Override
	public void onContentChanged(BaseShape shape) {
		// Notifies the shape's own listener, and only while a container exists.
		if (pageContainer != null) {
			shape.getListener().onShapeChanged(shape, null, true);
		}
	}

	/**
	 * Records the key for hasPageChanged, refreshes the view, retries and clears a pending checker
	 * once it succeeds, and for web pages posts message 216 on the EventBus.
	 */
	@Override
	public void onRefresh() {
		Logger.debug(TAG, "pageUpdated");
		if (pageModel == null) {
			Logger.debug(TAG, "pageUpdated, page doesn't updated");
			return;
		}

		lastPageKey = pageModel.getPageKey();
		if (pageView instanceof BasePageView) {
			((BasePageView) pageView).onPageUpdated3(checker != null);
		}

		if (checker != null && checker.check()) {
			checker = null;
		}

		if (pageModel.getPageType() == PageType.PAGE_TYPE_WEB) {
			Message message = new Message(216);
			EventBus.getInstance().post(message);
		}
	}

	@Override
	public void onStatusChanged(int status) {

	}

	/**
	 * Each element callback forwards to a BasePageView and then posts Message.EMPTY; nothing is
	 * posted while there is no view.
	 */
	@Override
	public void onBoardAdded(PageElement element) {
		if (pageView == null) {
			return;
		}

		if (pageView instanceof BasePageView) {
			((BasePageView) pageView).addPageElement(element);
		}
		EventBus.getInstance().post(Message.EMPTY);
	}

	@Override
	public void onBoardUpdated(PageElement element) {
		if (pageView == null) {
			return;
		}

		if (pageView instanceof BasePageView) {
			((BasePageView) pageView).updatePageElement(element);
		}

		EventBus.getInstance().post(Message.EMPTY);
	}

	@Override
	public void onBoardRemoved(PageElement element) {
		if (pageView == null) {
			return;
		}

		if (pageView instanceof BasePageView) {
			((BasePageView) pageView).removePageElement(element);
		}

		EventBus.getInstance().post(Message.EMPTY);
	}

	@Override
	public void onMessage(int type, String message) {

	}

	@Override
	public void getPage() {

	}

	@Override
	public void getBoardId() {

	}

	@Override
	public void onError(int code, String error) {

	}

	@Override
	public void onPageAdded(PageComment item) {
		if (listener != null) {
			listener.onCommentCreated(pageModel, item);
		}
	}

	@Override
	public void onPageUpdated2(PageComment item) {
		if (listener != null) {
			listener.onCommentUpdated(pageModel, item);
		}
	}

	@Override
	public void onPageRemoved(PageComment item) {
		if (listener != null) {
			listener.onCommentDeleted(pageModel, item);
		}
	}

	@Override
	public void countVisibleItems() {

	}

	/**
	 * Only logs the byte counts.
	 */
	@Override
	public void onItemMoved(PageItem item, long progressBytes, long totalBytes) {
		Logger.debug(TAG, "onResourceUploadProgress bytes=" + progressBytes + " totalBytes=" + totalBytes);
	}

	@Override
	public void onPageEvent(String url, String error, PageComment item) {
		Logger.debug(TAG, "onMediaCommentPublicViewUrlRequestSuccess url=" + url);
		if (listener != null) {
			listener.onCommentUrlReady(item, url, error);
		}
	}

	@Override
	public void onPageEventCode(int code, String error, PageComment item) {
		Logger.debug(TAG, "onMediaCommentPublicViewUrlRequestFailed message=" + error);
		if (listener != null) {
			listener.onCommentUrlFailed(item, error, code);
		}
	}

	/**
	 * Stores the uuid, group flag and index that onCreate, isPageGroup and getPageIndex read back.
	 */
	public static PageFragment newInstance(String pageId, int pageIndex, boolean isPageGroup) {
		Logger.debug(TAG, "newInstance pageUuid=" + pageId);
		PageFragment f = new PageFragment();

		Bundle args = new Bundle();
		args.putString("page_uuid", pageId);
		args.putBoolean("is_page_group", isPageGroup);
		args.putInt("page_index", pageIndex);
		f.setArguments(args);
		return f;
	}

	/**
	 * Returns -1 when there are no arguments or no stored index.
	 */
	public int getPageIndex() {
		Bundle args = getArguments();
		if (args == null) {
			return -1;
		}

		return args.getInt("page_index", -1);
	}

	/**
	 * The overlay is updated only on the primary page, with the total passed before the progress.
	 * The long-to-int casts wrap above Integer.MAX_VALUE, so 3,000,000,000 bytes becomes negative.
	 */
	@Override
	public void onItemChanged(Object item, long progressBytes, long totalBytes) {
		Logger.debug(TAG, "onResourceDownloadProgress progressBytes=" + progressBytes + " totalBytes=" + totalBytes);
		if (pageContainer != null) {
			Logger.debug(TAG, "onResourceDownloadProgress mPageView=" + pageContainer + " isPrimary=" + isPrimary);
			if (isPrimary) {
				pageContainer.setOverlayDirection((int) totalBytes, (int) progressBytes);
			}
		}
	}

	/**
	 * Both scroll views may intercept touches only while AppSettings isn't locked.
	 */
	@Override
	public boolean shouldIntercept(MXHScrollView view) {
		if (AppSettings.getInstance().isLocked()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean shouldIntercept(MXScrollView view) {
		if (AppSettings.getInstance().isLocked()) {
			return false;
		}
		return true;
	}

	@Override
	public void onPageScroll(int state, int currPosition) {
	}

	/**
	 * Returns true when there is no container; otherwise the point must lie inside it.
	 */
	public boolean onPageScrollCheck(int x, int y) {
		if (pageContainer != null) {
			return pageContainer.containsPoint(x, y);
		}

		return true;
	}

	@Override
	public void onPageReady() {

	}

	/**
	 * Shows the new name of a renamed file on its view (PageViewFragment's rename dialog); only
	 * the unknown-file view shows a name.
	 */
	public void refreshTitle() {
		if (pageView instanceof UnknownFileView) {
			((UnknownFileView) pageView).bindFile(boardPage);
		}
	}

	/**
	 * Removing and re-adding the web container puts it last among rootView's children; rootView
	 * must be a ViewGroup.
	 */
	public void reattachPageView() {
		if (pageContainer instanceof WebPageView) {
			((ViewGroup) rootView).removeView(pageContainer);
			((ViewGroup) rootView).addView(pageContainer);
		}
	}

	/**
	 * Has no null check, unlike the forwarders above, so call it only while a container exists.
	 */
	public void pickImage() {
		pageContainer.requestImageSelection();
	}
}
