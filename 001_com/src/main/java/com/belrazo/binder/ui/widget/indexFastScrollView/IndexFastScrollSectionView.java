/*
 * A vertical letter index drawn as a rounded bar down the right edge, driving a ListView whose
 * adapter implements SectionIndexer. setAdapter supplies the section labels. It must run before
 * the first measure, because onMeasure sizes the view from the first label. onSizeChanged builds
 * indexBarRect, which draw, contains and getSectionForY all read. A touch down inside the bar
 * picks the section under the finger and scrolls the list to it. It also draws a large preview of
 * that letter in the centre of the view until touch up. While the preview shows, a Handler
 * invalidates the list 300 ms later.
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

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.OrgBranding;

public class IndexFastScrollSectionView extends View {
    private int viewWidth, viewHeight;
    private float measuredWidth;
    /**
     * -1 means nothing is selected. draw shows the preview only for values of 0 or more, and
     * ACTION_UP resets the field to -1.
     */
    private int selectedSection = -1;
    /**
     * Set only by a touch down inside the bar, so an ACTION_UP that began elsewhere leaves the
     * selection and drawing alone.
     */
    private boolean dragging = false;
    private ListView listView = null;
    private SectionIndexer indexer = null;
    private String[] sections = null;
    /**
     * Null until the first onSizeChanged, and the later methods dereference it.
     */
    private RectF indexBarRect;
    /**
     * Draws the index letters in the organisation branding colour. Its text size is fixed when
     * loadAttributes runs.
     */
    private Paint paint;
    //set by setIndexTextSize
    private int indexTextSize = 12;
    /**
     * Turns sp sizes into pixels. For example, indexTextSize 12 at scaledDensity 2 gives 24 px
     * text.
     */
    private float scaledDensity;
    
    private float density;
    private float defaultBarWidth = 20;
    //set by setIndexbarMargin
    private float indexbarMargin;
    /**
     * In dp. loadAttributes multiplies it by density, so 5 at density 3 gives a 15 px margin.
     */
    private float defaultMargin = 5;

    //set by setPreviewPadding
    private float previewPaddingPx;
    /**
     * In dp. previewPaddingPx holds the pixel value that draw uses.
     */
    private int previewPadding = 5;

    //set by setIndexLetterVisiable
    private boolean letterVisible = true;

    //set by setIndexBarCornerRadius
    private int cornerRadius = 5;

    //set by setIndexBarTransparentValue
    private float transparentValue = 0.6f;
    /**
     * Only the RGB of this default matters, because draw replaces the alpha with transparentValue.
     * The default therefore gives black at alpha 153.
     */
    private ColorStateList indexBarColor = ColorStateList.valueOf(0x00000000);
    private ColorStateList indexBarTextColor = ColorStateList.valueOf(0x00FFFFFF);

    public IndexFastScrollSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    public IndexFastScrollSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    /**
     * paint, density and the pixel margins are set only in loadAttributes, which this constructor
     * calls without attributes.
     */
    public IndexFastScrollSectionView(Context context) {
        super(context);
        loadAttributes(context, null);
    }

    public void setListview(ListView lv) {
        this.listView = lv;
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // Both densities are read before the attributes, so the density-scaled defaults exist even
        // when attrs is null.
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        indexbarMargin = defaultMargin * density;
        previewPaddingPx = previewPadding * density;

        // attrs is null from the single-argument constructor, so only the dp-scaled defaults
        // apply.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IndexFastScrollView, 0, 0);
            if (typedArray != null) {
                // The XML margin and preview padding are used as given, in pixels, while their
                // defaults are multiplied by density. For example, a margin of 5 stays 5 px, but
                // the default becomes 15 px at density 3.
                try {
                    //set Index Text Size
                    indexTextSize = typedArray.getInt(
                            R.styleable.IndexFastScrollView_setIndexTextSize, indexTextSize);
                    //set Index Bar Margin
                    indexbarMargin = typedArray.getFloat(
                            R.styleable.IndexFastScrollView_setIndexbarMargin, indexbarMargin);
                    //set preview padding
                    previewPaddingPx = typedArray.getInt(
                            R.styleable.IndexFastScrollView_setPreviewPadding, previewPadding);
                    //set Index Bar Corner Radius
                    cornerRadius = typedArray.getInt(
                            R.styleable.IndexFastScrollView_setIndexBarCornerRadius, cornerRadius);
                    //set Index Bar Transparent Value
                    transparentValue = typedArray.getFloat(
                            R.styleable.IndexFastScrollView_setIndexBarTransparentValue, transparentValue);
                    //set Index letter visiable
                    letterVisible = typedArray.getBoolean(
                            R.styleable.IndexFastScrollView_setIndexLetterVisiable, true);
                    //set Index Bar Color

                    if (typedArray.getString(
                            R.styleable.IndexFastScrollView_setIndexBarColor) != null) {
                        // The colour is replaced only when the attribute is present, otherwise the
                        // field default stays.
                        indexBarColor = typedArray.getColorStateList(
                                R.styleable.IndexFastScrollView_setIndexBarColor);
                    }
                    //set Index Bar text Color

                    if (typedArray.getString(
                            R.styleable.IndexFastScrollView_setIndexBarTextColor) != null) {
                        indexBarTextColor = typedArray.getColorStateList(
                                R.styleable.IndexFastScrollView_setIndexBarTextColor);
                    }
                } finally {
                    // The finally block returns the TypedArray even if reading one attribute
                    // throws.
                    typedArray.recycle();
                }

            }
        }
        // Built after the attributes so the text size uses any XML indexTextSize.
        paint = new Paint();
        paint.setColor(OrgBranding.getInstance().getBrandingColor());
        paint.setAntiAlias(true);
        paint.setTextSize(indexTextSize * scaledDensity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthModel = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightModel = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        Rect rect = new Rect();
        // Requires sections to be non-null and non-empty. The bounds of the first label become the
        // wrap-content size.
        paint.getTextBounds(sections[0], 0, sections[0].length(), rect);

        // EXACTLY uses the parent's size. AT_MOST and UNSPECIFIED both use the label plus padding.
        if (widthModel == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            float textW = rect.width();
            width = (int) (getPaddingLeft() + textW + getPaddingRight());
        }

        if (heightModel == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            float textH = rect.height();
            height = (int) (getPaddingTop() + textH + getPaddingBottom());
        }
        // This width, less the margins, is the index bar width in onSizeChanged, within which
        // letters are centred in draw.
        measuredWidth = width;
        setMeasuredDimension(width, height);
    }

    @Override
    public void draw(Canvas canvas) {
        //draw index bar rect on the right
        Paint localPaint = new Paint();
        localPaint.setColor(indexBarColor.getDefaultColor());
        // transparentValue 0.6 gives alpha 153 (255 × 0.6, truncated).
        localPaint.setAlpha((int) (255 * transparentValue));
        localPaint.setAntiAlias(true);
        // The corner radius is in dp, so 5 at density 2 rounds the corners by 10 px.
        canvas.drawRoundRect(indexBarRect, cornerRadius * density, cornerRadius * density, localPaint);

        //draw letters
        if (sections != null && sections.length > 0) {
            //Preview is shown when a section is selected.
            if (letterVisible && selectedSection >= 0) {
                // The preview is a translucent black square with a soft shadow, centred on the
                // whole view rather than on the bar.
                Paint previewPaint = new Paint();
                previewPaint.setColor(Color.BLACK);
                previewPaint.setAlpha(96);
                previewPaint.setAntiAlias(true);
                previewPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

                Paint previewTextPaint = new Paint();
                previewTextPaint.setColor(Color.WHITE);
                previewTextPaint.setAntiAlias(true);
                // The preview letter is 50 sp, well above the bar letters.
                previewTextPaint.setTextSize(50 * scaledDensity);

                float previewTextWidth = previewTextPaint.measureText(sections[selectedSection]);
                // The square's side is the text line height plus padding on both sides. For
                // example, ascent -46, descent 12 and padding 10 give 78 px.
                float previewSize = 2 * previewPaddingPx + previewTextPaint.descent() - previewTextPaint.ascent();
                RectF previewRect = new RectF((viewWidth - previewSize) / 2f, (viewHeight - previewSize) / 2f, (viewWidth - previewSize) / 2f + previewSize, (viewHeight - previewSize) / 2f + previewSize);
                canvas.drawRoundRect(previewRect, 5 * density, 5 * density, previewPaint);
                // The baseline sits at top + padding - ascent, so the ascent lies just below the
                // top padding.
                canvas.drawText(sections[selectedSection], previewRect.left + (previewSize - previewTextWidth) / 2.0f - 1, previewRect.top + previewPaddingPx - previewTextPaint.ascent() + 1, previewTextPaint);

                // The list is invalidated 300 ms after each frame that draws the preview.
                scheduleInvalidate(300);
            }

            // Each section gets an equal slot of the bar height minus both margins. For example,
            // height 480, margin 5 and 26 sections give slots of about 18.08 px.
            float sectionH = (indexBarRect.height() - 2 * indexbarMargin) / sections.length;
            // This offset centres one line of text vertically within its slot. Adding -ascent then
            // places the baseline.
            float paddingTopH = (sectionH - (paint.descent() - paint.ascent())) / 2;

            for (int i = 0; i < sections.length; i++) {
                // Each letter is centred horizontally on its own measured width.
                float paddingLeft = (indexBarRect.width() - paint.measureText(sections[i])) / 2;
                canvas.drawText(sections[i], indexBarRect.left + paddingLeft, indexBarRect.top + indexbarMargin + sectionH * i + paddingTopH - paint.ascent(), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down and up are handled. A move falls through to return false, so the section
        // picked on touch down stays fixed while the finger slides.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (contains(event.getX(), event.getY())) {
                    dragging = true;
                    selectedSection = getSectionForY(event.getY());
                    if (listView != null) {
                        // indexer is set only by setAdapter. It maps the section index to the
                        // adapter position that the list scrolls to.
                        listView.setSelection(indexer.getPositionForSection(selectedSection));
                    }
                    // Returning true claims the gesture, which makes sure the matching ACTION_UP
                    // reaches this view.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    selectedSection = -1;
                    // Redrawing with selectedSection at -1 removes the preview.
                    invalidate();
                }
                break;
        }
        return false;
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.viewWidth = w;
        this.viewHeight = h;
        // The bar fills the rightmost measuredWidth and is inset by indexbarMargin on every
        // side. For example, w=100, margin 5 and width 30 give left 75 and right 95.
        indexBarRect = new RectF(w - measuredWidth + indexbarMargin, indexbarMargin, w - indexbarMargin, h - indexbarMargin);
    }

    public void setAdapter(ListAdapter listAdapter) {
        // Adapters that do not implement SectionIndexer leave any earlier indexer and sections in
        // place.
        if (listAdapter instanceof SectionIndexer) {
            indexer = (SectionIndexer) listAdapter;
            // The cast requires getSections to return an actual String array; other Object arrays
            // throw ClassCastException.
            sections = (String[]) indexer.getSections();
        }
    }

    //检测是否在区域内
    public boolean contains(float x, float y) {
        // The right edge is not checked, so a touch to the right of the bar's left edge counts as
        // inside.
        return x >= indexBarRect.left && y >= indexBarRect.top && y <= indexBarRect.top + indexBarRect.height();
    }

    private int getSectionForY(float y) {
        // With no sections, 0 is returned.
        if (sections == null || sections.length == 0) return 0;

        // Touches in the top margin map to the first section, and those in the bottom margin map
        // to the last. For example, a bar at top 5 and height 480 with margin 5 and 26 sections
        // maps y = 100 to (100 - 5 - 5) / 18.08 = 4.98, truncated to section 4.
        if (y < indexBarRect.top + indexbarMargin) {
            return 0;
        } else if (y >= indexBarRect.top + indexBarRect.height() - indexbarMargin) {
            return sections.length - 1;
        } else {
            return (int) ((y - indexBarRect.top - indexbarMargin) / ((indexBarRect.height() - 2 * indexbarMargin) / sections.length));
        }
    }

    private void scheduleInvalidate(long delayMills) {
        handler.removeMessages(0);
        // Message 1 is posted at the current uptime plus the delay, and handleMessage acts only on
        // what == 1.
        handler.sendEmptyMessageAtTime(1, SystemClock.uptimeMillis() + delayMills);
    }

    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1 && listView != null) {
                listView.invalidate();
            }
        }
    };

    //Set Index Bar Text Size
    public void setIndexTextSize(int textSize) {
        // Only the field changes. paint got its text size in loadAttributes, so the letters drawn
        // do not change size.
        indexTextSize = textSize;
    }

    //Set Index Bar Margin
    public void setIndexbarMargin(float margin) {
        // draw and getSectionForY use the new margin at once, but indexBarRect keeps the old inset
        // until the next onSizeChanged.
        indexbarMargin = margin;
    }

    //Set Index Bar preview padding
    public void setPreviewPadding(int padding) {
        // This dp value is not turned into previewPaddingPx, which is what draw reads.
        previewPadding = padding;
    }

    //Set Index Bar Corner Radius
    public void setIndexBarCornerRadius(int corner) {
        cornerRadius = corner;
    }

    //Set Index Bar Transparent Value
    public void setIndexBarTransparentValue(float transparentV) {
        // Expected between 0 and 1, because draw multiplies it by 255 to get the bar alpha.
        transparentValue = transparentV;
    }

    //Set Index Bar Color

    public void setIndexBarColor(ColorStateList barColor) {
        // draw uses only the default colour of the list, with its alpha replaced by
        // transparentValue.
        indexBarColor = barColor;
    }

    //Set Index Bar Text Color

    public void setIndexBarTextColor(ColorStateList textColor) {
        indexBarTextColor = textColor;
    }

    //Set letter visiable
    public void setIndexLetterVisiable(boolean visiable) {
        // false hides the large preview. Touches still select and scroll.
        letterVisible = visiable;
    }
}
