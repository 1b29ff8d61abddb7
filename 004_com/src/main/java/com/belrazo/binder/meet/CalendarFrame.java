/*
 * Wraps an Android CalendarView, with week numbers hidden, in a FrameLayout and exposes it through
 * getCalendar. SelectedDate is a serializable holder for a year, month and day.
 */
package com.belrazo.binder.meet;

import android.content.Context;
import android.view.Gravity;
import android.widget.CalendarView;
import android.widget.FrameLayout;

import com.belrazo.binder.util.AndroidUtils;

import java.io.Serializable;

public class CalendarFrame extends FrameLayout {
	private CalendarView calendar;

    public CalendarFrame(Context context) {
		super(context);

		calendar = new CalendarView(context);
		calendar.setBackgroundResource(17301683);
		calendar.setShowWeekNumber(false);
		if (AndroidUtils.isTablet(context)) {
			FrameLayout.LayoutParams lp;
			// On tablets the calendar fills the width, is 480 pixels tall and sits at the bottom;
			// elsewhere it gets default frame params.
			lp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					480);
			lp.gravity = Gravity.BOTTOM;
			super.addView(calendar, lp);
		} else {
			super.addView(calendar);
		}
	}

	public CalendarView getCalendar() {
		return calendar;
	}

	public static class SelectedDate implements Serializable {
		public int year, month, day;
	}

}
