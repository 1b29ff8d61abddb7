package com.belrazo.binder.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;

/**
 * Asks the user to confirm the email address of the account, and sends the confirmation email
 * again on request. It closes once the address is verified.
 */
public class EmailVerificationActivity extends MXActivity implements EmailVerificationView, View.OnClickListener {

    private EmailVerificationPresenter presenter;
    private TextView emailText;

    /**
     * @param args extras of the screen, such as "extra_email_verify_from"
     */
    public static void open(Context context, Bundle args) {
        Intent intent = new Intent(context, EmailVerificationActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(R.string.Your_email_address_has_not_been_verified_Confirm_your_email_address_to_access_all_features_of_Belrazo);
        content.addView(message);
        emailText = new TextView(this);
        content.addView(emailText);
        Button sendButton = new Button(this);
        sendButton.setText(R.string.Send);
        sendButton.setOnClickListener(this);
        content.addView(sendButton);
        setContentView(content);

        presenter = new EmailVerificationPresenterImpl();
        presenter.initialize(null);
        presenter.onViewCreate(this);
    }

    @Override
    protected void onDestroy() {
        presenter.onViewDestroy();
        presenter.cleanup();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        presenter.resendConfirmation(true);
    }

    @Override
    public void setEmail(String email) {
        emailText.setText(email);
    }

    @Override
    public void onResendEmailSuccess() {
        UIDevice.showShortToast(this, R.string.Email_resent);
    }

    @Override
    public void onResendEmailFailed() {
        UIDevice.showShortToast(this, R.string.Failed);
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void showLoginView() {
        ApplicationDelegate.getInstance().logout();
    }

    @Override
    public void showMeetInProgressAlert() {
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Meet_In_Progress), null);
    }
}
