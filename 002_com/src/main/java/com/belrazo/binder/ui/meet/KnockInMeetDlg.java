/*
 * A bottom-anchored dialog telling the user that people are waiting to join their meet. Builder
 * collects message, message2, count and showApprove into the fragment arguments and sets both
 * listeners. onViewCreated reads those arguments to pick one setMsg variant, then wires the single
 * click listener to the deny, approve and bottom views. The listeners are kept only in fields, so
 * they are not restored from the arguments when the system recreates the fragment. A click
 * listener set after onViewCreated never reaches the views.
 */
package com.belrazo.binder.ui.meet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

public class KnockInMeetDlg extends DialogFragment {

    /**
     * Creates the dialog with no arguments, so onViewCreated sets no message and clickListener
     * stays null unless it is set before the view is created.
     */
    public static DialogFragment newInstance() {
        return new KnockInMeetDlg();
    }

    private TextView msgView;
    private Button denyButton;
    private Button approveButton;

    private LinearLayout buttonLayout;
    private LinearLayout bottomLayout;

    private View.OnClickListener clickListener;
    private OnCancelListener cancelListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // built-in framework theme
        super.setStyle(STYLE_NO_TITLE, 16973939);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.knock_in_meet_dlg, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        msgView = (TextView) view.findViewById(R.id.tv_msg);
        denyButton = (Button) view.findViewById(R.id.btn_deny);
        approveButton = (Button) view.findViewById(R.id.btn_approve);

        bottomLayout = (LinearLayout) view.findViewById(R.id.bottom);
        buttonLayout = (LinearLayout) view.findViewById(R.id.btn_layout);

        // showApprove takes priority and shows a single user name with the buttons. Otherwise an
        // empty message2 gives the name-and-count text, and a non-empty message2 gives the
        // two-name text. For example, message "Ann" with count 3 and no other keys takes the
        // middle branch. Missing keys read as false, null and 0.
        Bundle arg = getArguments();
        if (arg != null) {
            if (arg.getBoolean("showApprove")) {
                setMsg(arg.getString("message"));
            } else if (TextUtils.isEmpty(arg.getString("message2"))) {
                setMsg(arg.getString("message"), arg.getInt("count"));
            } else {
                setMsg(arg.getString("message"), arg.getString("message2"));
            }
        }

        denyButton.setOnClickListener(clickListener);
        approveButton.setOnClickListener(clickListener);
        bottomLayout.setOnClickListener(clickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The dialog spans the full width at 144 dp, converted to pixels, so it sits as a strip
        // along the bottom of the screen.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, UIDevice.dip2px(getContext(), 144));
    }

    public View.OnClickListener getOnClickListener() {
        return clickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
    }

    /**
     * Each setMsg does nothing until the view exists, since msgView is null before onViewCreated.
     * This variant shows the approve and deny buttons and hides the bottom layout; the two
     * variants below do the reverse.
     */
    public void setMsg(String userName) {
        if (msgView != null) {
            msgView.setText(getString(R.string.Msg_waiting_join_your_meet, userName));
            buttonLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    public void setMsg(String name, int count) {
        if (msgView != null) {
            buttonLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            msgView.setText(ApplicationDelegate.getString(R.string.Msg_waiting_join, name, count));
        }
    }

    public void setMsg(String host, String user) {
        if (msgView != null) {
            buttonLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            msgView.setText(ApplicationDelegate.getString(R.string.x_and_x_want_to_join_your_meet, host, user));
        }
    }

    /**
     * Adds the fragment in a transaction rather than calling show(). commitAllowingStateLoss
     * allows the commit even after the activity has saved its state, and any other failure is
     * printed instead of thrown.
     */
    public void showDialog(FragmentManager fm, String tag) {
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the dialog is cancelled, for example by back press or a touch outside it, but not
     * on a plain dismiss.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    public void setOnCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * Values never set are absent from the bundle and read back with Bundle defaults in
     * onViewCreated.
     */
    public static class Builder {

        private Bundle arguments;

        public Builder() {
            arguments = new Bundle();
        }

        public Builder setOnClickListener(View.OnClickListener clickListener) {
            return this;
        }

        public Builder message(String message) {
            arguments.putString("message", message);
            return this;
        }

        public Builder message2(String message) {
            arguments.putString("message2", message);
            return this;
        }

        public Builder showApprove(Boolean showApprove) {
            arguments.putBoolean("showApprove", showApprove);
            return this;
        }

        public Builder count(int count) {
            arguments.putInt("count", count);
            return this;
        }

        /**
         * Attaches both listeners before the view exists, which is the order onViewCreated needs
         * in order to wire the click listener to the buttons.
         */
        public KnockInMeetDlg build(View.OnClickListener clickListener, OnCancelListener cancelListener) {
            KnockInMeetDlg fragment = new KnockInMeetDlg();
            fragment.setOnClickListener(clickListener);
            fragment.setOnCancelListener(cancelListener);
            fragment.setArguments(arguments);
            return fragment;
        }
    }
}
