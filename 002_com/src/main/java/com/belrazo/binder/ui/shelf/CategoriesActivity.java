package com.belrazo.binder.ui.shelf;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The categories screen (ShelfFragment) on its own, for when its tab does not fit on the tab
 * bar. The "showBack" extra is handed on to the fragment.
 */
public class CategoriesActivity extends MXStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle args = new Bundle();
        args.putBoolean("showBack", intent.getBooleanExtra("showBack", false));
        intent.putExtra(EXTRA_PRIMARY_FRAGMENT_CLAZZ, ShelfFragment.class.getName());
        intent.putExtra(EXTRA_PRIMARY_FRAGMENT_ARGS, args);
        super.onCreate(savedInstanceState);
    }
}
