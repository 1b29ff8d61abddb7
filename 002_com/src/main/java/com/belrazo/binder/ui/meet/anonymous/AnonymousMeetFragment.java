/*
 * Shows a screen for a user with no account, with two ways into the login flow: a create-account
 * button that asks for sign-up, and a tappable "log in" phrase inside a line of text. Each path
 * builds an Intent holding one boolean extra and passes it, with the host activity, to
 * Navigator.navigateToLoginAfterSignedOut. onCreateView inflates the layout into mRootView, and
 * onViewCreated then finds the views there. An optional argument can reveal the top message
 * layout.
 */
package com.belrazo.binder.ui.meet.anonymous;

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
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.Navigator;

public class AnonymousMeetFragment extends MXFragment implements View.OnClickListener {

    private RelativeLayout topMsgLayout;
    private Button createAccountButton;
    private TextView haveAccountText;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // mRootView comes from MXFragment; onViewCreated finds all views through it, so it must be
        // assigned here.
        mRootView = inflater.inflate(R.layout.layout_anonymous_meet, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topMsgLayout = (RelativeLayout) mRootView.findViewById(R.id.top_msg_layout);
        createAccountButton = (Button) mRootView.findViewById(R.id.btn_create_account);
        createAccountButton.setOnClickListener(this);
        haveAccountText = (TextView)mRootView.findViewById(R.id.tx_have_account);
        // This must run after haveAccountText is assigned, because it sets that view's text and
        // movement method.
        setupAgreementText();
        Bundle bundle = getArguments();
        // With no arguments or no such key, getBoolean returns false, so the top message keeps its
        // layout-defined visibility.
        if (bundle != null) {
            boolean isRecording = bundle.getBoolean("key_is_recording");
            if (isRecording) {
                topMsgLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The fragment is registered only on the create-account button, so any click here asks the
     * login screen for sign-up.
     */
    @Override
    public void onClick(final View v) {
        Intent intent = new Intent();
        intent.putExtra("key_to_sign_up", true);
        Navigator.navigateToLoginAfterSignedOut(getActivity(), intent);
    }

    private void setupAgreementText() {
        String agreement = getResources().getString(R.string.have_an_account_log_in_here);
        String logInHere = getResources().getString(R.string.Log_in_here);
        SpannableStringBuilder span = new SpannableStringBuilder(agreement);
        // If the phrase is not found in the sentence, the text is shown plain, with no colour and
        // no link.
        if (agreement.indexOf(logInHere) != -1) {
            // If agreement were "Have an account? Log in here" and logInHere "Log in here",
            // indexOf gives 17, so characters 17 to 28 are coloured.
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                    agreement.indexOf(logInHere), agreement.indexOf(logInHere) + logInHere.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan
            // below.
            haveAccountText.setMovementMethod(LinkMovementMethod.getInstance());
            span.setSpan(new ColorLinkSpan() {
                             @Override
                             public void onClick(final View widget) {
                                 Intent intent = new Intent();
                                 intent.putExtra("key_to_log_in", true);
                                 Navigator.navigateToLoginAfterSignedOut(getActivity(), intent);
                             }
                         }, agreement.indexOf(logInHere),
                    agreement.indexOf(logInHere) + logInHere.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        haveAccountText.setText(span);
    }

    /**
     * The span draws its text in the primary colour with no underline. Its own onClick does
     * nothing, so each use overrides it.
     */
    class ColorLinkSpan extends ClickableSpan {
        public ColorLinkSpan() {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.colorPrimary));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {

        }
    }
}
