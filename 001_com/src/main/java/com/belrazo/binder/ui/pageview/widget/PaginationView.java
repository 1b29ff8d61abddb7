/*
 * Inflates a pagination layout into this LinearLayout and exposes two updates: setting the page
 * label text, and showing or hiding the group icon and its separator together. Every constructor
 * calls initViews after the superclass constructor, so the child views are looked up before any
 * setter can run.
 */
package com.belrazo.binder.ui.pageview.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;

public class PaginationView extends LinearLayout {
    private ImageView pagesIcon;

    private TextView pageText;

    private View separator;

    public PaginationView(Context context) {
        super(context);
        initViews();
    }

    public PaginationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PaginationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    @TargetApi(21)
    public PaginationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Inflating with attachToRoot true adds the layout's children to this view and returns this
     * view, so the lookups search those new children; an id the layout lacks leaves its field
     * null, which the setters check before use.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.page_detail_pagination, this, true);

        pageText = (TextView) view.findViewById(R.id.tv_page_text);
        pagesIcon = (ImageView) view.findViewById(R.id.iv_pages);
        separator = view.findViewById(R.id.separator);
    }

    public void setText(String text) {
        if (pageText != null) {
            pageText.setText(text);
        }
    }

    /**
     * The icon and separator always share one visibility; GONE rather than INVISIBLE means that
     * when the group indicator is off, neither keeps its space in the row.
     */
    public void showGroupIndicator(boolean showGroup) {
        if (pagesIcon != null) {
            pagesIcon.setVisibility(showGroup ? View.VISIBLE : View.GONE);
        }
        if (separator != null) {
            separator.setVisibility(showGroup ? View.VISIBLE : View.GONE);
        }
    }
}
