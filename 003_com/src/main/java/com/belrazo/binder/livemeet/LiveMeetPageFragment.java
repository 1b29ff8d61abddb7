/*
 * Shows one page of a live meet and picks its view by page type. For desktop-share pages,
 * createPageView builds a ScreenShareContainerView, registers the fragment as the session's share
 * listener and asks the session to refresh sharing info. The listener callbacks then pass each
 * monitor, mouse and connection event to that view. For video and note pages, onCreate subscribes
 * the fragment to the meet session. update then records the video state for this page, and
 * onPlaybackChanged and onRefresh restart playback from it. Page moves and indicator hiding go to
 * the page manager when it is a TeamGroupApi.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.TeamGroupApi;
import com.belrazo.binder.capture.CaptureTypes;
import com.belrazo.binder.capture.ShareSessionManager;
import com.belrazo.binder.page.GestureFrameLayout;
import com.belrazo.binder.page.PageFragment;
import com.belrazo.binder.page.VideoLayerView;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.widget.MXHScrollView;
import com.belrazo.binder.widget.MXScrollView;

import java.util.Observable;
import java.util.Observer;

/**
 * This is a subclass of page fragment which shows desktop sharing page.
 */
public class LiveMeetPageFragment extends PageFragment
        implements ShareSessionManager.ScreenShareListener, Observer {

    private final static String TAG = LiveMeetPageFragment.class.getSimpleName();
    /**
     * Set only for desktop-share pages in createPageView, and cleared in onDestroy after its views
     * are released. Every share callback checks it for null, so events that arrive before the view
     * exists or after it is released are dropped.
     */
    private ScreenShareContainerView desktopShareSink;

    /**
     * Records whether onCreate added this fragment as a session observer, so onDestroy only
     * removes an observer it actually added.
     */
    private boolean observingPage;

    // video meet page
    private com.belrazo.binder.board.BinderTypes.VideoState videoState;

    /**
     * The board becomes the page manager, and the page id is stored in the arguments under
     * "page_uuid". Because the arguments survive recreation, the id stays available after the
     * fragment is rebuilt.
     */
    public static PageFragment newInstance(String pageId, BoardBase board) {
        PageFragment fragment = new LiveMeetPageFragment();
        fragment.setPageManager(board);

        Bundle args = new Bundle();
        args.putString("page_uuid", pageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fragment created without newInstance has no manager, so the live session's board is
        // used instead. This runs before super.onCreate, so the manager is in place when the
        // superclass starts.
        if (this.pageManager == null && MeetManager.getMeetSession() != null) {
            this.pageManager = MeetManager.getMeetSession().getLiveSession();
        }
        super.onCreate(savedInstanceState);
        // Without a meet session the hosting activity is closed and no observer is registered.
        if (MeetManager.getMeetSession() == null) {
            getActivity().finish();
            return;
        }

        if (MeetManager.getMeetSession() != null && pageModel != null) {
            com.belrazo.binder.board.BinderTypes.PageType contentType = pageModel.getPageType();
            // Only video and note pages subscribe, because update only acts on playback state for
            // the page it belongs to.
            if (contentType == com.belrazo.binder.board.BinderTypes.PageType.PAGE_TYPE_VIDEO || contentType == com.belrazo.binder.board.BinderTypes.PageType.PAGE_TYPE_NOTE) {
                observingPage = true;
                MeetManager.getMeetSession().addObserver(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The session is checked again here because it can be released while the page is still
        // open.
        if (MeetManager.getMeetSession() != null && observingPage) {
            MeetManager.getMeetSession().removeObserver(this);
        }

        if (desktopShareSink != null) {
            desktopShareSink.releaseViews2();
            desktopShareSink = null;
        }

        Logger.debug(TAG, "onDestroy pageType=");
    }

    @Override
    protected GestureFrameLayout createPageView(Context context) {

        // The listener is registered and sharing info is refreshed right after the container is
        // built. This way the callbacks below have a view to fill instead of waiting for the next
        // sharing change.
        if (boardPage.getPageType() == com.belrazo.binder.board.BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
            desktopShareSink = new ScreenShareContainerView(context);
            if (MeetManager.getMeetSession() != null) {
                Logger.debug(TAG, "onResume register DS Attendee Sink");
                MeetManager.getMeetSession().setShareListener(this);
                MeetManager.getMeetSession().refreshSharingInfo();
            }
            return desktopShareSink;
        } else {
            return super.createPageView(context);
        }
    }

    @Override
    protected void updateContents() {
        // Desktop-share content is not redrawn here. Only when this page is the one the user sees
        // is sharing stopped in the container.
        if (boardPage.getPageType() == com.belrazo.binder.board.BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
            if (getUserVisibleHint()) {
                if (desktopShareSink != null) {
                    desktopShareSink.stopSharing();
                }
            }
        } else {
            super.updateContents();
        }
    }

    @Override
    public void onRefresh() {
        Logger.debug("pageUpdated start");
        // With no page, or a page that has not changed, the default refresh runs and nothing else
        // happens.
        if ((null == this.boardPage) || !hasPageChanged(this.boardPage)) {
            super.onRefresh();
            return;
        }

        com.belrazo.binder.board.BinderTypes.PageType contentType = boardPage.getPageType();
        Logger.debug(TAG, "pageUpdated(), contentType = " + contentType);

        // Desktop-share pages skip the default refresh entirely, because their content comes only
        // from the share listener callbacks.
        if (contentType == com.belrazo.binder.board.BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
            return;
        }
        super.onRefresh();
        // After the default refresh, playback restarts if the last recorded state is playing, so
        // refreshing a playing video does not leave it stopped.
        if (videoState == com.belrazo.binder.board.BinderTypes.VideoState.VIDEO_PLAYING && (pageView instanceof VideoLayerView)) {
            com.belrazo.binder.page.VideoLayerView videoLayer = (com.belrazo.binder.page.VideoLayerView) pageView;
            videoLayer.playVideo();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof LiveMeetState) {
            LiveMeetState result = (LiveMeetState) observable;
            com.belrazo.binder.board.PageItem session = result.getSession();
            // The video state is kept only when the event is for this page, and onRefresh reads
            // it later.
            long playbackTime = result.getTimestamp();
            // Events without a page item, or ones that arrive before the page model is loaded, are
            // ignored.
            if (null == session || null == pageModel) {
                return;
            }
            if (session.getPageId() == pageModel.getPageId()) {
                videoState = result.getUser();
                onPlaybackChanged(videoState, playbackTime);
            }
        }
    }

    /**
     * While the page has no vector URL, a Loading toast is shown and playback does not start.
     * Otherwise only the playing state on a VideoLayerView starts playback, and any other state
     * changes nothing here.
     */
    private void onPlaybackChanged(com.belrazo.binder.board.BinderTypes.VideoState state, long playbackTime) {
        if (null == pageModel) {
            return;
        }
        String path = pageModel.loadVectorUrl();
        Logger.debug(TAG, "path = " + path);
        if (path == null) {
            AppUtils.showToast(getActivity(), getString(R.string.Loading));
        } else if (state == com.belrazo.binder.board.BinderTypes.VideoState.VIDEO_PLAYING && (pageView instanceof VideoLayerView)) {
            VideoLayerView videoLayer = (VideoLayerView) pageView;
            videoLayer.playVideo();
        }
    }

    /**
     * Returns false when the model is not loaded, so the overrides below fall back to the
     * superclass.
     */
    private boolean isDesktopShare() {
        if (null == pageModel) {
            return false;
        }
        return (com.belrazo.binder.board.BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE == pageModel.getPageType());
    }

    /**
     * Desktop-share pages claim every touch from the horizontal scroll view; the vertical override
     * below does the same.
     */
    @Override
    public boolean shouldIntercept(MXHScrollView view) {
        if (isDesktopShare()) {
            return true;
        } else {
            return super.shouldIntercept(view);
        }
    }

    @Override
    public boolean shouldIntercept(MXScrollView touchedScrollView) {
        if (isDesktopShare()) {
            return true;
        } else {
            return super.shouldIntercept(touchedScrollView);
        }
    }

    /**
     * Desktop-share pages count as ready at once, since their content arrives through the share
     * callbacks and not through page loading.
     */
    @Override
    public boolean isPageReady() {
        if (isDesktopShare()) {
            return true;
        } else {
            return super.isPageReady();
        }
    }

    @Override
    public void onPageScroll(int fromIndex, int toIndex) {
        // Only a TeamGroupApi manager can reorder pages; with any other manager the scroll is
        // ignored.
        if (this.pageManager instanceof TeamGroupApi) {
            TeamGroupApi group = (TeamGroupApi) this.pageManager;
            if (group != null) {
                group.movePage(pageModel, fromIndex, toIndex);
            }
        }
    }

    @Override
    public void hideIndicator() {
        super.hideIndicator();
        // After the base indicator is hidden, sharing of this page is stopped in the team group,
        // if the manager is one.
        if (this.pageManager instanceof TeamGroupApi) {
            TeamGroupApi group = (TeamGroupApi) this.pageManager;
            if (group != null) {
                group.stopPageSharing(pageModel);
            }
        }
    }

    /**
     * Preloading, view release, rotation and the ready hook are left empty for meet pages.
     */
    @Override
    public void preloadPage() {
    }

    @Override
    public void releasePageView() {
    }

    @Override
    public void rotatePage() {
    }

    @Override
    public void onPageReady() {
    }
    ///////////////////////////ScreenShareListener////////////////////////////////////

    @Override
    public void onMonitorShared(final CaptureTypes.MonitorInfo screenInfo, final int[] pointerIds) {
        // Each share callback is forwarded to the container unchanged. Pages that are not desktop
        // share have no container, so these calls do nothing for them.
        if (desktopShareSink != null) {
            desktopShareSink.onMonitorShared(screenInfo, pointerIds);
        }
    }

    @Override
    public void onMonitorUnshared(final CaptureTypes.MonitorInfo screenInfo) {
        if (desktopShareSink != null) {
            desktopShareSink.onMonitorUnshared(screenInfo);
        }
    }

    @Override
    public void onMonitorUpdated(final CaptureTypes.MonitorInfo screenInfo, Rect rect, final int[] pointerIds) {
        if (desktopShareSink != null) {
            desktopShareSink.onMonitorUpdated(screenInfo, rect, pointerIds);
        }
    }

    @Override
    public void onMouseUpdate(final CaptureTypes.FrameInfo frameInfo) {
        if (desktopShareSink != null) {
            desktopShareSink.onMouseUpdate(frameInfo);
        }
    }

    @Override
    public void onShareReset() {
        if (desktopShareSink != null) {
            desktopShareSink.onShareReset();
        }
    }

    @Override
    public void onDisconnected() {
        if (desktopShareSink != null) {
            desktopShareSink.onDisconnected();
        }
    }

    @Override
    public void onConnected() {
        if (desktopShareSink != null) {
            desktopShareSink.onConnected();
        }
    }
}
