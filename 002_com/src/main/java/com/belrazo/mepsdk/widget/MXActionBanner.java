/*
 * Card banner that shows one pluralized summary of pending documents and pending transactions.
 * Each setter stores its count and then re-renders. The banner hides itself when both counts are
 * zero; otherwise it picks one of three plural strings depending on which counts are positive. The
 * title view is inflated once during construction, and on Android Q and later it switches to white
 * text when the dark-mode check passes.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.design.card.MaterialCardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;

public class MXActionBanner extends MaterialCardView {

    private TextView titleView;

    /**
     * Both counts start at 0, but visibility is not set from them until a setter first runs.
     */
    private int pendingDocumentsNum;

    private int pendingTransactionsNum;

    public MXActionBanner(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MXActionBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MXActionBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(final Context context, AttributeSet attrs, int defStyleAttr) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_action_banner, this);
        titleView = (TextView) rootView.findViewById(R.id.tv_action_banner_title);
        // The dark-mode text override applies only on API level Q or newer; earlier versions keep
        // the color from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getContext() != null && AndroidUtils.isDarkMode(getContext())) {
            titleView.setTextColor(Color.WHITE);
        }
    }


    /**
     * Branches are checked in order, and the last one covers both counts being nonzero. For
     * example, 2 documents and 3 transactions show the items-to-review string with 5.
     */
    private void refreshText() {
        if (pendingDocumentsNum == 0 && pendingTransactionsNum == 0) {
            setVisibility(View.GONE);
        } else if (pendingDocumentsNum > 0 && pendingTransactionsNum == 0) {
            setVisibility(View.VISIBLE);
            // The count is passed twice: once to choose the plural form and once as the format
            // argument filled into the text.
            titleView.setText(getResources().getQuantityString(R.plurals.x_Documents_To_Sign,
                    pendingDocumentsNum, pendingDocumentsNum));
        } else if (pendingDocumentsNum == 0 && pendingTransactionsNum > 0) {
            setVisibility(View.VISIBLE);
            titleView.setText(getResources().getQuantityString(R.plurals.x_Active_Transactions,
                    pendingTransactionsNum, pendingTransactionsNum));
        } else {
            setVisibility(View.VISIBLE);
            int totalNum = pendingDocumentsNum + pendingTransactionsNum;
            titleView.setText(getResources().getQuantityString(R.plurals.x_Items_To_Review,
                    totalNum, totalNum));
        }
    }


    /**
     * Re-renders immediately, so calling both setters in a row renders twice, and the second call
     * decides the final text.
     */
    public void setPendingDocumentsNum(int pendingDocumentsNum) {
        this.pendingDocumentsNum = pendingDocumentsNum;
        refreshText();
    }


    public void setPendingTransactionsNum(int pendingTransactionsNum) {
        this.pendingTransactionsNum = pendingTransactionsNum;
        refreshText();
    }

    public int getPendingDocumentsNum() {
        return pendingDocumentsNum;
    }

    public int getPendingTransactionsNum() {
        return pendingTransactionsNum;
    }

}
