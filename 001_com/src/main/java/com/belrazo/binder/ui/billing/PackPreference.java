/*
 * Preference row showing the user's plan type, an optional limits note and a radio group of packs.
 * Its child views exist only after onBindViewHolder has run. Until then the setters, check and
 * showBusinessFreeOption do nothing, and after a rebind they must be called again to apply to the
 * new views. A needHideView flag set beforehand is applied on every bind, hiding the radio group
 * and the limits and padding the plan title.
 */
package com.belrazo.binder.ui.billing;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrazo.binder.R;

public class PackPreference extends Preference {
    /**
     * Stored so it can be attached to the radio group each time the row is bound.
     */
    private RadioGroup.OnCheckedChangeListener checkedListener;

    private RadioGroup packGroup;
    private TextView planTypeView;
    private TextView planLimitView;
    private RadioButton standardButton;
    private View separator;

    public boolean isNeedHideView() {
        return needHideView;
    }

    public void setNeedHideView(boolean needHideView) {
        this.needHideView = needHideView;
    }

    /**
     * Read on each bind, so a later change takes effect only at the next bind.
     */
    private boolean needHideView = false;

    public PackPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    public PackPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public PackPreference(Context context) {
        super(context);
        initLayout(context);
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    public void check(int id) {
        if (packGroup != null) {
            packGroup.check(id);
        }
    }

    public void hideViews() {

        if (packGroup != null) {
            packGroup.setVisibility(View.GONE);
        }
        if (packGroup != null) {
            planLimitView.setVisibility(View.GONE);
        }
        if (packGroup != null) {
            // Example: at a density of 2.0 this pads 24 px above and 36 px below.
            planTypeView.setPadding(0, dpToPx(12), 0, dpToPx(18));
        }
    }

    private int dpToPx(int dp) {
        // applyDimension multiplies by the display density and the cast truncates, so 12 dp at
        // density 1.5 gives 18 px.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        packGroup = (RadioGroup) holder.findViewById(R.id.radio_group_pack);
        if (packGroup != null) {
            // A rebind may hand over a different view, so the listener is attached again each
            // time.
            packGroup.setOnCheckedChangeListener(checkedListener);
        }

        planTypeView = (TextView) holder.findViewById(R.id.tv_your_plan);
        planLimitView = (TextView) holder.findViewById(R.id.tv_plan_limitations);
        standardButton = (RadioButton) holder.findViewById(R.id.radio_standard);
        separator = holder.findViewById(R.id.separator);
        // Applied after all views are looked up, since hideViews uses them.
        if (isNeedHideView()) {
            hideViews();
        }
    }

    public void setPlanType(String planType) {
        // An empty type keeps the old text.
        if (planTypeView != null && !TextUtils.isEmpty(planType)) {
            planTypeView.setText(planType);
        }
    }

    public void setPlanLimit(String limit) {
        if (planLimitView != null) {
            // An empty or null limit hides the note instead of showing blank text.
            if (!TextUtils.isEmpty(limit)) {
                planLimitView.setText(limit);
                planLimitView.setVisibility(View.VISIBLE);
            } else {
                planLimitView.setVisibility(View.GONE);
            }
        }
    }

    private void initLayout(Context context) {
        // Each constructor calls this, so every instance uses the same layout.
        super.setLayoutResource(R.layout.layout_pack_pref);
    }

    public void showBusinessFreeOption(boolean show) {
        if (standardButton != null) {
            // The separator follows the standard button, so no divider is left behind when the
            // button is hidden.
            standardButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (separator != null) {
            separator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
