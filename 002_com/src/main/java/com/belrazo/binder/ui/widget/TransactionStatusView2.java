/*
 * A LinearLayout showing a single status label on a coloured pill background. initView inflates
 * the label and installs the bg_expired_text background, mutated once, so later colour changes
 * affect only this view. setStatus picks the background colour from the style of a
 * BinderTransaction.DisplayStatus and sets its text. setExpiredStyle and setCanceledStyle apply
 * fixed colours and text from string resources.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.common.framework.R;

public class TransactionStatusView2 extends LinearLayout {

    private TextView statusText;

    public TransactionStatusView2(Context context) {
        super(context);
        initView(context);
    }

    public TransactionStatusView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TransactionStatusView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_transaction_status_2, this, true);
        statusText = (TextView) super.findViewById(R.id.tv_status);
        setBackgroundResource(R.drawable.bg_expired_text);
        // Mutating once here means every later getBackground call returns this view's own copy, so
        // the setColor calls below need no further mutate.
        super.getBackground().mutate();
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * A null status hides the view with GONE. Otherwise the text starts white, and only "info"
     * switches it to grey. A style matching none of the branches keeps whatever background colour
     * was last set.
     */
    public void setStatus(BinderTransaction.DisplayStatus status) {
        if (status != null) {
            super.setVisibility(View.VISIBLE);
            statusText.setTextColor(getResources().getColor(R.color.white));
            // The cast relies on bg_expired_text being a GradientDrawable.
            GradientDrawable drawable = (GradientDrawable) super.getBackground();
            if ("success".equalsIgnoreCase(status.mStyle)) {
                drawable.setColor(ContextCompat.getColor(getContext(), R.color.transaction_approved_border));
            } else if ("danger".equalsIgnoreCase(status.mStyle)) {
                drawable.setColor(ContextCompat.getColor(getContext(), R.color.transaction_rejected_border));
            } else if ("info".equalsIgnoreCase(status.mStyle)) {
                drawable.setColor(ContextCompat.getColor(getContext(), R.color.transaction_info_border));
                statusText.setTextColor(getResources().getColor(R.color.mxGrey60));
            } else if ("warning".equalsIgnoreCase(status.mStyle)) {
                drawable.setColor(ContextCompat.getColor(getContext(), R.color.transaction_pending_border));
            } else if ("expired".equalsIgnoreCase(status.mStyle)) {
                drawable.setColor(ContextCompat.getColor(getContext(), R.color.transaction_expired_border));
            }
            statusText.setText(status.mText);
        } else {
            super.setVisibility(View.GONE);
        }
    }

    /**
     * Changes colours and text only; visibility is untouched, so a view hidden by setStatus(null)
     * stays GONE.
     */
    public void setExpiredStyle() {
        GradientDrawable drawable = (GradientDrawable) super.getBackground();
        drawable.setColor(ContextCompat.getColor(getContext(), R.color.transaction_expired_border));
        statusText.setTextColor(getResources().getColor(R.color.white));
        statusText.setText(getResources().getString(R.string.Expired));
    }

    /**
     * Uses the rejected-border colour, the same colour setStatus uses for "danger", with the
     * CANCELED string as text.
     */
    public void setCanceledStyle() {
        GradientDrawable drawable = (GradientDrawable) super.getBackground();
        drawable.setColor(ContextCompat.getColor(getContext(), R.color.transaction_rejected_border));

        statusText.setTextColor(getResources().getColor(R.color.white));
        statusText.setText(getResources().getString(R.string.CANCELED));
    }


}
