/*
 * Groups meeting items into one MeetListAdapter per calendar day, keyed by yyyy-MM-dd strings, and
 * tracks which day is selected. insertItem files an item under the day of its session start time,
 * or of its scheduled start time when that is 0, and creates the day's adapter on demand;
 * updateItem is removeItem followed by insertItem. dateKeys keeps the known days, in date order
 * after sortDates. getPreviousAdapter and getNextAdapter walk dateKeys to the nearest day that has
 * an adapter, select it and notify the DateChangeListener. A timer started in the constructor
 * redraws the selected adapter every five minutes when that day is today or later.
 */
package com.belrazo.binder.meet;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.board.BoardItem3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** Manages the meet list adapters for each section (date)
 */
class DateSectionManager {

    /**
     * Maps a day key to its adapter. A key can sit in dateKeys with no adapter here;
     * getAdapterForKey adds such keys for empty days.
     */
    private Map<String, MeetListAdapter> adaptersByDate = new HashMap<>();
    /**
     * In date order only after sortDates; insertItem with sort false appends new days unsorted.
     */
    private List<String> dateKeys = new ArrayList<>();

    /**
     * Formats every day key as year, month and day joined by dashes, in the default time zone, so
     * days break at local midnight.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private String selectedDate;

    /**
     * A key that fails to parse compares as equal to any other key.
     */
    private Comparator<String> dateComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            try {
                Date ldate = dateFormat.parse(lhs);
                Date rdate = dateFormat.parse(rhs);
                return ldate.compareTo(rdate);
            } catch (ParseException ex) {
                return 0;
            }
        }
    };


    private View.OnClickListener clickListener;

    private Timer refreshTimer;
    /**
     * Bound to the looper of the thread that builds the manager; the timer task posts through it,
     * so notifyDataSetChanged runs there rather than on the timer thread.
     */
    private Handler handler = new Handler();

    interface DateChangeListener {
        void onSelectedDateChanged(Date oldDate, Date newDate);
    }

    private DateChangeListener listener;

    public DateSectionManager() {
        startRefreshTimer();
    }

    public void startRefreshTimer() {
        if (refreshTimer == null ) {
            refreshTimer = new Timer();
            // 300000 ms is five minutes: the first run comes after five minutes and later runs
            // every five minutes.
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    refreshCurrentAdapter();
                }
            }, 300000L, 300000L);
        }
    }

    /**
     * Runs on the timer thread. Past days are skipped; a selected day that is today or later gets
     * a redraw.
     */
    private void refreshCurrentAdapter() {
        if ( TextUtils.isEmpty(selectedDate) || adaptersByDate == null)
            return;
        Date date = null;
        try {
            date = dateFormat.parse(selectedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date today = new Date();
        if (date != null && (org.apache.commons.lang3.time.DateUtils.isSameDay(date, today) || date.after(today))) {
            final MeetListAdapter adapter = adaptersByDate.get(selectedDate);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void stopRefreshTimer() {
        // refreshTimer must be non-null, so a second call with no startRefreshTimer in between
        // throws a NullPointerException.
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    public void setListener(DateChangeListener listener) {
        this.listener = listener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * With no selection, or a key that does not parse, the current time is returned instead.
     */
    public Date getSelectedDate() {
        if ( selectedDate == null) {
            return new Date();
        }
        try {
            return dateFormat.parse(selectedDate);
        } catch (ParseException e) {
            return new Date();
        }
    }

    public void selectDate(String date) {
        // selectedDate changes only when the key differs and a listener is set. A key that fails
        // to parse leaves it unchanged, because the parse throws before the assignment; an empty
        // key is stored with a null newDate.
        if (!TextUtils.equals(selectedDate, date) && listener != null) {
            try {
                Date oldDate = null;
                if (!TextUtils.isEmpty(selectedDate)) {
                    oldDate = dateFormat.parse(selectedDate);
                }

                Date newDate = null;
                if (!TextUtils.isEmpty(date))
                    newDate = dateFormat.parse(date);
                selectedDate = date;

                listener.onSelectedDateChanged(oldDate, newDate);

            } catch (ParseException pex) {
                pex.printStackTrace();
            }
        }
    }

    public void insertItem(ListView list, BoardItem3 item, boolean sort) {

        if (item == null) {
            return;
        }
        long startTime = item.getSessionStartTime();
        // A start time of 0 files the item under its scheduled start time. removeItem
        // looks only at the start time, so such items are found by its fallback scan.
        if ( startTime == 0) {
            startTime = item.getScheduledStartTime();
        }
        Date startDate = new Date(startTime);
        String date = dateFormat.format(startDate);

        MeetListAdapter adapter = adaptersByDate.get(date);
        if (adapter == null) {
            adapter = new MeetListAdapter(ApplicationDelegate.getContext(), clickListener);
            // The new adapter is attached to the list only when a list was passed and its day is
            // the selected one; updateItem passes null.
            if( list != null && TextUtils.equals(date, selectedDate)) {
                list.setAdapter(adapter);
            }
            adaptersByDate.put(date, adapter);
            dateKeys.add(date);

            // With sort false, both dateKeys and the adapter's items wait for a later sortDates,
            // which sorts every adapter.
            if (sort) {
                sortDates();
            }
        }

        adapter.add(item);

        if (sort)
            adapter.sort();

        // Only the selected day's list is redrawn, and only when sorting.
        if (adapter != null && sort && TextUtils.equals(date, selectedDate)) {
            adapter.notifyDataSetChanged();
        }

    }

    public void updateItem(BoardItem3 item) {
        if (item == null || dateKeys == null) {
            return;
        }

        // Removal matches by isSameBoard, not by day, so an item whose start time changed ends up
        // under its new day.
        removeItem(item);

        insertItem(null, item, true);
    }

    public boolean removeItem(BoardItem3 item) {
        if (item == null) {
            return false;
        }
        // Looks first under the day of the session start time. An item filed under its scheduled
        // time, or under an older time, is found by scanning every other day in dateKeys order.
        String date = dateFormat.format(new Date(item.getSessionStartTime()));

        MeetListAdapter adapter = adaptersByDate.get(date);
        boolean removed = removeFromAdapter(adapter, item);

        if (!removed) {
            for (String d : dateKeys) {
                if (TextUtils.equals(d, date)) {
                    continue;
                }
                adapter = adaptersByDate.get(d);
                if (adapter == null) {
                    continue;
                }
                removed = removeFromAdapter(adapter, item);
                if (removed) {
                    break;
                }
            }
        }
        // Notifies whichever adapter the item came from, but only when the session start day is
        // the selected one.
        if (removed && TextUtils.equals(date, selectedDate)) {
            adapter.notifyDataSetChanged();
        }
        return removed;
    }

    /**
     * Removes only the first entry for which isSameBoard is true.
     */
    private boolean removeFromAdapter(MeetListAdapter adapter, BoardItem3 item) {
        if (adapter == null)
            return false;

        int count = adapter.getCount();
        for (int j = 0; j < count; j++) {
            BoardItem3 chat = adapter.getItem(j);
            if (chat == null) {
                continue;
            }
            if (chat.isSameBoard(item)) {
                adapter.remove(chat);
                return true;
            }
        }
        return false;
    }

    public void sortDates() {
        Collections.sort(dateKeys, dateComparator);

        Iterator<MeetListAdapter> it = adaptersByDate.values().iterator();
        while (it.hasNext()) {
            MeetListAdapter adapter = it.next();
            adapter.sort();
        }
    }

    public MeetListAdapter getAdapterForDate(Date date) {
        String dateKey = dateFormat.format(date);
        return getAdapterForKey(dateKey);
    }

    /**
     * Selects the key even when it has no adapter, adding the key to dateKeys so previous and next
     * can step from it; in that case it returns null.
     */
    private MeetListAdapter getAdapterForKey(String dateKey) {
        if ( TextUtils.isEmpty(dateKey))
            return null;

        MeetListAdapter adapter = adaptersByDate.get(dateKey);
        if (adapter == null && !dateKeys.contains(dateKey)) {
            dateKeys.add(dateKey);
            sortDates();
        }
        selectDate(dateKey);
        return adapter;

    }

    /**
     * getAdapterForKey has already added and selected today's key, so a missing adapter only has
     * to be put in the map.
     */
    public MeetListAdapter getTodayAdapter() {
        Date date = new Date();
        String dateKey = dateFormat.format(date);
        MeetListAdapter adapter = getAdapterForKey(dateKey);
        if (adapter == null) {
            adapter = new MeetListAdapter(ApplicationDelegate.getContext(), clickListener);
            adaptersByDate.put(dateKey, adapter);
        }

        return adapter;

    }


    public MeetListAdapter getPreviousAdapter() {
        if (TextUtils.isEmpty(selectedDate)) {
            return null;
        }

        MeetListAdapter previousAdapter = null;

        // Walks back to the nearest earlier day that has an adapter, skipping keys without one.
        // When the selected key is first, absent or has no earlier adapter, it returns null and
        // keeps the selection.
        int currentPosition = dateKeys.indexOf(selectedDate);
        if (currentPosition > 0) {
            for (int i = currentPosition - 1; i >= 0; i--) {
                String previousDate = dateKeys.get(i);
                previousAdapter = adaptersByDate.get(previousDate);

                if (previousAdapter != null) {
                    selectDate(previousDate);

                    break;
                }
            }
        }

        return previousAdapter;
    }

    public MeetListAdapter getNextAdapter() {
        if (TextUtils.isEmpty(selectedDate)) {
            return null;
        }

        MeetListAdapter nextAdapter = null;

        int currentPosition = dateKeys.indexOf(selectedDate);
        // Mirror of getPreviousAdapter going forward; the last key, or a key not in dateKeys,
        // gives null.
        if (currentPosition >= 0 && currentPosition != dateKeys.size() - 1) {
            for (int i = currentPosition + 1; i < dateKeys.size(); i++) {
                String nextDate = dateKeys.get(i);
                nextAdapter = adaptersByDate.get(nextDate);

                if (nextAdapter != null) {
                    selectDate(nextDate);
                    break;
                }
            }
        }

        return nextAdapter;
    }

}
