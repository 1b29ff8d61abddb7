/*
 * Shows a small draggable floating panel for a live meeting in a system overlay window. The panel
 * holds the shared page, a peer avatar, or a meeting number or message, plus audio, chat-badge and
 * recording indicators. A presenter created in each constructor drives the panel through the
 * MeetFloatingView callbacks once onFinishInflate has built the window parameters. The overridden
 * setVisibility adds the panel to or removes it from the WindowManager and tracks this in
 * attached. Touches on the mask layer drag the window; a release beyond touch slop snaps it to one
 * of eight docking positions kept in a static orientation, and a tap switches to full screen.
 */
package com.belrazo.binder.ui.meet.floating;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.DateSelectCallback;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.control.PDFDropDownCallback;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.PageContainerProvider;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.util.Size;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.widget.Indicator;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import java.util.Date;
import java.util.List;

/**
 * Floating meet view hosted in a system overlay window.
 */

public class MeetFloatViewImpl extends FrameLayout implements MeetFloatingView,
        View.OnClickListener, IPageControl {


    private static final String TAG = MeetFloatViewImpl.class.getSimpleName();

    /**
     * Compass docking positions. calcOrientation picks one from a drop point, orientationToGravity
     * turns it into window gravity, and getAnchorPoint turns it into the window's top-left pixel.
     */
    public static final int FLOATING_ORIENTATION_NE = 0;
    public static final int FLOATING_ORIENTATION_NW = 1;
    public static final int FLOATING_ORIENTATION_W = 2;
    public static final int FLOATING_ORIENTATION_SW = 3;
    public static final int FLOATING_ORIENTATION_SE = 4;
    public static final int FLOATING_ORIENTATION_E = 5;
    public static final int FLOATING_ORIENTATION_S = 6;
    public static final int FLOATING_ORIENTATION_N = 7;
    /**
     * Static, so the value is shared by every instance and outlives a single view; a newly
     * inflated panel starts docked where the last drag left it, top-right by default.
     */
    private static int orientation = FLOATING_ORIENTATION_NE;
    /**
     * Layout of the floating window itself. While dragging, x and y are absolute positions under
     * TOP|LEFT gravity; once docked, they are reset to 0 and gravity alone places the window.
     */
    private WindowManager.LayoutParams windowParams;  // Params for the container
    /**
     * Full-screen overlay parameters built in onFinishInflate; FLAG_NOT_TOUCHABLE lets every touch
     * pass through a window using them.
     */
    private WindowManager.LayoutParams maskLayoutParams;
    private WindowManager windowManager;
    /**
     * True while this view is in the window manager; updateViewLayout and removeView calls are
     * guarded by it because they need an added view.
     */
    private boolean attached = false;
    private TextView topicView;
    private FrameLayout pageContainer;
    private ViewGroup pageView;
    private ImageView avatarView;
    private View recIndicationView;
    private FrameLayout.LayoutParams pageLayoutParams;
    private Indicator chatIndicator;
    private ImageView audioStateView;
    /**
     * When true, the window is 37dp wider than the square page area; showSdkBubble keeps the width
     * in step with this flag.
     */
    private boolean sdkBubbleShown = false;
    private MeetFloatingPresenter presenter;
    /**
     * Set when a Started recording status arrives, then reported and cleared in onMeetEnd.
     */
    private boolean recording = false;
    /**
     * Given through setOrgId and forwarded with the quit broadcast sent by onMeetEnd.
     */
    private String orgId;

    /**
     * Every constructor creates the presenter so that it exists before onFinishInflate calls
     * onViewCreate.
     */
    public MeetFloatViewImpl(Context context) {
        super(context);
        initPresenter();
    }

    public MeetFloatViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPresenter();
    }

    public MeetFloatViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPresenter();
    }

    /**
     * Returns the side of the square panel: a third of the shorter screen side on phones and a
     * quarter on tablets. Example: a 1080x1920 phone gives 1080 / 3 = 360; a 1600x2560 tablet
     * gives 1600 / 4 = 400.
     */
    private int calcViewWidth() {
        Size screenSize = UIDevice.getScreenSize(getContext());
        int size = 0;
        Log.d(TAG, "calcMyViewWidthByScreenSize screenSize=" + screenSize);
        if (AndroidUtils.isTablet(getContext())) {
            if (screenSize.width > screenSize.height) {
                size = (int) screenSize.height / 4;
            } else {
                size = (int) screenSize.width / 4;
            }

        } else {
            if (screenSize.width > screenSize.height) {
                size = (int) screenSize.height / 3;
            } else {
                size = (int) screenSize.width / 3;
            }
        }
        return size;
    }

    /**
     * Looks up child views of the inflated layout, so it must run after inflation, which
     * onFinishInflate guarantees.
     */
    private void initViews() {
        topicView = (TextView) findViewById(R.id.tv_meet_topic);
        pageContainer = (FrameLayout) findViewById(R.id.fl_page_container);

        findViewById(R.id.fl_meet_bubble).setOnClickListener(this);

        chatIndicator = (Indicator) findViewById(R.id.iv_chat_state);
        chatIndicator.setIndicatorIcon(R.drawable.liveshare_float_chat_indicator);

        audioStateView = (ImageView) findViewById(R.id.iv_audio_state);

        // The chat badge is hidden only when a meet session config says chat is off.
        if (!isChatEnabled()) {
            chatIndicator.setVisibility(View.GONE);
        }

        AnimationUtils.loadAnimation(ApplicationDelegate.getContext(), R.anim.rec_indication_anim);
        recIndicationView = super.findViewById(R.id.iv_rec_indication);

        View maskLayout = findViewById(R.id.layout_mask);

        // The mask layer gets both a touch listener and a click listener. handleTouch returns
        // false for a down event and for a tap-sized release, so the click still fires; after a
        // real drag it returns true and the click is suppressed.
        maskLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event.getAction(), event.getRawX(), event.getRawY());
            }
        });
        maskLayout.setOnClickListener(this);
    }

    /**
     * Looks up the session controller registered under the current meet id. When no controller or
     * no config is found, chat counts as enabled.
     */
    private boolean isChatEnabled() {
        MeetSessionControllerImpl controllerImpl = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controllerImpl != null && controllerImpl.getMeetSessionConfig() != null) {
            return controllerImpl.getMeetSessionConfig().isChatEnabled();
        }
        return true;
    }

    /**
     * Distance from the finger to the window's top-left corner, measured at touch-down. Moves
     * subtract it so the window stays put under the finger instead of jumping its corner to the
     * touch point.
     */
    int dragOffsetX = 0;
    int dragOffsetY = 0;

    /**
     * Measures the offset against the docked anchor, because the window has no absolute x and y
     * yet. Example: docked NE on a 1080-wide screen with a 360-wide panel, the anchor x is 720; a
     * touch at 800 gives an offset of 80, so a later move to 900 puts the window at x = 820.
     */
    private void updateDragOffset(int touchX, int touchY) {
        Point anchorPoint = getAnchorPoint();
        dragOffsetX = touchX - anchorPoint.x;
        dragOffsetY = touchY - anchorPoint.y;
    }

    /**
     * Screen point where the current gesture began; it is zeroed on release and compared with the
     * release point to tell a tap from a drag.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;

    /**
     * Takes raw screen coordinates. It returns true for moves and finished drags to consume them,
     * and false otherwise so the click listener can handle taps.
     */
    private boolean handleTouch(int actionType, float rowX, float rawY) {
        switch (actionType) {
            case MotionEvent.ACTION_DOWN: {
                int touchX = (int) rowX;
                int touchY = (int) rawY;
                updateDragOffset(touchX, touchY);
                ViewGroup.LayoutParams myLps = getLayoutParams();
                Log.d(TAG, "myLps=" + myLps);
                // TOP|LEFT gravity makes windowParams.x and y absolute screen positions for the
                // coming moves. No layout update happens here, so the window does not jump before
                // the first move.
                windowParams.gravity = Gravity.TOP | Gravity.LEFT;
                if (touchDownX == 0) {
                    touchDownX = touchX;
                }
                if (touchDownY == 0) {
                    touchDownY = touchY;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // New top-left equals the finger position minus the offset captured at touch-down.
                windowParams.x = (int) rowX - dragOffsetX;
                windowParams.y = (int) rawY - dragOffsetY;
                if (attached && getVisibility() == VISIBLE) {
                    windowManager.updateViewLayout(this, windowParams);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                //if just click, don't dock
                ViewConfiguration vc = ViewConfiguration.get(getContext());
                // A release closer than the system touch slop on both axes counts as a tap: the
                // window keeps its place and the event goes on to the click listener, which opens
                // full screen.
                int slop = vc.getScaledTouchSlop();
                int deltaX = Math.abs((int) rowX - touchDownX);
                int deltaY = Math.abs((int) rawY - touchDownY);
                touchDownX = 0;
                touchDownY = 0;
                if (deltaX < slop && deltaY < slop) {
                    break;
                }
                // Docks the window. The drop's top-left picks the position, gravity is set to
                // match, and x and y are zeroed so the window sits flush there. Example: on a
                // 1080x1920 portrait screen with a 360-high panel dropped at (100, 200), x < 540
                // and y < 960 - 180 - 90 = 690, so the result is NW.
                orientation = calcOrientation(windowParams.x, windowParams.y);
                windowParams.gravity = orientationToGravity(orientation);
                windowParams.y = 0;
                windowParams.x = 0;
                if (attached && getVisibility() == VISIBLE) {
                    windowManager.updateViewLayout(this, windowParams);
                }
                return true;
        }
        return false;
    }

    /**
     * Maps a docking position to window gravity; any unknown value falls back to TOP|LEFT.
     */
    private int orientationToGravity(int orientation) {
        int gravity = Gravity.TOP | Gravity.LEFT;
        switch (orientation) {
            case FLOATING_ORIENTATION_E: {
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            }
            case FLOATING_ORIENTATION_S: {
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            }
            case FLOATING_ORIENTATION_N: {
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            }
            case FLOATING_ORIENTATION_W: {
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            }
            case FLOATING_ORIENTATION_NE:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case FLOATING_ORIENTATION_NW:
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case FLOATING_ORIENTATION_SE:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            case FLOATING_ORIENTATION_SW:
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
        }
        return gravity;
    }

    /**
     * In portrait, the horizontal half of the screen picks west or east, and a band of the screen
     * center ± three quarters of the panel height picks the middle edge, so N and S never come
     * out. In landscape the roles swap and W and E never come out. Example: on a 1920x1080
     * landscape screen with a 270-wide panel, the band is 758 to 1162; a top-left of (900, 300)
     * gives N.
     */
    private int calcOrientation(int anchorX, int anchorY) {
        Size screenSize = UIDevice.getScreenSize(getContext());
        boolean landscape = false;
        if (screenSize.width > screenSize.height) {
            landscape = true;
        }

        int orientation = 0;
        long myWidth = getWidth();
        long myHeight = getHeight();

        if (!landscape) {
            if (anchorX < screenSize.width / 2) {
                if (anchorY < screenSize.height / 2 - myHeight / 2 - myHeight / 4) {
                    orientation = FLOATING_ORIENTATION_NW;
                } else if (anchorY > screenSize.height / 2 + myHeight / 2 + myHeight / 4) {
                    orientation = FLOATING_ORIENTATION_SW;
                } else {
                    orientation = FLOATING_ORIENTATION_W;
                }
            } else {
                if (anchorY < screenSize.height / 2 - myHeight / 2 - myHeight / 4) {
                    orientation = FLOATING_ORIENTATION_NE;
                } else if (anchorY > screenSize.height / 2 + myHeight / 2 + myHeight / 4) {
                    orientation = FLOATING_ORIENTATION_SE;
                } else {
                    orientation = FLOATING_ORIENTATION_E;
                }
            }
        } else {
            if (anchorY < screenSize.height / 2) {
                if (anchorX < screenSize.width / 2 - myWidth / 2 - myWidth / 4) {
                    orientation = FLOATING_ORIENTATION_NW;
                } else if (anchorX > screenSize.width / 2 + myWidth / 2 + myWidth / 4) {
                    orientation = FLOATING_ORIENTATION_NE;
                } else {
                    orientation = FLOATING_ORIENTATION_N;
                }
            } else {
                if (anchorX < screenSize.width / 2 - myWidth / 2 - myWidth / 4) {
                    orientation = FLOATING_ORIENTATION_SW;
                } else if (anchorX > screenSize.width / 2 + myWidth / 2 + myWidth / 4) {
                    orientation = FLOATING_ORIENTATION_SE;
                } else {
                    orientation = FLOATING_ORIENTATION_S;
                }
            }
        }

        return orientation;
    }

    /**
     * Computes the top-left pixel the window occupies when docked at the current orientation,
     * using the panel's present size. A new drag therefore starts from where the window is
     * actually shown. Example: E on a 1080x1920 screen with a 360 panel gives (720, 780); NW stays
     * at (0, 0).
     */
    private Point getAnchorPoint() {
        int drawerWidth = getWidth();
        int drawerHeight = getHeight();
        Point anchorPoint = new Point(0, 0);
        Size screenSize = UIDevice.getScreenSize(getContext());
        switch (orientation) {
            case FLOATING_ORIENTATION_NE:
                anchorPoint.x = (int) screenSize.width - drawerWidth;
                break;
            case FLOATING_ORIENTATION_E:
                anchorPoint.y = (int) screenSize.height / 2 - drawerHeight / 2;
                anchorPoint.x = (int) screenSize.width - drawerWidth;
                break;
            case FLOATING_ORIENTATION_SE:
                anchorPoint.y = (int) screenSize.height - drawerHeight;
                anchorPoint.x = (int) screenSize.width - drawerWidth;
                break;
            case FLOATING_ORIENTATION_SW:
                anchorPoint.y = (int) screenSize.height - drawerHeight;
                break;
            case FLOATING_ORIENTATION_W:
                anchorPoint.y = (int) screenSize.height / 2 - drawerHeight / 2;
                break;
            case FLOATING_ORIENTATION_NW:
                break;
            case FLOATING_ORIENTATION_S:
                anchorPoint.y = (int) screenSize.height - drawerHeight;
                anchorPoint.x = (int) screenSize.width / 2 - drawerWidth / 2;
                break;
            case FLOATING_ORIENTATION_N:
                anchorPoint.x = (int) screenSize.width / 2 - drawerWidth / 2;
                break;
        }

        return anchorPoint;
    }

    private void initPresenter() {
        presenter = new MeetFloatingPresenterImpl();
        presenter.initialize(null);
    }

    /**
     * For page type 80, while a meeting is in progress and screen sharing has started, the view
     * comes from the screen-share provider, or null without one. Any other case asks the
     * page-container factory for the page type. The factory result must be a PageContainer; it
     * gets this object as its page control and carries the page as its tag.
     */
    private ViewGroup createPageView(Context context, BinderPage page) {
        int vType;

        vType = page.getType();

        if (vType == 80) {
            if (LiveMeetManager.getInst().isMeetInProgress() && LiveMeetManager.getInst()
                    .isScreenSharingStarted()) {
                MxScreenShareProvider provider = LiveMeetManager.getInst().getScreenShareProvider();
                return provider != null ? provider.createScreenShareView(getContext()) : null;
            }
        }
        pageView = PageContainerProvider.getPageContainerFactory().create(getContext(), vType);
        // set up page control on the created container
        if (pageView != null) {
            PageContainer container = (PageContainer) pageView;
            container.setPageControl(this);
            pageView.setTag(page);
        }
        return pageView;
    }


    public int getOrientation() {
        return orientation;
    }

    /**
     * The order of steps matters: child views are found first, the panel is hidden, the window
     * parameters are built, and presenter.onViewCreate runs last so that presenter callbacks find
     * views and parameters ready.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Calls the superclass directly so the overridden setVisibility does not try to remove a
        // window that was never added.
        super.setVisibility(GONE);

        int size = calcViewWidth();

        // config params of container
        {
            // The width and height given here are replaced below with the computed square size.
            windowParams = new WindowManager.LayoutParams(-1, 4);
            // From API 26 on, app overlays must use TYPE_APPLICATION_OVERLAY; earlier releases use
            // TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            windowParams.format = PixelFormat.RGBA_8888;
            // NOT_FOCUSABLE leaves key focus with the app underneath. NOT_TOUCH_MODAL sends
            // touches outside the small window to the windows behind it.
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            // When the screenshot flag is disabled, FLAG_SECURE keeps this window out of
            // screenshots and non-secure displays.
            if (!Flaggr.getInstance().isEnabled(R.bool.enable_screenshot)) {
                windowParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;
            }
            windowParams.width = size;
            // Adds the bubble width if the flag was already set, matching what showSdkBubble does
            // once the view is attached.
            if (sdkBubbleShown) {
                windowParams.width += UIDevice.dip2px(getContext(), 37);
            }
            windowParams.height = size;
            windowParams.x = 0;
            windowParams.y = 0;
            // Restores the last docked position from the shared static orientation.
            windowParams.gravity = orientationToGravity(MeetFloatViewImpl.orientation);
        }

        // config params of page's container
        {
            // params for page view's container
            pageLayoutParams = new FrameLayout.LayoutParams(size, size);
            pageLayoutParams.setMargins(2, 2, 2, 2);
        }

        // config the params of the mask view
        {
            maskLayoutParams = new WindowManager.LayoutParams(-1, 4);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                maskLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                maskLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            maskLayoutParams.format = PixelFormat.RGBA_8888;
            maskLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

            maskLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            maskLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        // The view is not attached yet, so this only clears the flag and returns early.
        showSdkBubble(false);
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String message) {

    }

    /**
     * The indicator is hidden first and shown only for Started. The recording flag, once set,
     * stays true through later statuses until onMeetEnd reads and clears it.
     */
    @Override
    public void setRecordingState(MxSession.RecordingStatus meetRecordingStatus) {
        Log.i(TAG, "setRecordingState(), state={}", meetRecordingStatus);
        if (recIndicationView != null) {
            recIndicationView.setVisibility(GONE);
            if (meetRecordingStatus == MxSession.RecordingStatus.Started) {
                recording = true;
                recIndicationView.setVisibility(VISIBLE);
            } else if (meetRecordingStatus == MxSession.RecordingStatus.Paused) {
                recIndicationView.setVisibility(GONE);
            }
        }
    }

    /**
     * A null peer is logged and ignored. Otherwise any page or earlier avatar is removed, the
     * topic is hidden, and a center-cropped avatar fills the page container.
     */
    @Override
    public void showPeerAvatar(SessionRoster peer) {
        if (peer == null) {
            Log.w(TAG, "showPeerAvatar(), <peer> cannot be null");
            return;
        }

        removeBriefView();
        removeAvatarView();
        topicView.setVisibility(GONE);

        avatarView = new ImageView(getContext());
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String avatarPath = UserAvatarUtil.getCachedAvatar2x(peer);
        MXImageLoader.loadRosterAvatar(avatarView, avatarPath);
        if (pageContainer != null) {
            FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            avatarParams.setMargins(2, 2, 2, 2);
            pageContainer.addView(avatarView, avatarParams);
        }
    }

    /**
     * Clears the page and avatar views. The topic text is set and shown only for a non-empty meet
     * id, formatted as a session number; an empty id changes nothing else.
     */
    @Override
    public void showMeetId(String meetId) {
        removeBriefView();
        removeAvatarView();
        if (topicView != null && !TextUtils.isEmpty(meetId)) {
            topicView.setText(BinderUtil.formatSessionNumber(meetId));
            topicView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void showFrameBorder(boolean showOrNot) {

    }

    /**
     * Returns early for a null page or before the container is inflated. removeAllViews drops the
     * previous page and any avatar; if no view can be created, the container is left empty.
     */
    @Override
    public void showSharingPage(BinderPage page) {
        Log.d(TAG, "showSharingPage()");
        if (page == null || pageContainer == null) {
            return;
        }

        topicView.setVisibility(GONE);
        removeAvatarView();
        pageView = null;
        pageView = createPageView(getContext(), page);
        pageContainer.removeAllViews();
        if (pageView != null) {
            pageContainer.addView(pageView, pageLayoutParams);
        }
    }

    /**
     * VoIP state is checked before telephony. A null roster, or a roster in neither channel, shows
     * the off icon; muted in either channel shows the muted icon.
     */
    @Override
    public void showAudioStatus(SessionRoster you) {
        if (you == null) {
            audioStateView.setImageResource(R.drawable.liveshare_float_audio_off_indicator);
        } else {
            if (you.isInVoipChannel()) {
                if (you.isVoipMuted()) {
                    audioStateView.setImageResource(R.drawable.liveshare_float_audio_muted_indicator);
                } else {
                    audioStateView.setImageResource(R.drawable.liveshare_float_audio_on_indicator);
                }
            } else if (you.isInTelephonyChannel()) {
                if (you.isTelephonyMuted()) {
                    audioStateView.setImageResource(R.drawable.liveshare_float_audio_muted_indicator);
                } else {
                    audioStateView.setImageResource(R.drawable.liveshare_float_phone_on_indicator);
                }
            } else {
                audioStateView.setImageResource(R.drawable.liveshare_float_audio_off_indicator);
            }
        }
    }

    @Override
    public void setChatBadge(int number) {
        if (chatIndicator != null) {
            chatIndicator.setNumber(number);
        }
    }

    /**
     * Replaces page and avatar with a text message taken from a string resource.
     */
    @Override
    public void showSharingMessage(final int res_id) {
        removeBriefView();
        removeAvatarView();
        if (topicView != null) {
            topicView.setText(res_id);
            topicView.setVisibility(VISIBLE);
        }
    }

    /**
     * Closes the floating windows if float mode is on, then sends a local quit broadcast carrying
     * the recording flag and org id. The flag is cleared after it is read, so a later end does not
     * report recording again.
     */
    @Override
    public void onMeetEnd() {
        if (MeetFloatingViewMgr.getInstance().isFloatMode()) {
            // remove float window if it is floating mode
            MeetFloatingViewMgr.getInstance().removeViews();
        }
        Intent intent = new Intent(SdkIntent.ACTION_QUIT_MEET);
        intent.putExtra("key_is_recording", recording);
        recording = false;
        intent.putExtra("key_org_id", orgId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }


    /**
     * Detaches the current page view and forgets it; showPeerAvatar, showMeetId and
     * showSharingMessage call this before showing their own content.
     */
    public void removeBriefView() {
        if (pageContainer != null) {
            pageContainer.removeView(pageView);
        }
        pageView = null;
    }

    public void removeAvatarView() {
        if (pageContainer != null) {
            pageContainer.removeView(avatarView);
        }
        avatarView = null;
    }

    /**
     * The IPageControl editing, signing and annotation callbacks below do nothing in this floating
     * preview, or return fixed defaults such as null, false or 0.
     */
    public void showSelectContextMenu(RectF selRect, ShapeDrawStyle style, boolean isPickerEnabled) {

    }

    public void hideSelectContextMenu() {

    }

    public void setUndoEnabled(boolean enable) {

    }

    public void setRedoEnabled(boolean enable) {

    }

    public void pickImage() {

    }

    public void setShapeDrawTool(ShapeDrawStyle style) {

    }

    public void showStrokeSettingButton(Integer visibility, float color) {

    }

    public void editSignature() {

    }

    public String getSignaturePath() {
        return null;
    }

    public String getInitialsPath() {
        return null;
    }

    public void editInitials() {

    }

    public void createAudioBubble(BubbleTagData tag) {

    }

    public void editAudioBubble(BubbleTagData tag) {

    }

    public void showBubblePlayIndicator(boolean visible, RectF rct) {

    }

    public void showBubbleText(String translatedText, float x, float y, Integer textColor, float opac, Integer originVis, float fontSize, Typeface fontFamily) {

    }

    public void showTextStyleSelectView(TextTagData tag, float textSize, float textOpac) {

    }

    public void hideTextStyleSelectView() {

    }

    public void onLaserPointerMoved(String reportId, long pixelX, long pixelY) {

    }

    public void onLaserPointerCleared(String reportId) {

    }

    public void showActionPanel() {

    }

    public void hideActionPanel() {

    }

    public void updateSigner() {

    }

    public void showActionBarRightButton(boolean triggerMode) {

    }

    public RectF adjustRectF(RectF mode) {
        return null;
    }

    public void showNetworkError() {

    }

    public void showGenericError() {

    }

    public String formatDate(Date date) {
        return null;
    }

    public boolean isAllElementSigned(String displayName) {
        return false;
    }

    public boolean isMeetInProgress() {
        return false;
    }

    /**
     * The one IPageControl query here that answers true, marking this control as used inside a
     * meeting.
     */
    @Override
    public boolean isUsedInMeeting() {
        return true;
    }

    public void selectDate(DateSelectCallback listener, String signer) {

    }

    public void selectChoices(PDFDropDownCallback listener, String signer, String choice, String choices) {

    }

    public float getSignBarHeight() {
        return 0;
    }

    public float getToolBarHeight() {
        return 0;
    }

    public void deleteSelectedElement() {

    }

    public void updateElements(List<BinderPageElement> elements) {

    }

    public void notifyPageSetInvalid() {

    }

    public boolean isAttachmentViewMode() {
        return false;
    }

    public void checkSigneeHasElement(BinderPageElement element) {

    }

    public void showPositionComment(BinderPositionComment positionComment) {

    }

    public void addPositionComment(float x, float y) {

    }

    @Override
    public void onEnterPassword(BinderFile binderFile) {

    }

    @Override
    public int getBrandingColor() {
        return 0;
    }


    public void onDownloadRequested(String pageId, String url, String authToken, long offset, String extension, String password) {

    }

    public void getSelectElement(SvgElement element) {

    }

    /**
     * Runs presenter.onViewCreate again so that the presenter pushes its current state back into
     * the view.
     */
    public void updateView() {
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    /**
     * Stores the flag. While detached it stops there, and onAttachedToWindow applies the width
     * later. Comparing with the base size keeps the 37dp from being added or removed twice.
     * Example: at a base size of 360 and density 2, true gives 434, and a second true leaves 434.
     */
    public void showSdkBubble(boolean show) {
        sdkBubbleShown = show;
        if (!attached) {
            return;
        }
        int size = calcViewWidth();
        if (sdkBubbleShown) {
            if (windowParams.width <= size) {
                windowParams.width += UIDevice.dip2px(getContext(), 37);
            }
        } else {
            if (windowParams.width > size) {
                windowParams.width -= UIDevice.dip2px(getContext(), 37);
            }
        }
        windowManager.updateViewLayout(this, windowParams);
    }

    /**
     * VISIBLE adds the window once. Any other value removes it only when the view is currently
     * visible and attached. super.setVisibility comes last, so the checks see the previous
     * visibility.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE) {
            if (!attached) {
                windowManager.addView(this, windowParams);
                attached = true;
            }
        } else {
            if (pageView instanceof PageContainer) {

            }
            if (getVisibility() == VISIBLE) {
                if (attached) {
                    windowManager.removeView(this);
                    attached = false;
                }
                showFrameBorder(false);
            }
        }
        super.setVisibility(visibility);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Re-applies the bubble width now that updateViewLayout is allowed.
     */
    @Override
    public void onAttachedToWindow() {
        attached = true;
        if (getVisibility() == VISIBLE) {
            showSdkBubble(sdkBubbleShown);
        }
        super.onAttachedToWindow();
    }

    /**
     * Removing the window tears the presenter down through onViewDestroy and cleanup.
     */
    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow()");
        attached = false;
        if (presenter != null) {
            presenter.onViewDestroy();
            presenter.cleanup();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged height={}", getHeight());
        if (getVisibility() == VISIBLE) {
        }
    }

    /**
     * Only a tap on the mask layer acts here: it asks the floating-view manager to switch the
     * meeting to full screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_mask) {
            MeetFloatingViewMgr.getInstance().switchToFullScreen();
        }
    }

    /**
     * Stored for the quit broadcast sent by onMeetEnd.
     */
    @Override
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
