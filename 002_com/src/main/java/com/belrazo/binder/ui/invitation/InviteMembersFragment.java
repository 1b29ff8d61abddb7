package com.belrazo.binder.ui.invitation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The invite-members step. The contact pickers it shows (directory, local contacts) hand their
 * choice on to the hosting activity through OnInviteListener when "Next" is pressed.
 */
public class InviteMembersFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the invite pickers.
     */
    public interface OnInviteListener {
        /**
         * @param args the picker's arguments, holding what was chosen
         */
        void onNextButtonClick(Bundle args);
    }
}
