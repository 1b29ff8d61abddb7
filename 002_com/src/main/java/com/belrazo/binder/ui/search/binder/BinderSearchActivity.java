/*
 * Opens a binder search screen. getStartIntent puts the binder's item id and object id into a
 * parcel stored under "entity", and onCreate copies the intent extras into the arguments of a new
 * search fragment in the content frame.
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

public class BinderSearchActivity extends MXActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // If the activity is recreated, the fragment manager brings back the fragment it already
        // holds, so a second one is not added.
        BinderSearchFragment fragment = (BinderSearchFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);

        if (fragment == null) {
            Bundle args = null;
            Intent intent = getIntent();

            if (intent != null) {
                args = new Bundle();
                // The copied extras pass the "entity" parcel on to the fragment as its arguments.
                args.putAll(intent.getExtras());
            }

            fragment = new BinderSearchFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }

    public static Intent getStartIntent(Context context, BinderObject binder) {
        Intent intent = new Intent(context, Navigator.getActivity(Navigator.BINDER_SEARCH_ACTIVITY));
        // Only the two ids are copied from the binder, so the fragment does not get the full
        // binder.
        BinderObjectVO value = new BinderObjectVO();

        value.setItemId(binder.getId());
        value.setObjectId(binder.getObjectId());
        intent.putExtra("entity", Parcels.wrap(value));
        return intent;
    }
}
