/*
 * Hosts the contacts screen. It sets the contacts layout and adds a new ContactsFragment to the
 * contacts_fragment container only when none is found there, so a fragment the manager already
 * holds after the activity is recreated is reused and not added twice.
 */
package com.belrazo.binder.ui.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.util.FragmentUtil;

public class ContactsActivity extends MXActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_contacts);

        Fragment frag = FragmentUtil.findFragmentById(getSupportFragmentManager(),
                R.id.contacts_fragment);
        if (frag == null) {
            frag = ContactsFragment.newInstance();
            FragmentUtil.addFragmentById(getSupportFragmentManager(), frag, null,
                    R.id.contacts_fragment);
        }
    }
}
