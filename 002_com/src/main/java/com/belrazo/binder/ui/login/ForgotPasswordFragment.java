package com.belrazo.binder.ui.login;

import android.os.Bundle;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.WebBrowserFragment;

import java.net.URL;

/**
 * Forgot password: the server's reset password page (its simple view) in the in-app browser.
 */
public class ForgotPasswordFragment extends WebBrowserFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        URL url = ApplicationDelegate.getInstance().getResetPasswordUrl();
        if (url != null) {
            args.putString(ARG_WEB_URL, url.toString());
        }
    }
}
