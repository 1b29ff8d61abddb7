/*
 * Edits how often a meeting repeats: never, daily, weekly or monthly. Daily and weekly also take
 * an interval, and weekly and monthly take a set of chosen weekdays or days of the month. The
 * RepeatEntity from the "RepeatEntity" argument is edited in place, and onViewCreated posts
 * applyFreqType, which shows the matching controls and rebuilds the weekly list or monthly grid
 * from the entity's selected days. Each toggle writes the whole selection back to the entity and
 * refreshes the summary text built by BinderUtil. Changing the frequency clears the entity and
 * seeds one day from today. submitRepeat returns the entity with RESULT_OK.
 */
package com.belrazo.binder.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.parceler.Parcels;

public class RepeatFragment extends MXFragment implements View.OnClickListener, SimpleBarConfigurationFactory {
    private RepeatEntity repeatEntity;

    private TextView frequencyTv;
    private RelativeLayout titleContainer;
    private RelativeLayout dailyContainer;

    private ListView weeklyListView;
    private WeeklyAdapter weeklyAdapter;
    private List<Item> weeklyItems;

    private GridView monthlyGridView;
    private MonthlyAdapter monthlyAdapter;
    private List<Item> monthlyItems;

    /**
     * Column count of the monthly grid. With 31 days, ceil(31 / 7) gives 5 rows.
     */
    private static int DAYS_PER_WEEK = 7;
    /**
     * Gap between grid cells in dp. It is subtracted from the column width and added between rows
     * in the height.
     */
    private static int gridSpacingDp = 1;

    private TextView infoTv;
    private TextView dayTv;

    private void initViews(View view) {
        frequencyTv = (TextView) view.findViewById(R.id.frequency_tv);

        infoTv = (TextView) view.findViewById(R.id.info_tv);

        titleContainer = (RelativeLayout) view.findViewById(R.id.title_container);
        titleContainer.setOnClickListener(this);

        dailyContainer = (RelativeLayout) view.findViewById(R.id.daily_container);
        dailyContainer.setOnClickListener(this);

        dayTv = (TextView) view.findViewById(R.id.day_tv);

        weeklyListView = (ListView) view.findViewById(R.id.weekly_list_view);

        monthlyGridView = (GridView) view.findViewById(R.id.monthly_grid_view);
    }

    private void postFrequencyRefresh() {
        // Runs applyFreqType from the grid's message queue rather than inside onViewCreated.
        // setupMonthlyGrid reads titleContainer.getWidth() to size its columns.
        monthlyGridView.post(new Runnable() {
            @Override
            public void run() {
                if (repeatEntity != null) {
                    applyFreqType(repeatEntity.getFreqType());
                }
            }
        });
    }

    private void setupMonthlyGrid() {
        if (monthlyItems == null) {
            monthlyItems = new ArrayList<>();
        }
        // The list object is reused across frequency changes, so it is emptied before it is
        // refilled.
        monthlyItems.clear();
        for (int i = 1; i <= 31; i++) {
            // Days are stored as decimal strings "1" to "31". If selectDays is ["1","15"], only
            // those two cells start selected. A null entity or selectDays leaves the grid with no
            // cells.
            if (repeatEntity != null && repeatEntity.getSelectDays() != null)
                monthlyItems.add(new Item(String.valueOf(i), repeatEntity.getSelectDays().contains(String.valueOf(i))));
        }

        // For 31 cells, 31 / 7.0 = 4.43, which rounds up to 5 rows.
        double rowCount = Math.ceil(monthlyItems.size()/(double)DAYS_PER_WEEK);

        // Spreads the title width over 7 columns after removing 6 gaps. For example, 1080px wide
        // with 1dp = 3px gives (1080 - 18) / 7 = 151px per column, using integer division.
        int colWidth = (titleContainer.getWidth() - UIDevice.dip2px(getActivity(), gridSpacingDp) * (DAYS_PER_WEEK - 1)) / DAYS_PER_WEEK;
        if (monthlyAdapter == null) {
            // The adapter is made once, so it keeps the column width from the first call even if
            // later calls compute another one.
            monthlyAdapter = new MonthlyAdapter(getActivity(), colWidth);
        }
        monthlyAdapter.clear();
        monthlyAdapter.addAll(monthlyItems);
        monthlyGridView.setAdapter(monthlyAdapter);
        monthlyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (monthlyItems != null) {
                    // position indexes monthlyItems directly, because the adapter was filled from
                    // this same list in the same order.
                    monthlyItems.get(position).isSelect = !monthlyItems.get(position).isSelect;
                    if (monthlyAdapter != null) {
                        monthlyAdapter.notifyDataSetChanged();
                    }

                    // Rebuilds the whole selection in grid order and replaces the entity's list.
                    // The list can become empty, and submitRepeat then refuses to send.
                    List<String> selectList = new ArrayList<>();
                    for (Item item : monthlyItems) {
                        if (item.isSelect) {
                            selectList.add(item.title);
                        }
                    }
                    repeatEntity.setSelectDays(selectList);

                    updateInfoText();
                }
            }
        });

        int totalHeight = 0;
        if (monthlyAdapter.getCount() > 0) {
            // Only the first cell is measured, and its height stands for every row. measure(0, 0)
            // asks for the natural size with no constraints.
            View listItem = monthlyAdapter.getView(0, null, monthlyGridView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight() * rowCount;
        }
        ViewGroup.LayoutParams params = monthlyGridView.getLayoutParams();
        // Fixes the grid's height so all rows show at once. For example, 120px cells in 5 rows
        // with 3px spacing give 600 + 4 * 3 = 612px.
        params.height = totalHeight + UIDevice.dip2px(getActivity(), gridSpacingDp) * ((int) rowCount - 1);
        monthlyGridView.setLayoutParams(params);
    }

    private void setupWeeklyList() {
        if (weeklyAdapter == null) {
            weeklyAdapter = new WeeklyAdapter(getActivity());
        }
        weeklyAdapter.clear();

        if (weeklyItems == null) {
            weeklyItems = new ArrayList<>();
        }
        weeklyItems.clear();
        // Rows run Sunday to Saturday. The stored weekday strings must equal getWeekName's output
        // to be shown as selected.
        if (repeatEntity != null && repeatEntity.getSelectDays() != null) {
            weeklyItems.add(new Item(AndroidUtils.getWeekName(Calendar.SUNDAY), repeatEntity.getSelectDays().contains(AndroidUtils.getWeekName(Calendar.SUNDAY))));
            weeklyItems.add(new Item(AndroidUtils.getWeekName(Calendar.MONDAY), repeatEntity.getSelectDays().contains(AndroidUtils.getWeekName(Calendar.MONDAY))));
            weeklyItems.add(new Item(AndroidUtils.getWeekName(Calendar.TUESDAY), repeatEntity.getSelectDays().contains(AndroidUtils.getWeekName(Calendar.TUESDAY))));
            weeklyItems.add(new Item(AndroidUtils.getWeekName(Calendar.WEDNESDAY), repeatEntity.getSelectDays().contains(AndroidUtils.getWeekName(Calendar.WEDNESDAY))));
            weeklyItems.add(new Item(AndroidUtils.getWeekName(Calendar.THURSDAY), repeatEntity.getSelectDays().contains(AndroidUtils.getWeekName(Calendar.THURSDAY))));
            weeklyItems.add(new Item(AndroidUtils.getWeekName(Calendar.FRIDAY), repeatEntity.getSelectDays().contains(AndroidUtils.getWeekName(Calendar.FRIDAY))));
            weeklyItems.add(new Item(AndroidUtils.getWeekName(Calendar.SATURDAY), repeatEntity.getSelectDays().contains(AndroidUtils.getWeekName(Calendar.SATURDAY))));
        }
        weeklyAdapter.addAll(weeklyItems);
        weeklyListView.setAdapter(weeklyAdapter);
        weeklyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (weeklyItems != null) {
                    // Same toggle-and-rebuild step as the monthly grid: the rows map one-to-one
                    // onto weeklyItems.
                    weeklyItems.get(position).isSelect = !weeklyItems.get(position).isSelect;
                    if (weeklyAdapter != null) {
                        weeklyAdapter.notifyDataSetChanged();
                    }

                    List<String> selectList = new ArrayList<>();
                    for (Item item : weeklyItems) {
                        if (item.isSelect) {
                            selectList.add(item.title);
                        }
                    }
                    repeatEntity.setSelectDays(selectList);

                    updateInfoText();
                }
            }
        });

        int totalHeight = 0;
        // Adds up the natural height of every row, then the dividers between them. For example, 7
        // rows of 48px with 1px dividers give 336 + 6 = 342px.
        for (int i = 0; i < weeklyAdapter.getCount(); i++) {
            View listItem = weeklyAdapter.getView(i, null, weeklyListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = weeklyListView.getLayoutParams();
        params.height = totalHeight + (weeklyListView.getDividerHeight() * (weeklyListView.getCount() - 1));
        weeklyListView.setLayoutParams(params);
    }

    private void showFreqDialog() {
        // The chosen position is stored directly as the frequency type, so this order must match
        // the RepeatEntity frequency constants. The current type also marks the checked row.
        String[] items = new String[4];
        items[0] = getString(R.string.Never);
        items[1] = getString(R.string.Daily);
        items[2] = getString(R.string.Weekly);
        items[3] = getString(R.string.Monthly);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        builder.setTitle(getString(R.string.Frequency));
        builder.setSingleChoiceItems(items, repeatEntity.getFreqType(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the frequency already set only closes the dialog and keeps the current
                // days and interval.
                pendingFreqType = which;
                if (pendingFreqType != repeatEntity.getFreqType()) {
                    repeatEntity.setFreqType(pendingFreqType);
                    // After the entity is cleared, resetSelectDays seeds a default selection for
                    // the new type before the views are rebuilt.
                    repeatEntity.clear();
                    resetSelectDays();

                    applyFreqType(repeatEntity.getFreqType());
                }

                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showIntervalDialog() {
        // Offers intervals 1 to 30. The row index is the interval minus one, so an interval of 3
        // checks the third row.
        String[] items = new String[30];
        for (int i = 0; i < 30; i++) {
            items[i] = String.valueOf(i + 1);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        // Only daily and weekly get a title, since applyFreqType shows the interval row only for
        // those two types.
        if (repeatEntity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_DAILY) {
            builder.setTitle(getString(R.string.Daily));
        } else if (repeatEntity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_WEEKLY) {
            builder.setTitle(getString(R.string.Weekly));
        }
        builder.setSingleChoiceItems(items, repeatEntity.getInterval() - 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                repeatEntity.setInterval(which + 1);
                updateIntervalText();
                updateInfoText();

                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Caps the dialog at 60% of the screen height. With a 2000px screen, the cap is 1200px,
        // which is not above heightPixels, so the window is set 1200px tall.
        int maxListViewHeightPx = (int) ((UIDevice.getScreenSize(getActivity()).height) * 0.6);
        if (metrics.heightPixels < maxListViewHeightPx) {
            alert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            alert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, maxListViewHeightPx);
        }

        alert.show();
    }

    private void updateIntervalText() {
        // An interval of 1 uses the singular "Day" or "Week" string. Any other value is formatted
        // into the plural string, for example 3 into number_Days. Other frequencies leave dayTv
        // untouched.
        if (repeatEntity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_DAILY) {
            if (repeatEntity.getInterval() == 1) {
                dayTv.setText(getString(R.string.Day));
            } else {
                dayTv.setText(getString(R.string.number_Days, String.valueOf(repeatEntity.getInterval())));
            }
        } else if (repeatEntity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_WEEKLY) {
            if (repeatEntity.getInterval() == 1) {
                dayTv.setText(getString(R.string.Week));
            } else {
                dayTv.setText(getString(R.string.number_Weeks, String.valueOf(repeatEntity.getInterval())));
            }
        }
    }

    private void applyFreqType(int type) {
        // The summary is blanked first and set again by updateInfoText at the end. An unknown type
        // still gets the refresh but changes no visibility.
        infoTv.setText("");
        if (type == RepeatEntity.FREQUENCY_TYPE_NEVER) {
            dailyContainer.setVisibility(View.GONE);
            weeklyListView.setVisibility(View.GONE);
            monthlyGridView.setVisibility(View.GONE);
            frequencyTv.setText(getString(R.string.Never));
        } else if (type == RepeatEntity.FREQUENCY_TYPE_DAILY) {
            dailyContainer.setVisibility(View.VISIBLE);
            weeklyListView.setVisibility(View.GONE);
            monthlyGridView.setVisibility(View.GONE);
            frequencyTv.setText(getString(R.string.Daily));
            updateIntervalText();
        } else if (type == RepeatEntity.FREQUENCY_TYPE_WEEKLY) {
            // Weekly reuses the interval row and adds the weekday list below it.
            dailyContainer.setVisibility(View.VISIBLE);
            weeklyListView.setVisibility(View.VISIBLE);
            monthlyGridView.setVisibility(View.GONE);
            frequencyTv.setText(getString(R.string.Weekly));
            updateIntervalText();

            setupWeeklyList();
        } else if (type == RepeatEntity.FREQUENCY_TYPE_MONTHLY) {
            dailyContainer.setVisibility(View.GONE);
            weeklyListView.setVisibility(View.GONE);
            monthlyGridView.setVisibility(View.VISIBLE);
            frequencyTv.setText(getString(R.string.Monthly));

            setupMonthlyGrid();
        }
        updateInfoText();
    }

    private void onClose() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    private void submitRepeat() {
        if (repeatEntity == null) {
            return;
        }
        // Weekly or monthly with no chosen days returns silently and the screen stays open. Never
        // and daily are sent as they are.
        if (repeatEntity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_WEEKLY
                || repeatEntity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_MONTHLY) {
            if (repeatEntity.getSelectDays().size() <= 0) {
                return;
            }
        }
        Intent intent = new Intent();
        Bundle args = new Bundle();
        args.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
        intent.putExtras(args);
        UIDevice.destroyAdaptiveUI(getActivity(), Activity.RESULT_OK, intent);
    }

    private void updateInfoText() {
        infoTv.setText(BinderUtil.getRepeatMeetFrequencyDescription(repeatEntity));
    }

    /**
     * Seeds one default day for the new frequency. Weekly gets today's weekday name and monthly
     * gets today's day of month, for example "17". Never and daily get an empty list.
     */
    private void resetSelectDays() {
        Calendar today = new GregorianCalendar();
        List<String> selectDays = new ArrayList<>();
        if (repeatEntity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_WEEKLY) {
            selectDays.add(AndroidUtils.getWeekName(today.get(Calendar.DAY_OF_WEEK)));
        } else if (repeatEntity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_MONTHLY) {
            selectDays.add(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
        }
        repeatEntity.setSelectDays(selectDays);
    }

    /**
     * Holds the last choice tapped in the frequency dialog.
     */
    private int pendingFreqType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        repeatEntity = (RepeatEntity) Parcels.unwrap(args.getParcelable("RepeatEntity"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_repeat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        postFrequencyRefresh();
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isAdaptiveUI) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView v) {
                v.setTitle(R.string.Repeat);
                v.showLeftButtonAsNormal(R.string.Cancel);
                v.showRightButtonAsBold(R.string.Confirm);
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.title_container == id) {
            showFreqDialog();
        } else if (R.id.daily_container == id) {
            showIntervalDialog();
        } else if (R.id.btn_left_text == id) {
            onClose();
        } else if (R.id.btn_right_text == id) {
            submitRepeat();
        }
    }

    /**
     * One weekly row or monthly cell. title is both what is shown and the string stored in
     * selectDays, and isSelect is flipped by taps.
     */
    public class Item {
        public String title;
        public boolean isSelect;

        public Item(String title, boolean isSelect) {
            this.title = title;
            this.isSelect = isSelect;
        }
    }
}
