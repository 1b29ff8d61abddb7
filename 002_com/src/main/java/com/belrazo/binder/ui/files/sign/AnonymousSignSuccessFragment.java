/*
 * Shows the result screen after a document has been signed or declined without an account, and
 * lets the user go to the app or to the login screen. onCreateView inflates the layout, and
 * onViewCreated then finds the views, builds the clickable "log in" sentence and adjusts the
 * texts. A "key_sign_or_decline" argument switches the screen to the declined state. Being logged
 * in hides the login link and turns the button into a way back to the app. That same login check
 * is repeated when the button is clicked.
 */
package com.belrazo.binder.ui.files.sign;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.Navigator;

public class AnonymousSignSuccessFragment extends MXFragment implements View.OnClickListener {
    private Button createAccountButton;
    private RelativeLayout tipsLayout;
    private TextView textTips, tipsMessage, signResultText, haveAccountText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inherited mRootView must be set here, because onViewCreated looks up every view
        // through it rather than through its view parameter.
        mRootView = inflater.inflate(R.layout.layout_anonymous_sign_success, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        createAccountButton = (Button) mRootView.findViewById(R.id.btn_create_account);
        createAccountButton.setOnClickListener(this);

        tipsLayout = (RelativeLayout) mRootView.findViewById(R.id.layout_tips);
        textTips = (TextView) mRootView.findViewById(R.id.text_tips);
        tipsMessage = (TextView) mRootView.findViewById(R.id.tx_tips);
        signResultText = (TextView) mRootView.findViewById(R.id.tx_sign_result);
        haveAccountText = (TextView) mRootView.findViewById(R.id.tx_have_account);
        // This has to run after haveAccountText is assigned, since setupLoginLink writes the built
        // text into it.
        setupLoginLink();

        Bundle args = getArguments();
        if (args != null) {
            // A missing key reads as false, so without arguments the screen keeps the
            // signed-success texts from the layout.
            boolean isDecline = args.getBoolean("key_sign_or_decline", false);
            if (isDecline) {
                // The declined state drops the message's icon and recolors the banner with the
                // danger color.
                tipsMessage.setCompoundDrawables( null, null, null, null );
                tipsLayout.setBackgroundResource(R.color.mxColorDanger);
                tipsMessage.setText(getResources().getString(R.string.You_declined_to_sign_this_document) );
                signResultText.setText(getResources().getString(R.string.We_will_notify_the_sender) );
            }
        }

        //user is already logged in now.
        if (ApplicationDelegate.isLoggedIn()) {
            haveAccountText.setVisibility(View.GONE);
            createAccountButton.setText(getResources().getString(R.string.Go_to_belrazo));
            // The resource string's format placeholder is filled with the current user's display
            // name.
            String message = String.format(getResources().getString(R.string.You_are_logged_in_as_x), MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
            textTips.setText(message);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_create_account) {
            // Login state is read again at click time, so the button follows the current state
            // even if it changed after the view was built.
            if (ApplicationDelegate.isLoggedIn())
                Navigator.navigateToTimeline(getActivity(), null);
            else {
                Intent intent = new Intent();
                // This path and the link's click both open the same login screen, but with
                // "key_to_sign_up" here and "key_to_log_in" from the link.
                intent.putExtra("key_to_sign_up", true);
                Navigator.navigateToLoginAfterSignedOut(getActivity(), intent);
            }

        }
    }

    private void setupLoginLink() {
        String agreement = getResources().getString(R.string.have_an_account_log_in_here);
        String logInHere = getResources().getString(R.string.Log_in_here);
        SpannableStringBuilder builder = new SpannableStringBuilder(agreement);
        // If the localized sentence does not contain the link phrase, indexOf gives -1 and the
        // sentence is shown as plain text with nothing to tap.
        if (agreement.indexOf(logInHere) != -1) {
            // The span covers the phrase's start to start plus its length, so a phrase found at
            // index 16 with 11 characters spans 16 to 27.
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                    agreement.indexOf(logInHere), agreement.indexOf(logInHere) + logInHere.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Without LinkMovementMethod, the TextView would not pass touches to the ClickableSpan
            // and the phrase could not be tapped.
            haveAccountText.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setSpan(new LoginLinkSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent();
                    intent.putExtra("key_to_log_in", true);
                    Navigator.navigateToLoginAfterSignedOut(getActivity(), intent);
                }
            },
                    agreement.indexOf(logInHere), agreement.indexOf(logInHere) + logInHere.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        haveAccountText.setText(builder);
    }

    /**
     * This is an inner class so that it can reach the fragment's resources, and its empty onClick
     * is meant to be overridden by each use.
     */
    class LoginLinkSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) { //去掉超链接的下划线
            ds.setColor(getResources().getColor(R.color.colorPrimary));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
        }
    }
}
