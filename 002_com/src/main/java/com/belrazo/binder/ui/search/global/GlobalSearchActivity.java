package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Hosts the global search screen (GlobalSearchFragment) in the stack.
 */
public class GlobalSearchActivity extends MXStackActivity {

    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, GlobalSearchActivity.class);
        intent.putExtra(EXTRA_PRIMARY_FRAGMENT_CLAZZ, GlobalSearchFragment.class.getName());
        return intent;
    }
}
