/*
 * Shows one full-size active video view with a strip of thumbnail videos over its bottom edge, and
 * manages the native video renders behind both. Each surface container gets a render handle from
 * CreateVideoRender, and that handle is passed to RequestSourceVideo for a roster id. Releasing a
 * stream is always UnrequestSourceVideo and then DestroyVideoRender, which resets the handle to 0,
 * the value that means no render everywhere here. Roster add, update and remove calls decide which
 * roster the active view shows, while callbacks from the thumbs container (display, hide, tap)
 * drive the thumbnail streams. The window mode switches between normal, with a black background
 * and the active view, and presenting, where only the thumbs strip is shown and measured.
 */
package com.belrazo.mxvideo.main;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.mxvideo.IAVProvider;
import com.belrazo.mxvideo.MXVideoRoster;
import com.belrazo.mxvideo.render.MXVideoSurfaceContainerView;
import com.belrazo.mxvideo.thumbs.MXVideoThumbsContainerView;

/**
 * The thumbs container reports item display, hide and tap events through this listener interface,
 * and initSubViews registers this view as that listener.
 */
public class MXMainScreenView  extends FrameLayout implements MXVideoThumbsContainerView.OnThumbsListener {
    private static final String TAG = MXMainScreenView.class.getSimpleName();
    private ViewGroup mOwnerView;
    /**
     * Passed as the first argument of every native call; releaseView sets it back to 0.
     */
    private int mNativeHandle;
    private int mDeviceDirection;

    //the view of big screen to show video.
    private MXVideoActiveView mActiveView;
    //the view contained small windows, is located at bottom of MXMainScreen
    private MXVideoThumbsContainerView mThumbsView;

    /**
     * Gap in pixels between the thumbs strip and this view's bottom edge; onLayout reads it on
     * every pass, and onUIContainerChanged replaces it.
     */
    private int mMarginBottom = 20;
    /**
     * Starts as normal; onMeasure, onLayout, onItemSingleTap and the thumbs container all depend
     * on it.
     */
    private IAVProvider.E_AVVideoWindowMode mVideoWindowMode = IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal;

    private MXMainScreenView(Context context) {
        super(context);
    }

    public MXMainScreenView(Context context, int nativeHandle) {
        super(context);
        // initSubViews makes no native calls, so the handle can be stored after it.
        initSubViews();
        mNativeHandle = nativeHandle;
    }

    public void releaseView() {
        mNativeHandle = 0;
        if (mOwnerView != null) {
            // removeView runs only while this view is still a child of the owner.
            if (mOwnerView.indexOfChild(this) != -1) {
                mOwnerView.removeView(this);
            }
            mOwnerView = null;
        }
    }

    public void setDeviceRotation(int direction) {
        this.mDeviceDirection = direction;
    }


    //attach this view to the owner view.
    public void setOwnerView(Object ownerView) {
        // Detaching from any previous owner first matters because ViewGroup.addView throws
        // IllegalStateException for a child that already has a parent. A non-null owner then
        // resumes the active stream and shows the thumbs, and a null owner releases the active
        // stream and hides the thumbs.
        Log.d(TAG, "setOwnerView ownerView=" + ownerView + " mywidth=" + getWidth() + " mOwnerView=" + mOwnerView);

        if (mOwnerView != null) {
            if (mOwnerView.indexOfChild(this) != -1) {
                mOwnerView.removeView(this);

                Log.d(TAG, "setOwnerView, remove from OwnerView, mOwnerView childCnt=" + mOwnerView.getChildCount());
            }

            mOwnerView = null;
        }

        // An argument that is not a ViewGroup throws ClassCastException here.
        mOwnerView = (ViewGroup) ownerView;
        if (mOwnerView != null) {
            mOwnerView.addView(this);
            Log.d(TAG, "setOwnerView, is attached to ownerView this. thisVisibity="
                    +  this.getVisibility()
                    + " thumbsViewVisibility=" + mThumbsView.getVisibility());

            if (mActiveView != null) {
                // tryRequestActiveVideo returns early when a render already exists, so reattaching
                // does not create a second one.
                tryRequestActiveVideo();
            }

            if (mThumbsView != null) {
                mThumbsView.setVisibility(VISIBLE);
            }
        } else {
            Log.w(TAG, "setOwnerView ownerView is null now!");
            if (mActiveView != null) {
                tryUnrequestActiveVideo();
            }

            if (mThumbsView != null) {
                mThumbsView.setVisibility(GONE);
            }
        }
    }

    public void setVideoWindowMode(int mode) {
        // mode is an ordinal of E_AVVideoWindowMode. Values at or above the enum count are
        // ignored, but a negative value reaches the array index and throws
        // ArrayIndexOutOfBoundsException.
        if (IAVProvider.E_AVVideoWindowMode.values().length <= mode) {
            return;
        }
        this.mVideoWindowMode = IAVProvider.E_AVVideoWindowMode.values()[mode];

        if (mThumbsView != null) {
            // The thumbs get the new mode before the switch, so their expected size already
            // matches it at the next measure and layout.
            mThumbsView.setVideoWindowMode(mVideoWindowMode);
        }

        // Normal shows the active view, restarts its stream and restores black. Presenting hides
        // the active view, makes the background transparent so only the strip shows, and releases
        // the active render.
        switch (mVideoWindowMode) {
            case kAVVideoWindowModeNormal:
                mActiveView.setVisibility(VISIBLE);
                tryRequestActiveVideo();
                setBackgroundColor(Color.BLACK);
                break;
            case kAVVideoWindowModePresenting:
                mActiveView.setVisibility(GONE);
                setBackgroundColor(Color.TRANSPARENT);
                tryUnrequestActiveVideo();
                break;
            default:
                break;
        }
    }

    //start loading animation
    public void showProgressingAnimation(boolean bShow) {
        Log.d(TAG, "bShow=" + bShow);
        if (mActiveView != null) {
            mActiveView.showProgressingBar(bShow);
        }
    }


    //roster's video blocked state is changed.
    public void setRosterVideo(MXVideoRoster roster, boolean isBlocked) {
        // roster must be non-null, since toString is called on it.
        Log.d(TAG, "setRosterVideo roster=" + roster.toString() + " isBlocked=" + isBlocked);

        // If the blocked state has not changed, the method returns without refreshing any UI.
        if (roster.isVideoBlocked() == isBlocked) {
            Log.w(TAG, "setRosterVideo nothging changed!");
            return;
        }

        roster.setVideoBlocked(isBlocked);

        // The big view's progress bar follows the blocked state only when this roster is the one
        // on screen, while the thumbs are always refreshed.
        if (mActiveView != null
                && mActiveView.isSameRoster(roster)) {
            mActiveView.showProgressingBar(isBlocked);
        }

        mThumbsView.updateVideoRoster(roster);

    }

    public void onUIContainerChanged(int thumbsBottomMargin) {
        Log.d(TAG, "onUIContainerChanged thumbsBottomMargin=" + thumbsBottomMargin);

        // The initial LayoutParams margin is not changed here, because onLayout positions the
        // strip from this field directly.
        mMarginBottom = thumbsBottomMargin;
        mThumbsView.requestLayout();

    }

    //check whether roster is myself.
    public boolean isMyRoster(MXVideoRoster roster) {
        return roster.isMyRoster();

    }

    //add roster to container.
    public void addVideoRoster(MXVideoRoster roster) {
        Log.d(TAG, "addVideoRoster roster=" + roster);

        // For example, when no roster is active yet, the first roster added becomes the active
        // one.
        if (needUpdateActiveView(roster)) {
            udpdateActiveVideo(roster);
        }

        mThumbsView.addVideoRoster(roster);
        // The strip is shown only once someone besides the local user is in it.
        if (!mThumbsView.isOnlyMyself()) {
            mThumbsView.setVisibility(VISIBLE);
        }
        //if 1on1 mode and remote user join in, update the roster to active view.
        if (mActiveView.getActiveRoster().isMyRoster()
                && is1On1Mode()) {
            udpdateActiveVideo(roster);
        }
    }

    //update roster info
    public void updateVideoRoster(MXVideoRoster roster) {
        Log.d(TAG, "updateVideoRoster roster=" + roster);
        // Unlike udpdateActiveVideo, this keeps an existing render when it can and otherwise
        // releases it inline before switching the roster.
        if (needUpdateActiveView(roster)) {
            Log.d(TAG, "updateVideoRoster need update ActiveUser");

            MXVideoRoster activeRoster = mActiveView.getActiveRoster();
            MXVideoSurfaceContainerView surfaceView = mActiveView.getSurfaceContainer();
            if (surfaceView.getRenderHandle() != 0) { //unrequest if be needed.
                if (activeRoster != null) {
                    // For example, the same roster with its video still started keeps its render
                    // and stream, while a different roster, or one whose video has stopped, has
                    // its stream unrequested and its render destroyed.
                    if (!activeRoster.isVideoStarted() ||
                            !activeRoster.equals(roster)) {
                        UnrequestSourceVideo(mNativeHandle, activeRoster.getRosterId(), surfaceView.getRenderHandle());
                        destroySurfaceRenderHandle(surfaceView);
                    }
                }
            }

            mActiveView.setActivRoster(roster);

            // Stream flag 1 is used for the active view, while thumbnails pass 0 (small). The
            // request follows createSurfaceRender, so it reads the newly created handle.
            if (roster.isVideoStarted()
                    && surfaceView.getRenderHandle() == 0) {
                createSurfaceRender(surfaceView, false);
                RequestSourceVideo(mNativeHandle, roster.getRosterId(), 1, surfaceView.getRenderHandle());
            }
            Log.d(TAG, "updateVideoRoster activeUser is updated roster=" + roster.toString());
        }
        mThumbsView.updateVideoRoster(roster);
    }

    /**
     * Checks run in order and return true when there is no active roster, when one-to-one mode
     * shows the local roster, when the active roster's video is stopped but the new roster's is
     * started, or when the new roster is the active one. For example, with remote A active and
     * streaming in a group call, adding remote B with video gives false.
     */
    private boolean needUpdateActiveView(MXVideoRoster newRoster) {
        if (mActiveView == null) {
            Log.w(TAG, "needUpdateActiveView activeView is null");
            return false;
        }

        if (mActiveView.getActiveRoster() == null) {
            return true;
        }

        if (is1On1Mode()
                && mActiveView.getActiveRoster().isMyRoster()) {
            return true;
        }

        if (!mActiveView.getActiveRoster().isVideoStarted()
                && newRoster.isVideoStarted()) {
            return true;
        }

        if (mActiveView.isSameRoster(newRoster)) {
            return true;
        }

        return false;
    }

    private boolean is1On1Mode() {
        // Returns false until the thumbs container exists.
        if (mThumbsView == null) {
            return false;
        }
        return mThumbsView.is1On1Mode();
    }


    public void removeVideoRoster(MXVideoRoster rosterDel) {
        Log.d(TAG, "removeVideoRoster roster=" + rosterDel.toString());
        mThumbsView.removeVideoRoster(rosterDel);
        //if the delete is active user, then set active user again.

        MXVideoRoster activeRoster = mThumbsView.getActiveRoster();
        if (activeRoster != null) {
            onItemSingleTap(activeRoster);
        } else {
            onItemSingleTap(mThumbsView.getMyRoster());
        }

        if (mThumbsView.isOnlyMyself()) {
            mThumbsView.setVisibility(GONE);
        }

    }

    private void initSubViews() {
        setBackgroundColor(Color.BLACK);

        // The active view is added first so that the thumbs, added later, draw on top of it in
        // FrameLayout's child order.
        initActiveView();

        //initialize thumbs views.
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // Uses the margin value at construction time.
        params.setMargins(0, 0, 0, mMarginBottom);

        mThumbsView = new MXVideoThumbsContainerView(getContext());
        mThumbsView.setVideoWindowMode(mVideoWindowMode);
        mThumbsView.setOnItemChangedListener(this);
        this.addView(mThumbsView);
        mThumbsView.setLayoutParams(params);
    }

    private void initActiveView() {
        //initialize active view
        mActiveView = new MXVideoActiveView(getContext());
        this.addView(mActiveView);
        requestLayout();
    }

    /**
     * Destroys any existing render first, so a container holds at most one native render; source
     * video is not unrequested here, so callers do that before. Thumbnails pass true for
     * horizontal flip and the active view passes false.
     */
    private void createSurfaceRender(MXVideoSurfaceContainerView surfaceContainer, boolean bHorizontalFlip) {
        if (surfaceContainer == null) {
            Log.w(TAG, "createSurfaceRender container is NULL");
            return;
        }
        if (surfaceContainer.getRenderHandle() != 0) {
            destroySurfaceRenderHandle(surfaceContainer);
        }
        int handle = CreateVideoRender(mNativeHandle, surfaceContainer);
        surfaceContainer.setRenderHandle(handle);
        surfaceContainer.setHorizontalFlip(bHorizontalFlip);
    }

    private void destroySurfaceRenderHandle(MXVideoSurfaceContainerView surfaceContainer) {
        if (surfaceContainer == null) {
            return;
        }
        if (surfaceContainer.getRenderHandle() != 0) {
            DestroyVideoRender(mNativeHandle, surfaceContainer.getRenderHandle());
            // Resetting the handle to 0 makes repeated calls do nothing.
            surfaceContainer.setRenderHandle(0);
        }
    }

    //OnThumbsListener
    @Override
    public void onItemHidden(MXVideoThumbItem item) {
        Log.d(TAG, "onItemHidden item=" + item);
        if (item == null) {
            return;
        }
        // An item with no render has nothing to release.
        int handle = item.getSurfaceContainer().getRenderHandle();
        if (handle == 0) {
            Log.w(TAG, "onItemHidden No Handler");
            return;
        }
        MXVideoRoster roster = item.getRoster();

        Log.d(TAG, "onItemHidden renderHandle=" + handle + " roster=" + roster);
        // When the roster or its id is null, the render handle is left in place.
        if (roster != null && roster.getRosterId() != null) {
            Log.d(TAG, "onItemHidden unrequest sourceVideo");
            UnrequestSourceVideo(mNativeHandle, roster.getRosterId(), handle);
            destroySurfaceRenderHandle(item.getSurfaceContainer());
        }

        Log.d(TAG, "onItemHidden end");
    }

    @Override
    public void onItemDisplay(MXVideoThumbItem item) {
        if (item == null) {
            return;
        }
        int renderHandle = item.getSurfaceContainer().getRenderHandle();

        MXVideoRoster currentRoster = item.getRoster();
        // The last roster is the one the item showed before, so its stream can be released when
        // the item is rebound to another roster.
        MXVideoRoster lastRoster = item.getLastRoster();

        Log.d(TAG, "onItemDisplay renderHandle=" + renderHandle);

        if(currentRoster != null) {

            if (currentRoster.isVideoStarted()) {
                //if has one handle, unrequest it
                if (renderHandle != 0) {
                    if (lastRoster != null) {
                        Log.d(TAG, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                        UnrequestSourceVideo(mNativeHandle, lastRoster.getRosterId(), renderHandle);
                        destroySurfaceRenderHandle(item.getSurfaceContainer());
                        item.resetLastRoster();
                    }
                    renderHandle = 0;
                }

                //requested new render handle
                if (renderHandle == 0) {
                    Log.d(TAG, "onItemDisplay, need request video,rosterId=" + currentRoster.getRosterId());
                    createSurfaceRender(item.getSurfaceContainer(), true);
                    RequestSourceVideo(mNativeHandle, currentRoster.getRosterId(), 0/*small*/, item.getSurfaceContainer().getRenderHandle());
                    item.showProgressingBar(true);
                }

                // A blocked roster keeps the progress bar on.
                if(currentRoster.isVideoBlocked()){
                    item.showProgressingBar(currentRoster.isVideoBlocked());
                }

            } else {
                // With the video stopped, the stream is released under the current roster's id and
                // the progress bar is hidden.
                if (renderHandle != 0) {
                    Log.d(TAG, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                    UnrequestSourceVideo(mNativeHandle, currentRoster.getRosterId(), renderHandle);
                    destroySurfaceRenderHandle(item.getSurfaceContainer());
                }
                item.showProgressingBar(false);
            }
        }
    }

    @Override
    public void onItemSingleTap(MXVideoRoster roster) {
        if (roster == null) {
            return;
        }
        Log.d(TAG, "onItemSingleTap tap roster=" + roster.toString() + " mVideoWindowMode=" + mVideoWindowMode);

        // Taps are ignored in presenting mode, where the active view is hidden.
        if (mVideoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
            Log.w(TAG, "onItemSingleTap presenting mode, don't handle it");
            return;
        }

        if (!mActiveView.isSameRoster(roster)) {
            udpdateActiveVideo(roster);
        } else {
            Log.d(TAG, "onItemSingleTap Same roster, skip");
        }

        mThumbsView.is1On1Mode();
    }

    private void udpdateActiveVideo(MXVideoRoster newRoster) {
        // The old stream is released while the old roster is still set, because
        // tryUnrequestActiveVideo takes the roster id from the active view. Swapping first would
        // unrequest the old render under the new roster's id.
        tryUnrequestActiveVideo();

        MXVideoRoster oldActiveRoster = mActiveView.getActiveRoster();

        mActiveView.setActivRoster(newRoster);
        if (oldActiveRoster != null) {
            oldActiveRoster.setActiveUser(false);
        }
        // Both the old and new roster are pushed to the thumbs so that their items reflect the
        // active-user change.
        mThumbsView.updateVideoRoster(oldActiveRoster);
        mThumbsView.updateVideoRoster(newRoster);

        // The progress bar is cleared here; tryRequestActiveVideo turns it back on only if it
        // requests a stream.
        mActiveView.showProgressingBar(false);

        tryRequestActiveVideo();
    }

    private void tryUnrequestActiveVideo() {
        MXVideoRoster activeRoster = mActiveView.getActiveRoster();
        if (activeRoster == null) {
            return;
        }

        MXVideoSurfaceContainerView surfaceView = mActiveView.getSurfaceContainer();
        if (surfaceView.getRenderHandle() != 0) { //unrequest if be needed.
            Log.d(TAG, "unrequestActiveVideo already have render, unrquest it");
            UnrequestSourceVideo(mNativeHandle, activeRoster.getRosterId(), surfaceView.getRenderHandle());
            destroySurfaceRenderHandle(surfaceView);
        }

    }

    /**
     * A stream is requested only when there is an active roster, no render yet and started video;
     * otherwise this method just returns.
     */
    private void tryRequestActiveVideo() {
        MXVideoSurfaceContainerView surfaceView = mActiveView.getSurfaceContainer();

        MXVideoRoster activeRoster = mActiveView.getActiveRoster();
        if (activeRoster == null) {
            return;
        }

        if (surfaceView.getRenderHandle() != 0) {
            return;
        }

        if (activeRoster.isVideoStarted()) {
            mActiveView.showProgressingBar(true);
            Log.d(TAG, "requestActiveVideo, request new active view");

            createSurfaceRender(mActiveView.getSurfaceContainer(), false);
            RequestSourceVideo(mNativeHandle, activeRoster.getRosterId(), 1, surfaceView.getRenderHandle());
        } else {
            Log.d(TAG, "requestActiveVideo, video isn't start for new active");
        }
    }

    //native functions
    private native int CreateVideoRender(int mNativeHandle, MXVideoSurfaceContainerView container);

    private native void DestroyVideoRender(int mNativeHandle, int render);


    private native void RequestSourceVideo(int mNativeHandle, String rosterId, int smallStream, int handle);

    private native void UnrequestSourceVideo(int mNativeHandle, String rosterId, int handle);

    private native MXVideoRoster GetActiveRoster(int mNativeHandle);

    private native void SetVideoWindowModel(int mode);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Normal mode measures as a plain FrameLayout. Other modes size this view to the thumbs
        // strip's expected width and height, so in presenting mode it wraps only the strip.
        if (mVideoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int parentW = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(mThumbsView.getExpectedWidth(parentW), mThumbsView.getExpectedHeight());
            mThumbsView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The active view always fills the view. For example, with w=1080, expected width 600, h=1920,
     * thumbs height 200 and margin 20, the centered strip gets left 240, right 840, top 1700 and
     * bottom 1900; in presenting mode the margin is 0, giving top 1720 and bottom 1920.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d(TAG, "onLayout changed=" + changed + " left=" + l + " top=" + t + " right=" + r + " bottom=" + b);
        int w = r - l;
        int h = b - t;
        int expectedWidth = mThumbsView.getExpectedWidth(w);
        if (mActiveView != null) {
            mActiveView.layout(0, 0, w, h);
        }

        int thumbsHeight = mThumbsView.getExpectedHeight();

        if ((expectedWidth != 0 && mThumbsView.getViewMode() == MXVideoThumbsContainerView.E_ThumbsViewMode.EXPAND_MODE)
                || mVideoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
            //layout in middle buttom of parent view.
            int left = (w - expectedWidth) / 2;
            int bottomMargin = mMarginBottom;
            if (mVideoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
                bottomMargin = 0;
            }
            mThumbsView.layout(left, h - thumbsHeight - bottomMargin, left + expectedWidth, h - bottomMargin);
        } else {
            // Other cases place the strip flush left at x=0, with the same bottom margin.
            mThumbsView.layout(0, h - thumbsHeight - mMarginBottom, expectedWidth, h - mMarginBottom);
        }
    }
}
