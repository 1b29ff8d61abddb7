package com.belrazo.binder.ui.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The contact list at the base of the Contacts tab. Unlike the list opened for picking people, it
 * also lists the bots.
 */
public class EmbedContactsFragment extends ContactsFragment {

    public static Fragment newInstance(boolean isOrgMember, String orgName) {
        EmbedContactsFragment fragment = new EmbedContactsFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_org_member", isOrgMember);
        args.putString("org_name", orgName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean canShowBots() {
        return true;
    }
}
