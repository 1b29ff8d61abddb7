package com.belrazo.binder.landingpage;

import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.util.MXAlertDialog;

/**
 * The landing page's sign-up form (its flipper's child 1): AbstractSignupFragment's form, which
 * signs the user up on the older session, with no views of its own.
 */
public class SignupFragment extends AbstractSignupFragment {

    @Override
    protected void initSubViews(View view) {
    }

    /** The server asks for a newer client: told as the landing page tells it. */
    @Override
    public void onJoinSucceeded() {
        MXAlertDialog.showSimpleMessage(getActivity(), getString(R.string.Application_Need_Upgrade), null);
    }
}
