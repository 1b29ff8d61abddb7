/*
 * Binds one day cell of a calendar strip from a CalendarListItem. The constructor gives the cell
 * the caller's fixed size and caches its child views. onBindViewHolder then fills the cell on each
 * bind: a hidden item collapses it, and otherwise it shows the day number, the short weekday name
 * and an event dot when a meeting exists. It also draws a branded border on the selected position
 * and tints weekends. Clicks go to the OnItemClickListener passed in, if there is one.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.CalendarListItem;

import java.util.Calendar;

public class CalendarViewHolder extends BaseViewHolder {

    public View mRootView;
    public LinearLayout mBackgroundLayout;
    public ImageView mIndicatorIv;
    public TextView mDayNumberTv;
    public TextView mWeekNameTv;

    private OnItemClickListener clickListener;
    private Context context;

    public CalendarViewHolder(Context context, View itemView, int itemWidth, int itemHeight,
                              OnItemClickListener clickListener) {
        super(itemView);
        this.context = context;
        this.mRootView = itemView;

        // Every cell gets the same width and height that the creator of the holder supplies.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
        mRootView.setLayoutParams(layoutParams);
        mDayNumberTv = (TextView)itemView.findViewById(R.id.tv_day_number);
        mWeekNameTv = (TextView)itemView.findViewById(R.id.tv_week_name);
        mIndicatorIv = (ImageView)itemView.findViewById(R.id.iv_event_indicator);
        mBackgroundLayout = (LinearLayout)itemView.findViewById(R.id.layoutBackground);

        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(Object itemData, int adapterPos, int selectedPos) {
        // A hidden item returns right after GONE, so its texts, dot and backgrounds keep whatever
        // an earlier bind left on this holder.
        if (((CalendarListItem)itemData).isHide()) {
            mRootView.setVisibility(View.GONE);
            return;
        }

        // Visibility is reset here because a recycled holder may have been hidden by a previous
        // bind.
        mRootView.setVisibility(View.VISIBLE);
        Calendar date = Calendar.getInstance();
        date.setTime(((CalendarListItem)itemData).getDate());

        // %td gives a two-digit day of month (5 becomes "05"), and %ta gives the abbreviated
        // weekday name in the default locale.
        mDayNumberTv.setText(String.format("%td", date));
        mWeekNameTv.setText(String.format("%ta", date));
        mIndicatorIv.setVisibility(((CalendarListItem)itemData).isMeetExist() ? View.VISIBLE : View.INVISIBLE);

        if (adapterPos == selectedPos) {
            mBackgroundLayout.setBackgroundResource(R.drawable.calendar_item_border_bg);
            // The cast needs the border resource to be a GradientDrawable; the 2dp stroke in the
            // branding color replaces the drawable's own stroke.
            GradientDrawable drawable = (GradientDrawable)mBackgroundLayout.getBackground();
            drawable.setStroke(UIDevice.dip2px(mBackgroundLayout.getContext(), 2), OrgBranding.getInstance().getBrandingColor());
        }else {
            // Resource 0 clears the background, so a recycled cell loses an old selection border.
            mBackgroundLayout.setBackgroundResource(0);
        }
        int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
        if(dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY){
            mRootView.setBackgroundColor(context.getResources().getColor(R.color.weekend_item_bg));
        }else {
            // Clearing the root background undoes a weekend tint left from an earlier bind.
            mRootView.setBackgroundDrawable(null);
        }
    }



    @Override
    public void onItemClick(View view, int position) {
        // A null listener turns clicks into no-ops.
        if (clickListener != null) {
            clickListener.onItemSelected(view, position);
        }
    }

    interface OnItemClickListener {
        void onItemSelected(View view, int position);
    }
}
