package com.belrazo.binder.ui.billing;

import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The billing screen (Navigator.navigateToBilling): a stack whose first fragment is
 * BillingFragment.
 */
public class BillingActivity extends MXStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra(EXTRA_PRIMARY_FRAGMENT_CLAZZ)) {
            getIntent().putExtra(EXTRA_PRIMARY_FRAGMENT_CLAZZ, BillingFragment.class.getName());
        }
        super.onCreate(savedInstanceState);
    }
}
