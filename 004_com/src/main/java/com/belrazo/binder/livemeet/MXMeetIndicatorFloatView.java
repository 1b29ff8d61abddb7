/*
 * Shows a small floating meeting indicator as its own overlay window through the WindowManager,
 * plus a second full-screen, untouchable mask window that draws a border. The square either holds
 * the peer's avatar, the meeting topic, or a live thumbnail of the shared page or shared screen.
 * The user can drag it, and on release it snaps to one of eight screen anchors, which is kept in a
 * static field and reused by later instances. onFinishInflate must run before setVisibility,
 * because it creates the window manager and the layout params. Event-bus registration and the mask
 * window last only while the view is attached. Screen-share frames reach the thumbnail only while
 * this view is the presenter's engine sink.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardEventListener;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.PageTypes.PageType;
import com.belrazo.binder.board.PageTypes.RecordingState;
import com.belrazo.binder.board.Participant;
import com.belrazo.binder.datasharing.DSEngineController;
import com.belrazo.binder.datasharing.model.MonitorInfo;
import com.belrazo.binder.datasharing.model.MouseInfo;
import com.belrazo.binder.page.BitmapPageView;
import com.belrazo.binder.page.ImagePageView;
import com.belrazo.binder.page.MediaPageView;
import com.belrazo.binder.page.PageBaseView;
import com.belrazo.binder.page.PdfPageView;
import com.belrazo.binder.page.WebPageView;
import com.belrazo.binder.page.ZoomableFrameLayout;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.Dimens;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.Indicator;
import com.squareup.otto.Subscribe;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Acts as the engine sink for screen sharing, but each frame callback is forwarded only while a
 * screen-share container exists. Otherwise the callback is dropped.
 */
public class MXMeetIndicatorFloatView extends FrameLayout implements View.OnClickListener,
        DSEngineController.EngineSink {
    private final String logTag = MXMeetIndicatorFloatView.class.getSimpleName();

    /**
     * Set in onFinishInflate. Until then, any path that adds, updates or removes a window would
     * dereference null.
     */
    private WindowManager windowManager;
    /**
     * Parameters for this view's own overlay window. While the window is snapped, x and y are zero
     * and gravity picks the corner or edge. During a drag, gravity is TOP|LEFT and x and y are
     * absolute screen coordinates.
     */
    private WindowManager.LayoutParams windowParams;
    /**
     * Full-screen parameters for the border mask window. Only alpha changes after setup, and it is
     * toggled by setRecIndicatorVisible.
     */
    private WindowManager.LayoutParams maskLayoutParams;
    /**
     * Holds at most one avatar or content view at a time. It stays null when no presenter existed
     * at inflate, and then the show methods return early.
     */
    private FrameLayout pageContainerLayout;
    private FrameLayout.LayoutParams avatarLayoutParams;
    private View maskView;
    /**
     * The current page or screen-share view. When it is a PageContainerView, pageContainer points
     * to the same object.
     */
    private ZoomableFrameLayout contentView;
    private PageContainerView pageContainer;
    private ImageView avatarView;
    private View recIndicatorView;
    private Animation blinkAnimation;
    private Indicator chatIndicator;
    private ImageView audioStatusView;
    private TextView topicView;
    private MaskClickListener maskClickListener;

    /**
     * True between adding and removing the overlay window. It is also set by the attach and detach
     * callbacks. It guards updateViewLayout, which the WindowManager rejects for a view it does
     * not hold.
     */
    private boolean attached = false;
    /**
     * When true, the window is 37dp wider than it is tall.
     */
    private boolean extraWidth = false;
    /**
     * Set when a hidden view has released its page, so that showing it again reloads the page and
     * releasing it a second time is avoided.
     */
    private boolean pageReleased = false;
    /**
     * Static, so the last snapped anchor survives into newly inflated instances as their starting
     * gravity.
     */
    private static int orientation = Orientation.NORMALRIGHT;

    public MXMeetIndicatorFloatView(Context context) {
        super(context);
    }

    public MXMeetIndicatorFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXMeetIndicatorFloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * The side of the square is the shorter screen side divided by 3 on phones and by 4 on
     * tablets. For example, a 1080x1920 phone gives 1080 / 3 = 360, and a 1600x2560 tablet gives
     * 400.
     */
    private int calcViewWidth() {
        Dimens screenSize = UiUtils.getScreenSize(getContext());
        Log.d(logTag, "calcMyViewWidthByScreenSize screenSize=" + screenSize);
        int width;
        int n = DeviceUtils.isTablet(getContext()) ? 4 : 3;
        if (screenSize.width > screenSize.height) {
            width = (int) screenSize.height / n;
        } else {
            width = (int) screenSize.width / n;
        }
        return (width);
    }

    /**
     * Children are looked up first, because the later setup sizes and positions what initViews
     * found.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Calls the superclass directly so the overridden setVisibility does not add the window
        // during inflation.
        super.setVisibility(View.GONE);

        // This two-int constructor treats its arguments as type and flags. Type, flags, width and
        // height are all assigned again below.
        windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowParams.format = PixelFormat.RGBA_8888;
        // The window takes no key focus, and touches outside the square pass to the windows behind
        // it.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        int width = calcViewWidth();

        // The window starts as a square of the computed side, widened by 37dp when extraWidth is
        // already set. setExtraWidth later compares the width against this base.
        windowParams.width = width;
        if (extraWidth) {
            windowParams.width += UiUtils.dipToPixels(getContext(), 37);
        }
        windowParams.height = width;

        // With x and y at zero, the window sits flush against the edge chosen by the gravity.
        windowParams.x = 0;
        windowParams.y = 0;

        windowParams.gravity = gravityForOrientation(orientation);

        // Shared by the avatar and the content view, so both fill the square with a 2px margin.
        avatarLayoutParams = new FrameLayout.LayoutParams(width, width);
        avatarLayoutParams.setMargins(2, 2, 2, 2);

        // mask layout params to highlight margin
        maskLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        maskLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        maskLayoutParams.format = PixelFormat.RGBA_8888;
        // NOT_TOUCHABLE lets every touch fall through the full-screen mask to whatever lies under
        // it.
        maskLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        maskLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        maskLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Built here but added to the WindowManager only in onAttachedToWindow.
        maskView = new View(getContext());
        maskView.setBackgroundResource(R.drawable.orange_border_shape);
        // At this point attached is still false, so this only resets the flag and does not update
        // any layout.
        setExtraWidth(false);
    }

    /**
     * Delivered only between the register and unregister calls in the attach and detach callbacks.
     * Only events of type 1281 are handled, and their data is cast to a RecordingState.
     */
    @Subscribe
    public void onRecordEvent(LiveMeetEvents.MeetEvent e) {
        if (e.getType() == 1281) {
            handleRecordingState((RecordingState) e.getData());
        }
    }

    /**
     * Controls the full-screen mask border window, not the recording view. It is forced hidden
     * unless the local user is the presenter. With no presenter it does nothing. If the mask is
     * not attached yet, only the stored params change, and they take effect when the mask is added
     * on attach.
     */
    private void setRecIndicatorVisible(boolean visible) {
        if (LiveMeetManager.getPresenter() == null)
            return;
        if (!LiveMeetManager.getPresenter().isPresenter()) {
            visible = false;
        }
        maskView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            maskLayoutParams.alpha = 1.0f;
        } else {
            maskLayoutParams.alpha = 0.0f;
        }
        if (maskView.getParent() != null) {
            windowManager.updateViewLayout(maskView, maskLayoutParams);
        }
    }

    /**
     * Everything here reads the presenter. With no presenter every child field stays null, which
     * is why the show and record methods check for null first.
     */
    protected void initViews() {
        LiveMeetPresenter presenter = LiveMeetManager.getPresenter();
        if (presenter == null) {
            return;
        }
        topicView = (TextView) findViewById(R.id.tv_meet_topic);
        CalligraphyUtils.applyFontToTextView(AppContext.getContext(), topicView, "fonts/ProximaNova-Reg.otf");
        pageContainerLayout = (FrameLayout) findViewById(R.id.fl_page_container);

        findViewById(R.id.fl_meet_bubble).setOnClickListener(this);
        chatIndicator = (Indicator) findViewById(R.id.iv_chat_state);
        audioStatusView = (ImageView) findViewById(R.id.iv_audio_state);

        // The unread count is passed again to updateAudioIndicator, which sets the same badge
        // number.
        chatIndicator.init(R.drawable.liveshare_float_chat_indicator, presenter.getUnreadChatCount());
        updateAudioIndicator(LiveMeetManager.getPresenter().getMyParticipant(), presenter.getUnreadChatCount());

        blinkAnimation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.rec_indication_anim);
        recIndicatorView = super.findViewById(R.id.iv_rec_indication);
        // Syncs the recording view with the current state before any record event arrives.
        handleRecordingState(presenter.getRecordingState());
        View ll = findViewById(R.id.layout_mask);
        // Raw screen coordinates are used because the window itself moves during a drag, which
        // would shift view-relative coordinates. When handleTouch returns false, as on press or on
        // a tap's release, normal click handling still runs.
        ll.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return handleTouch(ev.getAction(), ev.getRawX(), ev.getRawY());
            }
        });
        ll.setOnClickListener(this);
    }

    /**
     * Hides the view first, then shows it only for started or resumed. Paused and any other state,
     * including null, leave it hidden.
     */
    private void handleRecordingState(RecordingState status) {
        if (recIndicatorView == null)
            return;
        recIndicatorView.setVisibility(View.GONE);
        if (status == RecordingState.RECORDING_STARTED
                || status == RecordingState.RECORDING_RESUMED) {
            recIndicatorView.setVisibility(View.VISIBLE);
        } else if (status == RecordingState.RECORDING_PAUSED) {
            recIndicatorView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps a single listener, so a new one replaces the previous one. Null turns off mask clicks.
     */
    public void setOnListener(MaskClickListener l) {
        maskClickListener = l;
    }

    /**
     * The presenter sees the avatar or topic. Others see the shared page when one is shared. This
     * requires a non-null presenter.
     */
    public void refreshOverlay() {
        if (LiveMeetManager.getPresenter().isPresenter())
            refreshContent();
        else
            refreshSharingState();
    }

    /**
     * Stores the flag always, but resizes only while attached. onAttachedToWindow reapplies it
     * then. Comparing against the base width keeps repeated calls from stacking: with a base of
     * 360 and 37dp = 74px, true gives 434, true again stays 434, and false returns to 360.
     */
    public void setExtraWidth(boolean vis) {
        extraWidth = vis;
        if (!attached) {
            return;
        }
        int width = calcViewWidth();
        if (extraWidth) {
            if (windowParams.width <= width) {
                windowParams.width += UiUtils.dipToPixels(getContext(), 37);
            }
        } else {
            if (windowParams.width > width) {
                windowParams.width -= UiUtils.dipToPixels(getContext(), 37);
            }
        }
        windowManager.updateViewLayout(this, windowParams);
    }

    /**
     * The second argument only sets the chat badge number. For the icon, a null participant or one
     * not joined by VoIP or phone shows audio off. VoIP is checked before phone, so a participant
     * joined both ways gets the VoIP muted or on icon.
     */
    public void updateAudioIndicator(Participant p, int integratedStatus) {
        chatIndicator.setNumber(integratedStatus);
        if (p == null) {
            audioStatusView.setImageResource(R.drawable.liveshare_float_audio_off_indicator);
        } else if (p.isVoipJoined()) {
            if (p.isMuted()) {
                audioStatusView
                        .setImageResource(R.drawable.liveshare_float_audio_muted_indicator);
            } else {
                audioStatusView.setImageResource(R.drawable.liveshare_float_audio_on_indicator);
            }
        } else if (p.isPhoneJoined()) {
            audioStatusView.setImageResource(R.drawable.liveshare_float_phone_on_indicator);
        } else {
            audioStatusView.setImageResource(R.drawable.liveshare_float_audio_off_indicator);
        }
    }

    /**
     * The avatar is shown only in a two-person meeting whose peer is known. Any other count, or a
     * missing peer, shows the topic text.
     */
    protected void refreshContent() {
        if (LiveMeetManager.getPresenter().getParticipants().size() == 2) {
            Participant remoteParticipant = LiveMeetManager.getPresenter().getPeerParticipant();
            if (remoteParticipant != null) {
                showAvatar(remoteParticipant);
            } else {
                showTopicText();
            }
        } else {
            showTopicText();
        }

        // The border mask follows screen sharing, but setRecIndicatorVisible still hides it for
        // non-presenters.
        if (LiveMeetManager.getPresenter().isScreenSharing()) {
            setRecIndicatorVisible(true);
        } else {
            setRecIndicatorVisible(false);
        }
    }

    /**
     * Clears any page view and earlier avatar first, so the container holds only the new
     * ImageView. A participant without an avatar passes a null path to the loader.
     */
    protected void showAvatar(Participant p) {
        if (pageContainerLayout == null) {
            return;
        }
        releaseMeetView();
        removeAvatar();
        topicView.setVisibility(View.GONE);
        avatarView = new ImageView(getContext());
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String path = p.getAvatar() != null ? p.getAvatar().getPath() : null;

        ImageLoader.displayImage(avatarView, path);

        if (pageContainerLayout != null)
            pageContainerLayout.addView(avatarView, avatarLayoutParams);
    }

    /**
     * Clears page and avatar views so that only the formatted topic remains visible.
     */
    protected void showTopicText() {
        if (pageContainerLayout == null) {
            return;
        }
        releaseMeetView();
        removeAvatar();
        if (topicView != null) {
            topicView.setText(BoardTitleFormatter.format(LiveMeetManager.getPresenter().getTopic()));
            topicView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when there is no content view, for example when only an avatar is shown. The
     * page is released only if hiding has not already released it. The engine sink is cleared so
     * screen frames stop arriving before the container drops its views.
     */
    public void releaseMeetView() {
        if (contentView != null) {
            if (contentView instanceof PageBaseView && !pageReleased) {
                ((PageBaseView) contentView).releasePage();
            }
            // Reset here so a later setVisibility(VISIBLE) does not reload a page that is being
            // discarded.
            pageReleased = false;
            if (LiveMeetManager.getPresenter() != null)
                LiveMeetManager.getPresenter().setEngineSink((DSEngineController.EngineSink) null);
            if (pageContainer != null) {
                pageContainer.releaseViews2();
            }
            if (pageContainerLayout.indexOfChild(contentView) != -1)
                pageContainerLayout.removeView(contentView);

            contentView = null;
            pageContainer = null;
        }
    }

    /**
     * Removes the avatar only if it is still a child, then drops the reference so the next
     * showAvatar starts fresh.
     */
    public void removeAvatar() {
        if (avatarView != null) {
            if (pageContainerLayout.indexOfChild(avatarView) != -1) {
                pageContainerLayout.removeView(avatarView);
            }
            avatarView = null;
        }
    }

    /**
     * Used on the attendee side. If no page is shared, it falls back to the avatar or topic.
     */
    private void refreshSharingState() {
        if (LiveMeetManager.getPresenter().isPageSharing()) {
            // show sharing screen
            showPageThumbnail(LiveMeetManager.getPresenter().getSharedPage());
        } else {
            refreshContent();
        }

        // Ends with the mask hidden, whatever refreshContent chose.
        setRecIndicatorVisible(false);
    }

    /**
     * A null page, or a missing container, leaves the current view unchanged.
     */
    private void showPageThumbnail(Page p) {
        Log.d(logTag, "showPageThumbnail page=" + p);
        if (p == null || pageContainerLayout == null) {
            return;
        }
        topicView.setVisibility(View.GONE);
        removeAvatar();
        // The old view is released, which also clears contentView and pageContainer, because
        // createAttendeeView returns early while contentView is set. createPageView also assigns
        // only for known page types. An unknown type therefore leaves the container empty.
        releaseMeetView();
        if (p.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
            createAttendeeView();
        } else {
            contentView = createPageView(getContext(), p);
        }

        // Clears any remaining children before the new view is added, so an unknown page type
        // leaves the square empty.
        pageContainerLayout.removeAllViews();
        if (contentView != null) {
            pageContainerLayout.addView(contentView, avatarLayoutParams);
            // The sink is registered now only if the window is attached. Otherwise onSizeChanged
            // registers it once the view is laid out.
            if (attached && pageContainer != null) {
                LiveMeetManager.getPresenter().setEngineSink(this);
                pageContainer.refreshSharing();
            }
        }
    }

    /**
     * A no-op while a content view exists. It sets both fields to the same new container.
     */
    protected void createAttendeeView() {
        if (contentView != null) {
            return;
        }
        Log.d(logTag, "createSSAttendeeView");
        contentView = new PageContainerView(getContext());
        pageContainer = (PageContainerView) contentView;
    }

    /**
     * Each branch writes the field directly, and the field is returned. After showPageThumbnail
     * has released the old view, an unmatched type therefore returns null. Page views are loaded
     * at a fixed 320x320, with a view model that has no board event listener.
     */
    protected ZoomableFrameLayout createPageView(Context ctx, Page p) {
        PageType t = p.getPageType();
        if (t == PageType.PAGE_TYPE_IMAGE) {
            contentView = new ImagePageView(ctx);
        }

        if (t == PageType.PAGE_TYPE_PDF) {
            contentView = new PdfPageView(ctx);
        }

        if (t == PageType.PAGE_TYPE_WHITEBOARD) {
            contentView = new BitmapPageView(ctx);
        }

        if (t == PageType.PAGE_TYPE_VIDEO || t == PageType.PAGE_TYPE_AUDIO
                || t == PageType.PAGE_TYPE_NOTE) {
            contentView = new MediaPageView(ctx);
        }

        if (t == PageType.PAGE_TYPE_URL || t == PageType.PAGE_TYPE_WEB) {
            contentView = new WebPageView(ctx, false);
        }

        if (contentView instanceof PageBaseView) {
            ((PageBaseView) contentView).setPageSize(320, 320);
            ((PageBaseView) contentView)
                    .setPageViewModel(LiveMeetManager.getPresenter().getBoardController()
                            .createPageViewModel(p, (BoardEventListener) null));
            ((PageBaseView) contentView).loadPage();
        }

        return contentView;
    }

    /**
     * Showing adds the window only once and reloads a page released by an earlier hide. Hiding
     * releases the page at most once. Because getVisibility still reports the old value before the
     * superclass call, the window is removed and the mask hidden only on a change away from
     * VISIBLE. For example, VISIBLE to GONE removes the window, while GONE to INVISIBLE does not.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            if (!attached) {
                // Adding the view also triggers onAttachedToWindow, which registers for events and
                // adds the mask window.
                windowManager.addView(MXMeetIndicatorFloatView.this, windowParams);
                attached = true;
            }
            if (pageReleased && contentView instanceof PageBaseView) {
                ((PageBaseView) contentView).loadPage();
                pageReleased = false;
            }
        } else {
            if (!pageReleased) {
                if (contentView instanceof PageBaseView) {
                    ((PageBaseView) contentView).releasePage();
                    pageReleased = true;
                }
            }
            if (getVisibility() == View.VISIBLE) {
                if (attached) {
                    windowManager.removeView(MXMeetIndicatorFloatView.this);
                    attached = false;
                }
                setRecIndicatorVisible(false);
            }
        }
        super.setVisibility(visibility);
    }

    @Override
    public void onVisibilityChanged(View v, int v1) {
        super.onVisibilityChanged(v, v1);
    }

    /**
     * The parent check keeps the mask from being added twice. Reapplying the width now that
     * attached is true lets an earlier setExtraWidth take effect.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        Log.d(logTag, "onAttachedToWindow height=" + getHeight());
        LiveMeetEvents.register(this);
        if (maskView.getParent() == null) {
            windowManager.addView(maskView, maskLayoutParams);
        }

        if (getVisibility() == View.VISIBLE) {
            setExtraWidth(extraWidth);
        }
    }

    /**
     * Mirrors the attach callback: events stop arriving and the mask window is removed with this
     * view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        Log.d(logTag, "onDetachedFromWindow height=" + getHeight());
        LiveMeetEvents.unregister(this);
        if (maskView.getParent() != null) {
            windowManager.removeView(maskView);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * A nonzero width means the window has been laid out. A screen-share container then becomes
     * the sink and refreshes, covering the case where showPageThumbnail ran before the window was
     * attached.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(logTag, "onSizeChanged height=" + getHeight());
        if (getVisibility() == View.VISIBLE && w != 0) {
            if (pageContainer != null) {
                LiveMeetManager.getPresenter().setEngineSink(this);
                pageContainer.refreshSharing();
            }
        }
    }

    /**
     * Only clicks from the mask layout reach the listener. A drag returns true from handleTouch on
     * release, so it does not end in a click.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_mask && maskClickListener != null) {
            maskClickListener.onMaskClick();
        }
    }

    /**
     * Called when the user taps the floating square without dragging it.
     */
    public interface MaskClickListener {
        void onMaskClick();
    }

    /**
     * Zero marks that no press has been recorded. Both values are reset to zero after a tap or a
     * drag ends.
     */
    private int downRawX = 0;
    private int downRawY = 0;

    /**
     * The offset from the press point to the window's top-left corner. Applying it on every move
     * keeps the square from jumping under the finger.
     */
    int touchOffsetX = 0;
    int touchOffsetY = 0;

    /**
     * The eight snap anchors. gravityForOrientation turns each into a gravity, and
     * computeAnchorPoint turns each into a screen position.
     */
    private static final class Orientation {
        public static final int NORMALRIGHT = 0;
        public static final int NORMALLEFT = 1;
        public static final int CENTERLEFT = 2;
        public static final int CENTERLEFTDOWN = 3;
        private static final int CENTERRIGHTDOWN = 4;
        private static final int CENTERRIGHT = 5;
        private static final int CENTERDOWN = 6;
        private static final int CENTERTOP = 7;
    }

    /**
     * For example, with NORMALRIGHT, a 1080-wide screen and a 360 view, the anchor x is 720. A
     * press at raw x 800 gives an offset of 80, so a move to raw x 500 puts the window at x 420.
     */
    private void updateTouchOffset(int rawX, int rawY) {
        Point anchor = computeAnchorPoint();

        touchOffsetX = rawX - anchor.x;
        touchOffsetY = rawY - anchor.y;
    }

    /**
     * A press switches to absolute TOP|LEFT positioning. The layout itself changes only on the
     * first move, because x and y still hold zero until then.
     */
    protected boolean handleTouch(int action, float rawX, float rawY) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                updateTouchOffset((int) rawX, (int) rawY);

                Log.d(logTag, "myLps=" + getLayoutParams());
                windowParams.gravity = Gravity.TOP | Gravity.LEFT;

                // A zero value means no press is recorded yet, so a repeated press before release
                // keeps the first coordinates.
                if (downRawX == 0) {
                    downRawX = (int) rawX;
                }
                if (downRawY == 0) {
                    downRawY = (int) rawY;
                }
                break;
            case MotionEvent.ACTION_UP:
                final ViewConfiguration vc = ViewConfiguration.get(getContext());
                int touchSlop = vc.getScaledTouchSlop();
                int dragSlopX = Math.abs((int) rawX - downRawX);
                int dragSlopY = Math.abs((int) rawY - downRawY);

                // A release within the system touch slop on both axes counts as a tap. For
                // example, with a slop of 16 and a movement of 5 by 3, the press data is reset and
                // false lets the click through.
                if (dragSlopX < touchSlop && dragSlopY < touchSlop) {
                    downRawY = downRawX = 0;
                    break;
                }
                // x and y still hold the top-left corner from the last move, which is what
                // computeOrientation expects.
                orientation = computeOrientation(windowParams.x, windowParams.y);

                windowParams.gravity = gravityForOrientation(orientation);
                // Zeroing the offsets makes the window sit flush against the newly chosen anchor.
                windowParams.y = windowParams.x = 0;

                if (attached && getVisibility() == View.VISIBLE) {
                    windowManager.updateViewLayout(this, windowParams);
                }

                downRawY = downRawX = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                windowParams.x = (int) rawX - touchOffsetX;
                windowParams.y = (int) rawY - touchOffsetY;

                if (attached && getVisibility() == View.VISIBLE) {
                    windowManager.updateViewLayout(this, windowParams);
                }
                return true;
        }
        return false;
    }

    /**
     * Maps each anchor to window gravity. Any other value falls back to TOP|LEFT.
     */
    private int gravityForOrientation(int orientation) {
        int gravity;
        switch (orientation) {
            case Orientation.NORMALRIGHT:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case Orientation.NORMALLEFT:
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case Orientation.CENTERLEFT:
                gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case Orientation.CENTERRIGHT:
                gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case Orientation.CENTERLEFTDOWN:
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case Orientation.CENTERRIGHTDOWN:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            case Orientation.CENTERTOP:
                gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                break;
            case Orientation.CENTERDOWN:
                gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                break;
            default:
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
        }
        return gravity;
    }

    /**
     * The starting value is always overwritten. In portrait, the side is picked by x against half
     * the width, and y falls into one of three bands around the vertical center, with margins of
     * 3h/4. For example, on a 1080x1920 screen with h = 360 the bands split at 690 and 1230, so x
     * 100 and y 1500 give CENTERLEFTDOWN. In landscape, the top or bottom half is picked by y, and
     * x uses the same bands built from w. So portrait never yields CENTERTOP or CENTERDOWN, and
     * landscape never yields CENTERLEFT or CENTERRIGHT.
     */
    private int computeOrientation(int x, int y) {
        Dimens screenSize = UiUtils.getScreenSize(getContext());
        int orient = Orientation.CENTERTOP;

        boolean landscape = screenSize.width > screenSize.height;
        long w = getWidth();
        long h = getHeight();

        if (!landscape) {
            if (x < screenSize.width / 2) {
                if (y < screenSize.height / 2 - h / 2 - h / 4) {
                    orient = Orientation.NORMALLEFT;
                } else if (y > screenSize.height / 2 + h / 2 + h / 4) {
                    orient = Orientation.CENTERLEFTDOWN;
                } else {
                    orient = Orientation.CENTERLEFT;
                }
            } else {
                if (y < screenSize.height / 2 - h / 2 - h / 4) {
                    orient = Orientation.NORMALRIGHT;
                } else if (y > screenSize.height / 2 + h / 2 + h / 4) {
                    orient = Orientation.CENTERRIGHTDOWN;
                } else {
                    orient = Orientation.CENTERRIGHT;
                }
            }
        } else {
            if (y < screenSize.height / 2) {
                if (x < screenSize.width / 2 - w / 2 - w / 4) {
                    orient = Orientation.NORMALLEFT;
                } else if (x > screenSize.width / 2 + w / 2 + w / 4) {
                    orient = Orientation.NORMALRIGHT;
                } else {
                    orient = Orientation.CENTERTOP;
                }
            } else {
                if (x < screenSize.width / 2 - w / 2 - w / 4) {
                    orient = Orientation.CENTERLEFTDOWN;
                } else if (x > screenSize.width / 2 + w / 2 + w / 4) {
                    orient = Orientation.CENTERRIGHTDOWN;
                } else {
                    orient = Orientation.CENTERDOWN;
                }
            }
        }
        return orient;
    }

    /**
     * Gives the screen position the window's top-left corner is taken to have when snapped with
     * zero offsets. For example, CENTERRIGHT on 1080x1920 with a 360 view gives (720, 780), and
     * NORMALLEFT stays at (0, 0).
     */
    private Point computeAnchorPoint() {
        int w = getWidth();
        int h = getHeight();
        Point anchor = new Point(0, 0);
        Dimens screenSize = UiUtils.getScreenSize(getContext());

        switch (orientation) {
            case Orientation.NORMALRIGHT:
                anchor.x = (int) (screenSize.width) - w;
                break;
            case Orientation.NORMALLEFT:
                break;
            case Orientation.CENTERLEFT:
                anchor.y = (int) (screenSize.height / 2) - h / 2;
                break;
            case Orientation.CENTERRIGHT:
                anchor.y = (int) (screenSize.height / 2) - h / 2;
                anchor.x = (int) (screenSize.width) - w;
                break;
            case Orientation.CENTERLEFTDOWN:
                anchor.y = (int) (screenSize.height) - h;
                break;
            case Orientation.CENTERRIGHTDOWN:
                anchor.y = (int) (screenSize.height) - h;
                anchor.x = (int) (screenSize.width) - w;
                break;
            case Orientation.CENTERTOP:
                anchor.x = (int) (screenSize.width / 2) - w / 2;
                break;
            case Orientation.CENTERDOWN:
                anchor.y = (int) (screenSize.height) - h;
                anchor.x = (int) (screenSize.width / 2) - w / 2;
        }
        return anchor;
    }

    /**
     * Full frames reach the container only while screen sharing is shown.
     */
    @Override
    public void onAttendeeFrame(MonitorInfo monitor, int[] buf) {
        if (pageContainer != null) {
            pageContainer.onAttendeeFrame(monitor, buf);
        }
    }

    @Override
    public void onAttendeeRemoved(MonitorInfo monitor) {
        if (pageContainer != null) {
            pageContainer.onAttendeeRemoved(monitor);
        }
    }

    /**
     * Partial updates carry a rectangle with its pixels, and are forwarded unchanged.
     */
    @Override
    public void onAttendeeBlock(MonitorInfo monitor, Rect rect, int[] buf) {
        Log.d(logTag, "OnMointorUpdatedWithBuf rect=" + rect);
        if (pageContainer != null) {
            pageContainer.onAttendeeBlock(monitor, rect, buf);
        }
    }

    /**
     * Pointer updates follow the same rule: forwarded only to an existing container.
     */
    @Override
    public void onMouseInfo(MouseInfo info) {
        if (pageContainer != null) {
            pageContainer.onMouseInfo(info);
        }
    }

    @Override
    public void onShareStopped() {
        // Nothing to do
    }

    @Override
    public void onShareStarted() {
        // Nothing to do
    }

    @Override
    public void onSessionProxyAuthFailed() {
        // Nothing to do
    }
}
