/*
 * Opens the binder search screen. onCreate inflates the search layout and adds a
 * BinderSearchFragment to the content frame only when none is there yet, giving it the launching
 * intent's extras as arguments. getStartIntent builds that intent, putting a BinderObjectVO with
 * the binder's id and object id under the "entity" key that the fragment unwraps.
 */
package com.belrazo.binder.ui.search.binder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderObjectVO;

import org.parceler.Parcels;

/**
 * The activity for binder search.
 */
public class BinderSearchActivity extends MXActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // After recreation the fragment manager has already restored the fragment, so checking
        // first avoids adding a second copy on top of it.
        BinderSearchFragment fragment = (BinderSearchFragment)
                getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment == null) {
            Bundle args = null;
            Intent i = getIntent();
            if (i != null) {
                args = new Bundle();
                args.putAll(i.getExtras());
            }
            fragment = new BinderSearchFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment)
                    .commit();
        }
    }

    /**
     * Gets the start intent of {@link BinderSearchActivity}
     *
     * @param context the context
     * @param binder  the binder
     */
    public static Intent getStartIntent(Context context, BinderObject binder) {
        // The target activity class is resolved through Navigator's lookup for
        // BINDER_SEARCH_ACTIVITY.
        Intent i = new Intent(context, Navigator.getActivity(Navigator.BINDER_SEARCH_ACTIVITY));
        BinderObjectVO value = new BinderObjectVO();
        value.setItemId(binder.getId());
        value.setObjectId(binder.getObjectId());
        // The "entity" key must match the key BinderSearchFragment.onCreate reads, and only the
        // item id and object id are put into the value object.
        i.putExtra("entity", Parcels.wrap(value));
        return i;
    }
}
