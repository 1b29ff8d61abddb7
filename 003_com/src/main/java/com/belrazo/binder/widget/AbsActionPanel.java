/*
 * Drives a page-detail control bar from an inflated layout, switching between a main toolbar, an
 * annotation tool chooser, a color chooser and an active-annotation bar by toggling the visibility
 * of child views. Clicks from every button arrive at one onClick dispatcher, which either forwards
 * them to the PageDetailControlPanelListener or changes the bar's mode; PageDetailCallback is told
 * of bar and panel changes only while the panel is collapsed. The annotating, collapsed and
 * thumbnailsExpanded flags, together with the checked radio button in the tool group, decide what
 * each later call shows. A delayed handler message hides the panel after it is shown, and a popup
 * slider sets stroke sizes that reach the color buttons through an Observable.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.ColorButton;
import com.belrazo.binder.util.ViewAnimationUtils;

import it.sephiroth.android.library.widget.HListView;

import java.util.Observable;

/**
 * The constructors do no setup, so every view field stays null until onFinishInflate runs;
 * subclasses can override canAutoHide and use the protected show, hide and visibility methods.
 */
public abstract class AbsActionPanel extends RelativeLayout implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Notification of changes to stroke size
     */
    private class StrokeSizeObservable extends Observable {
        /**
         * Observable only delivers to observers after setChanged, and clears the flag again once
         * notifyObservers has run, so each call reaches every registered observer once with the
         * size boxed as an Integer.
         */
        public void notifySize(int size) {
            super.setChanged();
            super.notifyObservers(size);
        }
    }

    /**
     * A Handler built without a Looper binds to the Looper of the thread that constructs the view.
     * Besides MSG_AUTO_HIDE, the same handler is used to post the popup placement and the dismiss
     * work, so those run on a later turn of that thread.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_AUTO_HIDE:
                onAutoHideTimeout();
                break;
            default:
                break;
            }
        }
    };

    /**
     * After onFinishInflate it holds the selected-color button and the seven preset buttons as
     * observers; onDetachedFromWindow empties it.
     */
    private StrokeSizeObservable strokeObservable = new StrokeSizeObservable();

    /**
     * True from enterAnnotation until exitAnnotation; while set, updateVisibility ignores toggles
     * and expand leaves the close button and title hidden.
     */
    private boolean annotating = false;
    /**
     * Set by collapse and cleared by expand; callback methods are only invoked while it is true.
     */
    private boolean collapsed;
    /**
     * Flipped by the thumbnail switch; while true, hidePanel leaves the thumbnail panel where it
     * is.
     */
    private boolean thumbnailsExpanded;

    private View primaryPanel;
    private View secondaryPanel1;
    private View secondaryPanel2;

    private View mainToolbar;
    private ImageButton annotationButton;
    private HListView thumbnailList;
    private ImageView thumbnailSwitch;
    private View thumbnailsPanel;
    private CheckBox laserPointCheck;
    private RadioGroup annotationGroup;
    private RadioGroup colorGroup;
    private ImageButton selectedToolButton;
    private ColorButton selectedColorButton;
    private View undoRedoPanel;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private Button closeButton;
    private Button annotationDoneButton;
    private TextView titleText;
    private RadioButton drawRadio;
    private RadioButton highlightRadio;
    private RadioButton pictureRadio;
    private RadioButton arrowRadio;
    private RadioButton eraserRadio;
    private RadioButton textRadio;
    private ColorButton colorButton1;
    private ColorButton colorButton2;
    private ColorButton colorButton3;
    private ColorButton colorButton4;
    private ColorButton colorButton5;
    private ColorButton colorButton6;
    private ColorButton colorButton7;

    /**
     * A value of 0 means not chosen yet: enterAnnotation and the stroke slider then fall back to
     * the matching default. Every preset has a full alpha byte, so a picked preset color is never
     * 0.
     */
    private int penColor;
    private int highlightColor;
    private int penSize;
    private int highlightSize;

    /**
     * Only the public setters write these; the rest of the class just reads them as fallbacks.
     */
    private int defaultPenColor;
    private int defaultHighlightColor;
    private int defaultPenSize;
    private int defaultHighlightSize;

    /**
     * What value of the handler message that hides the panel 5000 ms after updateVisibility shows
     * it.
     */
    private static final int MSG_AUTO_HIDE = 1;

    /**
     * Both may be null; every call through them is guarded.
     */
    protected PageDetailControlPanelListener listener;
    protected PageDetailCallback callback;
    /**
     * Built lazily on a selected-color click and reused until an outside touch dismisses it and
     * clears this field.
     */
    private PopupWindow strokePopup;

    /**
     * ARGB values with a full alpha byte; entry i fills colorButton i+1, and entry 6 is also the
     * initial fill of the selected-color button.
     */
    public static final int[] presetColors = {
            0xff202020, /* black */
            0xff333366, /* gray */
            0xffff0000, /* red */
            0xff0066de, /* blue */
            0xffff9900, /* orange */
            0xff00cc00, /* green */
            0xffffff00 /* yellow */
    };

    public AbsActionPanel(Context context) {
        super(context);
    }

    public AbsActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsActionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false stops updateVisibility from scheduling the automatic hide.
     */
    protected boolean canAutoHide() {
        return true;
    }

    /**
     * Runs when MSG_AUTO_HIDE arrives. Normally the primary panel is visible, so the toggle hides
     * it. If it was hidden by then, the toggle shows it and queues a new hide message, and the
     * removeMessages call right after cancels that message, so the panel then stays up.
     */
    private void onAutoHideTimeout() {
        toggleVisibility();
        handler.removeMessages(MSG_AUTO_HIDE);
    }

    /**
     * Passes false, the path that honours annotation mode and auto-hide.
     */
    public void toggleVisibility() {
        updateVisibility(false);
    }

    public void setOnPageDetailControlPanelListener(
            PageDetailControlPanelListener listener) {
        this.listener = listener;
    }

    public void setCallback(PageDetailCallback cb) {
        this.callback = cb;
    }

    public void setDefaultPenColor(int defaultPenColor) {
        this.defaultPenColor = defaultPenColor;
    }

    /**
     * Only onColorSelected writes the live pen and highlight colors, and only for the matching
     * tool.
     */
    private void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    public void setDefaultHighlightColor(int defaultHighlightColor) {
        this.defaultHighlightColor = defaultHighlightColor;
    }

    private void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setDefaultPenSize(int defaultPenSize) {
        this.defaultPenSize = defaultPenSize;
    }

    /**
     * Each size change is broadcast so the observing color buttons receive the new stroke size.
     */
    private void setPenSize(int penSize) {
        this.penSize = penSize;
        strokeObservable.notifySize(penSize);
    }

    public void setDefaultHighlightSize(int defaultHighlightSize) {
        this.defaultHighlightSize = defaultHighlightSize;
    }

    private void setHighlightSize(int highlightSize) {
        this.highlightSize = highlightSize;
        strokeObservable.notifySize(highlightSize);
    }

    /**
     * Every id looked up here must exist in the layout except page_detail_close and
     * txt_page_title, which are null-checked; the others are dereferenced at once and would throw.
     * The tool and color groups start hidden, so the bar opens on the main toolbar.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        primaryPanel = super.findViewById(R.id.MX_PageDetail_Primary);
        secondaryPanel1 = super.findViewById(R.id.MX_PageDetail_Secondary1);
        secondaryPanel2 = super.findViewById(R.id.MX_PageDetail_Secondary2);
        thumbnailSwitch = (ImageView) super.findViewById(R.id.iv_thumbnail_switch);
        thumbnailSwitch.setOnClickListener(this);

        thumbnailsPanel = super.findViewById(R.id.page_detail_thumbnails);
        thumbnailList = (HListView) super.findViewById(R.id.list_page_thumbnails);
        // Single choice mode lets the thumbnail list keep one item marked as checked.
        thumbnailList.setChoiceMode(HListView.CHOICE_MODE_SINGLE);

        mainToolbar = super.findViewById(R.id.page_detail_main_toolbar);
        mainToolbar.setVisibility(View.VISIBLE);

        annotationButton = (ImageButton) super.findViewById(R.id.page_annotation);
        annotationButton.setOnClickListener(this);

        laserPointCheck = (CheckBox) super.findViewById(R.id.page_detail_laser_point);
        laserPointCheck.setOnCheckedChangeListener(this);

        annotationDoneButton = (Button) super.findViewById(R.id.page_annotation_done);
        annotationDoneButton.setOnClickListener(this);

        closeButton = (Button) super.findViewById(R.id.page_detail_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        annotationGroup = (RadioGroup) super.findViewById(R.id.annotation_button_group);
        // This panel is the group's change listener, but its RadioGroup callback is empty; tool
        // changes are handled through each radio button's click listener instead.
        annotationGroup.setOnCheckedChangeListener(this);
        annotationGroup.setVisibility(View.GONE);

        colorGroup = (RadioGroup) super.findViewById(R.id.color_button_group);
        colorGroup.setVisibility(View.GONE);

        drawRadio = (RadioButton) super.findViewById(R.id.annotation_draw);
        drawRadio.setOnClickListener(this);

        highlightRadio = (RadioButton) super.findViewById(R.id.annotation_highlight);
        highlightRadio.setOnClickListener(this);

        pictureRadio = (RadioButton) super.findViewById(R.id.annotation_picture);
        pictureRadio.setOnClickListener(this);

        arrowRadio = (RadioButton) super.findViewById(R.id.annotation_arrow);
        arrowRadio.setOnClickListener(this);

        eraserRadio = (RadioButton) super.findViewById(R.id.annotation_eraser);
        eraserRadio.setOnClickListener(this);

        textRadio = (RadioButton) super.findViewById(R.id.annotation_text);
        textRadio.setOnClickListener(this);

        titleText = (TextView) super.findViewById(R.id.txt_page_title);
        if (titleText != null) {
            titleText.setOnClickListener(this);
        }

        selectedToolButton = (ImageButton) super.findViewById(R.id.page_detail_selected_tool);
        selectedToolButton.setVisibility(View.GONE);
        selectedToolButton.setOnClickListener(this);

        selectedColorButton = (ColorButton) super
                .findViewById(R.id.page_detail_selected_color);
        // Starts with the last preset until enterAnnotation or a color pick refills it.
        selectedColorButton.setFilledColor(presetColors[6]);
        selectedColorButton.setVisibility(View.GONE);
        selectedColorButton.setOnClickListener(this);
        // Registered so the preview receives stroke-size changes from the slider.
        strokeObservable.addObserver(selectedColorButton);

        undoRedoPanel = super.findViewById(R.id.undo_redo_panel);
        undoRedoPanel.setVisibility(View.GONE);

        undoButton = (ImageButton) super.findViewById(R.id.page_detail_undo);
        undoButton.setOnClickListener(this);

        redoButton = (ImageButton) super.findViewById(R.id.page_detail_redo);
        redoButton.setOnClickListener(this);

        // Each preset button keeps its fill for good; only selectedColorButton is refilled later.
        colorButton1 = (ColorButton) super.findViewById(R.id.page_detail_color_1);
        colorButton1.setOnClickListener(this);
        colorButton1.setFilledColor(presetColors[0]);
        strokeObservable.addObserver(colorButton1);

        colorButton2 = (ColorButton) super.findViewById(R.id.page_detail_color_2);
        colorButton2.setOnClickListener(this);
        colorButton2.setFilledColor(presetColors[1]);
        strokeObservable.addObserver(colorButton2);

        colorButton3 = (ColorButton) super.findViewById(R.id.page_detail_color_3);
        colorButton3.setOnClickListener(this);
        colorButton3.setFilledColor(presetColors[2]);
        strokeObservable.addObserver(colorButton3);

        colorButton4 = (ColorButton) super.findViewById(R.id.page_detail_color_4);
        colorButton4.setOnClickListener(this);
        colorButton4.setFilledColor(presetColors[3]);
        strokeObservable.addObserver(colorButton4);

        colorButton5 = (ColorButton) super.findViewById(R.id.page_detail_color_5);
        colorButton5.setOnClickListener(this);
        colorButton5.setFilledColor(presetColors[4]);
        strokeObservable.addObserver(colorButton5);

        colorButton6 = (ColorButton) super.findViewById(R.id.page_detail_color_6);
        colorButton6.setOnClickListener(this);
        colorButton6.setFilledColor(presetColors[5]);
        strokeObservable.addObserver(colorButton6);

        colorButton7 = (ColorButton) super.findViewById(R.id.page_detail_color_7);
        colorButton7.setOnClickListener(this);
        colorButton7.setFilledColor(presetColors[6]);
        strokeObservable.addObserver(colorButton7);
    }

    public HListView getPageThumbListView() {
        return thumbnailList;
    }

    /**
     * Unlike hideThumbnails, which leaves the thumbnail panel visible and only hides the list,
     * this also passes false to setThumbnailsVisible and clears the expanded flag without a switch
     * click.
     */
    protected void collapseThumbnails() {
        if (thumbnailSwitch != null) {
            thumbnailSwitch.setImageResource(R.drawable.slide_up);
        }
        thumbnailsExpanded = false;
        if (thumbnailList != null) {
            if (thumbnailList.getVisibility() != View.GONE) {
                thumbnailList.setVisibility(View.GONE);
            }
        }
        setThumbnailsVisible(false);
    }

    /**
     * The height is read first because hiding passes the current height to ViewAnimationUtils
     * together with GONE, while showing passes 0 with VISIBLE. Before the panel is laid out,
     * getHeight returns 0.
     */
    public void setThumbnailsVisible(boolean visible) {
        if (thumbnailsPanel != null) {
            int height = thumbnailsPanel.getHeight();
            if (visible) {
                ViewAnimationUtils.slideOutView(thumbnailsPanel, 0, View.VISIBLE);
            } else {
                ViewAnimationUtils.slideOutView(thumbnailsPanel, height, View.GONE);
            }
        }
    }

    /**
     * Does nothing when the layout has no switch. Otherwise each click flips the flag: false to
     * true shows the list and panel, true to false hides the list.
     */
    private void toggleThumbnails(View v) {
        if (thumbnailSwitch == null)
            return;

        thumbnailsExpanded = !thumbnailsExpanded;
        if (thumbnailsExpanded) {
            showThumbnails();
        } else {
            hideThumbnails();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops every registration so the observable keeps no references to the buttons once the
        // panel leaves the window.
        strokeObservable.deleteObservers();
    }

    public boolean isAnnotating() {
        return annotating;
    }

    /**
     * A visible tool group is the signal updateVisibility uses to enter annotation instead of
     * hiding the panel.
     */
    public boolean isAnnotationGroupVisible() {
        if (annotationGroup == null) {
            return false;
        }
        return annotationGroup.getVisibility() == View.VISIBLE;
    }

    /**
     * Only the laser-point box is acted on. Unchecking it in enterAnnotation or exitAnnotation
     * also lands here, but only when its state actually changes.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.page_detail_laser_point) {
            if (listener != null) {
                listener.onLaserPointCheckedChanged(buttonView, isChecked);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One dispatcher for all clickable children, keyed by view id. Ids this class never
        // registers, such as page_share and page_record, reach here only if this panel is made
        // their click listener; all seven color ids share onColorSelected.
        int id = v.getId();
        if (id == R.id.page_annotation) {
            openAnnotationTools();
        } else if (id == R.id.page_annotation_done) {
            exitAnnotation();
        } else if (id == R.id.page_detail_close) {
            onCloseClicked(v);
        } else if (id == R.id.page_share) {
            onShareClicked(v);
        } else if (id == R.id.page_record) {
            onRecordClicked(v);
        } else if (id == R.id.annotation_draw) {
            onDrawSelected(v);
        } else if (id == R.id.page_detail_selected_tool) {
            onSelectedToolClicked(v);
        } else if (id == R.id.annotation_highlight) {
            onHighlightSelected(v);
        } else if (id == R.id.annotation_picture) {
            onPictureSelected(v);
        } else if (id == R.id.annotation_arrow) {
            onArrowSelected(v);
        } else if (id == R.id.annotation_eraser) {
            onEraserSelected(v);
        } else if (id == R.id.annotation_text) {
            onTextToolSelected(v);
        } else if (id == R.id.page_detail_selected_color) {
            onSelectedColorClicked(v);
        } else if (id == R.id.page_detail_color_1) {
            onColorSelected(v);
        } else if (id == R.id.page_detail_color_2) {
            onColorSelected(v);
        } else if (id == R.id.page_detail_color_3) {
            onColorSelected(v);
        } else if (id == R.id.page_detail_color_4) {
            onColorSelected(v);
        } else if (id == R.id.page_detail_color_5) {
            onColorSelected(v);
        } else if (id == R.id.page_detail_color_6) {
            onColorSelected(v);
        } else if (id == R.id.page_detail_color_7) {
            onColorSelected(v);
        } else if (id == R.id.txt_page_title) {
            onTitleClicked(v);
        } else if (id == R.id.page_detail_undo) {
            onUndoClicked(v);
        } else if (id == R.id.page_detail_redo) {
            onRedoClicked(v);
        } else if (id == R.id.iv_thumbnail_switch) {
            toggleThumbnails(v);
        }

    }

    private void onUndoClicked(View v) {
        if (listener != null) {
            listener.onUndoClick(v);
        }
    }

    private void onRedoClicked(View v) {
        if (listener != null) {
            listener.onRedoClick(v);
        }
    }

    private void onTitleClicked(View v) {
        if (listener != null) {
            listener.onTitleClick(v);
        }
    }

    /**
     * Leaves color mode by hand: the group hides and secondaryPanel1 returns. The color is stored
     * as the live pen or highlight color only when draw or highlight is the current tool; for any
     * other tool it is just shown and reported.
     */
    private void onColorSelected(View v) {
        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(View.VISIBLE);
        }
        // Picking colorButton3 from the order 1 to 7 gives 1, 2, 4, 5, 6, 7, 3; the chosen color
        // always ends up last.
        moveChildToBack(colorGroup, v);

        // v must be a ColorButton, because it is cast here before the instanceof check
        // below. The chosen button was already moved to the end of colorGroup above.
        int selectedColor = ((ColorButton) v).getFilledColor();
        int toolResId = getSelectedToolResId();
        if (toolResId == R.drawable.annotation_draw_selected) {
            setPenColor(selectedColor);
        } else if (toolResId == R.drawable.annotation_highlight_selected) {
            setHighlightColor(selectedColor);
        }
        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(View.VISIBLE);
            selectedColorButton.setFilledColor(selectedColor);
            if (v instanceof ColorButton) {
                // Copies whatever stroke size the tapped button currently reports into the
                // preview.
                selectedColorButton.setStrokeSize(((ColorButton) v).getStrokeSize());
            }
            selectedColorButton.invalidate();
        }

        // The listener hears the color even when no tool color was stored.
        if (listener != null) {
            listener.onColorChanged(selectedColor);
        }
    }

    /**
     * Not focusable but outside-touchable, so touches outside the popup reach the interceptor as
     * ACTION_OUTSIDE while the window behind keeps focus. The interceptor's return value decides
     * whether the popup goes on handling the event.
     */
    protected PopupWindow createStrokePopup(View container,
            OnTouchListener touchInterceptor) {

        PopupWindow result = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // ColorDrawable reads the int as ARGB, and the alpha byte here is zero, so this background
        // draws nothing visible.
        result.setBackgroundDrawable(new ColorDrawable(0xeeeeee));
        result.setFocusable(false);
        result.setTouchable(true);
        result.setOutsideTouchable(true);
        result.setTouchInterceptor(touchInterceptor);

        return result;
    }

    /**
     * The listener is told first, then the color bar replaces the other bars and the matching
     * color moves last, then the popup is built if needed and shown on a later handler turn.
     */
    private void onSelectedColorClicked(final View v) {
        if (listener != null) {
            listener.onSelectedColorClick(v);
        }

        setColorMode(true);
        if (v instanceof ColorButton) {
            int selectedColorButtonColor = ((ColorButton) v).getFilledColor();
            // Every child of colorGroup must be a ColorButton, or this cast throws. The
            // button whose color matches the shown color is moved to the end of the group.
            int ci, cn = colorGroup.getChildCount();
            ColorButton colorButton = null;
            // If no button matches, the loop ends with ci equal to the child count and colorButton
            // still null, so nothing is moved.
            for (ci = 0; ci < cn; ++ci) {
                ColorButton anotherButton = (ColorButton) colorGroup
                        .getChildAt(ci);
                if (selectedColorButtonColor == anotherButton.getFilledColor()) {
                    colorButton = anotherButton;
                    break;
                }
            }

            if (ci >= 0 && ci < colorGroup.getChildCount() && colorButton != null) {
                moveChildToBack(colorGroup, colorButton);
            }
        }

        // A popup kept from an earlier click keeps its slider and its captured tool.
        if (strokePopup == null) {
            View view = View.inflate(getContext(), R.layout.page_detail_set_stroke_size, null);
            final TextView strokeValue = (TextView) view.findViewById(R.id.stroke_value);
            // Read once here: the slider's listener always adjusts the size of the tool that was
            // selected when this popup was built.
            final int selectedToolResId = getSelectedToolResId();
            SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_stroke_size);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Slider progress is zero-based while sizes start at 1: progress 0 means size
                    // 1, progress 9 means size 10. Tools other than draw and highlight still
                    // update the label and the listener but store no size.
                    if (selectedToolResId == R.drawable.annotation_draw_selected) {
                        setPenSize(progress + 1);
                    } else if (selectedToolResId == R.drawable.annotation_highlight_selected) {
                        setHighlightSize(progress + 1);
                    }
                    strokeValue.setText(String.valueOf(progress + 1));

                    if (listener != null) {
                        listener.onStrokeSizeChanged(selectedToolResId, progress + 1);
                    }
                }
            });

            // The listener is attached first, so this initial setProgress runs it and broadcasts
            // the starting size, unless the value equals the slider's current progress, which
            // raises no change. With penSize still 0 and defaultPenSize 4, progress becomes 3 and
            // the label reads 4.
            if (selectedToolResId == R.drawable.annotation_draw_selected) {
                if (penSize == 0) {
                    seekBar.setProgress(defaultPenSize - 1);
                } else {
                    seekBar.setProgress(penSize - 1);
                }
            } else if (selectedToolResId == R.drawable.annotation_highlight_selected) {
                if (highlightSize == 0) {
                    seekBar.setProgress(defaultHighlightSize - 1);
                } else {
                    seekBar.setProgress(highlightSize - 1);
                }
            }

            strokePopup = createStrokePopup(view, new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Clearing the field makes the next selected-color click rebuild the popup and
                    // re-read the current tool. Returning false leaves the event to the popup's
                    // own handling.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE && strokePopup != null) {
                        strokePopup.dismiss();
                        strokePopup = null;
                    }
                    return false;
                }
            });
            // The dismiss work is posted, so restoring the preview, hiding the color bar and
            // notifying the listener happen after the dismiss call returns.
            strokePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (selectedColorButton != null) {
                                selectedColorButton.setVisibility(View.VISIBLE);
                            }
                            setColorMode(false);
                            if (listener != null) {
                                listener.onStrokePopupDismissed();
                            }
                        }
                    });
                }
            });
        }
        // Placement runs after this click and the switch into color mode have been handled. The
        // preview is hidden once the popup is shown and comes back on dismiss.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int[] vloc = new int[2];
                v.getLocationOnScreen(vloc);

                int[] cloc = new int[2];
                colorGroup.getLocationOnScreen(cloc);

                int popupWidth = getResources().getDimensionPixelSize(R.dimen.page_detail_stroke_slider_width);
                int popupHeight = getResources().getDimensionPixelSize(R.dimen.page_detail_stroke_slider_height);
                int leftPadding = getResources()
                        .getDimensionPixelSize(R.dimen.page_detail_button_margin);
                if (getResources().getBoolean(R.bool.is_landscape)) {
                    // Landscape: the popup's right edge lines up with the button's right edge and
                    // it sits above colorGroup. With cloc[1] 1000, button height 80, popup height
                    // 100 and margin 10, popupY is 1000 - 40 - 50 - 10 = 900.
                    int popupX = vloc[0] + (v.getWidth()) - popupWidth;
                    int popupY = cloc[1] - (v.getHeight()) / 2 - popupHeight / 2 - leftPadding;
                    strokePopup.showAtLocation(v, Gravity.NO_GRAVITY, popupX, popupY);
                } else {
                    // Portrait: the popup sits left of colorGroup with a margin gap and is centred
                    // on the button vertically; vloc[1] 500, height 80 and popup height 100 give
                    // popupY 500 + 40 - 50 = 490.
                    int popupX = cloc[0] - popupWidth - leftPadding;
                    int popupY = vloc[1] + v.getHeight() / 2 - popupHeight / 2;
                    strokePopup.showAtLocation(v, Gravity.NO_GRAVITY, popupX, popupY);
                }

                if (selectedColorButton != null) {
                    selectedColorButton.setVisibility(View.GONE);
                }
            }
        });
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Besides hiding the close button and title, setting the flag turns on every callback
     * notification in the show, hide and annotation methods.
     */
    public void collapse() {
        collapsed = true;
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }
        if (titleText != null) {
            titleText.setVisibility(View.GONE);
        }
    }

    /**
     * While annotating, the close button and title stay hidden; exitAnnotation brings them back.
     */
    public void expand() {
        collapsed = false;
        if (!annotating) {
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
            if (titleText != null) {
                titleText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels a pending auto-hide so the panel is not hidden after a record click.
     */
    private void onRecordClicked(View v) {
        handler.removeMessages(MSG_AUTO_HIDE);
        if (listener != null) {
            listener.onRecordClick(v);
        }
    }

    private void onShareClicked(View v) {
        if (listener != null) {
            listener.onShareClick(v);
        }
    }

    private void onCloseClicked(View v) {
        if (listener != null) {
            listener.onCloseClick(v);
        }
    }

    private void onTextToolSelected(View v) {
        selectTool(v);

        if (listener != null) {
            listener.onToolSelected(v.getId());
        }
    }

    /**
     * A null or empty title leaves the current text in place.
     */
    public void setPageTitle(String title) {
        if (titleText != null && !TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
    }

    /**
     * Does nothing; tool picks are acted on through onClick.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    /**
     * Switches from the main toolbar to the tool chooser, calling onAnnotationClick before the
     * group is shown, then reports the group's checked id, which is -1 while no tool is checked.
     */
    private void openAnnotationTools() {
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(View.GONE);
        }

        if (listener != null) {
            listener.onAnnotationClick();
        }
        showAnnotationGroup();

        if (listener != null && annotationGroup != null) {
            listener.onToolSelected(annotationGroup.getCheckedRadioButtonId());
        }
    }

    /**
     * annotationDoneButton and laserPointCheck are used without null checks, so both must be in
     * the layout. The close button returns only when not collapsed, the title always returns, and
     * the main toolbar replaces both the tool and color groups.
     */
    public void exitAnnotation() {
        annotating = false;
        annotationDoneButton.setVisibility(View.GONE);
        if (!collapsed) {
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
        }
        laserPointCheck.setChecked(false);

        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(View.GONE);
        }

        if (selectedToolButton != null) {
            selectedToolButton.setVisibility(View.GONE);
        }

        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(View.GONE);
        }

        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(View.VISIBLE);
        }

        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(View.GONE);
        }

        if (titleText != null) {
            titleText.setVisibility(View.VISIBLE);
        }

        showMainToolbar();

        if (listener != null) {
            listener.onAnnotationDone();
        }
    }

    /**
     * The main toolbar, tool group and color group act as one slot: showMainToolbar,
     * showAnnotationGroup and setColorMode each leave at most one of them visible.
     */
    private void showMainToolbar() {
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.VISIBLE);
        }

        if (annotationGroup != null) {
            annotationGroup.setVisibility(View.GONE);
        }

        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }
    }

    private void showAnnotationGroup() {
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.GONE);
        }

        if (annotationGroup != null) {
            annotationGroup.setVisibility(View.VISIBLE);
        }

        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }

        // While collapsed, the callback gets false here; enterAnnotation sends true and
        // setColorMode sends the inverse of its flag.
        if (callback != null && collapsed) {
            callback.onAnnotationBarChanged(false);
        }
    }

    /**
     * The main toolbar is hidden both ways, so leaving color mode shows nothing in the slot and
     * only brings back secondaryPanel1.
     */
    private void setColorMode(boolean on) {
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(on ? View.GONE : View.VISIBLE);
        }

        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.GONE);
        }

        if (annotationGroup != null) {
            annotationGroup.setVisibility(View.GONE);
        }

        if (colorGroup != null) {
            colorGroup.setVisibility(on ? View.VISIBLE : View.GONE);
        }

        if (callback != null && collapsed) {
            callback.onAnnotationBarChanged(!on);
        }
    }

    private void onEraserSelected(View v) {
        selectTool(v);

        if (listener != null) {
            listener.onToolSelected(v.getId());
        }
    }

    private void onArrowSelected(View v) {
        selectTool(v);

        if (listener != null) {
            listener.onToolSelected(v.getId());
        }
    }

    private void onPictureSelected(View v) {
        selectTool(v);

        if (listener != null) {
            listener.onToolSelected(v.getId());
        }
    }

    private void onHighlightSelected(View v) {
        selectTool(v);

        if (listener != null) {
            listener.onToolSelected(v.getId());
        }
    }

    /**
     * Returns from active annotation to the tool chooser; the annotating flag stays set, both
     * preview buttons are hidden and resource 0 clears the tool image.
     */
    private void onSelectedToolClicked(View v) {
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(View.GONE);
        }

        if (listener != null) {
            listener.onSelectedToolClick(v);
        }

        if (selectedToolButton != null) {
            selectedToolButton.setVisibility(View.GONE);
            selectedToolButton.setImageResource(0);
        }

        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(View.GONE);
        }

        showAnnotationGroup();
    }

    /**
     * The first block runs only on entry; the rest runs on every call, including each tool pick
     * through selectTool, to refresh the bars, the tool image and the color preview. The listener
     * hears the checked id on entry, and the color and size on each call while the preview exists.
     */
    public void enterAnnotation() {

        if (!annotating) {
            annotating = true;
            annotationDoneButton.setVisibility(View.VISIBLE);
            if (closeButton != null) {
                closeButton.setVisibility(View.GONE);
            }
            laserPointCheck.setChecked(false);

            if (listener != null && annotationGroup != null) {
                listener.onToolSelected(annotationGroup.getCheckedRadioButtonId());
            }

        }

        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.GONE);
        }

        if (annotationGroup != null) {
            annotationGroup.setVisibility(View.GONE);
        }

        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }

        if (titleText != null) {
            titleText.setVisibility(View.GONE);
        }

        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(View.VISIBLE);
        }

        if (callback != null && collapsed) {
            callback.onAnnotationBarChanged(true);
        }

        showPanel();

        // No check and draw both map to the draw drawable, so the preview then shows pen values.
        int selectedToolResId = getSelectedToolResId();

        if (selectedToolButton != null) {
            selectedToolButton.setVisibility(View.VISIBLE);
            selectedToolButton.setImageResource(selectedToolResId);
        }

        if (selectedColorButton != null) {
            // Fall back to the defaults until a color or size has been chosen
            if (selectedToolResId == R.drawable.annotation_draw_selected) {
                if (penColor == 0) {
                    selectedColorButton.setFilledColor(defaultPenColor);
                } else {
                    selectedColorButton.setFilledColor(penColor);
                }

                if (penSize == 0) {
                    selectedColorButton.setStrokeSize(defaultPenSize);
                } else {
                    selectedColorButton.setStrokeSize(penSize);
                }

            } else if (selectedToolResId == R.drawable.annotation_highlight_selected) {
                if (highlightColor == 0) {
                    selectedColorButton.setFilledColor(defaultHighlightColor);
                } else {
                    selectedColorButton.setFilledColor(highlightColor);
                }

                if (highlightSize == 0) {
                    selectedColorButton.setStrokeSize(defaultHighlightSize);
                } else {
                    selectedColorButton.setStrokeSize(highlightSize);
                }
            }

            // The preview appears only for draw, highlight and arrow.
            boolean visible = isStrokeToolChecked();
            selectedColorButton.setVisibility(visible ? View.VISIBLE : View.GONE);

            if (listener != null) {
                listener.onColorChanged(selectedColorButton.getFilledColor());
                listener.onStrokeSizeChanged(selectedToolResId, selectedColorButton.getStrokeSize());
            }
        }

        // While collapsed the callback is told the panel is hidden, after showPanel above reported
        // it shown.
        if (callback != null && collapsed) {
            callback.onPanelHiddenChanged(true);
        }
    }

    /**
     * Shows or hides the annotation button and the laser checkbox together.
     */
    public void setAnnotationControlsVisible(boolean visible) {
        if (annotationButton != null) {
            annotationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (laserPointCheck != null) {
            laserPointCheck.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void onDrawSelected(View v) {
        selectTool(v);

        if (listener != null) {
            listener.onToolSelected(v.getId());
        }
    }

    /**
     * Maps the checked tool id to the drawable used as the selected-tool image; that drawable id
     * is also the tool key for colors, sizes and onStrokeSizeChanged. A missing group, no check
     * (-1) or draw all give the draw drawable.
     */
    private int getSelectedToolResId() {
        if (annotationGroup == null) {
            return R.drawable.annotation_draw_selected;
        }
        int checked = annotationGroup.getCheckedRadioButtonId();
        if (checked == R.id.annotation_highlight) {
            return R.drawable.annotation_highlight_selected;
        } else if (checked == R.id.annotation_picture) {
            return R.drawable.annotation_picture_selected;
        } else if (checked == R.id.annotation_arrow) {
            return R.drawable.annotation_arrow_selected;
        } else if (checked == R.id.annotation_eraser) {
            return R.drawable.annotation_eraser_selected;
        } else if (checked == R.id.annotation_text) {
            return R.drawable.annotation_text_selected;
        }
        return R.drawable.annotation_draw_selected;
    }

    /**
     * Draw, highlight and arrow count as stroke tools; picture, eraser, text and no selection do
     * not.
     */
    private boolean isStrokeToolChecked() {
        if (annotationGroup == null) {
            return false;
        }
        int checked = annotationGroup.getCheckedRadioButtonId();
        if (checked == R.id.annotation_draw || checked == R.id.annotation_highlight ||
                checked == R.id.annotation_arrow) {
            return true;
        }
        return false;
    }

    /**
     * A RadioButton checks itself before its click listener runs, so when enterAnnotation reads
     * the group the tapped tool is already the checked one.
     */
    private void selectTool(View v) {
        moveChildToFront(annotationGroup, v);
        enterAnnotation();
    }

    /**
     * With draw, highlight, eraser and eraser tapped, index is 2, so it is removed and reinserted
     * at 0, giving eraser, draw, highlight. A view already first is left alone.
     */
    private void moveChildToFront(RadioGroup group, View view) {
        int index = group.indexOfChild(view);
        if (view == null || index == 0) {
            return;
        }

        group.removeView(view);
        group.addView(view, 0);
    }

    /**
     * A view already last is left alone; otherwise it is removed and appended at the end.
     */
    private void moveChildToBack(RadioGroup group, View view) {
        int index = group.getChildCount() - 1;
        int viewAt = group.indexOfChild(view);
        if (view == null || viewAt == index) {
            return;
        }

        group.removeView(view);
        group.addView(view);
    }

    /**
     * primaryPanel is dereferenced directly, so the layout must include MX_PageDetail_Primary.
     */
    public boolean isPrimaryVisible() {
        return primaryPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * With true it only shows the panel. With false nothing happens while annotating; a visible
     * tool chooser turns the tap into enterAnnotation; otherwise the panel flips, and showing it
     * queues an auto-hide after 5000 ms unless canAutoHide returns false.
     */
    protected void updateVisibility(boolean alwaysHide) {
        if (alwaysHide) {
            showPanel();
        } else {
            if (annotating) {
                return;
            }

            boolean primaryVisible = isPrimaryVisible();
            if (enterAnnotationIfAllowed(false)) {
                return;
            }

            if (primaryVisible) {
                hidePanel();
            } else {
                showPanel();
                if (canAutoHide()) {
                    // A second show before the first message fires queues another; hidePanel
                    // removes all pending ones.
                    handler.sendEmptyMessageDelayed(MSG_AUTO_HIDE, 5000);
                }
            }
        }
    }

    /**
     * Returns true when it entered annotation, which tells updateVisibility to stop.
     */
    private boolean enterAnnotationIfAllowed(boolean force) {
        if (force || isAnnotationGroupVisible()) {
            enterAnnotation();
            return true;
        }

        return false;
    }

    /**
     * Shows all three panels and the thumbnail panel, and while collapsed tells the callback the
     * panel is no longer hidden.
     */
    protected void showPanel() {
        if (primaryPanel != null) {
            primaryPanel.setVisibility(View.VISIBLE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(View.VISIBLE);
        }
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(View.VISIBLE);
        }
        setThumbnailsVisible(true);
        if (callback != null && collapsed) {
            callback.onPanelHiddenChanged(false);
        }
    }

    /**
     * Cancels the pending auto-hide first so a later timeout cannot toggle the panel back on.
     */
    protected void hidePanel() {
        handler.removeMessages(MSG_AUTO_HIDE);
        if (primaryPanel != null) {
            primaryPanel.setVisibility(View.GONE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(View.GONE);
        }
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(View.GONE);
        }
        // Expanded thumbnails stay in place when the rest of the panel hides.
        if (!thumbnailsExpanded) {
            setThumbnailsVisible(false);
        }
        if (callback != null && collapsed) {
            callback.onPanelHiddenChanged(true);
        }
    }

    /**
     * Shows the list and the panel and switches the icon to slide_down.
     */
    private void showThumbnails() {
        if (thumbnailSwitch != null) {
            thumbnailSwitch.setImageResource(R.drawable.slide_down);
        }
        if (thumbnailList != null) {
            thumbnailList.setVisibility(View.VISIBLE);
        }
        if (thumbnailsPanel != null) {
            thumbnailsPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides only the list and switches the icon to slide_up; the thumbnail panel itself stays
     * visible.
     */
    private void hideThumbnails() {
        if (thumbnailSwitch != null) {
            thumbnailSwitch.setImageResource(R.drawable.slide_up);
        }
        if (thumbnailList != null) {
            if (thumbnailList.getVisibility() != View.GONE) {
                thumbnailList.setVisibility(View.GONE);
            }
        }
        if (thumbnailsPanel != null) {
            thumbnailsPanel.setVisibility(View.VISIBLE);
        }
    }

}
