/*
 * Draws a vertical bar of section labels along the right edge of the view, and a tap on the bar
 * jumps an attached ListView to the tapped section. The labels and the section-to-position mapping
 * come from an adapter given to setAdapter that also implements SectionIndexer, and setListview
 * supplies the list to scroll. onMeasure takes the bar width from the first label, and
 * onSizeChanged builds indexBarRect from that width and the margin. Drawing and touch handling
 * both split the bar's inner height evenly among the sections. While a touch is held, an enlarged
 * copy of the selected label is drawn in the middle of the view, and a delayed handler message
 * redraws the list.
 */
package com.belrazo.binder.ui.widget.indexFastScrollView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.common.framework.R;

public class IndexFastScrollSectionView extends View {
    /**
     * Labels from the adapter's SectionIndexer; stays null until setAdapter gets an indexer, and
     * onMeasure reads element 0 of it.
     */
    private String[]            sections = null;
    /**
     * Bar bounds in view pixels, created only in onSizeChanged; draw and contains read it, so
     * neither may run before the first size change.
     */
    private RectF               indexBarRect;
    private int                 indexTextSize = 12;
    private float               indexbarMargin;
    private float               previewPadding;
    private int                 defaultPreviewPadding = 5;
    private boolean             letterVisible = true;
    private int                 indexBarCornerRadius = 5;
    private float               indexBarTransparency = 0.6f;
    private float               defaultIndexbarMargin = 5;
    private ColorStateList      indexBarColor = ColorStateList.valueOf(0x000000);

    /**
     * Index of the touched section, or -1 while no touch is active; the preview is drawn only when
     * it is 0 or more.
     */
    private int                 selectedIndex = -1;
    private ListView            listView = null;
    private boolean             touchActive = false;
    private SectionIndexer      sectionIndexer = null;
    private Paint               paint;
    private float 				density;
    private float 				scaledDensity;
    /**
     * Width chosen in onMeasure, reused as the bar width in onSizeChanged and as the box each
     * label is centred in.
     */
    private float 				measuredWidth;
    private int 				viewWidth;
    private int 				viewHeight;

    // Message 1 redraws the attached list view.
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Any other message code is ignored, and nothing happens if no list has been attached.
            super.handleMessage(msg);
            if (msg.what == 1 && listView != null)
                listView.invalidate();
        }
    };

    public IndexFastScrollSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public IndexFastScrollSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public IndexFastScrollSectionView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        // density turns dp values into pixels and scaledDensity turns sp text sizes into pixels,
        // so with density 2.0 the default margin of 5 becomes 10 px.
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        indexbarMargin = defaultIndexbarMargin * density;
        previewPadding = defaultPreviewPadding * density;

        // Attribute values replace the pixel defaults above; the try/finally recycles the
        // TypedArray even if a lookup throws.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IndexFastScrollView, 0, 0);

            if (typedArray != null) {
                try {
                    indexTextSize = typedArray.getInt(R.styleable.IndexFastScrollView_setIndexTextSize, indexTextSize);
                    indexbarMargin = typedArray.getFloat(R.styleable.IndexFastScrollView_setIndexbarMargin, indexbarMargin);
                    previewPadding = typedArray.getInt(R.styleable.IndexFastScrollView_setPreviewPadding, defaultPreviewPadding);
                    indexBarCornerRadius = typedArray.getInt(R.styleable.IndexFastScrollView_setIndexBarCornerRadius, indexBarCornerRadius);
                    indexBarTransparency = typedArray.getFloat(R.styleable.IndexFastScrollView_setIndexBarTransparentValue, indexBarTransparency);
                    letterVisible = typedArray.getBoolean(R.styleable.IndexFastScrollView_setIndexLetterVisiable, true);
                    if (typedArray.getString(R.styleable.IndexFastScrollView_setIndexBarColor) != null) {
                        indexBarColor = typedArray.getColorStateList(R.styleable.IndexFastScrollView_setIndexBarColor);
                    }
                    if (typedArray.getString(R.styleable.IndexFastScrollView_setIndexBarTextColor) != null)
                        typedArray.getColorStateList(R.styleable.IndexFastScrollView_setIndexBarTextColor);
                } finally {
                    typedArray.recycle();
                }
            }
        }

        paint = new Paint();
        // Label colour comes from the branding singleton, and the text size is indexTextSize in sp
        // scaled to pixels.
        paint.setColor(OrgBranding.getInstance().getBrandingColor());
        paint.setAntiAlias(true);
        paint.setTextSize(indexTextSize * scaledDensity);
    }

    /**
     * Maps a y coordinate to a section: above the inner top gives 0, at or below the inner bottom
     * gives the last index, and otherwise the offset is divided by one slot height and truncated.
     * Example: top 10, margin 10 and height 280 leave 260 px for 26 sections, so each slot is 10
     * px, and y = 55 gives (55 − 20) / 10 = 3.5, which becomes section 3.
     */
    private int getSectionIndex(float y) {
        if (sections == null || sections.length == 0)
            return 0;

        if (y < indexBarRect.top + indexbarMargin)
            return 0;
        else if (y >= indexBarRect.top + indexBarRect.height() - indexbarMargin)
            return (sections.length - 1);
        else
            return (int) ((y - indexBarRect.top - indexbarMargin) / ((indexBarRect.height() - 2 * indexbarMargin) / sections.length));
    }

    /**
     * Schedules message 1, so the handler redraws the attached list after delay milliseconds.
     */
    private void invalidateDelayed(long delay) {
        handler.removeMessages(0);
        handler.sendEmptyMessageAtTime(1, SystemClock.uptimeMillis() + delay);
    }

    public void setListview(ListView view) {
        listView = view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = MeasureSpec.getMode(widthMeasureSpec);
        int measureWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getMode(heightMeasureSpec);
        int measureHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int defaultWidth = 0;
        int defaultHeight = 0;

        Rect bounds = new Rect();
        // Only the first label is measured, so a wider later label can spill past the bar;
        // sections must be set before the first measure.
        paint.getTextBounds(sections[0], 0, sections[0].length(), bounds);
        if (measureWidth == MeasureSpec.EXACTLY)
            defaultWidth = measureWidthSize;
        else {
            // Without an exact size, the width is the first label's width plus horizontal padding
            // and the height is its height plus vertical padding.
            defaultWidth = (int) (bounds.width() + getPaddingLeft() + getPaddingRight());
        }

        if (measureHeight == MeasureSpec.EXACTLY)
            defaultHeight = measureHeightSize;
        else {
            defaultHeight = (int) (bounds.height() + getPaddingTop() + getPaddingBottom());
        }

        measuredWidth = defaultWidth;

        setMeasuredDimension(defaultWidth, defaultHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Paint barPaint = new Paint();
        barPaint.setColor(indexBarColor.getDefaultColor());
        // indexBarTransparency is scaled to an alpha value from 0 to 255, so the default 0.6 gives
        // 153.
        barPaint.setAlpha((int) (255 * indexBarTransparency));
        barPaint.setAntiAlias(true);
        canvas.drawRoundRect(indexBarRect, indexBarCornerRadius * density, indexBarCornerRadius * density, barPaint);

        if (sections != null && sections.length > 0) {
            // preview is visible
            if (letterVisible && selectedIndex >= 0) {
                // Preview background
                Paint previewPaint = new Paint();
                previewPaint.setColor(Color.BLACK);
                previewPaint.setAlpha(96);
                previewPaint.setAntiAlias(true);
                previewPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

                Paint previewTextPaint = new Paint();
                previewTextPaint.setColor(Color.WHITE);
                previewTextPaint.setAntiAlias(true);
                previewTextPaint.setTextSize(50 * scaledDensity);

                float previewTextWidth = previewTextPaint.measureText((sections[selectedIndex]));
                // The preview is a square whose side is one text line (descent − ascent) plus
                // padding on both sides, centred in the whole view rather than in the bar.
                float previewSize = 2 * previewPadding + previewTextPaint.descent() - previewTextPaint.ascent();
                RectF previewRect = new RectF((viewWidth - previewSize) / 2
                        , (viewHeight - previewSize) / 2
                        , (viewWidth - previewSize) / 2 + previewSize
                        , (viewHeight - previewSize) / 2 + previewSize);

                canvas.drawRoundRect(previewRect, 5 * density, 5 * density, previewPaint);
                // The label is centred across the square, and its baseline sits one padding plus
                // the ascent below the square's top.
                canvas.drawText(sections[selectedIndex], previewRect.left + (previewSize - previewTextWidth) / 2 - 1, previewRect.top + previewPadding - previewTextPaint.ascent() + 1, previewTextPaint);
                // Runs on every frame that shows the preview, so the list keeps getting redraws
                // queued while a touch is held.
                invalidateDelayed(300);
            }

            // Uses the same slot height as getSectionIndex, so a drawn label lines up with the
            // area that selects it.
            float sectionHeight = (indexBarRect.height() - 2 * indexbarMargin) / sections.length;
            // Centres each text line vertically in its slot; subtracting ascent, which is
            // negative, turns the line top into a baseline.
            float paddingTop = (sectionHeight - (paint.descent() - paint.ascent())) / 2;
            for (int i = 0; i < sections.length; i++) {
                float paddingLeft = (measuredWidth - paint.measureText(sections[i])) / 2;
                canvas.drawText(sections[i], indexBarRect.left + paddingLeft
                        , indexBarRect.top + indexbarMargin + (sectionHeight * i) + paddingTop - paint.ascent(), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // A down event inside the bar selects a section and returns true, which keeps the
            // gesture here; move events are not handled, so the selection changes only on down.
            case MotionEvent.ACTION_DOWN:
                if (contains(ev.getX(), ev.getY())) {
                    touchActive = true;
                    selectedIndex = getSectionIndex(ev.getY());
                    if (listView != null) {
                        // sectionIndexer must be set whenever a list is attached, or this call
                        // fails; it turns the section index into an adapter position.
                        listView.setSelection(sectionIndexer.getPositionForSection(selectedIndex));
                    }
                    invalidate();
                    return true;
                } else
                    return false;
            // Release clears the selection and redraws, which removes the preview; this event
            // still returns false.
            case MotionEvent.ACTION_UP:
                if (touchActive) {
                    touchActive = false;
                    selectedIndex = -1;
                    invalidate();
                }
        }
        return false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.viewWidth = w;
        this.viewHeight = h;
        // The bar is measuredWidth wide, right-aligned, and inset by indexbarMargin on every side.
        // Example: w = 100, margin 10 and width 30 give left 60, right 90, top 10 and bottom h −
        // 10.
        indexBarRect = new RectF(w - indexbarMargin - measuredWidth, indexbarMargin, w - indexbarMargin, h - indexbarMargin);
    }

    public void setAdapter(ListAdapter adapter) {
        // Adapters that do not implement SectionIndexer are ignored. The sections must really be a
        // String[], or the cast throws.
        if (adapter instanceof SectionIndexer) {
            this.sectionIndexer = (SectionIndexer) adapter;
            this.sections = (String[]) this.sectionIndexer.getSections();
        }
    }

    /**
     * Only the bar's left edge and its vertical span are checked, so any x at or right of the left
     * edge counts.
     */
    public boolean contains(float x, float y) {

        return (x >= indexBarRect.left && y >= indexBarRect.top && y <= indexBarRect.top
                + indexBarRect.height());
    }
    public void setIndexTextSize(int indexTextSize) {
        this.indexTextSize = indexTextSize;
    }

    public void setIndexbarMargin(float indexbarMargin) {
        this.indexbarMargin = indexbarMargin;
    }

    public void setPreviewPadding(int previewPadding) {
        this.defaultPreviewPadding = previewPadding;
    }

    public void setIndexBarCornerRadius(int indexBarCornerRadius) {
        this.indexBarCornerRadius = indexBarCornerRadius;
    }

    /**
     * Expects a value from 0 to 1, since draw multiplies it by 255 to get the bar alpha.
     */
    public void setIndexBarTransparentValue(float indexBarTransparentValue) {
        this.indexBarTransparency = indexBarTransparentValue;
    }

    public void setIndexBarColor(ColorStateList indexBarColor) {
        this.indexBarColor = indexBarColor;
    }

    public void setIndexBarTextColor(ColorStateList indexBarTextColor) {
    }

    public void setIndexLetterVisiable(boolean indexLetterVisiable) {
        this.letterVisible = indexLetterVisiable;
    }
}
