/*
 * Lets the user choose when a repeating meeting stops: never, or on a chosen day. onCreate unwraps
 * the RepeatEntity from the "RepeatEntity" argument and turns the meeting start time into
 * startCalendar. onViewCreated then binds the views and shows the entity's saved end type. Taps on
 * the two rows switch the end type, and the date text opens a picker that reports back through
 * onDateSet. The entity is edited in place at each step, so the btn_right_text tap returns
 * whatever the last tap or pick left in it, with RESULT_OK.
 */
package com.belrazo.binder.ui.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.parceler.Parcels;

public class RepeatEndFragment extends MXFragment implements View.OnClickListener, SimpleBarConfigurationFactory, DatePickerDialog.OnDateSetListener {
    private RepeatEntity repeatEntity;

    private RelativeLayout neverLayout;
    private RelativeLayout onDateLayout;

    private TextView dateTv;

    private ImageView neverSelectIv;
    private ImageView onDateSelectIv;

    /**
     * Pattern used by showEndDate: a four-digit year, then a two-digit month and a two-digit day,
     * joined by hyphens.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Last millisecond of the meeting's start day. It is both the default end date and the
     * earliest day the picker allows.
     */
    private Calendar startCalendar;

    private void initViews(View view) {
        neverLayout = (RelativeLayout) view.findViewById(R.id.never_layout);
        neverLayout.setOnClickListener(this);

        onDateLayout = (RelativeLayout) view.findViewById(R.id.on_date_layout);
        onDateLayout.setOnClickListener(this);

        dateTv = (TextView) view.findViewById(R.id.date_tv);
        dateTv.setOnClickListener(this);

        neverSelectIv = (ImageView) view.findViewById(R.id.never_select_iv);
        onDateSelectIv = (ImageView) view.findViewById(R.id.on_date_select_iv);

        // Runs only after onCreate, because setEndType reads repeatEntity and startCalendar. It
        // restores the end type the entity arrived with.
        setEndType(repeatEntity.getEndType());
    }

    private void setEndType(int type) {
        // The type is written to the entity before the views change. A value that matches neither
        // constant is still stored, but it leaves every view as it was.
        repeatEntity.setEndType(type);
        if (type == RepeatEntity.END_TYPE_NEVER) {
            neverSelectIv.setVisibility(View.VISIBLE);
            onDateSelectIv.setVisibility(View.GONE);
            dateTv.setVisibility(View.GONE);
        } else if (type == RepeatEntity.END_TYPE_ON_DATE) {
            neverSelectIv.setVisibility(View.GONE);
            onDateSelectIv.setVisibility(View.VISIBLE);
            dateTv.setVisibility(View.VISIBLE);
            if (repeatEntity != null && repeatEntity.getEndDate() != null) {
                showEndDate(repeatEntity.getEndDate());
            } else {
                // With no end date yet, the end of the start day becomes the default. It is also
                // written back, so confirming without ever picking a date still returns an end
                // date.
                Date defaultEndDate = startCalendar.getTime();
                showEndDate(defaultEndDate);
                repeatEntity.setEndDate(defaultEndDate);
            }
        }
    }

    private void onClose() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    private void sendResult() {
        // A missing entity means no result is sent and the screen stays open.
        if (repeatEntity == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle args = new Bundle();
        // Same key that onCreate reads, so the caller gets the entity back in the form it passed
        // it in.
        args.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
        intent.putExtras(args);
        UIDevice.destroyAdaptiveUI(getActivity(), Activity.RESULT_OK, intent);
    }

    private void showDatePicker() {
        // The picker opens on the current date, not on the saved end date. setMinDate below blocks
        // days before the meeting's start day.
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                RepeatEndFragment.this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setAccentColor(OrgBranding.getInstance().getBrandingColor());
        datePickerDialog.setMinDate(startCalendar);
        // onResume looks the picker up again by this tag.
        datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    private void showEndDate(Date date) {
        // Uses the default locale and time zone, the same zone the Calendar values were built in.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String dateString = df.format(date);
        dateTv.setText(dateString);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        repeatEntity = (RepeatEntity) Parcels.unwrap(args.getParcelable("RepeatEntity"));

        // Earliest allowed end date: the last moment of the meeting's start day
        startCalendar = new GregorianCalendar();
        // Bundle.getLong gives 0 when the key is absent, which would make this the epoch day.
        startCalendar.setTimeInMillis(getArguments().getLong("extra_schedule_meet_start_time"));
        // For example, a start time of 10:30 becomes 23:59:59.999 on the same local day.
        startCalendar.set(Calendar.HOUR_OF_DAY, 23);
        startCalendar.set(Calendar.MINUTE, 59);
        startCalendar.set(Calendar.SECOND, 59);
        startCalendar.set(Calendar.MILLISECOND, 999);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_repeat_end, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isAdaptiveUI) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView v) {
                v.setTitle(R.string.End_Repeat);
                v.showLeftButtonAsNormal(R.string.Cancel);
                v.showRightButtonAsBold(R.string.Confirm);
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The two bar button ids: the left one closes with no result, and the right one sends the
        // edited entity.
        if (R.id.btn_left_text == id) {
            onClose();
        } else if (R.id.btn_right_text == id) {
            sendResult();
        } else if (R.id.never_layout == id) {
            setEndType(RepeatEntity.END_TYPE_NEVER);
        } else if (R.id.on_date_layout == id) {
            setEndType(RepeatEntity.END_TYPE_ON_DATE);
        } else if (R.id.date_tv == id) {
            showDatePicker();
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Applies the same end-of-day rule as startCalendar, so a pick on the start day equals the
        // minimum exactly. The month arrives zero-based, which is the form Calendar.set expects.
        calendar.set(year, month, day, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        showEndDate(calendar.getTime());
        if (repeatEntity != null) {
            repeatEntity.setEndDate(calendar.getTime());
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // A picker brought back by the fragment manager is found by its tag and pointed at this
        // instance again, so onDateSet keeps reaching the live fragment.
        DatePickerDialog datePickerDialog = (DatePickerDialog) getActivity().getFragmentManager().findFragmentByTag("Datepickerdialog");
        if (datePickerDialog != null) {
            datePickerDialog.setOnDateSetListener(this);
        }
    }
}
