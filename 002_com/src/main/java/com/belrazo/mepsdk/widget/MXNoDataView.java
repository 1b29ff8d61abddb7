/*
 * Empty-state view that stacks a bold title above an info line, both centered horizontally in a
 * vertical layout. Construction reads text, pixel sizes and colors from the MXNoDataView styleable
 * attributes. Sizes fall back to 15dp and colors to the list-empty colors. It then builds the two
 * text views in code and adds title before info, which fixes their order on screen. The setters
 * afterwards only replace the displayed text.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.annotation.util.GraphicsUtil;
import com.belrazo.common.framework.R;

public class MXNoDataView extends LinearLayout {

    private TextView titleView;
    private TextView infoView;
    /**
     * title and info hold only the attribute values read at construction; setTitle and setInfo
     * update the views but leave these fields unchanged.
     */
    private String title;
    private String info;

    public MXNoDataView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MXNoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MXNoDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // With null attrs, as from the one-argument constructor, each lookup below falls back to
        // its default unless the theme style supplies a value.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.MXNoDataView, defStyleAttr, 0);

        title = attributes.getString(R.styleable.MXNoDataView_mx_title);
        info = attributes.getString(R.styleable.MXNoDataView_mx_infomation);
        // getDimensionPixelSize returns whole pixels, widened to float for setTextSize; the
        // default converts 15dp to pixels for the current screen density.
        float titleSize = attributes.getDimensionPixelSize(R.styleable.MXNoDataView_mx_title_size, GraphicsUtil.dip2px(context, 15));
        float infoSize = attributes.getDimensionPixelSize(R.styleable.MXNoDataView_mx_info_size, GraphicsUtil.dip2px(context, 15));
        int titleColor = attributes.getColor(R.styleable.MXNoDataView_mx_title_color, context.getResources().getColor(R.color.clr_list_empty_title));
        int infoColor = attributes.getColor(R.styleable.MXNoDataView_mx_info_color, context.getResources().getColor(R.color.clr_list_empty_info));
        // Recycled right after the last read, so no attribute may be read from it past this point.
        attributes.recycle();

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(lp);
        titleView.setTextColor(titleColor);
        // Uses the pixel unit because titleSize is already in pixels; the default sp unit would
        // scale it a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        // Keeps the current typeface family and only adds bold.
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setText(title);
        addView(titleView);

        infoView = new TextView(context);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // A 4dp top margin separates the info line from the title above it.
        lp.topMargin = GraphicsUtil.dip2px(context, 4);
        infoView.setLayoutParams(lp);
        infoView.setTextColor(infoColor);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
        infoView.setGravity(Gravity.CENTER);
        infoView.setText(info);
        addView(infoView);
    }

    public void setTitle(String title) {
        // The null check guards calls made before init has created the view; after construction it
        // always exists.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setInfo(String info) {
        if (infoView != null) {
            infoView.setText(info);
        }
    }
}
