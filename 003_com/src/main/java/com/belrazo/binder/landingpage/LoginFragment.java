package com.belrazo.binder.landingpage;

import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.util.MXAlertDialog;

/**
 * The landing page's login form (its flipper's child 2): AbstractLoginFragment's form, which signs
 * the older session in, with no views of its own.
 */
public class LoginFragment extends AbstractLoginFragment {

    @Override
    protected void initSubViews(View view) {
    }

    /** The server asks for a newer client: told as the landing page tells it. */
    @Override
    public void onJoinSucceeded() {
        MXAlertDialog.showSimpleMessage(getActivity(), getString(R.string.Application_Need_Upgrade), null);
    }
}
