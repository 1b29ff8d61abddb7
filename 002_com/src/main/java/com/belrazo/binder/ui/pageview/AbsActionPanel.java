/*
 * Hosts the page view's action UI: the main toolbar, the annotation tool tray, the color palette,
 * a stroke-size popup, a thumbnail strip and a recording alert, all found by id in
 * onFinishInflate. Clicks come in through onClick and go to handlers that move the panel between
 * three states (main toolbar, tool tray held in mAnnotationToolsScroll, and the annotation tray
 * with undo/redo and the selected tool and color). Each change is reported to the
 * OnActionPanelListener when one is set. The tool list arrives from the presenter through
 * setActiveTools, is filtered by mAnnotationToolMask, and then decides which tool buttons are
 * visible. Pen, highlight and arrow colors are static and so shared by all instances, while sizes
 * belong to each instance, and a value of 0 in either means "not picked yet, use the default".
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolEntry;
import com.belrazo.binder.ui.util.AnimationHelper;
import com.belrazo.binder.ui.widget.ColorButton;
import com.belrazo.common.framework.R;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;

/**
 * Subclasses adjust behavior through the protected hooks isAutoHidden, shouldShowMainToolbar,
 * isSignMode and onMainToolbarVisibilityChanged, and through the show/hide methods they can
 * override.
 */
public abstract class AbsActionPanel extends RelativeLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener, ActionPanelView {
    /**
     * What mIdleHandler handles: onFinishInflate sends it delayed by MAX_DURATION, and when it
     * arrives onIdleTimeout toggles the panel; showActionPanel, onActionPanelHidden and
     * handleRecordClick cancel it.
     */
    public static final int MSG_ON_IDLE = 0x01;

    /**
     * Delay in milliseconds before the idle message fires, so the panel toggles 2000 ms after
     * inflation unless the message is cancelled first.
     */
    public static final int MAX_DURATION = 2000;

    /**
     * Static, so a color picked in one panel instance is seen by every other instance; 0 is read
     * as "none picked" and switchToAnnotationTray then uses the matching mDefault*Color instead.
     */
    private static int sPenColor;
    private static int sHighlightColor;
    private static int sArrowColor;

    /**
     * Palette fills, given in order to color buttons 1 to 7 in onFinishInflate; index 6 is also
     * the starting fill of the selected-color button.
     */
    public static final int[] COLORS = new int[] {0xff202020/* black */, 0xff333366/* navy */, 0xffff0000/* red */,
            0xff0066de/* blue */, 0xffff9900/* orange */, 0xff00cc00/* green */, 0xffffff00 /* yellow */};

    /**
     * Set only by the onRec* callbacks; while mRecStarted is true, the show and hide paths also
     * drive mCallback.showRecIndicator.
     */
    private boolean mRecStarted;
    private boolean mRecPaused;

    protected ImageView mBtnPageAnnotation;
    private ImageButton mBtnUndo;
    private ImageButton mBtnRedo;

    /**
     * Fallbacks set by the host through the setDefault* methods, used whenever the matching
     * current color or size is 0.
     */
    private int mDefaultPenColor;
    private int mDefaultHighlightColor;
    private int mDefaultPenSize;
    private int mDefaultHighlightSize;
    private int mDefaultArrowColor;
    private int mDefaultArrowSize;
    /**
     * Current stroke sizes, 0 until the slider first reports a value; the slider stores progress +
     * 1, so once set they are at least 1.
     */
    private int mPenSize;
    private int mHighlightSize;
    private int mArrowSize;

    protected View mMainToolbar;
    private View mPrimaryPanel;
    private View mThumbnailsPanel;

    /**
     * Package-private so StrokeSizeDismissTask can show it again after the stroke-size popup
     * closes.
     */
    View mSecondaryPanel3;

    /**
     * List from the last setTools call, after filtering; may be null, and updateAnnotationTools
     * filters this same list again.
     */
    private List<ToolEntry> mActiveTools;
    /**
     * True when selectLastActiveTool checked the picture button; cleared whenever a tool button is
     * clicked directly.
     */
    private boolean mLastActiveImage;

    /**
     * Broadcasts stroke-size changes to every ColorButton registered in onFinishInflate, so their
     * drawn stroke follows the slider.
     */
    private SizeObservable mSizeObservable = new SizeObservable();

    private class SizeObservable extends Observable {
        /**
         * setChanged must come first, because java.util.Observable only calls observers when the
         * changed flag is set; the new size is passed as the argument.
         */
        public void notifySizeChanged(int size) {
            setChanged();
            notifyObservers(size);
        }
    }

    private RadioGroup mToolGroup;
    private RadioGroup mColorGroup;

    private View mCloseButton;
    private Button mAnnotationDoneButton;
    private TextView mPageTitleView;
    private ImageView mSelectedToolView;
    private ColorButton mSelectedColorButton;

    private RadioButton mIndicatorButton;
    private RadioButton mDrawButton;
    private RadioButton mHighlightButton;
    private RadioButton mBubbleButton;
    private RadioButton mPictureButton;
    private RadioButton mArrowButton;
    private RadioButton mSelectToolButton;
    private RadioButton mEraserButton;
    private RadioButton mTextButton;
    private RadioButton mLineButton;
    private RadioButton mOvalButton;
    private RadioButton mRectButton;
    private ImageView mMoreButton;

    private ColorButton mColorButton1;
    private ColorButton mColorButton2;
    private ColorButton mColorButton3;
    private ColorButton mColorButton4;
    private ColorButton mColorButton5;
    private ColorButton mColorButton6;
    private ColorButton mColorButton7;

    protected CheckBox mBtnLaserPoint;

    protected View mSecondaryPanel1;
    private View mUndoRedoPanel;
    private View mTitlePanel;
    private View mSecondaryPanel2;
    private ScrollView mAnnotationToolsScroll;

    protected OnActionPanelListener mOnActionPanelEventListener;
    protected ActionPanelCallback mCallback;
    private PopupWindow mStrokeSizePopup;

    private boolean mAnnotationStarted;

    private boolean mThumbnailsVisible;
    private ImageButton mBtnCloseThumbnails;
    private HListView mPageThumbList;

    private LinearLayout mTextFontMenu;
    private ImageButton mBtnFontBold1;
    private ImageButton mBtnFontBold2;
    private ImageButton mBtnFontBold3;
    private ImageButton mBtnFontBold4;
    private ImageButton mBtnFontBold5;
    private Button mBtnFontDone;

    private View mRecordAlertPanel;
    private TextView mRecordAlertText;
    private View mBtnCloseRecordAlert;
    /**
     * Cleared when the user closes the record alert, which keeps showRecordAlert silent until
     * onRecStopped sets it again.
     */
    private boolean mRecordAlertEnabled = true;

    private boolean mAnnotationMoreVisible = false;
    /**
     * Set through showTitlePanel; while true, switchToAnnotationTray and stopAnnotation leave the
     * title panel's visibility alone.
     */
    private boolean mTitlePanelHidden = false;

    /**
     * Maps each annotation button id to its draw style; setShapeDrawTool reads it in reverse to
     * find the button for a given style.
     */
    public SparseArray<ShapeDrawStyle> mAnnotationBtnIdShapeDrawStyleMap = new SparseArray<ShapeDrawStyle>();
    /**
     * Starts at -1 so every tool is kept until updateAnnotationTools supplies a mask.
     */
    private int mAnnotationToolMask = -1;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created the view; besides the idle message it is also used to post the popup placement and
     * the popup dismiss task.
     */
    protected Handler mIdleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ON_IDLE:
                    onIdleTimeout();
                    break;
                default:
                    break;
            }
        }
    };

    private ActionPanelPresenter mPresenter;

    /**
     * Every constructor creates the presenter, so it exists by the time onFinishInflate hands the
     * view to it.
     */
    public AbsActionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPresenter();
    }

    public AbsActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPresenter();
    }

    public AbsActionPanel(Context context) {
        super(context);
        initPresenter();
    }

    private void initPresenter() {
        mPresenter = new ActionPanelPresenterImpl();
        mPresenter.initialize(getContext());
    }

    /**
     * Toggles the panel once the idle delay expires, then drops any idle message still queued so
     * it does not toggle a second time.
     */
    private void onIdleTimeout() {
        toggleActionPanelState(false);
        mIdleHandler.removeMessages(MSG_ON_IDLE);
    }

    /**
     * Writes the static field, so the new pen color applies to all instances.
     */
    private void setPenColor(int color) {
        sPenColor = color;
    }

    private void setHighlightColor(int color) {
        sHighlightColor = color;
    }

    /**
     * Stores the size and tells the registered color buttons to redraw with it.
     */
    private void setPenSize(int size) {
        mPenSize = size;
        mSizeObservable.notifySizeChanged(size);
    }

    private void setHighlightSize(int size) {
        mHighlightSize = size;
        mSizeObservable.notifySizeChanged(size);
    }

    private void setArrowSize(int size) {
        mArrowSize = size;
        mSizeObservable.notifySizeChanged(size);
    }

    /**
     * Tools are classified by the drawable that getSelectedToolResId returns, not by button id.
     */
    private boolean isArrowResId(int resId) {
        return resId == R.drawable.annotation_arrow;
    }

    /**
     * Line, oval and rectangle count as pen-like, so they share the pen's color and size.
     */
    private static boolean isPenLikeResId(int resId) {
        return resId == R.drawable.annotation_pen || resId == R.drawable.annotation_line
                || resId == R.drawable.annotation_oval || resId == R.drawable.annotation_rect;
    }

    private static boolean isHighlightResId(int resId) {
        return resId == R.drawable.annotation_highlight;
    }

    /**
     * View ids must be assigned before updateToolsVisibility runs, because isToolActive matches
     * each button's id against entry.getViewId().
     */
    private void setTools(List<ToolEntry> tools) {
        setViewIdForTools(tools);
        mActiveTools = tools;
        updateToolsVisibility(tools);
    }

    // A tool stays when bit (id + 1) of the mask is set; -1 keeps all tools, 0 removes all.
    private List<ToolEntry> filterTools(List<ToolEntry> tools) {
        // A null list stays null and an empty list is returned as is; both count as "no tools" in
        // updateToolsVisibility.
        if (tools == null) {
            return null;
        }
        if (tools.isEmpty()) {
            return tools;
        }
        if (mAnnotationToolMask == -1) {
            return tools;
        } else if (mAnnotationToolMask == 0) {
            // Mask 0 drops every tool by returning null, without touching the list.
            return null;
        }
        // Removes entries from the list it was given, so the caller's list is changed in place.
        // Example: mask 6 has bits 1 and 2 set, which keeps ids 0 and 1 (draw and text) and
        // removes every other entry.
        Iterator<ToolEntry> iterator = tools.iterator();
        while (iterator.hasNext()) {
            ToolEntry entry = iterator.next();
            for (int type = 1; type < 12; type++) {
                if ((mAnnotationToolMask & (1 << (entry.getId() + 1))) != 0) {
                    continue;
                }
                // Removing through the iterator is what lets entries be dropped during the walk
                // without a ConcurrentModificationException.
                iterator.remove();
                break;
            }
        }
        return tools;
    }

    /**
     * Returns early when the layout has no font menu; otherwise it hides the menu and registers
     * this panel as click listener on each font button that is found.
     */
    private void bindFontMenu() {
        if (mTextFontMenu == null) {
            return;
        }
        mTextFontMenu.setVisibility(View.GONE);
        mBtnFontBold1 = (ImageButton) findViewById(R.id.btn_font_bold);
        if (mBtnFontBold1 != null)
            mBtnFontBold1.setOnClickListener(this);
        mBtnFontBold2 = (ImageButton) findViewById(R.id.btn_font_bold);
        if (mBtnFontBold2 != null)
            mBtnFontBold2.setOnClickListener(this);
        mBtnFontBold3 = (ImageButton) findViewById(R.id.btn_font_bold);
        if (mBtnFontBold3 != null)
            mBtnFontBold3.setOnClickListener(this);
        mBtnFontBold4 = (ImageButton) findViewById(R.id.btn_font_bold);
        if (mBtnFontBold4 != null)
            mBtnFontBold4.setOnClickListener(this);
        mBtnFontBold5 = (ImageButton) findViewById(R.id.btn_font_bold);
        if (mBtnFontBold5 != null)
            mBtnFontBold5.setOnClickListener(this);
        mBtnFontDone = (Button) findViewById(R.id.btn_font_done);
        if (mBtnFontDone != null)
            mBtnFontDone.setOnClickListener(this);
    }

    /**
     * Does nothing without a tool group, since there are no buttons to show or hide.
     */
    private void updateToolsVisibility(List<ToolEntry> tools) {
        if (mToolGroup == null) {
            return;
        }
        boolean opening = false;
        // Tools are reapplied at once only if the tray is already open; otherwise the visibility
        // of each button is set later by selectLastActiveTool.
        if (null != mAnnotationToolsScroll && mAnnotationToolsScroll.getVisibility() == View.VISIBLE) {
            opening = true;
        }
        // With no tools, every tool button is hidden and Done is clicked, which goes through
        // onClick to onPageDoneClick and stopAnnotation.
        if (tools == null || tools.isEmpty()) {
            int count = mToolGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View button = mToolGroup.getChildAt(i);
                button.setVisibility(View.GONE);
            }
            if (mAnnotationDoneButton != null) {
                mAnnotationDoneButton.performClick();
            }
        } else {
            if (opening) {
                selectLastActiveTool();
                showAnnotationTools();
            }
        }
    }

    /**
     * The first entry whose view id matches the button decides; a button with no matching entry,
     * including entries left with NO_ID, counts as inactive and is hidden.
     */
    private boolean isToolActive(View tool, List<ToolEntry> tools) {
        for (ToolEntry entry : tools) {
            if (tool.getId() == entry.getViewId()) {
                return entry.isActive();
            }
        }
        return false;
    }

    private void handleMoreToolsClick(View v) {
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onMoreToolsClick(v);
        }
    }

    private void noteClickedView(View v) {
        v.getId();
    }

    private void handleUndoClick(View v) {
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.undo(v);
        }
    }

    private void handleRedoClick(View v) {
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.redo(v);
        }
    }

    private void handleTitleClick(View v) {
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onTitleBarClick(v);
        }
    }

    /**
     * Closes the palette and brings back the first secondary panel, then stores the picked color
     * for the tool kind in use; tools that are not pen-like, highlight or arrow store no color,
     * yet the selected-color button and the listener still receive it.
     */
    private void handleColorPicked(View v) {
        if (mColorGroup != null) {
            mColorGroup.setVisibility(View.GONE);
        }
        if (mSecondaryPanel1 != null) {
            mSecondaryPanel1.setVisibility(View.VISIBLE);
        }
        // Puts the picked button last in the palette group.
        moveViewToEnd(mColorGroup, v);
        int color = ((ColorButton) v).getFilledColor();

        int resId = getSelectedToolResId();
        if(isPenLikeResId(resId)) {
            setPenColor(color);
        } else if(isHighlightResId(resId)) {
            setHighlightColor(color);
        } else if(isArrowResId(resId)) {
            sArrowColor = color;
        }

        if (null != mSelectedColorButton) {
            mSelectedColorButton.setVisibility(View.VISIBLE);
            mSelectedColorButton.setFilledColor(color);
            if (v instanceof ColorButton) {
                mSelectedColorButton.setStrokeSize(((ColorButton) v).getStrokeSize());
            }
            mSelectedColorButton.invalidate();
        }
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onColorPicked(color);
        }
    }

    /**
     * Notifies the listener, switches to palette mode, moves the palette button whose fill matches
     * v to the end, builds the popup if needed, then places it on a later handler pass.
     */
    private void showStrokeSizePopup(final View v) {
        if (null != mOnActionPanelEventListener) {
            mOnActionPanelEventListener.onPageSelectedColorClick(v);
        }
        applyAnnotationMode(true);
        if (v instanceof ColorButton) {
            int color = ((ColorButton) v).getFilledColor();
            ColorButton btn = null;
            int colorCount = mColorGroup.getChildCount();
            int index = 0;
            // Looks for the first palette button with the same fill as the clicked button; if none
            // matches, btn stays null and the order is left as it is.
            for (; index < colorCount; index++) {
                ColorButton child = (ColorButton) mColorGroup.getChildAt(index);
                if (color == child.getFilledColor()) {
                    btn = child;
                    break;
                }
            }
            if (index >= 0 && index < mColorGroup.getChildCount() && btn != null) {
                moveViewToEnd(mColorGroup, btn);
            }
        }
        // Built only when no popup is held; the outside-touch handler clears the field, so the
        // next opening builds a new popup for whatever tool is selected then.
        if (mStrokeSizePopup == null) {
            View popupContents = View.inflate(getContext(), R.layout.page_detail_set_stroke_size, null);
            final TextView sizeText = (TextView) popupContents.findViewById(R.id.stroke_value);
            // Captured once at build time, so the slider keeps writing to the tool that was
            // selected when this popup was created.
            final int selectedToolId = getSelectedToolResId();

            SeekBar pb = (SeekBar) popupContents.findViewById(R.id.seek_stroke_size);
            pb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (AbsActionPanel.isPenLikeResId(selectedToolId)) {
                        setPenSize(progress + 1);
                    } else if (AbsActionPanel.isHighlightResId(selectedToolId)) {
                        setHighlightSize(progress + 1);
                    } else if (isArrowResId(selectedToolId)) {
                        setArrowSize(progress + 1);
                    }
                    sizeText.setText(String.valueOf(progress + 1));
                    if (mOnActionPanelEventListener != null) {
                        mOnActionPanelEventListener.onStrokeSizeChanged(selectedToolId, progress + 1);
                    }
                }
            });
            // Slider start value: the current size, or the default when the current size is still
            // 0; other tools leave the slider at its layout value.
            boolean isSet = false;
            Integer size = null;
            if (isPenLikeResId(selectedToolId)) {
                size = mPenSize == 0 ? mDefaultPenSize : mPenSize;
                isSet = true;
            } else if (isHighlightResId(selectedToolId)) {
                size = mHighlightSize == 0 ? mDefaultHighlightSize : mHighlightSize;
                isSet = true;
            } else if (isArrowResId(selectedToolId)) {
                size = mArrowSize == 0 ? mDefaultArrowSize : mArrowSize;
                isSet = true;
            }
            if (isSet && size != null) {
                // Example: mPenSize 0 and mDefaultPenSize 4 give progress 3 and the text "4". The
                // listener is already attached, so when this changes the progress it calls
                // onProgressChanged, which stores the size and notifies the listener.
                pb.setProgress(size - 1);
                sizeText.setText(String.valueOf(size));
            }
            mStrokeSizePopup = createPopupWindow(popupContents, new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // An outside touch dismisses the popup and forgets it; returning false leaves
                    // the event unconsumed.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        if (null != mStrokeSizePopup) {
                            mStrokeSizePopup.dismiss();
                            mStrokeSizePopup = null;
                        }
                    }
                    return false;
                }
            });
            // Closing the popup posts a task that restores the third secondary panel and leaves
            // palette mode.
            mStrokeSizePopup.setOnDismissListener(new StrokeSizeDismissListener(this));
        }
        // Posted so placement runs after the current click handling has finished, after the
        // visibility and child-order changes above.
        mIdleHandler.post(new Runnable() {
            @Override
            public void run() {
                int loc[] = new int[2];
                v.getLocationOnScreen(loc);
                int colorLoc[] = new int[2];
                mColorGroup.getLocationOnScreen(colorLoc);
                int width = getResources().getDimensionPixelSize(R.dimen.page_detail_stroke_slider_width);
                int height = getResources().getDimensionPixelSize(R.dimen.page_detail_stroke_slider_height);
                int margin = getResources().getDimensionPixelSize(R.dimen.page_detail_button_margin);
                // x sits one button width plus a margin to the right of the palette's left edge; y
                // centers the popup on v. Example: v at y 500 with height 60 and a popup height of
                // 200 gives y = 500 + 30 - 100 = 430.
                int x = colorLoc[0] + v.getWidth() + margin;
                int y = loc[1] + v.getHeight() / 2 - height / 2;
                mStrokeSizePopup.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
                if (null != mSecondaryPanel3) {
                    mSecondaryPanel3.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Cancels the idle timer first so the panel is not toggled while recording is being started.
     */
    private void handleRecordClick(View v) {
        mIdleHandler.removeMessages(MSG_ON_IDLE);
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onPageRecordClick(v);
        }
    }

    private void handleCloseClick(View v) {
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onPageCloseClick(v);
        }
    }

    /**
     * Leaves tool selection: brings back the main toolbar if subclasses allow it, hides the tray
     * (telling the listener only when it was showing) and the palette, and hides the recording
     * indicator.
     */
    private void hideAnnotationBar() {
        if (mMainToolbar != null && shouldShowMainToolbar()) {
            mMainToolbar.setVisibility(View.VISIBLE);
            onMainToolbarVisibilityChanged();
        }
        if (null != mAnnotationToolsScroll && mAnnotationToolsScroll.getVisibility() != View.GONE) {
            mAnnotationToolsScroll.setVisibility(View.GONE);
            if (mOnActionPanelEventListener != null) {
                mOnActionPanelEventListener.onAnnotationToolsShow(false);
            }
        }

        if (null != mColorGroup) {
            mColorGroup.setVisibility(View.GONE);
        }
        if (null != mCallback && mRecStarted) {
            mCallback.showRecIndicator(false);
        }
    }

    /**
     * Opens the tool tray in place of the main toolbar; the listener and the secondary panels are
     * only touched when the tray was not already visible.
     */
    private void showAnnotationTools() {
        if (null != mMainToolbar) {
            mMainToolbar.setVisibility(View.GONE);
            onMainToolbarVisibilityChanged();
        }
        if (null != mAnnotationToolsScroll && mAnnotationToolsScroll.getVisibility() != View.VISIBLE) {
            mAnnotationToolsScroll.setVisibility(View.VISIBLE);
            // Scrolls to the bottom on a later pass, once the newly visible ScrollView has had a
            // chance to lay out its content.
            mAnnotationToolsScroll.post(new Runnable() {
                @Override
                public void run() {
                    mAnnotationToolsScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
            if (mOnActionPanelEventListener != null) {
                mOnActionPanelEventListener.onAnnotationToolsShow(true);
            }
            if (null != mSecondaryPanel1) {
                mSecondaryPanel1.setVisibility(View.GONE);
            }
            if (null != mSecondaryPanel2) {
                mSecondaryPanel2.setVisibility(View.GONE);
            }
            if (null != mSecondaryPanel3) {
                mSecondaryPanel3.setVisibility(View.GONE);
            }
        }
        // The palette is hidden even when the tray was already open.
        if (null != mColorGroup) {
            mColorGroup.setVisibility(View.GONE);
        }
    }

    /**
     * true enters palette mode (palette shown, first secondary panel and recording indicator
     * hidden), false reverses those three; the main toolbar and tray are hidden either way.
     * Package-private so StrokeSizeDismissTask can call it.
     */
    void applyAnnotationMode(boolean isAnnotation) {
        if (null != mSecondaryPanel1) {
            mSecondaryPanel1.setVisibility(isAnnotation ? View.GONE : View.VISIBLE);
        }
        if (null != mMainToolbar) {
            mMainToolbar.setVisibility(View.GONE);
            onMainToolbarVisibilityChanged();
        }
        if (null != mAnnotationToolsScroll && mAnnotationToolsScroll.getVisibility() != View.GONE) {
            mAnnotationToolsScroll.setVisibility(View.GONE);
            if (mOnActionPanelEventListener != null) {
                mOnActionPanelEventListener.onAnnotationToolsShow(false);
            }
        }
        if (null != mColorGroup) {
            mColorGroup.setVisibility(isAnnotation ? View.VISIBLE : View.GONE);
        }
        if (null != mCallback && mRecStarted) {
            mCallback.showRecIndicator(!isAnnotation);
        }
    }

    /**
     * If the tray is open, this click returns to the annotation tray; otherwise it hides the
     * selected tool and color views and opens the tray so another tool can be chosen.
     */
    private void handleSelectedToolClick(View tool) {
        if (mAnnotationToolsScroll.getVisibility() == View.VISIBLE) {
            switchToAnnotationTray();
            return;
        }
        if (null != mSecondaryPanel1) {
            mSecondaryPanel1.setVisibility(View.GONE);
        }
        if (null != mSecondaryPanel2) {
            mSecondaryPanel2.setVisibility(View.GONE);
        }

        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onPageSelectedToolClick(tool);
        }
        // Resource id 0 clears the image of the selected-tool view.
        int resId = 0;
        if (null != mSelectedToolView) {
            mSelectedToolView.setVisibility(View.GONE);
            mSelectedToolView.setImageResource(resId);
        }
        if (null != mSelectedColorButton) {
            mSelectedColorButton.setVisibility(View.GONE);
        }
        showAnnotationTools();
    }

    /**
     * Maps the checked tool button to its drawable; returns 0 when there is no group, no visible
     * tool, or no recognized checked id (including -1 when nothing is checked).
     * switchToAnnotationTray stops on 0.
     */
    private int getSelectedToolResId() {
        if (null != mToolGroup && hasVisibleTool()) {
            int id = mToolGroup.getCheckedRadioButtonId();
            if (id == R.id.annotation_highlight) {
                return R.drawable.annotation_highlight;
            } else if (id == R.id.annotation_picture) {
                return R.drawable.annotation_image;
            } else if (id == R.id.annotation_arrow) {
                return R.drawable.annotation_arrow;
            } else if (id == R.id.annotation_selecttool) {
                return R.drawable.annotation_selecttool;
            } else if (id == R.id.annotation_eraser) {
                return R.drawable.annotation_eraser;
            } else if (id == R.id.annotation_text) {
                return R.drawable.annotation_text;
            } else if (id == R.id.annotation_bubble) {
                return R.drawable.annotation_text_speech_bubble;
            } else if (id == R.id.annotation_line) {
                return R.drawable.annotation_line;
            } else if (id == R.id.annotation_oval) {
                return R.drawable.annotation_oval;
            } else if (id == R.id.annotation_rectangle) {
                return R.drawable.annotation_rect;
            } else if (id == R.id.annotation_draw) {
                return R.drawable.annotation_pen;
            } else if (id == R.id.annotation_indicator) {
                return R.drawable.annotation_ds_indicator;
            }
        }
        return 0;
    }

    /**
     * These are the tools whose color and size can be chosen, and only they keep the
     * selected-color button visible in switchToAnnotationTray.
     */
    private boolean isDrawingToolChecked() {
        if (null == mToolGroup) {
            return false;
        }
        int checkId = mToolGroup.getCheckedRadioButtonId();
        if (checkId == R.id.annotation_draw || checkId == R.id.annotation_highlight
                || checkId == R.id.annotation_arrow || checkId == R.id.annotation_line
                || checkId == R.id.annotation_oval || checkId == R.id.annotation_rectangle
                || checkId == R.id.annotation_indicator) {
            return true;
        }
        return false;
    }

    /**
     * Moving the button to the end is what lets selectLastActiveTool find it again later as the
     * last active button in child order.
     */
    private void selectAnnotationTool(View selected) {
        moveViewToEnd(mToolGroup, selected);
        if (mOnActionPanelEventListener != null) {
            mOnActionPanelEventListener.onAnnotationToolSelected(selected.getId());
        }
        switchToAnnotationTray();
    }

    /**
     * Remove-then-add makes the view the last child; nothing happens for null or for a view that
     * is already last.
     */
    private void moveViewToEnd(RadioGroup group, View selected) {
        int count = group.getChildCount();
        int selectIdx = group.indexOfChild(selected);
        int index = count - 1;
        if (selected != null && selectIdx != index) {
            group.removeView(selected);
            group.addView(selected);
        }
    }

    /**
     * Returns true whenever it called switchToAnnotationTray, even if that call returned early
     * because no tool could be resolved.
     */
    private boolean enterAnnotationIfShown(boolean forced) {
        boolean shown = forced;
        if (!shown) {
            shown = isAnnotationBarShown();
        }
        if (shown) {
            switchToAnnotationTray();
            return true;
        }
        return false;
    }

    private boolean hasVisibleTool() {
        if (mToolGroup == null) {
            return false;
        }

        int count = mToolGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View button = mToolGroup.getChildAt(i);
            if (button.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Links each tool's numeric id to its button; these ids are also what filterTools tests, so
     * the eraser (id 4) is kept only when mask bit 5 (value 32) is set. Unknown ids get NO_ID and
     * match no button.
     */
    private void setViewIdForTools(List<ToolEntry> tools) {
        if (tools == null) {
            return;
        }
        Iterator<ToolEntry> iter = tools.iterator();
        while (iter.hasNext()) {
            ToolEntry tool = iter.next();
            int type = tool.getId();
            switch (type) {
                case 0:
                    tool.setViewId(R.id.annotation_draw);
                    break;
                case 5:
                    tool.setViewId(R.id.annotation_highlight);
                    break;
                case 3:
                    tool.setViewId(R.id.annotation_arrow);
                    break;
                case 9:
                    tool.setViewId(R.id.annotation_line);
                    break;
                case 8:
                    tool.setViewId(R.id.annotation_oval);
                    break;
                case 2:
                    tool.setViewId(R.id.annotation_rectangle);
                    break;
                case 6:
                    tool.setViewId(R.id.annotation_bubble);
                    break;
                case 10:
                    tool.setViewId(R.id.annotation_selecttool);
                    break;
                case 4:
                    tool.setViewId(R.id.annotation_eraser);
                    break;
                case 1:
                    tool.setViewId(R.id.annotation_text);
                    break;
                case 7:
                    tool.setViewId(R.id.annotation_picture);
                    break;
                case 11:
                    tool.setViewId(R.id.annotation_indicator);
                    break;
                default:
                    tool.setViewId(View.NO_ID);
                    break;
            }
        }
    }

    /**
     * Stays off until onRecStopped sets mRecordAlertEnabled again.
     */
    private void hideRecordAlert() {
        mRecordAlertEnabled = false;
        if (mRecordAlertPanel != null) {
            mRecordAlertPanel.setVisibility(GONE);
        }
    }

    /**
     * Default true; when a subclass returns false, onFinishInflate never schedules the idle
     * message.
     */
    protected boolean isAutoHidden() {
        return true;
    }

    /**
     * Filters the list kept from the previous call, which may already be narrowed by an earlier
     * mask; only resetDefaultActiveTools fetches a fresh list from the presenter.
     */
    public void updateAnnotationTools(int mask) {
        mAnnotationToolMask = mask;
        List<ToolEntry> tools = filterTools(mActiveTools);
        setTools(tools);
    }

    /**
     * Taps are ignored while AnnotationDataMgr reports sign stage 2. Otherwise the panel toggles,
     * and if the tray is open the tap either enters the annotation tray (some tool visible) or
     * clicks More (none visible).
     */
    public void onSingleTap() {
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return;
        }
        toggleActionPanelState(false);
        boolean opening = false;
        if (null != mAnnotationToolsScroll && mAnnotationToolsScroll.getVisibility() == View.VISIBLE) {
            opening = true;
        }
        if (opening) {
            boolean enter = hasVisibleTool();
            if (enter) {
                enterAnnotationIfShown(true);
            } else {
                if (mMoreButton != null) {
                    mMoreButton.performClick();
                }
            }
        }
    }

    public void setOnActionPanelEventListener(OnActionPanelListener listener) {
        mOnActionPanelEventListener = listener;
    }

    public void setCallback(ActionPanelCallback callback) {
        mCallback = callback;
    }

    public void setDefaultPenColor(int color) {
        mDefaultPenColor = color;
    }

    public void setDefaultHighlightColor(int color) {
        mDefaultHighlightColor = color;
    }

    public void setDefaultPenSize(int size) {
        mDefaultPenSize = size;
    }

    public void showTextFontMenu(boolean show) {
        if (mTextFontMenu == null) {
            return;
        }
    }

    public void setDefaultHighlightSize(int size) {
        mDefaultHighlightSize = size;
    }

    public void setDefaultArrowColor(int color) {
        mDefaultArrowColor = color;
    }

    public void setDefaultArrowSize(int size) {
        mDefaultArrowSize = size;
    }

    /**
     * Binds every view by id, sets the starting visibility, registers listeners, then starts the
     * idle timer and hands the view to the presenter last, so anything the presenter calls back
     * finds the views already bound.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPrimaryPanel = findViewById(R.id.MX_PageDetail_Primary);
        mSecondaryPanel1 = findViewById(R.id.MX_PageDetail_Secondary1);
        mSecondaryPanel2 = findViewById(R.id.MX_PageDetail_Secondary2);
        if (null != mSecondaryPanel2) {
            mSecondaryPanel2.setVisibility(View.GONE);
        }
        mSecondaryPanel3 = findViewById(R.id.MX_PageDetail_Secondary3);
        if (null != mSecondaryPanel3) {
            mSecondaryPanel3.setVisibility(View.GONE);
        }
        mRecordAlertPanel = findViewById(R.id.MX_PageDetail_Secondary4);
        if (mRecordAlertPanel != null) {
            mRecordAlertPanel.setVisibility(View.GONE);
        }

        mTextFontMenu = (LinearLayout) findViewById(R.id.ll_text_font_menu);
        bindFontMenu();

        mBtnCloseThumbnails = (ImageButton) findViewById(R.id.btn_close_thumbnails);
        if (null != mBtnCloseThumbnails) {
            mBtnCloseThumbnails.setOnClickListener(this);
        }

        mThumbnailsPanel = findViewById(R.id.page_detail_thumbnails);
        if (mThumbnailsPanel != null) {
            mThumbnailsPanel.setVisibility(GONE);
        }

        mPageThumbList = (HListView) findViewById(R.id.list_page_thumbnails);
        if (null != mPageThumbList) {
            mPageThumbList.setChoiceMode(AbsHListView.CHOICE_MODE_SINGLE);
        }

        mMainToolbar = findViewById(R.id.page_detail_main_toolbar);
        if (mMainToolbar != null && shouldShowMainToolbar()) {
            mMainToolbar.setVisibility(VISIBLE);
        }

        mBtnPageAnnotation = (ImageView) findViewById(R.id.page_annotation);
        mBtnPageAnnotation.setVisibility(VISIBLE);
        if (null != mBtnPageAnnotation) {
            mBtnPageAnnotation.setOnClickListener(this);
        }

        mBtnLaserPoint = (CheckBox) findViewById(R.id.page_detail_laser_point);
        if (mBtnLaserPoint != null) {
            // Adds the laser pointer to the style map only when its checkbox exists; it uses the
            // checked listener, not the click listener.
            mAnnotationBtnIdShapeDrawStyleMap.put(R.id.page_detail_laser_point, ShapeDrawStyle.LaserPointer);
            mBtnLaserPoint.setOnCheckedChangeListener(this);
        }
        mAnnotationDoneButton = (Button) findViewById(R.id.page_annotation_done);
        if (null != mAnnotationDoneButton) {
            mAnnotationDoneButton.setOnClickListener(this);
        }
        mCloseButton = findViewById(R.id.page_detail_close);
        if (null != mCloseButton) {
            mCloseButton.setOnClickListener(this);
        }

        mToolGroup = (RadioGroup) findViewById(R.id.annotation_button_group);
        if (null != mToolGroup) {
            mToolGroup.setOnCheckedChangeListener(this);
        }
        mAnnotationToolsScroll = (ScrollView) findViewById(R.id.annotation_buttons);
        if (null != mAnnotationToolsScroll) {
            mAnnotationToolsScroll.setVisibility(View.GONE);
        }
        mColorGroup = (RadioGroup) findViewById(R.id.color_button_group);
        if (null != mColorGroup) {
            mColorGroup.setVisibility(View.GONE);
        }

        mIndicatorButton = (RadioButton) findViewById(R.id.annotation_indicator);
        // The map entry is added whether or not the button exists, so setShapeDrawTool can still
        // resolve this style to the id.
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.annotation_indicator, ShapeDrawStyle.UserPointer);

        if (null != mIndicatorButton) {
            mIndicatorButton.setOnClickListener(this);
        }
        mDrawButton = (RadioButton) findViewById(R.id.annotation_draw);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.annotation_draw, ShapeDrawStyle.Points);

        if (null != mDrawButton) {
            mDrawButton.setOnClickListener(this);
        }
        mHighlightButton = (RadioButton) findViewById(R.id.annotation_highlight);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.annotation_highlight, ShapeDrawStyle.Highlight);
        if (null != mHighlightButton) {
            mHighlightButton.setOnClickListener(this);
        }
        mBubbleButton = (RadioButton) findViewById(R.id.annotation_bubble);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.annotation_bubble, ShapeDrawStyle.AudioBubble);

        if (null != mBubbleButton) {
            mBubbleButton.setOnClickListener(this);
        }
        mPictureButton = (RadioButton) findViewById(R.id.annotation_picture);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.annotation_picture, ShapeDrawStyle.Image);

        if (null != mPictureButton) {
            mPictureButton.setOnClickListener(this);
        }
        mArrowButton = (RadioButton) findViewById(R.id.annotation_arrow);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.annotation_arrow, ShapeDrawStyle.ArrowLine);

        if (null != mArrowButton) {
            mArrowButton.setOnClickListener(this);
        }
        mSelectToolButton = (RadioButton) findViewById(R.id.annotation_selecttool);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.annotation_selecttool, ShapeDrawStyle.Select);

        if (null != mSelectToolButton) {
            mSelectToolButton.setOnClickListener(this);
        }
        mEraserButton = (RadioButton) findViewById(R.id.annotation_eraser);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.annotation_eraser, ShapeDrawStyle.Eraser);

        if (null != mEraserButton) {
            mEraserButton.setOnClickListener(this);
        }

        mTextButton = (RadioButton) findViewById(R.id.annotation_text);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.annotation_text, ShapeDrawStyle.Text);
        if (null != mTextButton) {
            mTextButton.setOnClickListener(this);
        }
        mLineButton = (RadioButton) findViewById(R.id.annotation_line);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.annotation_line, ShapeDrawStyle.Line);
        if (null != mLineButton) {
            mLineButton.setOnClickListener(this);
        }
        mOvalButton = (RadioButton) findViewById(R.id.annotation_oval);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.annotation_oval, ShapeDrawStyle.Ellipse);
        if (null != mOvalButton) {
            mOvalButton.setOnClickListener(this);
        }
        mRectButton = (RadioButton) findViewById(R.id.annotation_rectangle);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.annotation_rectangle, ShapeDrawStyle.Rect);
        if (null != mRectButton) {
            mRectButton.setOnClickListener(this);
        }
        mMoreButton = (ImageView) findViewById(R.id.annotation_more);
        if (null != mMoreButton) {
            mMoreButton.setOnClickListener(this);
            // With mAnnotationMoreVisible false, the More button starts hidden.
            mMoreButton.setVisibility(mAnnotationMoreVisible ? VISIBLE : GONE);
        }

        mPageTitleView = (TextView) findViewById(R.id.txt_page_title);
        if (null != mPageTitleView) {
            mPageTitleView.setOnClickListener(this);
        }
        mSelectedToolView = (ImageView) findViewById(R.id.page_detail_selected_tool);
        if (null != mSelectedToolView) {
            mSelectedToolView.setVisibility(View.GONE);
            mSelectedToolView.setOnClickListener(this);
        }

        mSelectedColorButton = (ColorButton) findViewById(R.id.page_detail_selected_color);
        if (null != mSelectedColorButton) {

            mSelectedColorButton.setFilledColor(COLORS[6]);
            mSelectedColorButton.setVisibility(View.GONE);
            mSelectedColorButton.setOnClickListener(this);
            // Lets the selected-color button follow stroke-size changes from the slider.
            mSizeObservable.addObserver(mSelectedColorButton);
        }
        mTitlePanel = findViewById(R.id.page_title_panel);
        if (null != mTitlePanel) {
            OrgBranding orgBranding = OrgBranding.getInstance();
            // Title panel background comes from OrgBranding's navigation color.
            mTitlePanel.setBackgroundColor(orgBranding.getNavBgColor());
        }

        mUndoRedoPanel = findViewById(R.id.undo_redo_panel);
        if (null != mUndoRedoPanel) {
            mUndoRedoPanel.setVisibility(View.GONE);
        }

        mBtnUndo = (ImageButton) findViewById(R.id.page_detail_undo);
        if (null != mBtnUndo) {
            mBtnUndo.setOnClickListener(this);
            // Undo and redo start disabled until the host calls setUndoEnabled or setRedoEnabled.
            // Redo is looked up only when undo exists.
            mBtnUndo.setEnabled(false);

            mBtnRedo = (ImageButton) findViewById(R.id.page_detail_redo);
            mBtnRedo.setOnClickListener(this);
            mBtnRedo.setEnabled(false);
        }
        // Color buttons 1 to 7 take COLORS[0] to COLORS[6] in order and each one observes
        // stroke-size changes.
        mColorButton1 = (ColorButton) findViewById(R.id.page_detail_color_1);
        if (null != mColorButton1) {
            mColorButton1.setOnClickListener(this);
            mColorButton1.setFilledColor(COLORS[0]);
            mSizeObservable.addObserver(mColorButton1);
        }
        mColorButton2 = (ColorButton) findViewById(R.id.page_detail_color_2);
        if (null != mColorButton2) {
            mColorButton2.setOnClickListener(this);
            mColorButton2.setFilledColor(COLORS[1]);
            mSizeObservable.addObserver(mColorButton2);
        }
        mColorButton3 = (ColorButton) findViewById(R.id.page_detail_color_3);
        if (null != mColorButton3) {
            mColorButton3.setOnClickListener(this);
            mColorButton3.setFilledColor(COLORS[2]);
            mSizeObservable.addObserver(mColorButton3);
        }
        mColorButton4 = (ColorButton) findViewById(R.id.page_detail_color_4);
        if (null != mColorButton4) {
            mColorButton4.setOnClickListener(this);
            mColorButton4.setFilledColor(COLORS[3]);
            mSizeObservable.addObserver(mColorButton4);
        }
        mColorButton5 = (ColorButton) findViewById(R.id.page_detail_color_5);
        if (null != mColorButton5) {
            mColorButton5.setOnClickListener(this);
            mColorButton5.setFilledColor(COLORS[4]);
            mSizeObservable.addObserver(mColorButton5);
        }
        mColorButton6 = (ColorButton) findViewById(R.id.page_detail_color_6);
        if (null != mColorButton6) {
            mColorButton6.setOnClickListener(this);
            mColorButton6.setFilledColor(COLORS[5]);
            mSizeObservable.addObserver(mColorButton6);
        }
        mColorButton7 = (ColorButton) findViewById(R.id.page_detail_color_7);
        if (null != mColorButton7) {
            mColorButton7.setOnClickListener(this);
            mColorButton7.setFilledColor(COLORS[6]);
            mSizeObservable.addObserver(mColorButton7);
        }

        mRecordAlertText = (TextView) findViewById(R.id.txt_record_alert);
        mBtnCloseRecordAlert = findViewById(R.id.btn_close_record_alert);
        if (null != mBtnCloseRecordAlert) {
            mBtnCloseRecordAlert.setOnClickListener(this);
        }

        // Schedules the first auto-toggle MAX_DURATION ms after inflation, unless subclasses turn
        // auto-hide off or thumbnails are showing.
        if (isAutoHidden()) {
            if (!mThumbnailsVisible) {
                mIdleHandler.sendEmptyMessageDelayed(MSG_ON_IDLE, MAX_DURATION);
            }
        }

        if (null != mPresenter) {
            mPresenter.onViewCreate(this);
        }
    }

    /**
     * Entry point for the presenter's tool list; it is filtered against the current mask before
     * buttons are updated.
     */
    @Override
    public void setActiveTools(List<ToolEntry> tools) {
        List<ToolEntry> filteredTools = filterTools(tools);
        setTools(filteredTools);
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

    public HListView getPageThumbListView() {
        return mPageThumbList;
    }

    protected void resetThumbnailListView() {
        mThumbnailsVisible = false;
        showThumbnailsView(mThumbnailsVisible);
    }

    /**
     * Shows by sliding the panel to offset 0, hides by sliding it down by its current height,
     * which is 0 if the panel has not been laid out yet.
     */
    public void showThumbnailsView(boolean visible) {
        if (null != mThumbnailsPanel) {

            int height;
            height = mThumbnailsPanel.getHeight();

            if (visible) {
                AnimationHelper.translateY(mThumbnailsPanel, 0, View.VISIBLE);
            } else {
                AnimationHelper.translateY(mThumbnailsPanel, height, View.GONE);
            }
        }
    }

    /**
     * Drops every size observer and shuts down the presenter, leaving mPresenter null.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSizeObservable.deleteObservers();
        if (null != mPresenter) {
            mPresenter.onViewDestroy();
            mPresenter.cleanup();
            mPresenter = null;
        }
    }

    /**
     * Shows only the active tool buttons and checks the last active one in child order. Because
     * selecting a tool moves it to the end, this is the most recently selected active tool; for
     * example, with active buttons at indices 1 and 4 the one at 4 is chosen. It then goes through
     * selectAnnotationTool into the annotation tray.
     */
    public void selectLastActiveTool() {
        if (mActiveTools == null || mActiveTools.isEmpty()) {
            return;
        }

        View toChecked = null;
        if (null != mToolGroup) {
            int count = mToolGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View button = mToolGroup.getChildAt(i);
                boolean isActive = isToolActive(button, mActiveTools);
                button.setVisibility(isActive ? View.VISIBLE : View.GONE);
                if (isActive) {
                    toChecked = button;
                }
            }
            if (toChecked instanceof Checkable) {
                ((Checkable) toChecked).setChecked(true);
                if (toChecked.getId() == R.id.annotation_picture) {
                    mLastActiveImage = true;
                }
                selectAnnotationTool(toChecked);
            }
        }
    }

    public boolean isAnnotationStarted() {
        return mAnnotationStarted;
    }

    public boolean isAnnotationBarShown() {
        if (mAnnotationToolsScroll == null) {
            return false;
        }

        return mAnnotationToolsScroll.getVisibility() == View.VISIBLE;
    }

    /**
     * The listener is called on a new Handler's next pass, after this check change has returned.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.page_detail_laser_point) {
            if (null != mOnActionPanelEventListener) {
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        mOnActionPanelEventListener.onLaserPointerClick(buttonView, isChecked);
                    }
                });
            }
        }
    }

    /**
     * Routes each click by view id to its handler; ids with no branch fall through.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.page_annotation) {
            annotationButtonPressed();
        } else if (id == R.id.page_annotation_done) {
            // The listener hears Done before stopAnnotation resets the panel.
            if (null != mOnActionPanelEventListener) {
                mOnActionPanelEventListener.onPageDoneClick(v);
            }
            stopAnnotation();
        } else if (id == R.id.page_detail_close) {
            handleCloseClick(v);
        } else if (id == R.id.page_record) {
            handleRecordClick(v);
        } else if (id == R.id.page_detail_selected_tool) {
            handleSelectedToolClick(v);
        } else if (id == R.id.annotation_highlight || id == R.id.annotation_bubble || id == R.id.annotation_picture || id == R.id.annotation_arrow
                || id == R.id.annotation_line || id == R.id.annotation_oval || id == R.id.annotation_rectangle
                || id == R.id.annotation_selecttool || id == R.id.annotation_eraser || id == R.id.annotation_text
                || id == R.id.annotation_draw || id == R.id.annotation_indicator) {
            // A direct click on a tool clears the flag that selectLastActiveTool may have set for
            // the picture tool.
            mLastActiveImage = false;
            selectAnnotationTool(v);
        } else if (id == R.id.page_detail_selected_color) {
            showStrokeSizePopup(v);
        } else if (id == R.id.page_detail_color_1) {
            handleColorPicked(v);
        } else if (id == R.id.page_detail_color_2) {
            handleColorPicked(v);
        } else if (id == R.id.page_detail_color_3) {
            handleColorPicked(v);
        } else if (id == R.id.page_detail_color_4) {
            handleColorPicked(v);
        } else if (id == R.id.page_detail_color_5) {
            handleColorPicked(v);
        } else if (id == R.id.page_detail_color_6) {
            handleColorPicked(v);
        } else if (id == R.id.page_detail_color_7) {
            handleColorPicked(v);
        } else if (id == R.id.txt_page_title) {
            handleTitleClick(v);
        } else if (id == R.id.page_detail_undo) {
            handleUndoClick(v);
        } else if (id == R.id.page_detail_redo) {
            handleRedoClick(v);
        } else if (id == R.id.annotation_more) {
            handleMoreToolsClick(v);
        } else if (id == R.id.btn_close_record_alert) {
            hideRecordAlert();
        }
        noteClickedView(v);
    }

    /**
     * Builds a non-focusable popup that still takes touches and gets outside touches through the
     * interceptor as ACTION_OUTSIDE; protected so subclasses can build their own.
     */
    protected PopupWindow createPopupWindow(View contentView, OnTouchListener touchListener) {
        PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xeeeeee));
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(touchListener);
        return popupWindow;
    }

    /**
     * Changes in tool selection are handled through the button click listeners, so this group
     * callback does nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    public boolean isRecStarted() {
        return mRecStarted;
    }

    public boolean isRecPause() {
        return mRecPaused;
    }

    public void onRecStarted() {
        mRecStarted = true;
        mRecPaused = false;
    }

    /**
     * Stopping resets both flags, hides any record alert and turns alerts back on for the next
     * recording.
     */
    public void onRecStopped() {
        mRecStarted = false;
        mRecPaused = false;
        if (mRecordAlertPanel != null) {
            mRecordAlertPanel.setVisibility(GONE);
        }
        mRecordAlertEnabled = true;
    }

    public void onRecPaused() {
        mRecPaused = true;
    }

    public void onRecResumed() {
        mRecPaused = false;
    }

    public void setPageTitle(String pageTitle) {
        if (mPageTitleView != null) {
            mPageTitleView.setText(pageTitle);
        }
    }

    /**
     * toolId is a tool button id, with 0 meaning "keep the current check". Web notes only report
     * onWebPageEditStarted. On a first start with no tool, the last active tool is chosen, and
     * that opens the annotation tray; showAnnotationTools then opens the tool tray. intent
     * controls whether onAnnotationStarted is sent with the checked id.
     */
    public void annotationStartWithTool(int toolId, boolean intent) {
        if (toolId != 0) {
            mToolGroup.check(toolId);
        }
        if (null != mOnActionPanelEventListener && mOnActionPanelEventListener.isWebNote()) {
            mOnActionPanelEventListener.onWebPageEditStarted();
            return;
        }
        if (null != mSecondaryPanel1) {
            mSecondaryPanel1.setVisibility(GONE);
        }

        if (null != mOnActionPanelEventListener) {
            mOnActionPanelEventListener.onPageAnnotationClick();
        }

        if (!mAnnotationStarted && toolId == 0) {
            selectLastActiveTool();
        }
        showAnnotationTools();

        if (intent && null != mOnActionPanelEventListener && null != mToolGroup) {
            mOnActionPanelEventListener.onAnnotationStarted(mToolGroup.getCheckedRadioButtonId());
        }
    }

    /**
     * Default form: always reports onAnnotationStarted.
     */
    public void annotationStartWithTool(int toolId) {
        annotationStartWithTool(toolId, true);
    }

    /**
     * Passes 0 so the current or last active tool is used.
     */
    protected void annotationButtonPressed() {
        annotationStartWithTool(0);
    }

    /**
     * Undoes what switchToAnnotationTray set up; the title panel returns only when no recording is
     * running and showTitlePanel has not taken control of it. Ends by restoring the main toolbar
     * through hideAnnotationBar and then tells the listener.
     */
    public void stopAnnotation() {
        mAnnotationStarted = false;
        mAnnotationDoneButton.setVisibility(GONE);
        if (null != mTitlePanel && !isRecStarted() && !mTitlePanelHidden) {
            mTitlePanel.setVisibility(View.VISIBLE);
        }
        if (mBtnLaserPoint != null) {
            mBtnLaserPoint.setChecked(false);
        }
        if (null != mSelectedColorButton) {
            mSelectedColorButton.setVisibility(View.GONE);
        }
        if (null != mSelectedToolView) {
            mSelectedToolView.setVisibility(View.GONE);
        }
        if (null != mUndoRedoPanel) {
            mUndoRedoPanel.setVisibility(View.GONE);
        }
        if (null != mSecondaryPanel1) {
            mSecondaryPanel1.setVisibility(View.VISIBLE);
        }

        if (null != mUndoRedoPanel) {
            mUndoRedoPanel.setVisibility(View.GONE);
        }
        hideAnnotationBar();
        if (null != mOnActionPanelEventListener) {
            mOnActionPanelEventListener.onAnnotationStopped();
        }
    }

    protected void onMainToolbarVisibilityChanged() {
    }

    /**
     * Needs a resolvable tool and returns early without one. The first call of a session sets
     * mAnnotationStarted, shows Done and hides the title panel. Each call then hides the toolbar,
     * tray and palette, shows undo/redo and every panel, and fills the selected-tool and
     * selected-color views.
     */
    public void switchToAnnotationTray() {
        int resId = getSelectedToolResId();
        if (resId == 0) {
            return;
        }
        if (!mAnnotationStarted) {
            mAnnotationStarted = true;
            mAnnotationDoneButton.setVisibility(VISIBLE);
            if (null != mTitlePanel && !mTitlePanelHidden) {
                mTitlePanel.setVisibility(View.GONE);
            }
            if (mBtnLaserPoint != null) {
                mBtnLaserPoint.setChecked(false);
            }
        }

        OnActionPanelListener listener = mOnActionPanelEventListener;
        if (null != mMainToolbar) {
            mMainToolbar.setVisibility(View.GONE);
            onMainToolbarVisibilityChanged();
        }
        if (null != mAnnotationToolsScroll && mAnnotationToolsScroll.getVisibility() != View.GONE) {
            mAnnotationToolsScroll.setVisibility(View.GONE);
            if (mOnActionPanelEventListener != null) {
                mOnActionPanelEventListener.onAnnotationToolsShow(false);
            }
        }
        if (null != mColorGroup) {
            mColorGroup.setVisibility(View.GONE);
        }
        if (null != mUndoRedoPanel) {
            mUndoRedoPanel.setVisibility(View.VISIBLE);
        }
        if (null != mCallback && mRecStarted) {
            mCallback.showRecIndicator(true);
        }

        if (null != mPrimaryPanel) {
            mPrimaryPanel.setVisibility(View.VISIBLE);
        }
        if (null != mSecondaryPanel1) {
            mSecondaryPanel1.setVisibility(View.VISIBLE);
        }
        if (null != mSecondaryPanel2) {
            mSecondaryPanel2.setVisibility(View.VISIBLE);
        }
        if (null != mSecondaryPanel3) {
            mSecondaryPanel3.setVisibility(View.VISIBLE);
        }
        if (null != mSelectedToolView) {
            mSelectedToolView.setVisibility(View.VISIBLE);
            mSelectedToolView.setImageResource(resId);
        }
        // Each tool kind uses its current color and size, or the default when that value is 0.
        // Example: sPenColor 0 and mPenSize 6 give the pen's default fill with stroke 6. Tools of
        // other kinds keep the button's previous fill and stroke.
        if (null != mSelectedColorButton) {

            int color;
            int strokeSize;
            if (isPenLikeResId(resId)) {
                color = sPenColor;
                if (color == 0) {
                    mSelectedColorButton.setFilledColor(mDefaultPenColor);
                } else {
                    mSelectedColorButton.setFilledColor(color);
                }
                strokeSize = mPenSize;
                if (strokeSize == 0) {
                    mSelectedColorButton.setStrokeSize(mDefaultPenSize);
                } else {
                    mSelectedColorButton.setStrokeSize(strokeSize);
                }
            } else if (isHighlightResId(resId)) {
                color = sHighlightColor;
                if (color == 0) {
                    mSelectedColorButton.setFilledColor(mDefaultHighlightColor);
                } else {
                    mSelectedColorButton.setFilledColor(color);
                }
                strokeSize = mHighlightSize;
                if (strokeSize == 0) {
                    mSelectedColorButton.setStrokeSize(mDefaultHighlightSize);
                } else {
                    mSelectedColorButton.setStrokeSize(strokeSize);
                }
            } else if (isArrowResId(resId)) {
                color = sArrowColor;
                if (color == 0) {
                    mSelectedColorButton.setFilledColor(mDefaultArrowColor);
                } else {
                    mSelectedColorButton.setFilledColor(color);
                }
                strokeSize = mArrowSize;
                if (strokeSize == 0) {
                    mSelectedColorButton.setStrokeSize(mDefaultArrowSize);
                } else {
                    mSelectedColorButton.setStrokeSize(strokeSize);
                }
            }

            // The selected-color button is shown only for drawing tools, yet the listener still
            // receives its color and stroke for every tool.
            mSelectedColorButton.setVisibility(isDrawingToolChecked() ? View.VISIBLE : View.GONE);
            if (null != mOnActionPanelEventListener) {
                mOnActionPanelEventListener.onColorPicked(mSelectedColorButton.getFilledColor());
                mOnActionPanelEventListener.onStrokeSizeChanged(resId, mSelectedColorButton.getStrokeSize());
            }
        }
        if (null != mCallback && mRecStarted) {
            mCallback.showRecIndicator(true);
        }
    }

    void hidePageAnnotationButton() {
        if (mBtnPageAnnotation != null) {
            mBtnPageAnnotation.setVisibility(View.GONE);
        }
    }

    /**
     * The icon is set only when a listener exists, since the web-note check needs it. The laser
     * pointer is hidden while recording is paused, and disabling it also unchecks it, which goes
     * through onCheckedChanged to the listener.
     */
    public void showPageAnnotationButtonEnabled(boolean enabled, boolean laserPointerEnabled) {
        if (mBtnPageAnnotation != null) {
            if (null != mOnActionPanelEventListener) {
                if (mOnActionPanelEventListener.isWebNote()) {
                    mBtnPageAnnotation.setImageResource(R.drawable.note_edit);
                } else {
                    mBtnPageAnnotation.setImageResource(R.drawable.page_annotation);
                }
            }
            mBtnPageAnnotation.setVisibility(View.VISIBLE);
            mBtnPageAnnotation.setEnabled(enabled);
        }
        if (mBtnLaserPoint != null) {
            mBtnLaserPoint.setVisibility(laserPointerEnabled && !isRecPause() ? View.VISIBLE : View.GONE);
            if (!laserPointerEnabled) {
                mBtnLaserPoint.setChecked(false);
            }
        }
    }

    /**
     * Primary panel visibility stands for the whole action panel.
     */
    public boolean isActionPanelShown() {
        return mPrimaryPanel.getVisibility() == View.VISIBLE;
    }


    public void enableIdleHandler(boolean enable){
    }

    /**
     * Cancels the idle timer so a panel shown on purpose is not toggled later.
     */
    protected void showActionPanel() {
        mIdleHandler.removeMessages(MSG_ON_IDLE);
        onActionPanelShown();
    }

    /**
     * URL pages always show the panel. forcedShown always shows it. During annotation nothing
     * changes. Otherwise an open tray moves into the annotation tray, and if the tray is not open
     * the primary panel flips between shown and hidden.
     */
    protected void toggleActionPanelState(boolean forcedShown) {
        if (null != mOnActionPanelEventListener && mOnActionPanelEventListener.isUrlPage()) {
            onActionPanelShown();
            return;
        }

        if (forcedShown) {
            onActionPanelShown();
        } else if (!mAnnotationStarted) {
            boolean shown = isActionPanelShown();
            boolean entered = enterAnnotationIfShown(false);
            if (!entered) {
                if (shown) {
                    onActionPanelHidden();
                } else {
                    onActionPanelShown();
                }
            }
        }
    }

    protected boolean isSignMode() {
        return false;
    }

    /**
     * The main toolbar appears only when subclasses allow it, thumbnails are hidden and the
     * signing is not anonymous. The second secondary panel appears only during annotation, and the
     * recording indicator is hidden while the panel is up.
     */
    protected void onActionPanelShown() {
        if (mMainToolbar != null && shouldShowMainToolbar() && !mThumbnailsVisible
                && !AnnotationDataMgr.getInstance().isAnonymousSign()) {
            mMainToolbar.setVisibility(View.VISIBLE);
            onMainToolbarVisibilityChanged();
        }
        if (mPrimaryPanel != null) {
            mPrimaryPanel.setVisibility(View.VISIBLE);
        }
        if (mSecondaryPanel1 != null) {
            mSecondaryPanel1.setVisibility(isSignMode() ? View.GONE : View.VISIBLE);
        }
        if (mSecondaryPanel2 != null) {
            mSecondaryPanel2.setVisibility(mAnnotationStarted ? View.VISIBLE : View.GONE);
        }
        if (mSecondaryPanel3 != null) {
            mSecondaryPanel3.setVisibility(View.VISIBLE);
        }
        if (mThumbnailsPanel != null && mThumbnailsVisible) {
            mThumbnailsPanel.setVisibility(VISIBLE);
        }

        if (mCallback != null && mRecStarted) {
            mCallback.showRecIndicator(false);
        }
    }

    /**
     * Hides the toolbar, thumbnails and every panel, cancels the idle timer and shows the
     * recording indicator in their place.
     */
    protected void onActionPanelHidden() {
        mIdleHandler.removeMessages(MSG_ON_IDLE);

        if (mMainToolbar != null) {
            mMainToolbar.setVisibility(View.GONE);
            onMainToolbarVisibilityChanged();
        }

        if (mThumbnailsPanel != null && mThumbnailsVisible) {
            mThumbnailsPanel.setVisibility(GONE);
        }
        if (mPrimaryPanel != null) {
            mPrimaryPanel.setVisibility(View.GONE);
        }
        if (mSecondaryPanel1 != null) {
            mSecondaryPanel1.setVisibility(View.GONE);
        }
        if (mSecondaryPanel2 != null) {
            mSecondaryPanel2.setVisibility(View.GONE);
        }
        if (mSecondaryPanel3 != null) {
            mSecondaryPanel3.setVisibility(View.GONE);
        }

        if (mCallback != null && mRecStarted) {
            mCallback.showRecIndicator(true);
        }
    }

    public void setUndoEnabled(boolean enabled) {
        if (null != mBtnUndo) {
            mBtnUndo.setEnabled(enabled);
        }
    }

    public void setRedoEnabled(boolean enabled) {
        if (null != mBtnRedo) {
            mBtnRedo.setEnabled(enabled);
        }
    }

    /**
     * Reverse lookup in the style map; the first button mapped to the style is started without
     * onAnnotationStarted, so Ellipse starts the oval button. Styles with no entry are ignored.
     */
    public void setShapeDrawTool(ShapeDrawStyle type) {
        int index = mAnnotationBtnIdShapeDrawStyleMap.indexOfValue(type);
        if (index != -1) {
            int btnId = mAnnotationBtnIdShapeDrawStyleMap.keyAt(index);
            annotationStartWithTool(btnId, false);
        }
    }

    /**
     * Does nothing while alerts are turned off or the layout has no alert panel; otherwise it
     * shows the panel and replaces its text.
     */
    public void showRecordAlert(CharSequence content) {
        if (!mRecordAlertEnabled)
            return;
        if (mRecordAlertPanel == null)
            return;
        if (mRecordAlertPanel.getVisibility() == View.GONE) {
            mRecordAlertPanel.setVisibility(View.VISIBLE);
        }
        if (mRecordAlertText != null) {
            mRecordAlertText.setText(content);
        }
    }

    public void setAnnotationMoreButtonVisibility(boolean visibility) {
    }

    /**
     * Reloads the presenter's tool list and filters it again with the current mask.
     */
    public void resetDefaultActiveTools() {
        List<ToolEntry> tools = mPresenter.getActiveTools();
        setActiveTools(tools);
    }

    /**
     * visible is applied now; hide is kept so that later annotation start and stop leave the title
     * panel as it is.
     */
    protected void showTitlePanel(boolean hide, boolean visible) {
        if (mTitlePanel != null) {
            mTitlePanel.setVisibility(visible ? VISIBLE : GONE);
        }
        mTitlePanelHidden = hide;
    }

    public boolean isLastActiveImage() {
        return mLastActiveImage;
    }

    /**
     * Default true; subclasses return false to keep the main toolbar from being shown by this
     * class.
     */
    protected boolean shouldShowMainToolbar() {
        return true;
    }
}
