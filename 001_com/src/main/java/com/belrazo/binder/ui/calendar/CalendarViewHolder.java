/*
 * Binds one day cell of a calendar strip. A hidden item collapses the cell. Otherwise the cell
 * shows the day of month and the short weekday name, a meeting indicator, a branded border when
 * its position is the selected one, and a tint on weekends. Taps go to the listener passed in at
 * construction.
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
import com.belrazo.binder.ui.widget.BaseViewHolder;

import java.util.Calendar;

public class CalendarViewHolder extends BaseViewHolder {

    /**
     * 日期背景
     */
    public LinearLayout mBackgroundLayout;

    /**
     * 日
     */
    public TextView mDayNumberTv;
    /**
     * 星期
     */
    public TextView mWeekNameTv;

    /**
     * 会议提示符
     */
    public ImageView mIndicatorIv;

    public View mRootView;

    private Context mContext;

    private OnItemClickListener mItemClickListener;

    /**
     * Each cell is sized to the given width and height with FrameLayout layout params. The child
     * views are looked up once here, so onBindViewHolder only updates them.
     */
    public CalendarViewHolder(Context context, View itemView, int width, int height,
                              OnItemClickListener l) {
        super(itemView);
        mContext = context;
        mRootView = itemView;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        mRootView.setLayoutParams(params);
        mDayNumberTv = (TextView) itemView.findViewById(R.id.tv_day_number);
        mWeekNameTv = (TextView) itemView.findViewById(R.id.tv_week_name);
        mIndicatorIv = (ImageView) itemView.findViewById(R.id.iv_event_indicator);
        mBackgroundLayout = (LinearLayout) itemView.findViewById(R.id.layoutBackground);
        mItemClickListener = l;
    }

    @Override
    public void onBindViewHolder(Object date, int curPos, int selPos) {
        CalendarListItem item = (CalendarListItem) date;
        // GONE rather than INVISIBLE, so a hidden day takes no space in the strip.
        if (item.isHide()) {
            mRootView.setVisibility(View.GONE);
        } else {
            mRootView.setVisibility(View.VISIBLE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(item.getDate());
            // "%td" prints the zero-padded day of month, so the 5th shows as "05". "%ta" prints
            // the locale's short weekday name, such as "Mon".
            mDayNumberTv.setText(String.format("%td", calendar));
            mWeekNameTv.setText(String.format("%ta", calendar));
            // INVISIBLE keeps the indicator's space, so days with and without meetings keep the
            // same layout.
            mIndicatorIv.setVisibility(item.isMeetExist() ? View.VISIBLE : View.INVISIBLE);
            if (curPos == selPos) {
                mBackgroundLayout.setBackgroundResource(
                        R.drawable.calendar_item_border_bg);
                // The cast expects the border resource to inflate to a GradientDrawable. The 2dp
                // stroke is converted to pixels for the device and drawn in the organization's
                // branding color.
                GradientDrawable drawable =
                        (GradientDrawable) mBackgroundLayout.getBackground();
                drawable.setStroke(UIDevice.dip2px(mBackgroundLayout.getContext(), 2.0f),
                        OrgBranding.getInstance().getBrandingColor());

            } else {
                // Resource 0 clears the background. Without this, a reused cell that was once
                // selected would keep its border.
                mBackgroundLayout.setBackgroundResource(0);
            }

            // set the color of weekend
            int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
            // Saturday and Sunday get the weekend color. The else branch clears the background so
            // a reused weekday cell loses an earlier weekend tint.
            if (weekDay == Calendar.SUNDAY || weekDay == Calendar.SATURDAY) {
                mRootView.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.weekend_item_bg));
            } else {
                mRootView.setBackgroundDrawable(null);
            }
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        // Without a listener, clicks are ignored.
        if (mItemClickListener != null) {
            mItemClickListener.onItemSelected(view, pos);
        }
    }

    interface OnItemClickListener {
        void onItemSelected(View view, int position);
    }

}
