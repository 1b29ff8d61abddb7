/*
 * Renders the end-of-list footer row for the highlights lists. The constructor's list type picks
 * the icon and the "no more" message. For the tracking list, the choice also depends on the
 * adapter's filter type, which is read at bind time, so a filter change appears on the next bind.
 * Binding ignores the position and clicks do nothing.
 */
package com.belrazo.binder.ui.highlights;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.trackinglist.TrackingListAdapter;
import com.belrazo.binder.ui.widget.BaseViewHolder;

public class HighlightsListFooterViewHolder extends BaseViewHolder {

    private TrackingListAdapter trackingListAdapter;

    private ImageView iconView;
    private TextView infoView;

    /**
     * List-type codes passed to the constructor; any other value leaves the footer views unchanged
     * on bind.
     */
    public static final int TAB_TRACKING_LIST = 0;
    public static final int TAB_MENTION_ME = 1;
    public static final int TAB_TODOS = 2;

    private int listType = 0;

    public HighlightsListFooterViewHolder(View v, TrackingListAdapter adapter, int type) {
        super(v);

        listType = type;

        trackingListAdapter = adapter;

        iconView = (ImageView)v.findViewById(R.id.iv_icon);

        infoView = (TextView)v.findViewById(R.id.tv_info);
    }

    @Override
    public void onBindViewHolder(int position) {
        if (listType == TAB_TRACKING_LIST) {
            // This branch needs the adapter for its filter type; with a null adapter nothing is
            // set, so the footer keeps whatever its layout shows.
            if(trackingListAdapter != null) {
                // Filter type 0 shows the highlights message; any other value gets the bookmarks
                // icon and text.
                if (trackingListAdapter.mFilterType == 0) {
                    if (iconView != null) {
                        iconView.setImageResource(R.drawable.tab_flow);
                    }
                    if (infoView != null) {
                        infoView.setText(R.string.No_more_highlights);
                    }
                } else {
                    if (iconView != null) {
                        iconView.setImageResource(R.drawable.ic_bookmark);
                    }
                    if (infoView != null) {
                        infoView.setText(R.string.No_more_bookmarks);
                    }
                }
            }
        } else if (listType == TAB_MENTION_ME) {
            if (iconView != null) {
                iconView.setImageResource(R.drawable.ic_mentions);
            }
            if (infoView != null) {
                infoView.setText(R.string.No_more_mentions);
            }
        } else if (listType == TAB_TODOS) {
            if (iconView != null) {
                iconView.setImageResource(R.drawable.ic_flow_todo_completed);
            }
            if (infoView != null) {
                infoView.setText(R.string.No_more_to_dos);
            }
        }
    }

    @Override
    public void onItemClick(View v, int position) {

    }
}
