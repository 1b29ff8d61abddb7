/*
 * Asks for a user name and password in an alert built by AlertBuilder. When OK is pressed, it
 * passes them on with HttpProxyBroadcasts.sendProxyCredentials. The builder's dialog is created
 * once and reused by each show.
 */
package com.belrazo.binder.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.service.HttpProxyBroadcasts;

public class LoginDialog implements DialogInterface.OnClickListener {
    private Dialog dialog;
    private AlertBuilder builder;
    private View contentView;
    private Context context;

    private EditText userNameInput;
    private EditText passwordInput;

    public LoginDialog(Context ctx) {
        this.builder = new AlertBuilder(ctx);
        contentView = LayoutInflater.from(ctx).inflate(R.layout.fragment_userpass, null);
        builder.setPositiveButton(R.string.OK, this);
        // A null listener makes Cancel only dismiss the dialog.
        builder.setNegativeButton(R.string.Cancel, null);
        builder.setCustomView(contentView);
        // Null hides the alert's message view, leaving only the custom content.
        builder.setMessage(null);
        this.context = ctx;
        bindViews();
    }

    private void bindViews() {
        userNameInput = (EditText) contentView.findViewById(R.id.edt_user_name);
        passwordInput = (EditText) contentView.findViewById(R.id.edt_password);
        // The fragment layout's own buttons are hidden because the alert's OK and Cancel buttons
        // do that job.
        contentView.findViewById(R.id.btn_ok).setVisibility(View.GONE);
        contentView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String userName = userNameInput.getText().toString();
            String password = passwordInput.getText().toString();
            HttpProxyBroadcasts.sendProxyCredentials(this.context, userName, password);
        }

        // Cleared after each click; only the OK press reaches here, since Cancel has no listener.
        this.dialog = null;
    }

    public void show() {
        // A second show while the dialog is up does nothing.
        if (this.dialog != null && this.dialog.isShowing()) {
            return;
        }
        if (this.builder != null) {
            // Fetches the same builder dialog each time, so the fields keep what was typed before.
            this.dialog = this.builder.getDialog();
            this.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            this.dialog.show();
        }

    }

    public void setTitleAndComment(String title, String comment) {
        if (this.builder == null) {
            return;
        }
        // An empty title hides the alert's header bar.
        builder.setTitle(title);
        TextView commentTV = (TextView) contentView.findViewById(R.id.tv_comment);
        commentTV.setText(comment);
    }
}
