/*
 * A ConstraintLayout that inflates a title and a status text and shows a transaction status taken
 * from a JSON object. setStatus reads the object's "style" to pick the border and fill of the
 * background GradientDrawable and the colour of both texts. It also sets the status text from
 * "text". A null object hides the view with GONE instead.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrazo.common.framework.R;

import org.json.JSONObject;

public class TransactionStatusView extends ConstraintLayout {

    private TextView statusText;
    private TextView titleText;

    public TransactionStatusView(Context context) {
        super(context);
        initView(context);
    }

    public TransactionStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TransactionStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * All three constructors end here; the layout is attached to this view, so both text fields
     * come from it.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_transaction_status, this, true);
        statusText = (TextView) super.findViewById(R.id.tv_status);
        titleText = (TextView) super.findViewById(R.id.tv_title);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setStatus(JSONObject status) {
        if (status != null) {
            super.setVisibility(View.VISIBLE);
            // The cast requires the background to be a GradientDrawable. mutate() gives this view
            // its own drawable state, so the colour changes do not reach other views built from
            // the same resource.
            GradientDrawable drawable = (GradientDrawable) super.getBackground().mutate();
            // "style" defaults to "info" when absent; matching ignores case.
            String style = status.optString("style", "info");
            // Stays 0 for any other style such as "expired"; the drawable is then left unchanged
            // and both texts get colour 0, which Android treats as fully transparent.
            int color = 0;
            if ("success".equalsIgnoreCase(style)) {
                color = ContextCompat.getColor(getContext(), R.color.transaction_approved_border);
                // The stroke width of 2 is in pixels.
                drawable.setStroke(2, color);
                drawable.setColor(ContextCompat.getColor(getContext(), R.color.transaction_approved_fill));
            } else if ("danger".equalsIgnoreCase(style)) {
                color = ContextCompat.getColor(getContext(), R.color.transaction_rejected_border);
                drawable.setStroke(2, color);
                drawable.setColor(ContextCompat.getColor(getContext(), R.color.transaction_rejected_fill));
            } else if ("info".equalsIgnoreCase(style)) {
                color = ContextCompat.getColor(getContext(), R.color.transaction_neutral_border);
                drawable.setStroke(2, color);
                drawable.setColor(ContextCompat.getColor(getContext(), R.color.transaction_neutral_fill));
            } else if ("warning".equalsIgnoreCase(style)) {
                color = ContextCompat.getColor(getContext(), R.color.transaction_pending_border);
                drawable.setStroke(2, color);
                drawable.setColor(ContextCompat.getColor(getContext(), R.color.transaction_pending_fill));
            }

            titleText.setTextColor(color);
            statusText.setTextColor(color);
            // optString returns an empty string when "text" is absent, which clears the status
            // text.
            statusText.setText(status.optString("text"));
        } else {
            super.setVisibility(View.GONE);
        }
    }


}
