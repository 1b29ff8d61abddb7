package com.belrazo.binder.ui.profile;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * A contact's profile shown in the right pane of a two-pane tab. The pane stays open beside the
 * list, so its bar has no button to go back.
 */
public class EmbedContactProfileFragment extends ContactProfileFragment {

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Profile);
                actionbar.hideLeftButton();
                actionbar.hideRightButton();
            }
        };
    }
}
