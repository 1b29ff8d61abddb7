/*
 * A settings entry with its own layout holding a radio group of packs, a plan label and a
 * plan-limitations label. View references are looked up again on every bind, so check, setPlanType
 * and setPlanLimit have no effect until the first bind. The hide flag and the checked-change
 * listener are stored in fields and applied at bind time, so they survive the row being rebound.
 */
package com.belrazo.binder.ui.billing;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrazo.binder.R;

public class PackPreference extends Preference {
    private RadioGroup radioGroup;
    private RadioGroup.OnCheckedChangeListener checkedListener;
    private TextView planView;
    private TextView limitView;
    /**
     * When true, onBindViewHolder calls hideViews on every bind.
     */
    private boolean needHideView = false;

    public boolean isNeedHideView() {
        return needHideView;
    }

    public void setNeedHideView(boolean needHideView) {
        this.needHideView = needHideView;
    }

    public PackPreference(Context context, AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PackPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PackPreference(Context context) {
        super(context);
        init(context);
    }

    /**
     * Stored only; it is attached to the radio group at the next bind.
     */
    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    /**
     * Does nothing until a bind has found the radio group.
     */
    public void check(int btnResId){
        if(radioGroup != null)
            radioGroup.check(btnResId);
    }

    public void hideViews(){
        if(radioGroup != null) radioGroup.setVisibility(View.GONE);
        if(radioGroup != null) limitView.setVisibility(View.GONE);
        // The plan label gets 12dp above and 18dp below once the other views are gone.
        if(radioGroup != null) planView.setPadding(0, dpToPx(12),0, dpToPx(18));
    }

    /**
     * Converts with the current display metrics and truncates; 12dp at density 3.0 gives 36px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * Runs each time the row is bound, replacing the stored view references with the ones in the
     * new holder.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        radioGroup = (RadioGroup)holder.findViewById(R.id.radio_group_pack);
        if(radioGroup != null) radioGroup.setOnCheckedChangeListener(checkedListener);

        planView = (TextView)holder.findViewById(R.id.tv_your_plan);
        limitView = (TextView)holder.findViewById(R.id.tv_plan_limitations);

        if(isNeedHideView()){
            hideViews();
        }

    }

    public void setPlanType(String message) {
        // A null or empty message leaves the label's current text unchanged.
        if(planView != null && !TextUtils.isEmpty(message)) planView.setText(message);
    }

    public void setPlanLimit(String message){
        // Unlike setPlanType, an empty or null message hides the limitations label instead of
        // leaving it as it was.
        if(limitView != null) {
            if(!TextUtils.isEmpty(message)) {
                limitView.setText(message);
                limitView.setVisibility(View.VISIBLE);
            } else {
                limitView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Every constructor routes here, so each instance uses the pack layout.
     */
    private void init(Context context) {
        super.setLayoutResource(R.layout.layout_pack_pref);
    }
}
