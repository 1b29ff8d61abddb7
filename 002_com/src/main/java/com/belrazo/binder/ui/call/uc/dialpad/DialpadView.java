package com.belrazo.binder.ui.call.uc.dialpad;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The dialpad panel. It shows the call rate of the country being dialled, and hides that line
 * when there is no rate.
 */
public class DialpadView extends LinearLayout {

    private final TextView mCountryView;
    private final TextView mRateView;

    public DialpadView(Context context) {
        this(context, null);
    }

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mCountryView = new TextView(context);
        mRateView = new TextView(context);
        addView(mCountryView);
        addView(mRateView);
        setCallRateInformation(null, null);
    }

    public void setCallRateInformation(String countryName, String displayRate) {
        if (TextUtils.isEmpty(countryName) && TextUtils.isEmpty(displayRate)) {
            mCountryView.setVisibility(View.GONE);
            mRateView.setVisibility(View.GONE);
            return;
        }
        mCountryView.setVisibility(View.VISIBLE);
        mRateView.setVisibility(View.VISIBLE);
        mCountryView.setText(countryName);
        mRateView.setText(displayRate);
    }
}
