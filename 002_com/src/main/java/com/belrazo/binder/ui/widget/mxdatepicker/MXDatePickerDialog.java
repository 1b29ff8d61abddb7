package com.belrazo.binder.ui.widget.mxdatepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * <pre>
 * A dialog backed by a {@link MaterialCalendarView} to allow users to select one or more dates.
 * </pre>
 *
 */
public class MXDatePickerDialog extends AlertDialog {
    /**
     * Log tag used by both calendar listeners in Builder.
     */
    private static final String TAG = "MXDatePickerDialog";

    /**
     * The interface for OnMXDateSetListener.
     */
    public interface OnMXDateSetListener {
        /**
         * Called by the {@link MXDatePickerDialog} dialog when a date has been selected by the user.
         * @param year  the year which was set.
         * @param month the month which was set (0-11) just like how {@link Calendar#MONTH} works.
         * @param dayOfMonth  the day of the month which was set.
         * @param confirm whether use confirmed the selection in the {@link MXDatePickerDialog}
         */
        void onDateSet(int year, int month, int dayOfMonth, boolean confirm);
    }

    /**
     * The interface for {@link onMXMultipleDateSetListener}.
     */
    public interface onMXMultipleDateSetListener {
        /**
         * Called by the {@link MXDatePickerDialog} dialog when dates has been selected by the user.
         * @param dates A list of selected dates.
         * @param confirm whether use confirmed the selection in the {@link MXDatePickerDialog}
         *
         * @note If user clicked neutral button to cancel the current selection, the dates parameter will be null,
         *       for range selection mode, the dates will be null as well if neutral button clicked.
         */
        void onDatesSet(List<Calendar> dates, boolean confirm);
    }

    protected MXDatePickerDialog(@NonNull Context context) {
        this(context, 0, null);
    }

    /**
     * Construct a new dialog with a specific theme.
     *
     * @param context
     *    The Context the Dialog is to run in. In particular, it uses the
     *    Context's theme to create the Dialog.
     * @param themeResId
     *    a style resource describing the theme to use for the window, or 0.
     */
    protected MXDatePickerDialog(@NonNull Context context, int themeResId) {
        this(context, themeResId, null);
    }

    protected MXDatePickerDialog(@NonNull Context context, boolean cancelable,
                                 @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private MXDatePickerDialog(Context context, int theme, OnMXDateSetListener listener) {
        super(context, theme);
    }

    /**
     * Helper method to get the accent color from the theme, if available.
     *
     * @param context
     *        The Context.
     *
     * @return the resolved accent color, or default color.
     */
    public static int getAccentColorFromThemeIfAvailable(Context context) {
        TypedValue typedValue = new TypedValue();

        // On API 21 and later the platform colorAccent is read and its data returned directly.
        // Earlier versions look up a theme attribute named mxColorAccent by name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
            return typedValue.data;
        }

        // getIdentifier returns 0 when the attribute is not declared, so the resolve is skipped
        // and red is used.
        int colorAttr = context.getResources().getIdentifier("mxColorAccent", "attr", context.getPackageName());
        if (colorAttr != 0 && context.getTheme().resolveAttribute(colorAttr, typedValue, true)) {
            return typedValue.data;
        }

        return Color.RED;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * The Builder class for the {@link MXDatePickerDialog}.
     */
    public static class Builder extends AlertDialog.Builder {
        /**
         * Filled from the theme in the constructor and overwritten by setAccentColor. It tints the
         * buttons, the header, the selection and the decorators.
         */
        private int accentColor = 0;
        private Context context;

        private CharSequence title;
        private TextView titleView;

        private TextView startYearView;
        private TextView startDateView;
        private TextView endYearView;
        private TextView endDateView;
        private MaterialCalendarView calendarView;

        /**
         * Current date
         */
        private ToDayDecorator todayDecorator;

        /**
         * Selected date with SINGLE mode
         */
        private DayViewDecorator selectedDayDecorator;

        /**
         * Selected range date with RANGE mode
         */
        private SelectedStartDayDecorator selectedStartDecorator;
        private SelectedEndDayDecorator selectedEndDecorator;
        private SelectedMiddleDayDecorator selectedMiddleDecorator;
        private SelectedMiddleDayLeftEdgeDecorator selectedMiddleLeftEdgeDecorator;
        private SelectedMiddleDayRightEdgeDecorator selectedMiddleRightEdgeDecorator;

        private Calendar selectedDate;
        private Calendar minDate;

        private List<Calendar> selectedDates;

        private int selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE;

        private OnMXDateSetListener dateSetListener;
        private onMXMultipleDateSetListener multipleDateSetListener;

        private View headerView;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private View.OnClickListener neutralListener;
        private CharSequence neutralText;
        private boolean neutralButtonVisible = false;

        private Button positiveButton;
        private Button negativeButton;
        private Button neutralButton;

        /**
         * Shared by tap events and by setupDialog, which calls it directly to show a preselected
         * date.
         */
        private OnDateSelectedListener dateSelectedListener = new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                Log.d(TAG, "onDateSelected(), date: " + (date != null?date.toString():"null") + ", selected: " + selected);
                // Range decorators exist only in RANGE mode, so they are touched only then. A
                // single tap resets them to one selected day.
                if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                    selectedStartDecorator.onDateSelected(widget, date, selected);
                    selectedEndDecorator.onDateSelected(widget, date, selected);
                    ((SelectedBaseDayDecorator)selectedMiddleDecorator).onDateSelected(widget, date, selected);
                    ((SelectedBaseDayDecorator)selectedMiddleLeftEdgeDecorator).onDateSelected(widget, date, selected);
                    ((SelectedBaseDayDecorator)selectedMiddleRightEdgeDecorator).onDateSelected(widget, date, selected);
                }
                ((SelectedBaseDayDecorator)todayDecorator).onDateSelected(widget, date, selected);
                // Decorator state changed above, so shouldDecorate must be evaluated again before
                // the day views redraw.
                calendarView.invalidateDecorators();
                // A deselect passes null, which brings the title back in place of the date.
                updateHeader(selected?toCalendar(date):null, null);
            }
        };

        private OnRangeSelectedListener rangeSelectedListener = new OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
                Log.d(TAG, "onRangeSelected(), dates size: " + (dates!=null?String.valueOf(dates.size()):"null"));

                // Decorators receive a snapshot taken here rather than the list the widget passed
                // in. A null list stays null, and decorators treat it as empty.
                List<CalendarDay> copyDates = null;
                if (dates != null) {
                    copyDates = new ArrayList<>();
                    copyDates.addAll(dates);
                }

                ((SelectedBaseDayDecorator)todayDecorator).onRangeSelected(widget, copyDates);
                ((SelectedBaseDayDecorator)selectedStartDecorator).onRangeSelected(widget, copyDates);
                selectedEndDecorator.onRangeSelected(widget, copyDates);
                ((SelectedBaseDayDecorator)selectedMiddleDecorator).onRangeSelected(widget, copyDates);
                ((SelectedBaseDayDecorator)selectedMiddleLeftEdgeDecorator).onRangeSelected(widget, copyDates);
                ((SelectedBaseDayDecorator)selectedMiddleRightEdgeDecorator).onRangeSelected(widget, copyDates);
                calendarView.invalidateDecorators();
                Calendar start = null, end = null;
                if (copyDates != null) {
                    if (copyDates.size() > 0) {
                        // The first entry is the range start. A one-element list sets only the
                        // start, so the end views stay hidden.
                        start = toCalendar(copyDates.get(0));
                    }
                    if (copyDates.size() > 1) {
                        end = toCalendar(dates.get(dates.size()-1));
                    }
                }
                updateHeader(start, end);
            }
        };

        /**
         * Returns null for null. The time of day is the current time, because only year, month and
         * day are set.
         */
        private Calendar toCalendar(CalendarDay day) {
            Calendar calendar = null;
            if (day != null) {
                calendar = Calendar.getInstance(Locale.getDefault());
                // CalendarDay months are 1-based and Calendar months are 0-based, e.g. CalendarDay
                // month 3 becomes Calendar.MONTH 2 (March).
                calendar.set(day.getYear(), day.getMonth()-1, day.getDay());
            }
            return calendar;
        }

        /**
         * Null in gives null out, and an empty list gives an empty list. Order is kept.
         */
        private List<Calendar> toCalendarList(List<CalendarDay> days) {
            List<Calendar> calendarList = null;
            if (days != null) {
                calendarList = new ArrayList<>();
                for (CalendarDay day : days) {
                    calendarList.add(toCalendar(day));
                }
            }
            return calendarList;
        }

        /**
         * @param context the parent context
         */
        public Builder(@NonNull Context context) {
            this(context, 0);
        }

        /**
         * @param context the parent context
         * @param themeResId from {@link android.R.attr#alertDialogTheme} or 0
         */
        public Builder(@NonNull Context context, int themeResId) {
            super(context, themeResId);
            // Resolved from the constructor's context, so a later setAccentColor call overrides
            // it.
            accentColor = MXDatePickerDialog.getAccentColorFromThemeIfAvailable(context);
            this.context = context;
        }

        /**
         * Needs the views from create() and the buttons that exist only once the dialog is shown,
         * so it must run after show().
         */
        private void setupDialog(AlertDialog dialog) {

            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (positiveButton != null) {
                positiveButton.setTextColor(accentColor);
            }

            if (negativeButton != null) {
                negativeButton.setTextColor(accentColor);
            }

            if (neutralButton != null) {
                neutralButton.setTextColor(accentColor);
            }

            // A listener set on the Button replaces the dialog's own click handling. The neutral
            // DialogInterface listener registered in create() then does not run, and the dialog
            // stays open.
            if (neutralButton != null) {
                if (neutralListener != null) {
                    neutralButton.setOnClickListener(neutralListener);
                }
                // Hidden at first. updateHeader shows it once a start date exists and
                // neutralButtonVisible is set.
                neutralButton.setVisibility(View.INVISIBLE);
            }

            // A zero time value is treated as no date. The date is preselected only if it falls on
            // or after minDate. The day comparison is needed because after() also compares the
            // time of day.
            if (selectedDate != null && selectedDate.getTimeInMillis() != 0) {
                CalendarDay day = toCalendarDay(selectedDate);
                if (minDate == null || selectedDate.after(minDate) ||
                        day.equals(toCalendarDay(minDate))) {
                    calendarView.setCurrentDate(day, true);
                    calendarView.setSelectedDate(day);
                    dateSelectedListener.onDateSelected(calendarView, day, true);
                }
            }

            // Only lists with two or more entries are applied. The caller's list is sorted in
            // place, then its first and last entries become the range ends and the entries between
            // are ignored.
            if (selectedDates != null && selectedDates.size() > 1) {
                Collections.sort(selectedDates, new CalendarComparator());

                CalendarDay start = toCalendarDay(selectedDates.get(0));
                CalendarDay end = toCalendarDay(selectedDates.get(selectedDates.size() - 1));

                calendarView.setCurrentDate(start, true);

                // Two entries on the same day are shown as a single selected date, not as a range.
                if (start.equals(end)) {
                    calendarView.setSelectedDate(start);
                    dateSelectedListener.onDateSelected(calendarView, start, true);
                } else {
                    calendarView.selectRange(start, end);
                }

            }
        }

        /**
         * Either argument may be null. With a start, the title is hidden and the year and date are
         * shown. With no end, the end views collapse entirely (GONE), while the start views keep
         * their space (INVISIBLE).
         */
        private void updateHeader(Calendar start, Calendar end) {
            // Day and abbreviated month without the year, because the year has its own view.
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;

            if (start != null) {
                titleView.setVisibility(View.GONE);
                startYearView.setVisibility(View.VISIBLE);
                startDateView.setVisibility(View.VISIBLE);
                startYearView.setText(String.valueOf(start.get(Calendar.YEAR)));
                startDateView.setText(DateUtils.formatDateTime(getContext(), start.getTimeInMillis(), flags));

            } else {
                titleView.setVisibility(View.VISIBLE);
                startYearView.setVisibility(View.INVISIBLE);
                startDateView.setVisibility(View.INVISIBLE);
            }

            if (end != null) {
                titleView.setVisibility(View.GONE);
                endYearView.setVisibility(View.VISIBLE);
                endDateView.setVisibility(View.VISIBLE);
                endYearView.setText(String.valueOf(end.get(Calendar.YEAR)));
                endDateView.setText(DateUtils.formatDateTime(getContext(), end.getTimeInMillis(), flags));
            } else {
                endYearView.setVisibility(View.GONE);
                endDateView.setVisibility(View.GONE);
            }

            // Only has an effect after setupDialog has found the button, and only while something
            // is selected.
            if (neutralButton != null && neutralButtonVisible) {
                neutralButton.setVisibility(start != null ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Inverse of toCalendar: Calendar.MONTH 0 (January) becomes CalendarDay month 1. Null maps
         * to null.
         */
        private CalendarDay toCalendarDay(Calendar calendar) {
            if (calendar != null) {
                return CalendarDay.from(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH));
            }

            return null;


        }

        /**
         * Set the {@link MXDatePickerDialog}'s header accent color.
         *
         * @param color The color to use for the header background.
         * @return this Builder object to allow for chaining of calls
         *         to set methods
         */
        public MXDatePickerDialog.Builder setAccentColor(@ColorInt int color) {
            // Alpha is forced to 255, e.g. 0x80FF0000 becomes 0xFFFF0000, so the header and
            // selection are always opaque.
            accentColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
            return this;
        }

        /**
         * Set the {@link MXDatePickerDialog}'s title.
         *
         * @param title The text to use for the title's content.
         * @return this Builder object to allow for chaining of calls
         *         to set methods
         */
        public MXDatePickerDialog.Builder setMXTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Set the {@link MXDatePickerDialog}'s title.
         *
         * @param resId Set the title text to a string resource.
         * @return this Builder object to allow for chaining of calls
         *         to set methods
         * @throws Resources.NotFoundException if the resource can't be found.
         */
        public MXDatePickerDialog.Builder setMXTitleResourceId(@StringRes int resId) {
            // Resolved immediately with the builder's context, so the resource must exist at call
            // time.
            this.title = context.getResources().getString(resId);
            return this;
        }

        /**
         * Set a button text for dialog's 'positive' button.
         *
         * @param text     The text to use on the positive button of the dialog, or
         *                 {@code null} to not display a positive button.
         * @param listener Not used.
         *
         * @return this Builder object to allow for chaining of calls
         *         to set methods
         */
        public MXDatePickerDialog.Builder setMXPositiveButton(CharSequence text,
                                                              final View.OnClickListener listener) {
            positiveText = text;
            return this;
        }

        /**
         * Set a button text for dialog's 'negative' button.
         *
         * @param text     The text to use on the negative button of the dialog, or
         *                 {@code null} to not display a negative button.
         * @param listener Not used.
         *
         * @return this Builder object to allow for chaining of calls
         *         to set methods
         */
        public MXDatePickerDialog.Builder setMXNegativeButton(CharSequence text,
                                                              final View.OnClickListener listener) {
            negativeText = text;
            return this;
        }

        /**
         * Whether Neutral button present on the dialog.
         *
         * @param visible {@code true} for visible, {@code false} for not visible
         * @return this Builder object to allow for chaining of calls
         *         to set methods
         */
        public MXDatePickerDialog.Builder setMXNeutralButtonVisible(boolean visible) {
            neutralButtonVisible = visible;
            return this;
        }

        /**
         * Set a 'neutral' button text and it's listener in dialog.
         *
         * @param text     A String used for the neutral button.
         * @param listener A listener that will be triggered when the neutral button is tapped.
         *
         * @return this Builder object to allow for chaining of calls
         *         to set methods
         */
        public MXDatePickerDialog.Builder setMXNeutralButton(String text, final View.OnClickListener listener) {
            // The button's visibility follows the text. A later setMXNeutralButtonVisible call
            // overrides it.
            neutralListener = listener;
            neutralText = text;
            neutralButtonVisible = (text != null);
            return this;
        }

        /**
         * Set the initial selected date.
         *
         * @param selected The initial selected date.
         * @return this Builder object to allow for chaining of calls
         *         to set methods
         */
        public MXDatePickerDialog.Builder setSelectedDate(Calendar selected) {
            this.selectedDate = selected;
            return this;
        }

        /**
         * Set the selected date list.
         *
         * @param selected A list of selected dates.
         * @return this Builder object to allow for chaining of calls
         *         to set methods
         */
        public MXDatePickerDialog.Builder setSelectedDateList(List<Calendar> selected) {
            this.selectedDates = selected;
            return this;
        }

        /**
         * Set the selected date range in one call.
         * @param start the start of the selected range
         * @param end   the end of the selected range
         * @return this Builder object to allow for chaining of calls
         *         to set methods
         */
        public MXDatePickerDialog.Builder setSelectedDateRange(Calendar start, Calendar end) {
            // Clears whatever list is held, including one passed to setSelectedDateList. If either
            // end is null or has a zero time value, the selection is left empty. The order of
            // start and end does not matter, because setupDialog sorts.
            if (selectedDates == null) {
                selectedDates = new ArrayList<>();
            }
            selectedDates.clear();
            if (start != null && end != null && start.getTimeInMillis() != 0 && end.getTimeInMillis() != 0) {
                selectedDates.add(start);
                selectedDates.add(end);
            }
            return this;
        }

        /**
         * Set the minimum date selectable in the dialog.
         *
         * @param min The minimum date selectable in the dialog.
         *
         * @return this Builder object to allow for chaining of calls
         *         to set methods
         */
        public MXDatePickerDialog.Builder setMinDate(Calendar min) {
            this.minDate = min;
            return this;
        }

        /**
         * Set the date picker selection mode.
         *
         * @param selectionMode A {@link MaterialCalendarView} selection mode, e.g.
         *                      {@link MaterialCalendarView#SELECTION_MODE_SINGLE} or
         *                      {@link MaterialCalendarView#SELECTION_MODE_RANGE}.
         *
         * @return this Builder object to allow for chaining of calls
         *         to set methods
         */
        public MXDatePickerDialog.Builder setSelectionMode(int selectionMode) {
            // Must be set before create(), which picks the decorators and listeners for this mode.
            // Only SINGLE and RANGE get selection decorators.
            this.selectionMode = selectionMode;
            return this;
        }

        /**
         * Set the on MXDateSetListener callback.
         *
         * @param dateSetListener the {@link OnMXDateSetListener}
         *
         * @return this Builder object to allow for chaining of calls
         * to set methods
         */
        public MXDatePickerDialog.Builder setOnMXDateSetListener(final OnMXDateSetListener dateSetListener) {
            this.dateSetListener = dateSetListener;
            return this;
        }

        /**
         * Set the on MXMultipleDateSetListener callback.
         *
         * @param selectedDateListener the {@link onMXMultipleDateSetListener}
         *
         * @return this Builder object to allow for chaining of calls
         * to set methods
         */
        public MXDatePickerDialog.Builder setOnMXMultipleDateSetListener(final onMXMultipleDateSetListener selectedDateListener) {
            this.multipleDateSetListener = selectedDateListener;
            return this;
        }

        /**
         * Creates an {@link MXDatePickerDialog} with the arguments supplied to this builder.
         * It does not show the dialog. This allows the user to do
         * any extra processing on the dialog before it is shown. Use {@link #show()} if you only
         * want to show the dialog and do not need a reference to it.
         * @return {@link AlertDialog}
         */
        @Override
        public AlertDialog create() {

            // The dialog is built directly, so only the MX-specific builder settings apply to it.
            final MXDatePickerDialog dialog = new MXDatePickerDialog(context);
            View v = LayoutInflater.from(context).inflate(R.layout.mx_date_picker_dialog_layout, null);
            final View root = v;

            dialog.setView(v);

            titleView = (TextView) v.findViewById(R.id.tv_title);
            startYearView = (TextView) v.findViewById(R.id.tv_start_year);
            startDateView = (TextView) v.findViewById(R.id.tv_start_date);
            endYearView = (TextView) v.findViewById(R.id.tv_end_year);
            endDateView = (TextView) v.findViewById(R.id.tv_end_date);
            calendarView = (MaterialCalendarView) v.findViewById(R.id.calendar_view);
            // The header is the block the accent color fills behind the title and the selected
            // dates.
            headerView = root.findViewById(R.id.header_mx_date_picker);

            titleView.setText(title);
            headerView.setBackgroundColor(accentColor);

            //add decorator to calendar view
            todayDecorator = new ToDayDecorator(context, null);
            // The today decorator is added in every mode and is updated by both listeners.
            calendarView.addDecorator(todayDecorator);
            calendarView.setSelectionMode(selectionMode);
            calendarView.setSelectionColor(accentColor);
            // Registered before the mode check because setupDialog and taps in both modes go
            // through it.
            calendarView.setOnDateChangedListener(dateSelectedListener);

            if (selectionMode == MaterialCalendarView.SELECTION_MODE_SINGLE) {
                selectedDayDecorator = new SelectedDayDecorator(context, accentColor);
                calendarView.addDecorator(selectedDayDecorator);
                calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
            } else if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                selectedStartDecorator = new SelectedStartDayDecorator(context, null, accentColor);
                selectedEndDecorator = new SelectedEndDayDecorator(context, null, accentColor);
                selectedMiddleDecorator = new SelectedMiddleDayDecorator(context, null, accentColor);
                selectedMiddleLeftEdgeDecorator = new SelectedMiddleDayLeftEdgeDecorator(context, null, accentColor);
                selectedMiddleRightEdgeDecorator = new SelectedMiddleDayRightEdgeDecorator(context, null, accentColor);
                calendarView.addDecorators(selectedStartDecorator,
                        selectedEndDecorator,
                        selectedMiddleDecorator,
                        selectedMiddleLeftEdgeDecorator,
                        selectedMiddleRightEdgeDecorator);
                calendarView.setOnRangeSelectedListener(rangeSelectedListener);
                calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
            }

            if (minDate != null) {
                CalendarDay min = toCalendarDay(minDate);
                // Applied through the calendar's state so days before the minimum cannot be
                // selected.
                calendarView.state().edit().setMinimumDate(min).commit();
            }

            dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The single-date listener is called in every mode, with a 0-based month, or
                    // with zeros and confirm false when nothing is selected.
                    CalendarDay date = calendarView.getSelectedDate();
                    if (dateSetListener != null) {
                        if (date != null) {
                            dateSetListener.onDateSet(date.getYear(), date.getMonth()-1, date.getDay(), true);
                        } else {
                            dateSetListener.onDateSet(0, 0, 0, false);
                        }
                    }
                    if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                        List<Calendar> selected = toCalendarList(calendarView.getSelectedDates());
                        // A one-day range is reported as two equal dates in separate Calendar
                        // objects, e.g. [Mar 5] becomes [Mar 5, Mar 5].
                        if (selected != null && selected.size() == 1) {
                            Calendar end = Calendar.getInstance();
                            end.setTime(selected.get(0).getTime());
                            selected.add(end);
                        }
                        if (multipleDateSetListener != null) {
                            multipleDateSetListener.onDatesSet(selected, true);
                        }
                    }
                }
            });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel() also notifies any OnCancelListener set on the dialog.
                    dialog.cancel();
                }
            });

            // The buttons exist only once the dialog is shown, so setupDialog runs from here.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {
                    setupDialog(dialog);
                }
            });

            // Read at create time, so setMXNeutralButton or setMXNeutralButtonVisible must be
            // called before it.
            if (neutralButtonVisible) {
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both listeners are told that nothing is chosen. The multiple-date
                        // listener receives null, not an empty list.
                        calendarView.clearSelection();
                        if (dateSetListener != null) {
                            dateSetListener.onDateSet(0, 0, 0, false);
                        }
                        if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                            if (multipleDateSetListener != null) {
                                multipleDateSetListener.onDatesSet(null, false);
                            }
                        }
                    }
                });
            }

            return dialog;
        }

        @Override
        public AlertDialog show() {
            AlertDialog dialog = create();
            // setupDialog runs from the show listener set in create(), once the buttons it colors
            // and wires exist.
            dialog.show();
            return dialog;
        }
    }
}
