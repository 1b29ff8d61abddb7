/*
 * Binds the date header above each day's meets in the sticky-header list. It colors the header by
 * whether the day is today, later or earlier, and formats the title from the item's date,
 * prefixing "Today" for the current day. The info line is shown only when the header's entity
 * reports no meets.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.MeetListHeaderItem;

import java.util.Calendar;
import java.util.Date;

import tellh.com.stickyheaderview_rv.a.e;
import tellh.com.stickyheaderview_rv.a.f;

public class MeetListHeaderViewBinder extends f<MeetListHeaderItem,
        MeetListHeaderViewBinder.MeetListHeaderViewHolder> {

    private Context context;

    public MeetListHeaderViewBinder(Context context) {
        this.context = context;
    }

    static class MeetListHeaderViewHolder extends f.a {
        TextView dateView;
        TextView infoView;

        public MeetListHeaderViewHolder(View rootView) {
            super(rootView);
            this.dateView = (TextView) rootView.findViewById(R.id.tv_date);
            this.infoView = (TextView) rootView.findViewById(R.id.tv_info);
        }
    }

    @Override
    public MeetListHeaderViewHolder provideViewHolder(View itemView) {
        return new MeetListHeaderViewHolder(itemView);
    }

    @Override
    public void bindView(e adapter, MeetListHeaderViewHolder holder,
                         int position, MeetListHeaderItem entity) {
        // Only the entity is checked for null here; the holder is used as given.
        if (entity == null) {
            return;
        }
        Date date = entity.getDate();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Today uses the branding color, later dates use the header color, and earlier dates are
        // greyed. Any time on the current day falls into the first branch, so the "later than now"
        // comparison only ever sees other days.
        if (DateUtils.isToday(date.getTime())) {
            holder.dateView.setTextColor(
                    OrgBranding.getInstance().getBrandingColor());
            holder.infoView.setTextColor(
                    OrgBranding.getInstance().getBrandingColor());
        } else if (date.getTime() > (new Date().getTime())) {
            holder.dateView.setTextColor(context.getResources().getColor(R.color
                    .calendar_meet_header_color));
            holder.infoView.setTextColor(context.getResources().getColor(R.color
                    .calendar_meet_header_color));
        } else {
            holder.dateView.setTextColor(context.getResources().getColor(R.color
                    .calendar_meet_header_disable_color));
            holder.infoView.setTextColor(context.getResources().getColor(R.color
                    .calendar_meet_header_disable_color));
        }

        String title = "";
        long startTime = date.getTime();
        // Today's title drops the weekday because the "Today " prefix takes its place. Both
        // branches take the 12- or 24-hour flag from AndroidUtils.getSystemHourFormat.
        if (DateUtils.isToday(startTime)) {
            title = context.getResources().getString(R.string.Today) + " ";
            int flag = DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR | AndroidUtils.getSystemHourFormat(context);
            title += DateUtils.formatDateTime(context, startTime, flag);
        } else {
            int flag = DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                    | AndroidUtils.getSystemHourFormat(context);
            title += DateUtils.formatDateTime(context, startTime, flag);
        }

        holder.dateView.setText(title);

        // The info view appears only for days whose entity reports no meets. It is set both ways
        // so that recycled headers are always reset.
        if (entity.hasMeet()) {
            holder.infoView.setVisibility(View.GONE);
        } else {
            holder.infoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemLayoutId(e adapter) {
        return R.layout.mx_meet_list_item_header;
    }

}
