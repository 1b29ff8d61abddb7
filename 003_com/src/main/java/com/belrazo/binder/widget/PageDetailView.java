/*
 * Drives the overlay controls of a page detail screen: a title bar, a main toolbar, rows of
 * annotation tools, a colour palette, a stroke-size popup, undo/redo buttons and a thumbnail
 * strip. onFinishInflate looks up the child views from the inflated layout and registers this view
 * as their click, check and undo-state listener, so it has to run before the other methods touch
 * those fields. Clicks arrive in onClick and are routed by view id to handlers that reorder the
 * tool and colour radio groups, switch panel visibility and forward events to the ItemViewCallback
 * listener, while the PageDetailCallback is only told about visibility changes while suspended.
 * Colour and stroke size are kept in fields for the pen, the highlighter and the shared
 * arrow/shape tools, where zero means nothing chosen yet and the matching default is used instead.
 * A Handler message with what 1, queued five seconds after showPanel, hides the controls again
 * unless it is removed first.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.LiveMeetUtil;
import com.belrazo.binder.page.DrawSettings;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.annot.UndoManager;
import com.belrazo.binder.ui.widget.ColorButton;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ViewAnimationUtils;

import it.sephiroth.android.library.widget.HListView;

import java.util.Observable;

/**
 * Abstract, so a concrete subclass is what gets inflated; canAutoHide is the hook shown here for a
 * subclass to turn off the five-second hide. One instance serves as the listener for every wired
 * button, the laser pointer checkbox, the tool radio group and the UndoManager.
 */
public abstract class PageDetailView extends RelativeLayout implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
        UndoManager.UndoStateListener {

    /**
     * Its visibility is recomputed from isMainToolbarAllowed whenever the annotation groups or the
     * thumbnails close, and it is hidden while tools or thumbnails are showing.
     */
    private View mainToolbar;
    private TextView titleView;

    /**
     * Primary row of tools. Its checked radio id decides the selected tool drawable
     * (getSelectedToolResId) and whether a colour swatch is shown (isDrawingTool). Buttons are
     * moved into and out of it at runtime, so its child order changes as tools are used.
     */
    private RadioGroup toolGroup;
    /**
     * Overflow row of tools; buttons are swapped between it and toolGroup by handleToolSelection
     * and moveToolToMain, and it is shown only while DrawSettings reports a shape tool or an
     * arrow/shape button was clicked.
     */
    private RadioGroup secondaryToolGroup;
    /**
     * Shows the icon of the current tool while annotating; clicking it hides the swatch and
     * reopens the tool rows.
     */
    private ImageButton selectedToolButton;
    /**
     * Package-private so PageDetailViewDismissListener can show it again after the stroke popup
     * closes. It mirrors the current tool's colour and stroke size, and clicking it opens the
     * stroke popup.
     */
    ColorButton selectedColorButton;
    private RadioButton drawRadio;
    private RadioButton highlightRadio;
    private RadioButton signatureRadio;
    private RadioButton pictureRadio;
    private RadioButton arrowRadio;
    private RadioButton eraserRadio;
    private RadioButton textRadio;
    private RadioButton bubbleRadio;
    private RadioButton selectToolRadio;

    private RadioButton rectRadio;
    private RadioButton ovalRadio;
    private RadioButton lineRadio;

    /**
     * Palette of colour buttons. onSelectedColorClick casts every child to ColorButton, so this
     * group must hold nothing else.
     */
    private RadioGroup colorButtonGroup;
    private ColorButton colorButton1;
    private ColorButton colorButton2;
    private ColorButton colorButton3;
    private ColorButton colorButton4;
    private ColorButton colorButton5;
    private ColorButton colorButton6;
    private ColorButton colorButton7;

    /**
     * Set to true only by showAnnotationTools and cleared only by exitAnnotationMode. While true,
     * togglePanel ignores taps and resumePanel leaves the title hidden.
     */
    private boolean annotating;
    /**
     * While true, showPanel keeps the main toolbar hidden, shows the thumbnail strip and does not
     * queue the auto-hide message.
     */
    private boolean thumbnailsShown;

    private CheckBox laserPointCheckBox;
    /**
     * Set by suspendPanel and cleared by resumePanel; PageDetailCallback.onPanelVisibilityChanged
     * is called only while this is true.
     */
    private boolean suspended;

    private View primaryPanel;
    private View secondaryPanel1;
    private View secondaryPanel2;
    private View thumbnailsPanel;

    private View titlePanel;
    private Button doneButton;
    private ImageButton closeButton;
    private ImageButton annotationButton;
    
    private ImageButton closeThumbnailsButton;
    private HListView thumbnailList;

    private ImageButton undoButton;
    private ImageButton redoButton;
    private View undoRedoPanel;

    private LinearLayout fontMenu;
    private ImageButton fontBoldButton1;
    private ImageButton fontBoldButton2;
    private ImageButton fontBoldButton3;
    private ImageButton fontBoldButton4;
    private ImageButton fontBoldButton5;

    private Button fontDoneButton;

    /**
     * May be null: each call through it in this view, including the one in
     * PageDetailViewDismissListener, checks for null first.
     */
    protected ItemViewCallback listener;
    protected PageDetailCallback callback;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created the view, normally the UI thread. The what-1 message is the auto-hide timer:
     * showPanel sends it with a 5000 ms delay, and hidePanel, onRecordClick,
     * setAutoHideEnabled(false) and onAutoHideTimeout remove it.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                onAutoHideTimeout();
                break;
            }

        }
    };

    /**
     * Defaults come from outside through the public setters. The current values below start at 0,
     * and wherever one is read a 0 is taken as not chosen yet, so the matching default is used
     * instead.
     */
    private int defaultPenColor;
    private int defaultHighlightColor;
    private int defaultPenSize;
    private int defaultHighlightSize;
    private int defaultArrowColor;
    private int defaultArrowSize;
    private int penColor;
    private int highlightColor;
    private int penSize;
    private int highlightSize;
    private int arrowSize;
    private int arrowColor;
    
    /**
     * Buttons 1 to 7 take these colours in this order, and the last one also seeds the
     * selected-colour swatch before any choice is made.
     */
    public final static int[] PALETTE_COLORS = { 0xff202020, // dark
            0xff333366, // dark blue gray
            0xffff0000, // red
            0xff0066de, // blue
            0xffff9900, // orange
            0xff00cc00, // green
            0xffffff00 // yellow
    };

    /**
     * Created lazily by onSelectedColorClick and set back to null only by the outside-touch
     * interceptor, so the next swatch click after that rebuilds it for whatever tool is selected
     * then.
     */
    private PopupWindow strokePopup;
    
    /**
     * Pushes new stroke sizes to each ColorButton registered with it. Observers are added in
     * onFinishInflate and all removed in onDetachedFromWindow.
     */
    private ColorObservable colorObservable = new ColorObservable();

    /**
     * Constructors only pass through to RelativeLayout; the child views are looked up later in
     * onFinishInflate.
     */
    public PageDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PageDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageDetailView(Context context) {
        super(context);
    }

    /**
     * @return true if panel can be auto hidden. Otherwise, panel should not be hidden
     */
    protected boolean canAutoHide() {
        return true;
    }

    /**
     * Runs when the delayed what-1 message fires. Removing any other pending what-1 messages stops
     * the queue from firing again right away, because showPanel may have queued several.
     */
    private void onAutoHideTimeout() {
        hideControls();
        handler.removeMessages(1);
    }

    /**
     * Goes through togglePanel(false), so the outcome depends on state: nothing happens while
     * annotating, open tool rows switch into annotation tools, a visible panel hides and a hidden
     * one is shown.
     */
    public void hideControls() {
        togglePanel(false);
    }

    public void setOnPageDetailControlPanelListener(ItemViewCallback callback) {
        listener = callback;
    }

    /**
     * Used only while suspended, to report panel visibility changes.
     */
    public void setCallback(PageDetailCallback cb) {
        callback = cb;
    }
    
    /**
     * The default setters only store the value. It is read the next time showAnnotationTools or
     * the stroke popup needs a fallback for a current value that is still 0.
     */
    public void setDefaultPenColor(int color) {
        defaultPenColor = color;
    }
    
    /**
     * The colour setters do not notify colorObservable; only size changes reach the observing
     * buttons.
     */
    private void setPenColor(int color) {
        this.penColor = color;
    }
    
    public void setDefaultHighlightColor(int color) {
        defaultHighlightColor = color;
    }
    
    private void setHighlightColor(int color) {
        this.highlightColor = color;
    }
    
    public void setDefaultPenSize(int size) {
        defaultPenSize = size;
    }
    
    public void updateFontMenu(boolean visible) {
        if (fontMenu == null) {
            return;
        }
    }
    
    /**
     * Stores the size and passes it to each ColorButton registered with colorObservable.
     */
    private void setPenSize(int size) {
        this.penSize = size;
        colorObservable.notifyColorChanged(size);
    }
    
    public void setDefaultHighlightSize(int size) {
        defaultHighlightSize = size;
    }
    
    private void setHighlightSize(int size) {
        this.highlightSize = size;
        colorObservable.notifyColorChanged(size);
    }
    
    public void setDefaultArrowColor(int color) {
        defaultArrowColor = color;
    }
    
    public void setDefaultArrowSize(int size) {
        defaultArrowSize = size;
    }
    
    private void setArrowSize(int size) {
        this.arrowSize = size;
        colorObservable.notifyColorChanged(size);
    }
    
    /**
     * indexOfChild returns -1 for a view that is not a direct child. secondaryToolGroup is used
     * without a null check, so callers need a layout that has the overflow row.
     */
    private boolean isInSecondaryGroup(View v) {
        return secondaryToolGroup.indexOfChild(v) != -1 ? true : false;
    }
    
    /**
     * Compares identities against the three shape radios; the arrow radio is not one of them.
     */
    private boolean isShapeButton(View v) {
        return v == lineRadio || v == ovalRadio || v == rectRadio;
    }

    /**
     * Takes drawable ids from getSelectedToolResId, not view ids. Arrow, line, oval and rectangle
     * all share the arrowColor and arrowSize fields.
     */
    private boolean isShapeToolId(int id) {
        return id == R.drawable.annotation_arrow_selected
                || id == R.drawable.annotation_line_selected
                || id == R.drawable.annotation_oval_selected
                || id == R.drawable.annotation_rect_selected;
    }

    /**
     * Runs once, after the layout's children are inflated. Most lookups are optional and guarded
     * by a null check. The tool rows, palette, swatch, tool icon, undo panel and thumbnails start
     * hidden, so at first only the title area and the main toolbar show.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        primaryPanel = super.findViewById(R.id.MX_PageDetail_Primary);
        secondaryPanel1 = super.findViewById(R.id.MX_PageDetail_Secondary1);
        secondaryPanel2 = super.findViewById(R.id.MX_PageDetail_Secondary2);

        // initFontMenu has to follow this lookup, because it returns early when fontMenu is null.
        fontMenu = (LinearLayout)super.findViewById(R.id.ll_text_font_menu);
        initFontMenu();
        closeThumbnailsButton = (ImageButton)super.findViewById(R.id.btn_close_thumbnails);
        if (closeThumbnailsButton != null) {
            closeThumbnailsButton.setOnClickListener(this);
        }
        thumbnailsPanel = super.findViewById(R.id.page_detail_thumbnails);
        if (thumbnailsPanel != null) {
            thumbnailsPanel.setVisibility(GONE);
        }

        thumbnailList = (HListView)super.findViewById(R.id.list_page_thumbnails);
        if (thumbnailList != null) {
            // Single choice mode lets the strip keep at most one thumbnail checked.
            thumbnailList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        mainToolbar = super.findViewById(R.id.page_detail_main_toolbar);
        if (mainToolbar != null) {
            // During a meeting an attendee may be kept from the toolbar; isMainToolbarAllowed
            // decides.
            mainToolbar.setVisibility(isMainToolbarAllowed() ? VISIBLE : GONE);
        }
        
        annotationButton = (ImageButton)super.findViewById(R.id.page_annotation);
        annotationButton.setVisibility(View.VISIBLE);
        if (annotationButton != null) {
            annotationButton.setOnClickListener(this);
        }
        laserPointCheckBox = (CheckBox) super.findViewById(R.id.page_detail_laser_point);
        if (laserPointCheckBox != null) {
            laserPointCheckBox.setOnCheckedChangeListener(this);
        }

        doneButton = (Button)super.findViewById(R.id.page_annotation_done);
        if (doneButton != null) {
            doneButton.setOnClickListener(this);
        }

        closeButton = (ImageButton)super.findViewById(R.id.page_detail_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }
        
        // Tools are chosen through the OnClickListener set on each radio below; this group's check
        // listener is also set, but its handler is empty.
        toolGroup = (RadioGroup) super.findViewById(R.id.annotation_button_group);
        if (toolGroup != null) {
            toolGroup.setOnCheckedChangeListener(this);
            toolGroup.setVisibility(GONE);
        }
        secondaryToolGroup = (RadioGroup)super.findViewById(R.id.annotation_arrow_group);
        if (secondaryToolGroup != null) {
            secondaryToolGroup.setVisibility(GONE);
        }
        colorButtonGroup = (RadioGroup) super.findViewById(R.id.color_button_group);
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }
        drawRadio = (RadioButton)super.findViewById(R.id.annotation_draw);
        if (drawRadio != null) {
            drawRadio.setOnClickListener(this);
        }
        highlightRadio = (RadioButton)super.findViewById(R.id.annotation_highlight);
        if (highlightRadio != null) {
            highlightRadio.setOnClickListener(this);
        }
        bubbleRadio = (RadioButton)super.findViewById(R.id.annotation_bubble);
        if (bubbleRadio != null) {
            bubbleRadio.setOnClickListener(this);
        }
        signatureRadio = (RadioButton)super.findViewById(R.id.annotation_signature);
        if (signatureRadio != null) {
            signatureRadio.setOnClickListener(this);
        }
        pictureRadio = (RadioButton)super.findViewById(R.id.annotation_picture);
        if (pictureRadio != null) {
            pictureRadio.setOnClickListener(this);
        }
        arrowRadio = (RadioButton)super.findViewById(R.id.annotation_arrow);
        if (arrowRadio != null) {
            arrowRadio.setOnClickListener(this);
        }
        selectToolRadio = (RadioButton)super.findViewById(R.id.annotation_selecttool);
        if (selectToolRadio != null) {
            selectToolRadio.setOnClickListener(this);
        }
        eraserRadio = (RadioButton)super.findViewById(R.id.annotation_eraser);
        if (eraserRadio != null) {
            eraserRadio.setOnClickListener(this);
        }
        textRadio = (RadioButton)super.findViewById(R.id.annotation_text);
        if (textRadio != null) {
            textRadio.setOnClickListener(this);
        }
        lineRadio = (RadioButton)super.findViewById(R.id.annotation_line);
        if (lineRadio != null) {
            lineRadio.setOnClickListener(this);
        }
        ovalRadio = (RadioButton)super.findViewById(R.id.annotation_oval);
        if (ovalRadio != null) {
            ovalRadio.setOnClickListener(this);
        }
        rectRadio = (RadioButton)super.findViewById(R.id.annotation_rectangle);
        if (rectRadio != null) {
            rectRadio.setOnClickListener(this);
        }
        titleView = (TextView)super.findViewById(R.id.txt_page_title);
        if (titleView != null) {
            titleView.setOnClickListener(this);
        }
        // Stays hidden until showAnnotationTools sets the current tool's icon.
        selectedToolButton = (ImageButton)super.findViewById(R.id.page_detail_selected_tool);
        if (selectedToolButton != null) {
            selectedToolButton.setVisibility(GONE);
            selectedToolButton.setOnClickListener(this);
        }
        selectedColorButton = (ColorButton)super.findViewById(R.id.page_detail_selected_color);
        if (selectedColorButton != null) {
            // Starts with the last palette colour and observes size changes like the palette
            // buttons.
            selectedColorButton.setFilledColor(PALETTE_COLORS[6]);
            selectedColorButton.setVisibility(GONE);
            selectedColorButton.setOnClickListener(this);
            colorObservable.addObserver(selectedColorButton);
        }
        
        titlePanel = super.findViewById(R.id.page_title_panel);
        
        undoRedoPanel = super.findViewById(R.id.undo_redo_panel);
        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(GONE);
        }
        
        // Undo and redo start disabled until onUndoStateChanged enables them. redoButton is looked
        // up only when undoButton exists and is then used without its own null check, so the
        // layout has to provide the two together.
        undoButton = (ImageButton) super.findViewById(R.id.page_detail_undo);
        if (undoButton != null) {
            undoButton.setOnClickListener(this);
            undoButton.setEnabled(false);
            redoButton = (ImageButton) super.findViewById(R.id.page_detail_redo);
            redoButton.setOnClickListener(this);
            redoButton.setEnabled(false);
        }
        
        // Each palette button takes the PALETTE_COLORS entry at its own position, sends its clicks
        // to onClick and is registered for size updates; the same steps repeat for buttons 2 to 7.
        colorButton1 = (ColorButton)super.findViewById(R.id.page_detail_color_1);
        if (colorButton1 != null) {
            colorButton1.setOnClickListener(this);
            colorButton1.setFilledColor(PALETTE_COLORS[0]);
            colorObservable.addObserver(colorButton1);
        }
        
        colorButton2 = (ColorButton)super.findViewById(R.id.page_detail_color_2);
        if (colorButton2 != null) {
            colorButton2.setOnClickListener(this);
            colorButton2.setFilledColor(PALETTE_COLORS[1]);
            colorObservable.addObserver(colorButton2);
        }
        
        colorButton3 = (ColorButton)super.findViewById(R.id.page_detail_color_3);
        if (colorButton3 != null) {
            colorButton3.setOnClickListener(this);
            colorButton3.setFilledColor(PALETTE_COLORS[2]);
            colorObservable.addObserver(colorButton3);
        }
        
        colorButton4 = (ColorButton)super.findViewById(R.id.page_detail_color_4);
        if (colorButton4 != null) {
            colorButton4.setOnClickListener(this);
            colorButton4.setFilledColor(PALETTE_COLORS[3]);
            colorObservable.addObserver(colorButton4);
        }
        
        colorButton5 = (ColorButton)super.findViewById(R.id.page_detail_color_5);
        if (colorButton5 != null) {
            colorButton5.setOnClickListener(this);
            colorButton5.setFilledColor(PALETTE_COLORS[4]);
            colorObservable.addObserver(colorButton5);
        }
        
        colorButton6 = (ColorButton)super.findViewById(R.id.page_detail_color_6);
        if (colorButton6 != null) {
            colorButton6.setOnClickListener(this);
            colorButton6.setFilledColor(PALETTE_COLORS[5]);
            colorObservable.addObserver(colorButton6);
        }
        
        colorButton7 = (ColorButton)super.findViewById(R.id.page_detail_color_7);
        if (colorButton7 != null) {
            colorButton7.setOnClickListener(this);
            colorButton7.setFilledColor(PALETTE_COLORS[6]);
            colorObservable.addObserver(colorButton7);
        }
        
        // Registers with the shared UndoManager so its state changes reach onUndoStateChanged,
        // which uses undoButton and redoButton directly.
        UndoManager.getInstance().setStateListener(this);
    }

    /**
     * Hides the font menu and wires its buttons. Each bold field is looked up by the btn_font_bold
     * id. Clicks on that id and on btn_font_done reach onClick, which passes them on to
     * notifyFontDone.
     */
    private void initFontMenu() {
        if (fontMenu == null) {
            return;
        }
        fontMenu.setVisibility(GONE);
        fontBoldButton1 = (ImageButton)super.findViewById(R.id.btn_font_bold);
        if (fontBoldButton1 != null) {
            fontBoldButton1.setOnClickListener(this);
        }
        fontBoldButton2 = (ImageButton)super.findViewById(R.id.btn_font_bold);
        if (fontBoldButton2 != null) {
            fontBoldButton2.setOnClickListener(this);
        }
        fontBoldButton3 = (ImageButton)super.findViewById(R.id.btn_font_bold);
        if (fontBoldButton3 != null) {
            fontBoldButton3.setOnClickListener(this);
        }
        fontBoldButton4 = (ImageButton)super.findViewById(R.id.btn_font_bold);
        if (fontBoldButton4 != null) {
            fontBoldButton4.setOnClickListener(this);
        }
        fontBoldButton5 = (ImageButton)super.findViewById(R.id.btn_font_bold);
        if (fontBoldButton5 != null) {
            fontBoldButton5.setOnClickListener(this);
        }
        fontDoneButton = (Button)super.findViewById(R.id.btn_font_done);
        if (fontDoneButton != null) {
            fontDoneButton.setOnClickListener(this);
        }
    }

    /**
     * Returns null when the layout has no list_page_thumbnails.
     */
    public HListView getPageThumbListView() {
        return thumbnailList;
    }

    /**
     * Clears the flag before the animation starts, so a following showPanel neither shows the
     * strip nor skips the auto-hide timer.
     */
    protected void collapseThumbnails() {
        thumbnailsShown = false;
        setThumbnailsVisible(false);
    }

    /**
     * Does not change thumbnailsShown. The height is read first so that the hide call gets the
     * panel's full height together with GONE; the show call passes 0 for both, and 0 is the value
     * of View.VISIBLE.
     */
    public void setThumbnailsVisible(boolean visible) {
        if (thumbnailsPanel != null) {
            int p = thumbnailsPanel.getHeight();
            if (visible) {
                ViewAnimationUtils.slideOutView(thumbnailsPanel, 0, 0);
            } else {
                ViewAnimationUtils.slideOutView(thumbnailsPanel, p, GONE);
            }
        }
    }

    /**
     * Observers are added only in onFinishInflate, so once they are dropped here, later size
     * changes reach no button even if the view is attached again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        colorObservable.deleteObservers();
    }

    public boolean isAnnotating() {
        return annotating;
    }
    
    /**
     * Returns false when the layout has no tool row. tryEnterAnnotationMode uses this to decide
     * whether a tap turns into annotation mode.
     */
    public boolean isAnnotationGroupVisible() {
        if (toolGroup == null) {
            return false;
        }
        return (toolGroup.getVisibility() == View.VISIBLE) ? true : false;
    }

    /**
     * Only the laser pointer checkbox is wired to this handler, and its new state goes to the
     * listener.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.page_detail_laser_point) {
            if (listener != null) {
                listener.setViewEnabled(buttonView, isChecked);
            }
        }
    }

    /**
     * Dispatches on view id. notifyFontDone runs after every click, matched or not, and ignores
     * any id other than the two font buttons.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // The annotate button goes through selectAnnotationTool(0), which keeps the tool that is
        // already checked.
        if (viewId == R.id.page_annotation) {
            enterAnnotationMode();
        } else if (viewId == R.id.page_annotation_done) {
            if (listener != null) {
                listener.showOverlay(view);
            }
            exitAnnotationMode();
        } else if (viewId == R.id.page_detail_close) {
            onCloseClick(view);
        } else if (viewId == R.id.page_record) {
            onRecordClick(view);
        } else if (viewId == R.id.annotation_draw) {
            onDrawClick(view);
        } else if (viewId == R.id.page_detail_selected_tool) {
            onSelectedToolClick(view);
        } else if (viewId == R.id.annotation_highlight) {
            onHighlightClick(view);
        } else if (viewId == R.id.annotation_bubble) {
            onBubbleClick(view);
        } else if (viewId == R.id.annotation_signature) {
            onSignatureClick(view);
        } else if (viewId == R.id.annotation_picture) {
            onPictureClick(view);
        } else if (viewId == R.id.annotation_arrow) {
            onArrowClick(view);
        } else if (viewId == R.id.annotation_line) {
            onLineClick(view);
        } else if (viewId == R.id.annotation_oval) {
            onOvalClick(view);
        } else if (viewId == R.id.annotation_rectangle) {
            onRectClick(view);
        } else if (viewId == R.id.annotation_selecttool) {
            onSelectToolClick(view);
        } else if (viewId == R.id.annotation_eraser) {
            onEraserClick(view);
        } else if (viewId == R.id.annotation_text) {
            onTextToolClick(view);
        } else if (viewId == R.id.page_detail_selected_color) {
            onSelectedColorClick(view);
        } else if (viewId == R.id.page_detail_color_1) {
            onColorButtonClick(view);
        } else if (viewId == R.id.page_detail_color_2) {
            onColorButtonClick(view);
        } else if (viewId == R.id.page_detail_color_3) {
            onColorButtonClick(view);
        } else if (viewId == R.id.page_detail_color_4) {
            onColorButtonClick(view);
        } else if (viewId == R.id.page_detail_color_5) {
            onColorButtonClick(view);
        } else if (viewId == R.id.page_detail_color_6) {
            onColorButtonClick(view);
        } else if (viewId == R.id.page_detail_color_7) {
            onColorButtonClick(view);
        } else if (viewId == R.id.txt_page_title) {
            onTitleClick(view);
        } else if (viewId == R.id.page_detail_undo) {
            onUndoClick(view);
        } else if (viewId == R.id.page_detail_redo) {
            onRedoClick(view);
        } else if (viewId == R.id.btn_close_thumbnails) {
            closeThumbnails();
        }
        notifyFontDone(view);
    }

    /**
     * A click on the bold id does nothing here. btn_font_done posts a Message built with code 218
     * on the shared EventBus.
     */
    private void notifyFontDone(View view) {
        final int viewId = view.getId();
         if (viewId == R.id.btn_font_bold) {
            // bold button: no action
        } else if (viewId == R.id.btn_font_done) {
            // text operation done
             com.belrazo.binder.event.Message msg = new com.belrazo.binder.event.Message(218);
             EventBus.getInstance().post(msg);
         }
    }
    
    /**
     * The click does not change the undo history here; it is only passed to
     * listener.onViewDragStart.
     */
    private void onUndoClick(View view) {
        if (listener != null) {
            listener.onViewDragStart(view);
        }
    }
    
    /**
     * The click is only passed to listener.onViewDragEnd.
     */
    private void onRedoClick(View view) {
        if (listener != null) {
            listener.onViewDragEnd(view);
        }
    }
    
    /**
     * The title click is only passed to listener.bindFooter.
     */
    private void onTitleClick(View view) {
        if (listener != null) {
            listener.bindFooter(view);
        }
    }
    
    /**
     * The view is cast before any type check, so this must only be reached from a
     * ColorButton. The chosen button moves to the end of the palette, and its color and
     * stroke size are copied to the selected-color button.
     */
    private void onColorButtonClick(View view) {
        // Picking a colour closes the palette and brings the secondary panel back at once.
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(View.VISIBLE);
        }
        // Example: with the palette in order 1..7, a click on button 3 leaves it as 1,2,4,5,6,7,3,
        // so the latest pick is always last.
        moveViewToEnd(colorButtonGroup, view);

        int color = ((ColorButton) view).getFilledColor();
        // The colour is stored only for the pen, the highlighter and the shape tools; the shape
        // tools share arrowColor, which is set directly without a setter. For other tools only the
        // swatch changes.
        int toolResId = getSelectedToolResId();
        if (toolResId == R.drawable.annotation_draw_selected) {
            setPenColor(color);
        } else if (toolResId == R.drawable.annotation_highlight_selected) {
            setHighlightColor(color);
        } else if (isShapeToolId(toolResId)) {
            arrowColor = color;
        }
        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(View.VISIBLE);
            selectedColorButton.setFilledColor(color);
            if (view instanceof ColorButton) {
                selectedColorButton.setStrokeSize(((ColorButton) view).getStrokeSize());
            }
            selectedColorButton.invalidate();
        }
        
        // The listener receives the colour value itself as the argument of scrollToPosition.
        if (listener != null) {
            listener.scrollToPosition(color);
        }
        
    }

    /**
     * Sized to its content. It is not focusable, and since outside touches are enabled and an
     * interceptor is set, ACTION_OUTSIDE events reach touchListener; the stroke popup uses this to
     * close itself.
     */
    protected PopupWindow createPopup(View layout, View.OnTouchListener touchListener) {
        PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(0xeeeeee));
        popup.setFocusable(false);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        popup.setTouchInterceptor(touchListener);
        return popup;
    }

    /**
     * Opens the stroke-size popup for the current tool. It tells the listener, shows the palette
     * through setAnnotationMode(true), moves the matching palette button to the end, builds the
     * popup once and then places it from a posted runnable.
     */
    private void onSelectedColorClick(final View view) {
        if (listener != null) {
            listener.onViewLongPressed(view);
        }

        setAnnotationMode(true);
        if (view instanceof ColorButton) {
            int color = ((ColorButton)view).getFilledColor();
            ColorButton colorDotView = null;
            int idx = 0;
            // Looks for the palette button with the same colour. If none matches, colorDotView is
            // left on the last child and idx stays 0, so the last button is moved to the end and
            // the order does not change. An empty palette leaves colorDotView null, and the move
            // is skipped.
            for (int i = 0; i < colorButtonGroup.getChildCount(); i++) {
                colorDotView = (ColorButton)colorButtonGroup.getChildAt(i);
                if (color == colorDotView.getFilledColor()) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0 && idx < colorButtonGroup.getChildCount() && colorDotView != null) {
                moveViewToEnd(colorButtonGroup, colorDotView);
            }
        }
        // The popup is reused while non-null, so selectedToolResId, captured below, stays fixed
        // until an outside touch sets the field to null.
        if (strokePopup == null) {
            final View popupView = View.inflate(this.getContext(), R.layout.page_detail_set_stroke_size, null);
            final TextView strokeValue = (TextView)popupView.findViewById(R.id.stroke_value);
            final int selectedToolResId = getSelectedToolResId();
            SeekBar strokeControl = (SeekBar)popupView.findViewById(R.id.seek_stroke_size);
            strokeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
                    // SeekBar progress starts at 0, so the size is progress + 1: progress 0 gives
                    // size 1 and progress 4 gives size 5. The shape tools all share setArrowSize.
                    if (selectedToolResId == R.drawable.annotation_draw_selected) {
                        PageDetailView.this.setPenSize(progress + 1);
                    } else if (selectedToolResId == R.drawable.annotation_highlight_selected) {
                        PageDetailView.this.setHighlightSize(progress + 1);
                    } else if (isShapeToolId(selectedToolResId)) {
                        PageDetailView.this.setArrowSize(progress + 1);
                    }
                    // The label and the listener get the same 1-based size; the listener also gets
                    // the tool's drawable id, not a view id.
                    strokeValue.setText(String.valueOf(progress + 1));
                    if (listener != null) {
                        listener.onRangeChanged(selectedToolResId, progress + 1);
                    }
				}
			});            
            // The starting position is size - 1, using the default while the current size is still
            // 0, so a default pen size of 3 puts the thumb at 2. The change listener is already
            // set, so setProgress also calls onProgressChanged when the value differs from the
            // bar's progress, which stores that size.
            if (selectedToolResId == R.drawable.annotation_draw_selected) {
                if (penSize == 0) {
                    strokeControl.setProgress(defaultPenSize - 1);
                } else {
                    strokeControl.setProgress(penSize - 1);
                }
            } else if (selectedToolResId == R.drawable.annotation_highlight_selected) {
                if (highlightSize == 0) {
                    strokeControl.setProgress(defaultHighlightSize - 1);
                } else {
                    strokeControl.setProgress(highlightSize - 1);
                }
            } else if (isShapeToolId(selectedToolResId)) {
                if (arrowSize == 0) {
                    strokeControl.setProgress(defaultArrowSize - 1);
                } else {
                    strokeControl.setProgress(arrowSize - 1);
                }
            }
            
            // An outside touch dismisses the popup and clears the field; returning false lets the
            // event go on to normal handling.
            strokePopup = createPopup(popupView, new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE && strokePopup != null) {
                        strokePopup.dismiss();
                        strokePopup = null;
                    }
                    return false;
                }
            });
            // The dismiss listener shows the swatch again, closes the palette and clears the
            // listener's selection.
            strokePopup.setOnDismissListener(new PageDetailViewDismissListener(this));
        }
        // Placement is deferred to a posted runnable, which runs after the palette made visible
        // above has had a chance to get a position on screen.
        handler.post(new Runnable() {

                    @Override
                    public void run() {
                        int[] selectedColorLocation = new int[2];
                        view.getLocationOnScreen(selectedColorLocation);
                        int[] colorbarLocation = new int[2];
                        colorButtonGroup.getLocationOnScreen(colorbarLocation);
                        
                        // These three dimensions, in pixels, set the popup's offset from the
                        // swatch and the palette.
                        int density = getResources().getDimensionPixelSize(R.dimen.page_detail_stroke_slider_width);
                        int height = getResources().getDimensionPixelSize(R.dimen.page_detail_stroke_slider_height);
                        int margin = getResources().getDimensionPixelSize(R.dimen.page_detail_button_margin);
                        boolean isLandscape = ApplicationDelegate.getContext().getResources().getBoolean(R.bool.is_landscape);
                        // Landscape: the popup's left edge is the swatch's right edge minus the
                        // slider width (swatch at x 1000, width 80, slider 300 gives x 780), and
                        // it sits above the palette. Portrait: it sits left of the palette by the
                        // slider width plus a margin, centred vertically on the swatch.
                        if (isLandscape) {
                            int popupX = selectedColorLocation[0] + view.getWidth() - density;
                            int popupY = colorbarLocation[1] - view.getHeight()/2 - height/2 - margin;
                            strokePopup.showAtLocation(view,
                                    Gravity.NO_GRAVITY, popupX, popupY);
                        } else {
                            int popupX = colorbarLocation[0] - density - margin;
                            int popupY = selectedColorLocation[1] + view.getHeight()/2 - height/2;
                            strokePopup.showAtLocation(view,
                                    Gravity.NO_GRAVITY, popupX, popupY);
                        }
                        // The swatch is hidden while the popup is showing; the dismiss listener
                        // shows it again.
                        if (selectedColorButton != null) {
                            selectedColorButton.setVisibility(View.GONE);
                        }
                    }
                });
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Hides only the title area; the panels themselves stay as they are.
     */
    public void suspendPanel() {
        suspended = true;
        if (titlePanel != null) {
            titlePanel.setVisibility(View.GONE);
        }
    }

    /**
     * showAnnotationTools hides the title, so it stays hidden here until exitAnnotationMode shows
     * it again.
     */
    public void resumePanel() {
        suspended = false;
        if (!annotating) {
            if (titlePanel != null) {
                titlePanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels any pending auto-hide, then passes the view id to listener.removeItemAt.
     */
    private void onRecordClick(View view) {
        handler.removeMessages(1);
        
        if (listener != null) {
            listener.removeItemAt(view.getId());
        }
    }

    private void onCloseClick(View view) {
        if (listener != null) {
            listener.onCloseClicked(view);
        }
    }

    /**
     * Selects the text tool like any other tool, then passes its view id to the listener.
     */
    private void onTextToolClick(View view) {
        handleToolSelection(view);
        
        if (listener != null) {
            listener.removeItemAt(view.getId());
        }
    }
    
    /**
     * Content title
     */
    public void setPageTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Ignored: tool choice is handled per button through onClick.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    /**
     * toolId 0 keeps the current check. If the listener reports a selection, it is only told of
     * the change and the tool rows are not opened. Otherwise the secondary panel hides, the tool
     * rows appear and the checked radio id goes to the listener.
     */
    public void selectAnnotationTool(int toolId) {
        if (toolId != 0) {
            toolGroup.check(toolId);
        }
        if (listener != null && listener.hasSelection()) { 
            listener.onSelectionChanged();
            return;
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(GONE);
        }
        if (listener != null) {
            listener.onSelectionChanged();
        }
        
        showAnnotationGroups();
        
        if (listener != null && toolGroup != null) {
            listener.removeItemAt(toolGroup.getCheckedRadioButtonId());
        }
    }

    /**
     * OnClickListener of annotation button
     */
    protected void enterAnnotationMode() {
        selectAnnotationTool(0);
    }

    /**
     * Undoes what showAnnotationTools set up: the flag, the done button, the title, the laser
     * pointer, the swatch, the tool icon and the undo panel. It then restores the secondary panel
     * and main toolbar and asks the listener to refresh.
     */
    public void exitAnnotationMode() {
        annotating = false;
        doneButton.setVisibility(GONE);
        if (titlePanel != null) {
            titlePanel.setVisibility(View.VISIBLE);
        }
        if (laserPointCheckBox != null) {
            // Unchecking fires onCheckedChanged when the box was checked, so the listener sees the
            // laser pointer turn off.
            laserPointCheckBox.setChecked(false);
        }
        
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
        hideAnnotationGroups();
        if (listener != null) {
            listener.onListRefresh();
        }
    }
    
    /**
     * Passes false to the callback when suspended, as showPanel does; hidePanel and
     * showAnnotationTools pass true.
     */
    private void hideAnnotationGroups() {
        if (mainToolbar != null) {
            mainToolbar.setVisibility(isMainToolbarAllowed() ? VISIBLE : GONE);
        }
        if (toolGroup != null) {
            toolGroup.setVisibility(GONE);
        }
        if (secondaryToolGroup != null) {
            secondaryToolGroup.setVisibility(GONE);
        }
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }
        if (callback != null && suspended) {
            callback.onPanelVisibilityChanged(false);
        }
    }

    /**
     * Replaces the main toolbar with the tool rows. The overflow row appears only when
     * DrawSettings reports a shape tool, and the palette stays closed.
     */
    private void showAnnotationGroups() {
        if (mainToolbar != null) {
            mainToolbar.setVisibility(GONE);
        }
        if (toolGroup != null) {
            toolGroup.setVisibility(View.VISIBLE);
        }
        if (secondaryToolGroup != null) {
            if(DrawSettings.getInstance().isShapeTool()) {
                secondaryToolGroup.setVisibility(View.VISIBLE);
            }
            else {
                secondaryToolGroup.setVisibility(View.GONE);
            }
        }
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }
    }

    /**
     * Switches between the palette and the secondary panel: true shows the palette and hides the
     * secondary panel, false does the reverse. The toolbar and tool rows are hidden either way,
     * and the annotating field is left unchanged.
     */
    public void setAnnotationMode(boolean annotating) {
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(annotating ? GONE : View.VISIBLE);
        }
        if (mainToolbar != null) {
            mainToolbar.setVisibility(GONE);
        }
        if (toolGroup != null) {
            toolGroup.setVisibility(GONE);
        }
        if (secondaryToolGroup != null) {
            secondaryToolGroup.setVisibility(GONE);
        }
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(annotating ? View.VISIBLE : GONE);
        }
        if (callback != null && suspended) {
        	callback.onPanelVisibilityChanged(!annotating);
        }
    }

    /**
     * An attendee may not annotate: the main toolbar (Annotate and the laser pointer) shows only
     * while the page is editable.
     */
    public void setEditable(boolean editable) {
        // Overrides isMainToolbarAllowed until the next place that recomputes the toolbar's
        // visibility from it.
        if (mainToolbar != null) {
            mainToolbar.setVisibility(editable ? VISIBLE : GONE);
        }
    }

    /**
     * Line, oval and rectangle all take the arrow path.
     */
    private void onLineClick(View view) {
        onArrowClick(view);
    }
    
    private void onOvalClick(View view) {
        onArrowClick(view);
    }
    
    private void onRectClick(View view) {
        onArrowClick(view);
    }    
    
    /**
     * Selects the picture tool, then passes its view id to the listener; highlight and bubble
     * below follow the same two steps.
     */
    private void onPictureClick(View view) {
        handleToolSelection(view);
        
        if (listener != null) {
            listener.removeItemAt(view.getId());
        }
    }
    
    private void onHighlightClick(View view) {
        handleToolSelection(view);
        
        if (listener != null) {
            listener.removeItemAt(view.getId());
        }
    }
    
    private void onBubbleClick(View view) {
        handleToolSelection(view);
        
        if (listener != null) {
            listener.removeItemAt(view.getId());
        }
    }
    
    private void onSignatureClick(View view) {
        handleToolSelection(view);
        
        // handleToolSelection has already run showAnnotationTools, which sets annotating to true,
        // so this check passes whenever a listener is set.
        if (annotating && listener != null) {
            listener.removeItemAt(view.getId());
        }
    }

    /**
     * Reopens the tool picker: it tells the listener, hides the swatch, the tool icon and the
     * secondary panel, and clears the icon with resource 0 before showing the tool rows.
     */
    private void onSelectedToolClick(View v) {
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(GONE);
        }
        if (listener != null) {
            listener.onViewMoved(v);
        }
        if (selectedToolButton != null) {
            selectedToolButton.setVisibility(GONE);
            selectedToolButton.setImageResource(0);
        }
        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(GONE);
        }
        showAnnotationGroups();
    }

    /**
     * On the first call, while annotating is false, it enters annotation mode; later calls only
     * refresh. Each call hides the picker rows, shows the undo/redo and all panels, and loads the
     * current tool's icon, colour and size into the selected buttons.
     */
    public void showAnnotationTools() {
        if (!annotating) {
            annotating = true;
            doneButton.setVisibility(View.VISIBLE);
            if (titlePanel != null) {
                titlePanel.setVisibility(View.GONE);
            }
            if (laserPointCheckBox != null) {
                laserPointCheckBox.setChecked(false);
            }

            // The listener hears about the checked tool only on entry, not on each refresh.
            if (listener != null && toolGroup != null) {
                listener.removeItemAt(toolGroup.getCheckedRadioButtonId());
            }
        }
        if (mainToolbar != null) {
            mainToolbar.setVisibility(GONE);
        }
        if (toolGroup != null) {
            toolGroup.setVisibility(GONE);
        }
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }
        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(View.VISIBLE);
        }
        if (callback != null && suspended) {
            callback.onPanelVisibilityChanged(true);
        }
        if (primaryPanel != null) {
            primaryPanel.setVisibility(VISIBLE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(VISIBLE);
        }
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(VISIBLE);
        }
        // Example: with the highlighter checked and highlightColor still 0, the swatch takes
        // defaultHighlightColor; once a palette colour has been picked, that colour is used
        // instead.
        int selectedToolResId = getSelectedToolResId();
        if (selectedToolButton != null) {
            selectedToolButton.setVisibility(VISIBLE);
            selectedToolButton.setImageResource(selectedToolResId);
        }
        if (selectedColorButton != null) {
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
            } else if (isShapeToolId(selectedToolResId)) {
                if (arrowColor == 0) {
                    selectedColorButton.setFilledColor(defaultArrowColor);
                } else {
                    selectedColorButton.setFilledColor(arrowColor);
                }
                if (arrowSize == 0) {
                    selectedColorButton.setStrokeSize(defaultArrowSize);
                } else {
                    selectedColorButton.setStrokeSize(arrowSize);
                }
            }
            // The swatch shows only for pen, highlighter, arrow, line, oval and rectangle. Eraser,
            // text, picture, signature, bubble and select hide it.
            selectedColorButton.setVisibility(isDrawingTool() ? VISIBLE : GONE);
            // The listener receives the colour and size actually in effect, defaults included.
            if (listener != null) {
                listener.scrollToPosition(selectedColorButton.getFilledColor());
                listener.onRangeChanged(selectedToolResId, selectedColorButton.getStrokeSize());
            }
        }
        if (callback != null && suspended) {
            callback.onPanelVisibilityChanged(true);
        }
    }

    /**
     * Shows or hides the annotate button and the laser pointer separately.
     */
    public void setToolButtonsVisible(boolean annotationVisible, boolean laserPointVisible) {
        if (annotationButton != null) {
            annotationButton.setVisibility(annotationVisible ? VISIBLE : GONE);
        }
        if (laserPointCheckBox != null) {
            laserPointCheckBox.setVisibility(laserPointVisible ? VISIBLE : GONE);
        }
    }
    
    /**
     * Selects the draw tool and then passes its view id to the listener; the eraser and select
     * tool handlers below do the same.
     */
    private void onDrawClick(View view) {
        handleToolSelection(view);

        if (listener != null) {
            listener.removeItemAt(view.getId());
        }
    }
    
    private void onEraserClick(View view) {
        handleToolSelection(view);

        if (listener != null) {
            listener.removeItemAt(view.getId());
        }
    }

    /**
     * If DrawSettings already reports a shape tool, the click selects this button like any other
     * tool. Otherwise the button moves to the leading slot of the main row and the overflow row
     * opens so a shape can be picked.
     */
    private void onArrowClick(View view) {
        if (DrawSettings.getInstance().isShapeTool()) {
            handleToolSelection(view);
        }
        else {
            reorderToolView(toolGroup, view);
            showAnnotationGroups();
            if (secondaryToolGroup != null) {
                secondaryToolGroup.setVisibility(View.VISIBLE);
            }
        }
        if (listener != null) {
            listener.removeItemAt(view.getId());
        }
    }
    
    private void onSelectToolClick(View view) {
        handleToolSelection(view);
        
        if (listener != null) {
            listener.removeItemAt(view.getId());
        }
    }
    
    /**
     * Maps the checked radio to its selected-state drawable. No check (-1), the draw radio, an
     * unknown id and a missing row all give the draw drawable.
     */
    private int getSelectedToolResId() {
        if (toolGroup == null) {
            return R.drawable.annotation_draw_selected;
        }
        int checkedId = toolGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.annotation_highlight) {
            return R.drawable.annotation_highlight_selected;
        } else if (checkedId == R.id.annotation_picture) {
            return R.drawable.annotation_picture_selected;
        } else if (checkedId == R.id.annotation_arrow) {
            return R.drawable.annotation_arrow_selected;
        } else if (checkedId == R.id.annotation_selecttool) {
            return R.drawable.annotation_selecttool_selected;
        } else if (checkedId == R.id.annotation_eraser) {
            return R.drawable.annotation_eraser_selected;
        } else if (checkedId == R.id.annotation_text) {
            return R.drawable.annotation_text_selected;
        } else if (checkedId == R.id.annotation_bubble) {
            return R.drawable.annotation_text_speech_bubble_selected;
        } else if (checkedId == R.id.annotation_signature) {
            return R.drawable.annotation_signature_selected;
        } else if (checkedId == R.id.annotation_line) {
            return R.drawable.annotation_line_selected;
        } else if (checkedId == R.id.annotation_oval) {
            return R.drawable.annotation_oval_selected;
        } else if (checkedId == R.id.annotation_rectangle) {
            return R.drawable.annotation_rect_selected;
        }
        else {
            return R.drawable.annotation_draw_selected;
        }
    }

    private boolean isDrawingTool() {
        if (toolGroup == null) {
            return false;
        }
        int checkedId = toolGroup.getCheckedRadioButtonId();
        return (checkedId == R.id.annotation_draw)
                || (checkedId == R.id.annotation_highlight)
                || (checkedId == R.id.annotation_arrow)
                || (checkedId == R.id.annotation_line)
                || (checkedId == R.id.annotation_oval)
                || (checkedId == R.id.annotation_rectangle);
    }
    
    // handle tool selection from toolbar
    private void handleToolSelection(View view) {
        if (isInSecondaryGroup(view)) {
            moveToolToMain(view);
        } 
        else if (isShapeButton(view)) {
            // Portrait gives index 0, so the first main-row button leaves and arrowRadio takes
            // position 0. In landscape with five buttons the index is 4, so the last one is
            // swapped out and arrowRadio is appended in its place.
            int index = getIdxForToolToUpdate();
            View previousButton = toolGroup.getChildAt(index);
            secondaryToolGroup.removeView(arrowRadio);
            if(AndroidUtils.isLandscape(getContext())) {
                toolGroup.addView(arrowRadio);
            }
            else {
                toolGroup.addView(arrowRadio, 0);
            }
            toolGroup.removeView(previousButton);
            secondaryToolGroup.addView(previousButton, 0);
            reorderToolView(toolGroup, arrowRadio);
        }
        else {
            reorderToolView(toolGroup, view);
        }
        
        showAnnotationTools();
        
        if (listener != null) {
            listener.insertItemAt(view.getId());
        }
        
        if (secondaryToolGroup != null) {
            secondaryToolGroup.setVisibility(View.GONE);
        }
    }
    
    /**
     * The leading slot is the end in landscape and the start in portrait. A button already at
     * index 0 is left where it is in either orientation.
     */
    private void reorderToolView(RadioGroup parent, View toolButton) {
        int idx = parent.indexOfChild(toolButton);
        if (toolButton != null && idx != 0) {
            parent.removeView(toolButton);
            if(AndroidUtils.isLandscape(getContext())) {
                parent.addView(toolButton);
            }
            else {
                parent.addView(toolButton, 0);
            }
        }
    }
        
    /**
     * This is the slot whose button is pushed out when a tool joins the main row: the last child
     * in landscape, the first in portrait. For example, six children in landscape give 5.
     */
    private int getIdxForToolToUpdate() {
        int idx = 0;
        if(AndroidUtils.isLandscape(getContext())) {
            idx = toolGroup.getChildCount() - 1;
        }
        return idx;
    }
    
    /**
     * Takes the view out of the overflow row; if the overflow row still has buttons, the main
     * row's button at the update slot is unchecked and moved to overflow index 3, and the view is
     * then put in the leading slot. That addView needs at least three remaining overflow buttons,
     * because ViewGroup rejects an index past its child count.
     */
    private void moveToolToMain(View view) {
        int idx = secondaryToolGroup.indexOfChild(view);
        if (view != null && idx != -1) {
            secondaryToolGroup.removeView(view);
        }
        
        idx = getIdxForToolToUpdate();

        if (secondaryToolGroup.getChildCount() > 0) {
            // The slot is read before the new view is added, so the index still refers to the row
            // as it was.
            View viewToRemove = toolGroup.getChildAt(idx);
            toolGroup.removeView(viewToRemove);
            ((RadioButton)viewToRemove).setChecked(false);
            secondaryToolGroup.addView(viewToRemove, 3);
        }
        
        if(AndroidUtils.isLandscape(getContext())) {
            toolGroup.addView(view);
        }
        else {
            toolGroup.addView(view, 0);
        }        
    }
    
    /**
     * Does nothing if the view is already last. Example: children A, B, C with view A become B, C,
     * A.
     */
    private void moveViewToEnd(RadioGroup parent, View view) {
        int last = parent.getChildCount() - 1;
        int idx = parent.indexOfChild(view);
        if (view != null && idx != last) {
            parent.removeView(view);
            parent.addView(view);
        }
    }

    /**
     * The primary panel's visibility stands for the whole control panel; the field is used without
     * a null check.
     */
    public boolean isPanelVisible() {
        return primaryPanel.getVisibility() == VISIBLE;
    }

    /**
     * autoHide true always shows the panel and queues another hide message. false is the tap path:
     * it is ignored while annotating, switches to annotation tools when the tool rows are open,
     * and otherwise flips visibility.
     */
    protected void togglePanel(boolean autoHide) {
        if (autoHide) {
            showPanel();
        } else {
            if (!annotating) {
                boolean wasVisible = isPanelVisible();
                if (!tryEnterAnnotationMode(false)) {
                    if (wasVisible) {
                        hidePanel();
                    } else {
                        showPanel();
                    }
                }
            }
        }
    }

    /**
     * Enable or disable auto hide.
     */
    public void setAutoHideEnabled(boolean enabled) {
        if (enabled) {
            // Enabling shows the panel, which queues the hide message.
            togglePanel(true);
        } else {
            // clear any pending message
            handler.removeMessages(1);
        }
    }

    /**
     * With alwaysEnter false this succeeds only while the tool rows are showing; true forces
     * annotation tools on. Returns whether annotation tools were shown.
     */
    public boolean tryEnterAnnotationMode(boolean alwaysEnter) {
        if (!alwaysEnter && !isAnnotationGroupVisible()) {
            return false;
        }
        showAnnotationTools();
        return true;
    }

    /**
     * Each call adds another delayed hide message and does not remove the earlier ones here; when
     * the first one fires, onAutoHideTimeout removes the rest. With thumbnails open, no message is
     * queued.
     */
    protected void showPanel() {
        if (mainToolbar != null && !thumbnailsShown) {
            mainToolbar.setVisibility(isMainToolbarAllowed() ? VISIBLE : GONE);
        }
        if (primaryPanel != null) {
            primaryPanel.setVisibility(VISIBLE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(VISIBLE);
        }
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(VISIBLE);
        }
        if (thumbnailsPanel != null && thumbnailsShown) {
            thumbnailsPanel.setVisibility(VISIBLE);
        }
        if (callback != null && suspended) {
            callback.onPanelVisibilityChanged(false);
        }
        if (canAutoHide() && !thumbnailsShown) {
            handler.sendEmptyMessageDelayed(1, 5000);
        }
    }

    /**
     * Cancels auto-hide first, because a pending timeout would go through togglePanel(false) and
     * show the hidden panel again.
     */
    protected void hidePanel() {
        handler.removeMessages(1);
        if (mainToolbar != null) {
            mainToolbar.setVisibility(GONE);
        }
        if (thumbnailsPanel != null && thumbnailsShown) {
            thumbnailsPanel.setVisibility(GONE);
        }
        if (primaryPanel != null) {
            primaryPanel.setVisibility(GONE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(GONE);
        }
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(GONE);
        }
        if (callback != null && suspended) {
            callback.onPanelVisibilityChanged(true);
        }
    }
    
    /**
     * Does not cancel the timer, so a pending timeout can still hide everything, the strip
     * included.
     */
    protected void openThumbnails() {
        thumbnailsShown = true;
        
        if (mainToolbar != null) {
            mainToolbar.setVisibility(GONE);
        }
        if (thumbnailsPanel != null) {
            thumbnailsPanel.setVisibility(VISIBLE);
        }
    }
    
    /**
     * Restores the main toolbar only as far as isMainToolbarAllowed permits.
     */
    protected void closeThumbnails() {
        thumbnailsShown = false;

        if (mainToolbar != null) {
            mainToolbar.setVisibility(isMainToolbarAllowed() ? VISIBLE : GONE);
        }
        if (thumbnailsPanel != null) {
            thumbnailsPanel.setVisibility(GONE);
        }
    }

    /**
     * setChanged has to come before notifyObservers, or java.util.Observable sends nothing. The
     * value passed on is the stroke size from the size setters.
     */
    private class ColorObservable extends Observable {
        public void notifyColorChanged(int color) {  
            super.setChanged();
            super.notifyObservers(color);
        }
    }

    /**
     * Called by UndoManager. It uses undoButton and redoButton without null checks.
     */
    @Override
    public void onUndoStateChanged(boolean undoEnabled, boolean redoEnabled) {
        undoButton.setEnabled(undoEnabled);
        redoButton.setEnabled(redoEnabled);
    }
    
    /**
     * Always allowed outside a meeting or for the presenter; otherwise LiveMeetUtil decides.
     */
    private boolean isMainToolbarAllowed() {
        if (!MeetManager.isMeetInProgress())
            return true;

        if (MeetManager.getMeetSession().isPresenter())
            return true;

        return LiveMeetUtil.canAnnotateParticipants();
    }
}
