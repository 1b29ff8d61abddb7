package com.belrazo.binder.ui.webapp;

import android.os.Bundle;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.core.webapp.WebAppManagerFactory;

/**
 * The tab of the user's embedded app portal (shown when the user has a portal).
 */
public class EmbeddedAppHomeFragment extends WebAppFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebAppContract.ViewData viewData = new WebAppContract.ViewData(true,
                ApplicationDelegate.getInstance().getEmbeddedAppHomeUrl(),
                ApplicationDelegate.getString(R.string.Portal), "");
        new WebAppPresenter(viewData, WebAppManagerFactory.getInstance().getEmbeddedAppManager())
                .setView(this);
    }
}
