package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.R;

/**
 * The page detail action panel of layout older_page_detail_action_panel: the PageDetailView
 * toolbar, with drawing mode switched on and off by the page detail fragment.
 */
public class PageDetailActionPanel extends PageDetailView {

    public PageDetailActionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageDetailActionPanel(Context context) {
        super(context);
    }

    /**
     * Drawing mode shows the color palette for the drawing tools; leaving it shows the secondary
     * panel again.
     */
    public void setDrawingMode(boolean enable) {
        setAnnotationMode(enable);
    }

    /**
     * Shows the count on the comments badge (tv_comments_count): hidden at 0, "..." above 99.
     */
    public void setCommentsCount(int count) {
        TextView commentsCountText = (TextView) findViewById(R.id.tv_comments_count);
        if (commentsCountText != null) {
            if (count == 0) {
                commentsCountText.setText("");
                commentsCountText.setVisibility(View.GONE);
            } else {
                commentsCountText.setVisibility(View.VISIBLE);
                if (count > 99)
                    commentsCountText.setText("...");
                else
                    commentsCountText.setText(String.valueOf(count));
            }
        }
    }
}
