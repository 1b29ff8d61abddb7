/*
 * LinearLayout that inflates a pagination layout into itself and offers two setters: one for the
 * page text, one that shows or removes a group icon together with its separator. Every constructor
 * ends in initViews, so the child views are found once, right after the superclass is set up.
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

import com.belrazo.common.framework.R;

public class PaginationView extends LinearLayout {

    private TextView pageText;
    private ImageView pagesIcon;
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
     * Inflating with this view as root and attachToRoot true adds the layout's children straight
     * into this view and returns it, so the lookups below search inside this view.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.page_detail_pagination, this, true);
        pageText = view.findViewById(R.id.tv_page_text);
        pagesIcon = view.findViewById(R.id.iv_pages);
        separator = view.findViewById(R.id.separator);

    }

    /**
     * An id missing from the layout leaves its field null, which is why each setter checks before
     * use.
     */
    public void setText(String text) {
        if (pageText != null) {
            pageText.setText(text);
        }
    }

    /**
     * GONE, unlike INVISIBLE, frees the space of the icon and separator, so the text moves over
     * when they are hidden.
     */
    public void showGroupIndicator(boolean show) {
        if (pagesIcon != null) {
            pagesIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (separator != null) {
            separator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
