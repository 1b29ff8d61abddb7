/*
 * Shows a small floating bubble in its own system-alert window during a live meet, plus a separate
 * full-screen orange border window. Depending on the user's role in the session, the bubble shows
 * the topic, the other attendee's avatar, or a thumbnail of the page being shared; a screen-share
 * page is fed by the session's share callbacks. The bubble can be dragged, and on release it snaps
 * to one of eight screen positions held in a static field, so later instances start there.
 * Visibility changes add and remove the bubble window, while attach and detach manage the border
 * window and the event-bus subscription.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem2;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BinderListener;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BinderTypes.RecordingState;
import com.belrazo.binder.capture.CaptureTypes;
import com.belrazo.binder.capture.ShareSessionManager;
import com.belrazo.binder.page.BasePageView;
import com.belrazo.binder.page.BitmapPageView;
import com.belrazo.binder.page.GestureFrameLayout;
import com.belrazo.binder.page.ImageBackgroundView;
import com.belrazo.binder.page.PdfPageView;
import com.belrazo.binder.page.VideoLayerView;
import com.belrazo.binder.page.WebPageView;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.Size;
import com.belrazo.binder.ui.widget.Indicator;

public class MXMeetIndicatorFloatView extends FrameLayout implements View.OnClickListener, ShareSessionManager.ScreenShareListener {
    private final String tag = MXMeetIndicatorFloatView.class.getSimpleName();

    /**
     * Full-screen window drawn with the orange border. It never takes touches and is shown only to
     * the presenter while screen capture is active.
     */
    private View borderView;

    /**
     * Layout of the bubble window. Its x and y are offsets from the edges named by gravity, which
     * switches to top-left during a drag.
     */
    private WindowManager.LayoutParams windowParams;
    private WindowManager windowManager;

    /**
     * Square size shared by every avatar and page view added to pageContainer: one side as
     * computed by calculateViewWidth, with a 2-pixel margin on each side.
     */
    private FrameLayout.LayoutParams pageParams;
    private FrameLayout pageContainer;
    private GestureFrameLayout pageView;
    private ScreenShareContainerView ssAttendeeView;
    private ImageView pageImage;
    private Indicator chatIndicator;
    private ImageView audioIndicator;
    private TextView topicText;
    /**
     * True while the bubble is in the window manager. It is set by setVisibility and by the attach
     * callbacks, and is checked before updateViewLayout in setWidened and in the drag handling.
     */
    private boolean attached = false;
    /**
     * When true, the window is 37 dp wider than it is tall; see setWidened.
     */
    private boolean widened = false;

    /**
     * Receives clicks on the mask layer that covers the bubble. Drags that go beyond the touch
     * slop don't reach it.
     */
    public interface OnMaskClickListener {
        public void onMaskClick();
    }

    // 0 - RT, 1 - LT, 2 - LC, 3 - LB, 4 - RB, 5 - RC, 6 - CB, 7 - CT
    private static int orientation = 0;

    /**
     * Returns the shared snap position code; gravityForOrientation shows the gravity each code
     * maps to.
     */
    public int getOrientation() {
        return orientation;
    }

    private WindowManager.LayoutParams borderParams;
    private Animation recAnimation;
    private View recIndicationView;

    public MXMeetIndicatorFloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MXMeetIndicatorFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXMeetIndicatorFloatView(Context context) {
        super(context);
    }

    /**
     * Side of the square bubble: the shorter screen side divided by 3 on phones or by 4 on
     * tablets. For example, a 1080x1920 phone screen gives 1080 / 3 = 360, and a 1600x2560 tablet
     * gives 1600 / 4 = 400.
     */
    private int calculateViewWidth() {
        Size screenSize = AppUtils.getScreenSize(getContext());

        Log.d(tag, "calcMyViewWidthByScreenSize screenSize=" + screenSize);

        int size = 3;
        if (AndroidUtils.isTablet(getContext())) {
            size = 4;
        }

        if (screenSize.width > screenSize.height) {
            return (int) screenSize.height / size;
        } else {
            return (int) screenSize.width / size;
        }
    }

    /**
     * Builds both window layouts once the children exist, and adds only the border window. The
     * bubble window is added later, when the bubble is made visible.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        // Calls the superclass directly, which skips the overridden setVisibility and its window
        // and border handling.
        super.setVisibility(View.GONE);

        windowParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4);
        windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowParams.format = PixelFormat.RGBA_8888;
        // Touches outside the bubble pass through to the windows behind it, and the bubble never
        // takes key focus.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        int width = calculateViewWidth();
        windowParams.width = width;
        // Adds the 37 dp widening at build time. Later, setWidened adds or removes it only once
        // the bubble is attached.
        if (widened) {
            windowParams.width += AppUtils.dpToPx(getContext(), 37.0F);
        }
        windowParams.height = width;
        windowParams.x = 0;
        windowParams.y = 0;
        // Restores the last snap position, since orientation is static and outlives earlier
        // instances.
        windowParams.gravity = gravityForOrientation(orientation);

        pageParams = new FrameLayout.LayoutParams(width, width);
        pageParams.setMargins(2, 2, 2, 2);

        borderParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4);
        borderParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        borderParams.format = PixelFormat.RGBA_8888;
        // The border also gets FLAG_NOT_TOUCHABLE, so the full-screen overlay never intercepts
        // input.
        borderParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        borderParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        borderParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        borderView = new View(getContext());
        borderView.setBackgroundResource(R.drawable.orange_border_shape);
        // The bubble isn't attached yet, so this only clears the flag and leaves
        // windowParams.width as set above.
        setWidened(false);

        windowManager.addView(borderView, borderParams);
    }

    /**
     * Bus subscriber, registered only while attached. Other event types are ignored; for type 1281
     * the data is read as a RecordingState.
     */
    @Subscribe
    public void onRecordEvent(MeetEventBus.SimpleEvent simpleEvent) {
        if (simpleEvent.getType() == 1281) {
            RecordingState state = (RecordingState) simpleEvent.getData();
            updateRecordingState(state);
        }
    }

    /**
     * Does nothing without a meet session, and always hides the border for non-presenters. Alpha
     * is set together with the view's visibility and pushed with updateViewLayout, so the border
     * window itself turns transparent.
     */
    private void updateBorder(boolean show) {
        if (MeetManager.getMeetSession() == null)
            return;

        if (!MeetManager.getMeetSession().isPresenter()) {
            show = false;
        }
        borderView.setVisibility(show ? VISIBLE : GONE);
        if (show) {
            borderParams.alpha = 1.0f;
        } else {
            borderParams.alpha = 0.0f;
        }
        windowManager.updateViewLayout(borderView, borderParams);
    }

    /**
     * Without a meet session it returns before finding any child, so the child fields stay null;
     * showAvatar, showTopic and showPage check pageContainer for that case.
     */
    protected void initViews() {

        LiveMeetPresenter meetSession = MeetManager.getMeetSession();
        if (meetSession == null) {
            return;
        }

        topicText = (TextView) findViewById(R.id.tv_meet_topic);
        pageContainer = (FrameLayout) findViewById(R.id.fl_page_container);

        findViewById(R.id.fl_meet_bubble).setOnClickListener(this);
        chatIndicator = (Indicator) findViewById(R.id.iv_chat_state);
        audioIndicator = (ImageView) findViewById(R.id.iv_audio_state);

        // Both indicators start from the session's counter, and updateAudioState refreshes the
        // same number later.
        chatIndicator.setIndication(R.drawable.liveshare_float_chat_indicator, meetSession.getCounter());

        updateAudioState(MeetManager.getMeetSession().getMyRoster2(), meetSession.getCounter());

        // recording indication animation
        recAnimation = AnimationUtils.loadAnimation(ApplicationDelegate.getContext(), R.anim.rec_indication_anim);
        recIndicationView = super.findViewById(R.id.iv_rec_indication);
        updateRecordingState(meetSession.getRecordingStatus());

        View maskView = findViewById(R.id.layout_mask);
        // Touches on the mask feed the drag logic in handleTouch. When that returns false, the
        // mask's own handling runs, so a short tap still reaches onClick.
        maskView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event.getAction(), event.getRawX(), event.getRawY());
            }
        });

        maskView.setOnClickListener(this);
    }

    /**
     * Hides the indicator first, so any state other than started or resumed, including null,
     * leaves it hidden.
     */
    private void updateRecordingState(RecordingState state) {
        if (recIndicationView == null)
            return;

        recIndicationView.setVisibility(View.GONE);
        if (state == RecordingState.RECORDING_STARTED
                || state == RecordingState.RECORDING_RESUMED) {

            recIndicationView.setVisibility(View.VISIBLE);

        } else if (state == RecordingState.RECORDING_PAUSED) {
            recIndicationView.setVisibility(View.GONE);
        }
    }

    private OnMaskClickListener listener;

    public void setOnListener(OnMaskClickListener listener) {
        this.listener = listener;
    }

    /**
     * Requires an active meet session. The presenter gets the topic or avatar summary, while an
     * attendee sees the shared page thumbnail whenever a page is being shared.
     */
    public void refresh() {
        if (MeetManager.getMeetSession().isPresenter()) {
            showCurrentContent();
        } else {
            showPageOrContent();
        }
    }

    /**
     * Before attach it only stores the flag. Once attached, comparing the current width with the
     * base width keeps the 37 dp from being added or removed twice: with a base of 360 and 74 px
     * for 37 dp, widening a 360 window gives 434, widening again leaves 434, and narrowing returns
     * it to 360.
     */
    public void setWidened(boolean widened) {
        this.widened = widened;

        if (!attached) {
            return;
        }

        int width = calculateViewWidth();

        if (this.widened) {
            if (windowParams.width <= width) {
                windowParams.width += AppUtils.dpToPx(getContext(), 37.0F);
            }
        } else {
            if (windowParams.width > width) {
                windowParams.width -= AppUtils.dpToPx(getContext(), 37.0F);
            }
        }
        windowManager.updateViewLayout(this, windowParams);
    }

    /**
     * A null roster shows audio off; a joined roster shows muted or on; a roster that isn't joined
     * but is locked shows the phone icon; any other roster shows audio off. The chat count is
     * refreshed in every case.
     */
    public void updateAudioState(BoardItem2 roster, int count) {
        chatIndicator.setNumber(count);

        if (roster == null) {
            audioIndicator.setImageResource(R.drawable.liveshare_float_audio_off_indicator);
        } else {
            if (roster.isJoined()) {
                if (roster.isMuted()) {
                    audioIndicator.setImageResource(R.drawable.liveshare_float_audio_muted_indicator);
                } else {
                    audioIndicator.setImageResource(R.drawable.liveshare_float_audio_on_indicator);
                }
            } else if (roster.isLocked()){
                audioIndicator.setImageResource(R.drawable.liveshare_float_phone_on_indicator);
            } else {
                audioIndicator.setImageResource(R.drawable.liveshare_float_audio_off_indicator);
            }
        }

    }

    /**
     * The avatar is used only in a two-person session where the other roster is found; any other
     * count, or a missing other roster, shows the topic. The border follows screen capture, and
     * updateBorder still hides it from non-presenters.
     */
    protected void showCurrentContent() {
        if (MeetManager.getMeetSession().getRosters().size() == 2) {
            BoardItem2 other = MeetManager.getMeetSession().getOtherRoster();
            if (other != null) {
                showAvatar(other);
            } else {
                showTopic();
            }
        } else {
            showTopic();
        }

        if (MeetManager.getMeetSession().isScreenCaptureActive()) {
            updateBorder(true);
        } else {
            updateBorder(false);
        }
    }

    /**
     * Clears the page view and any earlier image first, so only one child is shown. A roster with
     * no alt URI passes a null path to the loader.
     */
    protected void showAvatar(BoardItem2 roster) {
        if (pageContainer == null) {
            return;
        }

        removePageView();
        removePageImage();
        topicText.setVisibility(View.GONE);

        pageImage = new ImageView(getContext());
        pageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String avatar = null;
        if (roster.getAltUri() != null) {
            avatar = roster.getAltUri().getPath();
        }
        ImageLoader.loadMeetAttendeeAvatar(pageImage, avatar);
        if (pageContainer != null) {
            pageContainer.addView(pageImage, pageParams);
        }
    }

    /**
     * Removes the page view and the image, so the topic text is the only content shown.
     */
    protected void showTopic() {
        if (pageContainer == null) {
            return;
        }

        removePageView();
        removePageImage();
        if (topicText != null) {
            topicText.setText(BinderDisplayUtils.getBoardName(MeetManager.getMeetSession().getLiveSession()));
            topicText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Clears the session's share listener before releasing the screen-share view, so share
     * callbacks stop arriving while it is torn down. Both fields end as null, so the next showPage
     * starts fresh.
     */
    public void removePageView() {
        if (pageView != null) {
            if (MeetManager.getMeetSession() != null) {
                MeetManager.getMeetSession().setShareListener(null);
            }
            if (ssAttendeeView != null) {
                ssAttendeeView.releaseViews2();
            }
            if (pageContainer.indexOfChild(pageView) != -1) {
                pageContainer.removeView(pageView);
            }
            pageView = null;
            ssAttendeeView = null;
        }
    }

    public void removePageImage() {
        if (pageImage != null) {
            if (pageContainer.indexOfChild(pageImage) != -1) {
                pageContainer.removeView(pageImage);
            }
            pageImage = null;
        }
    }

    /**
     * Used only for attendees, so the border ends hidden here even when showCurrentContent turned
     * it on.
     */
    private void showPageOrContent() {
        if (MeetManager.getMeetSession().isPageSharing()) {
            showPage(MeetManager.getMeetSession().getCurrentPage());
        } else {
            showCurrentContent();
        }

        updateBorder(false);
    }

    /**
     * Desktop-share pages get a screen-share container, and every other type goes through
     * createPageView. The container is emptied before the new view is added, so a type with no
     * view leaves it blank.
     */
    private void showPage(PageItem page) {
        Log.d(tag, "showPageThumbnail page=" + page);
        if (page == null || pageContainer == null) {
            return;
        }

        topicText.setVisibility(View.GONE);
        removePageImage();
        // Removed here because showSSAttendeeView returns early while pageView is set. It also
        // makes createPageView start from null.
        removePageView();

        if (page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
            showSSAttendeeView();
        } else {
            pageView = createPageView(getContext(), page);
        }

        // This also drops any child that pageImage or pageView doesn't track.
        pageContainer.removeAllViews();

        if (pageView != null) {
            pageContainer.addView(pageView, pageParams);

            // The bubble registers as the session's share listener and calls stopSharing on the
            // container only once it is in a window. Before that, onSizeChanged does the same when
            // the visible bubble gets a non-zero width.
            if (attached) {
                if (ssAttendeeView != null) {
                    MeetManager.getMeetSession().setShareListener(MXMeetIndicatorFloatView.this);
                    ssAttendeeView.stopSharing();
                }
            }
        }

    }

    /**
     * Returns early if a page view exists, which showPage clears first. The same object serves as
     * pageView for layout and as ssAttendeeView for share callbacks.
     */
    protected void showSSAttendeeView() {
        if (pageView != null) {
            return;
        }

        Log.d(tag, "createSSAttendeeView");
        pageView = new ScreenShareContainerView(getContext());
        ssAttendeeView = (ScreenShareContainerView) pageView;
    }

    /**
     * Assigns the field as well as returning it. The type checks don't overlap, so at most one
     * view is created; a type not listed leaves pageView unchanged, which is null when called from
     * showPage.
     */
    protected GestureFrameLayout createPageView(Context context, PageItem page) {
        PageType type = page.getPageType();

        if (type == PageType.PAGE_TYPE_IMAGE) {
            pageView = new ImageBackgroundView(context);
        }

        if (type == PageType.PAGE_TYPE_PDF) {
            pageView = new PdfPageView(context);
        }

        if (type == PageType.PAGE_TYPE_WHITEBOARD) {
            pageView = new BitmapPageView(context);
        }

        if (type == PageType.PAGE_TYPE_VIDEO || type == PageType.PAGE_TYPE_AUDIO || type == PageType.PAGE_TYPE_NOTE) {
            pageView = new VideoLayerView(context);
        }

        if (type == PageType.PAGE_TYPE_URL || type == PageType.PAGE_TYPE_WEB) {
            pageView = new WebPageView(context, false);
        }

        // Only BasePageView subclasses get a page model, limited to 320 by 320, and are then
        // refreshed.
        if (pageView instanceof BasePageView) {
            ((BasePageView) pageView).setMaxPageSize(320, 320);
            ((BasePageView) pageView).setPageViewModel(MeetManager.getMeetSession().getLiveSession().createPageView(page, (BinderListener) null));
            ((BasePageView) pageView).onPageUpdated3(false);
        }

        return pageView;
    }

    /**
     * VISIBLE adds the bubble window once. Any other value detaches the listeners of a
     * screen-share page and, if the bubble was visible, removes the window and hides the border.
     * The superclass visibility is set last, so the check above still reads the old value.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            // add to the window manager if not attached yet
            if (!attached) {
                windowManager.addView(this, windowParams);
                attached = true;
            }
        } else {
            if (ssAttendeeView != null && pageView instanceof BasePageView) {
                ((BasePageView) pageView).detachListeners();
            }

            if (super.getVisibility() == View.VISIBLE) {
                if (attached) {
                    windowManager.removeView(this);
                    attached = false;
                }
                updateBorder(false);
            }
        }

        super.setVisibility(visibility);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Paired with onDetachedFromWindow, so the bus subscription and the border window follow the
     * bubble's attachment. The parent check stops the border from being added twice after
     * onFinishInflate has already added it.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        Log.d(tag, "onAttachedToWindow height=" + getHeight());
        MeetEventBus.register(this);
        if (borderView.getParent() == null) {
            windowManager.addView(borderView, borderParams);
        }

        if (getVisibility() == View.VISIBLE) {
            // Applies any widening that was set while detached, since setWidened only stored the
            // flag then.
            setWidened(widened);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        Log.d(tag, "onDetachedFromWindow height=" + getHeight());
        MeetEventBus.unregister(this);
        if (borderView.getParent() != null) {
            windowManager.removeView(borderView);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * When the bubble is visible, has a non-zero width and holds a screen-share view, it registers
     * for share callbacks here. This covers the case where showPage ran before the bubble was
     * attached.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d(tag, "onSizeChanged height=" + getHeight());

        if (getVisibility() == View.VISIBLE && w != 0) {
            if (ssAttendeeView != null) {
                MeetManager.getMeetSession().setShareListener(MXMeetIndicatorFloatView.this);
                ssAttendeeView.stopSharing();
            }
        }
    }

    /**
     * Only the mask forwards clicks; clicks on the bubble frame also arrive here and are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_mask) {
            if (listener != null) {
                listener.onMaskClick();
            }
        }
    }

    /**
     * Zero means unset. The values are reset after a tap or a drag ends. A touch at raw 0 also
     * reads as unset.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;

    /**
     * Distance from the bubble's top-left corner to the finger at touch down, so the bubble moves
     * with the finger instead of jumping its corner under it.
     */
    int touchOffsetX = 0;
    int touchOffsetY = 0;

    /**
     * The anchor is computed from the current snap position, because at touch down windowParams.x
     * and y are still zero offsets from that gravity.
     */
    private void recordTouchOffset(int rawX, int rawY) {
        Point anchorPoint = computeAnchorPoint();
        touchOffsetX = rawX - anchorPoint.x;
        touchOffsetY = rawY - anchorPoint.y;
    }

    /**
     * Returns false for a down and for a tap, so the mask's click still fires. Returns true for a
     * move or for the end of a drag, so no click follows.
     */
    protected boolean handleTouch(int action, float rawX, float rawY) {
        if (action == MotionEvent.ACTION_DOWN) {
            recordTouchOffset((int) rawX, (int) rawY);

            ViewGroup.LayoutParams myLps = getLayoutParams();
            Log.d(tag, "myLps=" + myLps);

            // From here on, x and y are absolute from the top-left, matching the anchor-based
            // offsets that ACTION_MOVE uses.
            windowParams.gravity = Gravity.TOP | Gravity.LEFT;

            if (touchDownX == 0) {
                touchDownX = (int) rawX;
            }

            if (touchDownY == 0) {
                touchDownY = (int) rawY;
            }

            return false;
        }

        if (action == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

            int dx = Math.abs((int) rawX - touchDownX);
            int dy = Math.abs((int) rawY - touchDownY);

            // Movement below the touch slop on both axes counts as a tap, and the bubble isn't
            // snapped.
            if (dx < slop && dy < slop) {
                touchDownY = touchDownX = 0;
                return false;
            }

            // Snaps to the region where the top-left corner was dropped; zeroing x and y then puts
            // the bubble flush against that corner or edge.
            orientation = computeOrientation(windowParams.x, windowParams.y);
            windowParams.gravity = gravityForOrientation(orientation);
            windowParams.y = windowParams.x = 0;

            if (attached && getVisibility() == VISIBLE) {
                windowManager.updateViewLayout(this, windowParams);
            }

            touchDownY = touchDownX = 0;

            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {

            // With orientation 4 on a 1080x1920 screen and a 360 px bubble, the anchor is (720,
            // 1560). A down at (800, 1700) stores an offset of (80, 140), so a move to (500, 900)
            // places the top-left corner at (420, 760).
            windowParams.x = (int) rawX - touchOffsetX;
            windowParams.y = (int) rawY - touchOffsetY;

            if (attached && getVisibility() == VISIBLE) {
                windowManager.updateViewLayout(this, windowParams);
            }

            return true;
        }

        return false;
    }

    /**
     * Codes outside 0 to 7 fall back to top-left, the same gravity used during a drag.
     */
    private int gravityForOrientation(int orientation) {

        switch (orientation) {
            // 0 - RT, 1 - LT, 2 - LC, 3 - LB, 4 - RB, 5 - RC, 6 - CB, 7 - CT
            case 0:
                return Gravity.RIGHT | Gravity.TOP;
            case 1:
                return Gravity.LEFT | Gravity.TOP;
            case 2:
                return Gravity.LEFT | Gravity.CENTER;
            case 3:
                return Gravity.LEFT | Gravity.BOTTOM;
            case 4:
                return Gravity.RIGHT | Gravity.BOTTOM;
            case 5:
                return Gravity.RIGHT | Gravity.CENTER;
            case 6:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case 7:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        return Gravity.TOP | Gravity.LEFT;
    }

    /**
     * In portrait, x picks the left or right half and y picks top, center or bottom; the center
     * band reaches height / 2 + height / 4 above and below the screen middle. In landscape the
     * roles swap. For a 1080x1920 portrait screen and a 360 px bubble the band runs from 690 to
     * 1230, so a drop at (100, 200) gives 1 and one at (800, 1000) gives 5.
     */
    private int computeOrientation(int x, int y) {

        final Size screenSize = AppUtils.getScreenSize(getContext());
        boolean landscape = screenSize.width > screenSize.height;

        final long width = getWidth();
        final long height = getHeight();

        // 0 - RT, 1 - LT, 2 - LC, 3 - LB, 4 - RB, 5 - RC, 6 - CB, 7 - CT
        int orientation = 1;

        if (!landscape) {
            if (x < screenSize.width / 2) {
                if (y < screenSize.height / 2 - height / 2 - height / 4) {
                    orientation = 1;
                } else if (y > screenSize.height / 2 + height / 2 + height / 4) {
                    orientation = 3;
                } else {
                    orientation = 2;
                }
            } else {
                if (y < screenSize.height / 2 - height / 2 - height / 4) {
                    orientation = 0;
                } else if (y > screenSize.height / 2 + height / 2 + height / 4) {
                    orientation = 4;
                } else {
                    orientation = 5;
                }
            }
        } else {
            if (y < screenSize.height / 2) {
                if (x < screenSize.width / 2 - width / 2 - width / 4) {
                    orientation = 1;
                } else if (x > screenSize.width / 2 + width / 2 + width / 4) {
                    orientation = 0;
                } else {
                    orientation = 7;
                }
            } else {
                if (x < screenSize.width / 2 - width / 2 - width / 4) {
                    orientation = 3;
                } else if (x > screenSize.width / 2 + width / 2 + width / 4) {
                    orientation = 4;
                } else {
                    orientation = 6;
                }
            }
        }

        return orientation;
    }

    /**
     * Top-left screen position of the bubble when it sits at the current snap position with zero
     * offsets; code 1 and unknown codes stay at (0, 0). For code 5 on a 1080x1920 screen with a
     * 360 px bubble, this is (720, 780).
     */
    private Point computeAnchorPoint() {
        Point pt = new Point(0, 0);

        int width = getWidth();
        int height = getHeight();

        Size screenSize = AppUtils.getScreenSize(getContext());
        // 0 - RT, 1 - LT, 2 - LC, 3 - LB, 4 - RB, 5 - RC, 6 - CB, 7 - CT

        switch (orientation) {
            case 0:
                pt.x = (int) screenSize.width - width;
                break;
            case 1:
                break;
            case 2:
                pt.y = (int) (screenSize.height) / 2 - height / 2;
                break;
            case 3:
                pt.y = (int) (screenSize.height) - height;
                break;
            case 4:
                pt.y = (int) (screenSize.height) - height;
                pt.x = (int) screenSize.width - width;
                break;
            case 5:
                pt.y = (int) (screenSize.height) / 2 - height / 2;
                pt.x = (int) screenSize.width - width;
                break;
            case 6:
                pt.y = (int) (screenSize.height) - height;
                pt.x = (int) (screenSize.width) / 2 - width / 2;
                break;
            case 7:
                pt.x = (int) (screenSize.width) / 2 - width / 2;
                break;
            default:
                break;
        }

        return pt;
    }

    /**
     * Each share callback is forwarded to the screen-share view only while one exists, so
     * callbacks arriving after removePageView are dropped.
     */
    @Override
    public void onMonitorShared(CaptureTypes.MonitorInfo info, int[] buf) {
        if (ssAttendeeView != null) {
            ssAttendeeView.onMonitorShared(info, buf);
        }
    }

    @Override
    public void onMonitorUnshared(CaptureTypes.MonitorInfo info) {
        if (ssAttendeeView != null) {
            ssAttendeeView.onMonitorUnshared(info);
        }
    }

    @Override
    public void onMonitorUpdated(CaptureTypes.MonitorInfo info, Rect rect, int[] buf) {

        Log.d(tag, "OnMointorUpdatedWithBuf rect=" + rect);
        if (ssAttendeeView != null) {
            ssAttendeeView.onMonitorUpdated(info, rect, buf);
        }
    }

    @Override
    public void onMouseUpdate(CaptureTypes.FrameInfo info) {
        if (ssAttendeeView != null) {
            ssAttendeeView.onMouseUpdate(info);
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onShareReset() {
    }

}
