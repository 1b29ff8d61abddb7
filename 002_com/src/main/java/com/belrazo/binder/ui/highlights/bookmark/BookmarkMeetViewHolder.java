/*
 * Fills the meet detail area of a bookmark row with the meet's name and a one-line time summary
 * picked by the feed's type code. For type 802 the line is only the start time taken from the
 * feed. For 803 it is that start time followed by a duration worked out from the feed's end and
 * start times. For any other type the times are read from the meet object through BinderUtil. The
 * base class binds the shared header first, so this holder only adds the meet text, and only when
 * a meet is attached to the feed.
 */
package com.belrazo.binder.ui.highlights.bookmark;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DurationUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;

class BookmarkMeetViewHolder extends BookmarksViewHolder {
    private static final String TAG = BookmarkMeetViewHolder.class.getSimpleName();
    private TextView titleView2;
    private TextView meetInfoView;

    BookmarkMeetViewHolder(Context context, View view, BookmarksAdapter adapter) {
        super(context, view, R.layout.partial_meet_details, adapter);
        // These lookups run after super() because the base constructor inflates the meet details
        // layout into the row's stub; before that, tv_title and tv_meet_info are not in the view
        // tree.
        titleView2 = (TextView) view.findViewById(R.id.tv_title);
        meetInfoView = (TextView) view.findViewById(R.id.tv_meet_info);
    }

    @Override
    public void onBindViewHolder(int position) {
        // Base binding runs first, so the header, dismiss and reply controls are set even when
        // this method returns early on a missing item or feed.
        super.onBindViewHolder(position);
        DecoratedFeed decoratedFeed = mAdapter.getItem(position);
        if (decoratedFeed == null) {
            return;
        }
        BinderFeed feed = decoratedFeed.getOriginalFeed();
        if (feed == null) {
            return;
        }
        int type = feed.getType();
        UserBinder meetBinder = feed.getMeet();
        if (meetBinder != null) {
            String fileName = meetBinder.getName();
            titleView2.setText(fileName);
            // If the layout has no tv_meet_info, only the title is set.
            if (meetInfoView != null) {
                if (type == 802 || type == 803) {
                    // The date string includes time, date and year, and follows the system's 12-
                    // or 24-hour setting through AndroidUtils.
                    String strStartTime = DateUtils.formatDateTime(mContext, feed.getMeetStartedTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | AndroidUtils.getSystemHourFormat(mContext));
                    long startTime = feed.getMeetStartedTime();
                    long endTime = feed.getMeetEndedTime();
                    if (type == 802) {
                        meetInfoView.setText(strStartTime);
                    } else {
                        // The duration is end minus start; for example, a start of 1000 and an end
                        // of 61000 give 60000, which DurationUtils then formats.
                        long duration = endTime - startTime;
                        meetInfoView.setText(String.format("%s - %s", strStartTime, DurationUtils.format(mContext, duration)));
                    }
                } else {
                    String strStartTime;
                    long startTime;
                    long endTime;
                    if (meetBinder != null) {
                        // For other types, the shown start comes from getMeetStartTime, while the
                        // duration uses the real start and end times. The start text and the
                        // duration can therefore come from different pairs of values.
                        strStartTime = DateUtils.formatDateTime(mContext, BinderUtil.getMeetStartTime(meetBinder), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | AndroidUtils.getSystemHourFormat(mContext));
                        startTime = BinderUtil.getMeetRealStartTime(meetBinder);
                        endTime = BinderUtil.getMeetRealEndTime(meetBinder);
                    } else {
                        strStartTime = DateUtils.formatDateTime(mContext, feed.getMeetScheduledStartTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | AndroidUtils.getSystemHourFormat(mContext));
                        startTime = feed.getMeetScheduledStartTime();
                        endTime = feed.getMeetScheduledEndTime();
                    }

                    long duration = endTime - startTime;
                    meetInfoView.setText(String.format("%s - %s", strStartTime, DurationUtils.format(mContext, duration)));
                }
            }
        }
    }
}
