/*
 * Floats a square call bubble over other apps as a system-alert window, showing the peer's name
 * and mute state, and lets the user drag it and snap it to one of eight edge positions. initLayout
 * inflates the layout, sizes the window from the screen and starts the bubble hidden.
 * setVisibility(VISIBLE) adds it to the WindowManager and hiding removes it, while the attach
 * callbacks keep the attached flag and notify the listener. Touches on the mask view go through
 * handleTouch: a down records the finger's offset from the bubble's anchored origin, moves
 * reposition the window, and an up either snaps it or lets the click through. The chosen position
 * is static, so it carries over to the next instance.
 */
package com.belrazo.binder.ui.call.uc;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.Size;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.util.Log;

/**
 * <p>
 * A view container that float at overlay of System's content.
 * Log tag is {@link CallFloatingView#logTag}
 * </p>
 */
public class CallFloatingView extends FrameLayout implements View.OnClickListener {
    private final static String logTag = CallFloatingView.class.getSimpleName();
    private FrameLayout.LayoutParams contentLayoutParams;
    private TextView peerNameView;
    private ImageView audioStateView;
    /**
     * Told when the window attaches or detaches and when the mask view is clicked; may be null,
     * and every call site checks for that.
     */
    private OnFloatingViewListener listener;
    /**
     * Position index 0–7 as mapped by gravityForOrientation. Because it is static, a new bubble
     * reopens where the last one was snapped.
     */
    private static int currentOrientation = 0; // top-right

    public interface OnFloatingViewListener {
        void onFloatingViewCreated();

        void onFloatingViewDestroyed();

        void onFloatingViewClick();
    }

    public CallFloatingView(Context context) {
        super(context);
        initLayout();
    }

    public CallFloatingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public CallFloatingView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    public void setOnFloatingViewListener(OnFloatingViewListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the shared position index 0–7, not a screen rotation value.
     */
    public int getOrientation() {
        return currentOrientation;
    }

    /**
     * Uses a third of the shorter screen side, or a quarter on tablets. A 1080x1920 phone gives
     * 1080/3 = 360; a 2560x1600 tablet gives 1600/4 = 400.
     */
    private int calcViewWidth() {
        Size screenSize = UIDevice.getScreenSize(getContext());
        Log.d(logTag, "calcMyViewWidthByScreenSize screenSize=" + screenSize);
        int div = 3;
        if(AndroidUtils.isTablet(getContext())) {
            div = 4;
        }
        if(screenSize.width > screenSize.height){
            return (int) screenSize.height/div;
        }
        return (int) screenSize.width/div;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void initViews() {
        peerNameView = (TextView) findViewById(R.id.tv_content);

        View contentLayout = findViewById(R.id.fl_sip_call_bubble);
        contentLayout.setOnClickListener(this);

        audioStateView = (ImageView) findViewById(R.id.iv_audio_state);

        // The mask gets both a touch and a click listener. The touch listener sees each event
        // first. When it returns false, the view's own handling still sees the event and can turn
        // a short tap into a click.
        View maskView = findViewById(R.id.layout_mask);
        maskView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return CallFloatingView.this.handleTouch(event.getAction(), event.getRawX(), event.getRawY());
            }
        });

        maskView.setOnClickListener(this);
    }

    /**
     * A null or empty name shows the Unknown string. The mute flag picks between the muted and
     * unmuted icons.
     */
    public void updateView(final String peerName, final boolean isMuted) {
        if (peerNameView != null) {
            if (!TextUtils.isEmpty(peerName)) {
                peerNameView.setText(peerName);
            } else {
                peerNameView.setText(R.string.Unknown);
            }
        }

        if (audioStateView != null) {
            audioStateView.setImageResource(isMuted ? R.drawable.tel_mute : R.drawable.tel_unmute);
        }
    }

    /**
     * Visibility also controls window membership. Showing adds the view to the WindowManager once,
     * guarded by attached. Hiding removes it.
     */
    @Override
    public void setVisibility(int visibility) {
        if(visibility == View.VISIBLE) {
            if (!attached) {
                windowManager.addView(this, windowLayoutParams);
                attached = true;
            }
        } else {
            // Removal runs before super.setVisibility so that getVisibility still reports the old
            // state. A bubble that is already hidden is not removed a second time.
            if (getVisibility() == View.VISIBLE && attached) {
                windowManager.removeView(this);
                attached = false;
            }
        }
        super.setVisibility(visibility);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * True while the view is in the WindowManager. Both setVisibility and the attach/detach
     * callbacks keep it current, and updateViewLayout is only called when it is true.
     */
    private boolean attached = false;
    @Override
    public void onAttachedToWindow() {
        // Set here as well, because adding the view through the WindowManager also triggers this
        // callback.
        attached = true;
        if (listener != null)
            listener.onFloatingViewCreated();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(logTag, "onDetachedFromWindow()");
        attached = false;
        if (listener != null)
            listener.onFloatingViewDestroyed();
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(logTag, "onSizeChanged height={}", getHeight());
    }

    /**
     * Only the mask's id fires the listener. Clicks on the content bubble also arrive here but
     * produce no callback.
     */
    @Override
    public void onClick(final View view) {
        final int viewId = view.getId();
        if (viewId == R.id.layout_mask && listener != null) {
            listener.onFloatingViewClick();
        }
    }

    /**
     * downRawX/downRawY hold where the gesture started, for the slop test. offsetX/offsetY hold
     * where the finger sits inside the bubble, so moves keep that point under it.
     */
    private int downRawX = 0;
    private int downRawY = 0;
    int offsetX = 0;
    int offsetY = 0;

    /**
     * The offset is measured from the bubble's anchored top-left corner. For example, at position
     * 0 on a 1080-wide screen with a 360-wide bubble the origin is (720, 0), so a touch at (800,
     * 50) gives an offset of (80, 50).
     */
    private void recordTouchOffset(int startRawX, int startRawY) {
        Point startP = getOriginPoint();
        offsetX = startRawX - startP.x;
        offsetY = startRawY - startP.y;
    }

    /**
     * The return value becomes the touch listener's result. True consumes the event; false lets
     * the mask's normal click handling run.
     */
    private boolean handleTouch(int action ,float rawX, float rawY) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                recordTouchOffset((int) rawX, (int) rawY);
                Log.d(logTag, "myLps=" + getLayoutParams());
                // Switches to top-left gravity so that the x/y set by later moves are absolute
                // screen coordinates. The window is not updated here, so a plain tap does not move
                // the bubble.
                windowLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                // Recorded only when zero, which means the first down since the last up. The
                // values are reset to 0 after every up.
                if (downRawX == 0)
                    downRawX = (int) rawX;
                if (downRawY == 0)
                    downRawY = (int) rawY;
                return false;
            case MotionEvent.ACTION_UP:
                // The slop is density-scaled by the platform, so the same finger movement counts
                // as a drag equally on every screen.
                final int mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                int diffX = Math.abs((int) rawX - downRawX);
                int diffY = Math.abs((int) rawY - downRawY);
                // Movement at or beyond touch slop counts as a drag: the view snaps to one of
                // eight edge positions and the touch is consumed. A smaller movement falls through
                // as a click, which keeps the snapped position.
                boolean dragged = (diffX >= mTouchSlop) || (diffY >= mTouchSlop);
                if (dragged) {
                    // snap to the nearest edge position
                    currentOrientation = orientationForPosition(windowLayoutParams.x, windowLayoutParams.y);
                }
                // Re-anchors with zero offset at the stored position's gravity. After a drag this
                // is the new snap position. After a tap it puts back the old position, undoing any
                // small movement.
                windowLayoutParams.gravity = gravityForOrientation(currentOrientation);
                windowLayoutParams.y = 0;
                windowLayoutParams.x = 0;
                if (attached && getVisibility() == View.VISIBLE) {
                    windowManager.updateViewLayout(this, windowLayoutParams);
                }
                downRawY = 0;
                downRawX = 0;
                return dragged;
            // Continuing the example above, a finger at (600, 400) puts the window at (520, 350).
            // Moves are consumed so they do not reach the mask's click handling.
            case MotionEvent.ACTION_MOVE:
                windowLayoutParams.x = ((int) rawX) - offsetX;
                windowLayoutParams.y = ((int) rawY) - offsetY;
                if (attached && getVisibility() == View.VISIBLE) {
                    windowManager.updateViewLayout(this, windowLayoutParams);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * 0 right-top, 1 left-top, 2 left-middle, 3 left-bottom, 4 right-bottom, 5 right-middle, 6
     * bottom-center, 7 top-center. Any other value falls back to left-top.
     */
    private int gravityForOrientation(int orientation) {
        switch (orientation) {
            case 0:
                return Gravity.RIGHT | Gravity.TOP;
            case 1:
                return Gravity.LEFT | Gravity.TOP;
            case 2:
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case 3:
                return Gravity.LEFT | Gravity.BOTTOM;
            case 4:
                return Gravity.RIGHT | Gravity.BOTTOM;
            case 5:
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            case 6:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case 7:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        return Gravity.LEFT | Gravity.TOP;
    }

    /**
     * Takes the bubble's top-left corner. In portrait, x picks the left or right half, and y picks
     * top, middle or bottom, using a band that extends three quarters of the bubble's height above
     * and below the screen's middle. In landscape the roles of x and y swap. Example: a 1080x1920
     * portrait screen with a 360-tall bubble gives bounds of 960−180−90 = 690 and 960+180+90 =
     * 1230, so (100, 300) maps to 1 and (700, 1500) maps to 4.
     */
    private int orientationForPosition(int x, int y) {
        Size screenSize = UIDevice.getScreenSize(getContext());
        final boolean isLandscape = screenSize.width > screenSize.height;
        final long width = getWidth();
        final long height = getHeight();
        if (!isLandscape) {
            if (x < screenSize.width / 2) {
                if (y < screenSize.height / 2 - height / 2 - height / 4)
                    return 1;
                if (y > screenSize.height / 2 + height / 2 + height / 4) {
                    return 3;
                }
                return 2;
            }
            //from top to down right
            if (y < screenSize.height / 2 - height / 2 - height / 4)
                return 0;
            if (y > screenSize.height / 2 + height / 2 + height / 4) {
                return 4;
            }
            return 5;
        } else {
            //from left to right
            if (y < screenSize.height / 2) {
                if (x < screenSize.width / 2 - width / 2 - width / 4) {
                    return 1;
                }
                if (x > screenSize.width / 2 + width / 2 + width / 4) {
                    return 0;
                }
                return 7;
            }
            //bottom part
            if (x < screenSize.width / 2 - width / 2 - width / 4) {
                return 3;
            }
            if (x > screenSize.width / 2 + width / 2 + width / 4) {
                return 4;
            }
            return 6;
        }
    }

    /**
     * Returns where the bubble's top-left corner sits when anchored at currentOrientation with
     * zero x/y, following the same mapping as gravityForOrientation. For example, position 5 on a
     * 1080x1920 screen with a 360 bubble gives (720, 780).
     */
    private Point getOriginPoint() {
        int width = getWidth();
        int height = getHeight();
        Size screenSize = UIDevice.getScreenSize(getContext());
        Point orgP = new Point(0, 0);
        switch(currentOrientation) {
            case 0: orgP.x = (int) screenSize.width - width; break;
            case 1: break;
            case 2: orgP.y = (int) screenSize.height/2 - height/2; break;
            case 3: orgP.y = (int) (screenSize.height - height); break;
            case 4: orgP.y = (int) (screenSize.height - height); orgP.x = (int) (screenSize.width - width); break;
            case 5: orgP.y = (int) screenSize.height/2 - height/2; orgP.x = (int) (screenSize.width - width); break;
            case 6: orgP.y = (int) (screenSize.height - height); orgP.x = (int) screenSize.width/2 - width/2; break;
            case 7: orgP.x = (int) screenSize.width/2 - width/2; break;
        }
        return orgP;
    }

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowLayoutParams;
    private WindowManager.LayoutParams maskLayoutParams;

    /**
     * Runs from every constructor. The child views must be inflated and bound before updateView or
     * touch handling can work.
     */
    private void initLayout() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        inflate(getContext(), R.layout.layout_call_floating, this);
        initViews();

        // Calls super to skip the override, so the view starts hidden without trying to remove a
        // window it was never added to.
        super.setVisibility(View.GONE);

        windowLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 4);
        windowLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowLayoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch-modal: key input stays with whatever is underneath, and
        // touches outside the bubble pass through to it.
        windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // The same value is used for width and height, so the bubble is square.
        int width = calcViewWidth();
        windowLayoutParams.width = width;
        windowLayoutParams.height = width;
        windowLayoutParams.x = 0;
        windowLayoutParams.y = 0;

        // The starting anchor comes from the shared position, so a new bubble appears where the
        // previous one was snapped.
        windowLayoutParams.gravity = gravityForOrientation(currentOrientation);

        contentLayoutParams = new FrameLayout.LayoutParams(width, width);

        contentLayoutParams.setMargins(2, 2, 2, 2);

        maskLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 4);
        maskLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        maskLayoutParams.format = PixelFormat.RGBA_8888;
        maskLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        maskLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        maskLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

}
