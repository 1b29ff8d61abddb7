/*
 * Shows the group's weekly office hours, one row per configured day, with today's row first. The
 * group, time zone, support email and both hour lists come from MEPCoreManager's group manager.
 * onCreate builds the header text and the list. The adapter copies the regular and special hours
 * once and rotates the day order around the current weekday. Each row formats times in the group's
 * time zone rather than the device's. A special-hours entry for an upcoming date on the same
 * weekday replaces that row's regular hours.
 */
package com.belrazo.binder.ui.chat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.vo.OfficeHourConfig;
import com.belrazo.binder.model.vo.SpecialHourConfig;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.OfficeHourUtils;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class OfficeHoursActivity extends MXActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private TextView timeZoneTv;
    private TextView subtitleTv;

    /**
     * FLAG_ACTIVITY_NEW_TASK is added when the context is an Application, because starting an
     * activity from outside an activity context requires a new task.
     */
    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, OfficeHoursActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Turns a zone ID into readable text. For example, "America/New_York" becomes "America - New
     * York".
     */
    private String getTimeZoneName() {
        return MEPCoreManager.getInstance().getGroupManager().getGroupObject().getTimeZone().replace("_", " ").replace("/", " - ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_office_hours);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.rvHours);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new OfficeHoursAdapter());

        subtitleTv = (TextView) findViewById(R.id.tv_subtitle);
        GroupObject groupObject = MEPCoreManager.getInstance().getGroupManager().getGroupObject();

        String mail = groupObject.getGroupSupportEmail();
        if (!TextUtils.isEmpty(mail)) {
            // The email is embedded as a mailto link in the HTML string. The LinkMovementMethod
            // makes that link tappable.
            subtitleTv.setText(Html.fromHtml(getString(R.string.contact_support_or_try_again_during_office_hours,
                    String.format("mailto:%s", mail))));
            subtitleTv.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // With no support email, "_blank" fills the link slot and no movement method is set,
            // so the link text cannot be tapped.
            subtitleTv.setText(Html.fromHtml(getString(R.string.contact_support_or_try_again_during_office_hours, "_blank")));
        }
        // Applies to whichever link text was rendered, in either branch.
        subtitleTv.setLinkTextColor(OrgBranding.getInstance().getBrandingColor());

        timeZoneTv = (TextView) findViewById(R.id.tv_show_in_timezone);

        TimeZone timeZone = TimeZone.getTimeZone(groupObject.getTimeZone());
        if (timeZone != null) {
            // Shows the offset from DateFormatUtil in parentheses, followed by the readable zone
            // name.
            timeZoneTv.setText(getString(R.string.Office_hours_shown_in_timezone,
                    String.format("(%s) %s", DateFormatUtil.getTimeZoneOffset(timeZone), getTimeZoneName())));
        }
    }

    /**
     * Holds snapshots of both hour lists taken when it is constructed. Later changes in the group
     * manager are not seen until a new adapter is built.
     */
    private class OfficeHoursAdapter extends RecyclerView.Adapter<OfficeHourViewHolder> {

        private List<OfficeHourConfig> configs = new ArrayList<>(7);
        private List<SpecialHourConfig> specialConfigs = new ArrayList<>(7);
        /**
         * Maps a list position to an index into configs. Positions stop at configs.size(), so more
         * than seven configs would overflow this array.
         */
        private int[] dayOrder = new int[7];

        OfficeHoursAdapter() {
            configs.addAll(MEPCoreManager.getInstance().getGroupManager().getOfficeHours());
            specialConfigs.addAll(MEPCoreManager.getInstance().getGroupManager().getSpecialHours());
            computeDayOrder();
        }

        // Lists the days starting from today
        void computeDayOrder() {
            int currentDayOfWeek = OfficeHourUtils.getCurrentDayOfWeek(TimeZone.getTimeZone(
                    MEPCoreManager.getInstance().getGroupManager().getGroupObject().getTimeZone()));
            int i = 0;
            // Example: with a current day index of 3 and seven configs, the first loop fills 3, 4,
            // 5, 6 and the second fills 0, 1, 2. Row 0 is therefore today.
            for (int index = currentDayOfWeek; index < configs.size(); index++) {
                dayOrder[i++] = index;
            }
            for (int index = 0; index < currentDayOfWeek; index++) {
                dayOrder[i++] = index;
            }
        }

        @NonNull
        @Override
        public OfficeHourViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_office_hour, parent, false);
            return new OfficeHourViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull OfficeHourViewHolder holder, int position) {
            // Every row receives the full special-hours list and chooses its own match in bind.
            holder.bind(configs.get(dayOrder[position]), specialConfigs);
        }

        @Override
        public int getItemCount() {
            return configs.size();
        }
    }

    private class OfficeHourViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleTv;
        private final TextView subtitleTv;
        private final TextView todayTv;
        private final ImageView indicatorIv;

        public OfficeHourViewHolder(@NonNull View itemView) {
            super(itemView);

            titleTv = (TextView) itemView.findViewById(R.id.tv_title);
            subtitleTv = (TextView) itemView.findViewById(R.id.tv_subtitle);
            todayTv = (TextView) itemView.findViewById(R.id.tv_today_indicator);
            indicatorIv = (ImageView) itemView.findViewById(R.id.iv_indicator);
        }

        /**
         * Holders are reused, so every view's title, subtitle, icon and today badge is set again
         * on each bind. This keeps a special-day label from a previous row from lingering.
         */
        void bind(OfficeHourConfig config, @Nullable List<SpecialHourConfig> specialHourConfigs) {
            TimeZone timeZone = TimeZone.getTimeZone(MEPCoreManager.getInstance().getGroupManager().getGroupObject().getTimeZone());
            // Gives labels such as "9:00 AM". The zone is set so the parsed times are shown in the
            // group's zone and not shifted to the device's zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a");
            simpleDateFormat.setTimeZone(timeZone);
            // Holds the present moment in the group's zone. It is used for the today badge and for
            // measuring how far away each special date is.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(timeZone);

            // The day value is shifted up by one before it is passed to getWeekName.
            titleTv.setText(AndroidUtils.getWeekName(Integer.valueOf(config.getDayOfWeek()) + 1));

            if (config.isClosed()) {
                indicatorIv.setImageResource(R.drawable.ic_office_hour_closed);
                subtitleTv.setText(R.string.Office_Closed);
            } else {
                indicatorIv.setImageResource(R.drawable.ic_office_hour_opened);

                Calendar startDate = OfficeHourUtils.parseTime(config.getStartTime(), timeZone);
                Calendar endDate = OfficeHourUtils.parseTime(config.getEndTime(), timeZone);

                subtitleTv.setText(String.format("%s - %s",
                        simpleDateFormat.format(startDate.getTime()), simpleDateFormat.format(endDate.getTime())));
            }

            if (OfficeHourUtils.isSameDay(calendar, config)) {
                todayTv.setVisibility(View.VISIBLE);
                todayTv.setText(R.string.Today);
            } else {
                todayTv.setVisibility(View.GONE);
            }

            // A null list leaves the regular hours shown.
            if (specialHourConfigs == null) {
                return;
            }

            // The first special day within the coming days that falls on this weekday overrides the regular hours
            for (SpecialHourConfig specialHourConfig : specialHourConfigs) {
                Calendar specialDate = OfficeHourUtils.parseDate(specialHourConfig.getDayOfYear(), timeZone);
                long interval = OfficeHourUtils.getDays(calendar, specialDate);
                // Only special dates whose getDays result is 0 to 5 count, and only if they fall
                // on this row's weekday.
                if (interval >= 0 && interval < 6 && OfficeHourUtils.isSameDay(specialDate, config)) {
                    SimpleDateFormat format = new SimpleDateFormat("MMM dd");
                    format.setTimeZone(timeZone);
                    // The title becomes the weekday followed by the month and day of the special
                    // date in parentheses.
                    titleTv.setText(String.format("%s (%s)",
                            AndroidUtils.getWeekName(Integer.valueOf(config.getDayOfWeek()) + 1), format.format(specialDate.getTime())));

                    if (specialHourConfig.isClosed()) {
                        indicatorIv.setImageResource(R.drawable.ic_office_hour_closed);
                        subtitleTv.setText(getString(R.string.Label_Special_Hours, getString(R.string.Office_Closed)));
                    } else {
                        indicatorIv.setImageResource(R.drawable.ic_office_hour_opened);

                        Calendar startDate = OfficeHourUtils.parseTime(specialHourConfig.getStartTime(), timeZone);
                        Calendar endDate = OfficeHourUtils.parseTime(specialHourConfig.getEndTime(), timeZone);

                        subtitleTv.setText(getString(R.string.Label_Special_Hours,
                                String.format("%s - %s", simpleDateFormat.format(startDate.getTime()), simpleDateFormat.format(endDate.getTime()))));
                    }
                    // Stops at the first matching entry, so later entries for the same weekday are
                    // ignored.
                    return;
                }
            }
        }
    }
}
