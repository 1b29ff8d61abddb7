package com.belrazo.binder.ui.settings;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The user's own profile (MyProfileFragment) on its own screen, opened from the main screen.
 */
public class ProfileActivity extends MXStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getStringExtra(EXTRA_PRIMARY_FRAGMENT_CLAZZ) == null) {
            intent.putExtra(EXTRA_PRIMARY_FRAGMENT_CLAZZ, MyProfileFragment.class.getName());
        }
        super.onCreate(savedInstanceState);
    }
}
