/*
 * Settings screen used as a tab. After the base class builds its view lazily, it inflates the
 * navigation bar stub, titles it "More" and hides both side buttons.
 */
package com.belrazo.binder.ui.settings;

import android.os.Bundle;
import android.view.ViewStub;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.ActionBarView;

public class TabSettingsFragment extends SettingsFragment {

    public static TabSettingsFragment newInstance() {
        return new TabSettingsFragment();
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        // Runs after super, because the stub only exists once the base layout has been created;
        // the stub is then replaced by the inflated ActionBarView.
        ViewStub stub = (ViewStub) super.findViewById(R.id.stub_navbar);
        ActionBarView navBar = (ActionBarView) stub.inflate();
        navBar.setTitle(R.string._More);
        navBar.hideLeftButton();
        navBar.hideRightButton();
    }
}
