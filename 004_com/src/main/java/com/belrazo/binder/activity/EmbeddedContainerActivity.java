package com.belrazo.binder.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.fragment.EmbeddedFragment;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.FragmentHelper;
import com.belrazo.binder.util.Logger;

/**
 * Stub activity hosting the fragment named by the "fragmentClazz" extra. Fragments that are not
 * an {@link EmbeddedFragment} are wrapped in one.
 */
@Deprecated
public class EmbeddedContainerActivity extends BaseBinderActivity {
    private static final String TAG = EmbeddedContainerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embeded_container);

        Intent intent = getIntent();
        // check if this is first time of creation, if it is, then create fragment
        if (null == savedInstanceState) {
            Bundle args = intent.getExtras();
            if (args != null && args.containsKey("fragmentClazz")) {
                // try to instantiate instance from class passed.
                // use passed args as fragment initialization parameters
                Fragment f = Fragment.instantiate(this, args.getString("fragmentClazz"), args);

                f.setArguments(args);
                if (f instanceof EmbeddedFragment) {
                    // fragment can be embedded without wrapping it, add directly to layout
                    FragmentHelper.addFragment(getSupportFragmentManager(), f, null, R.id.embeded_fragment);
                } else {
                    // wrap it in embeded container
                    EmbeddedFragment embeddedFragment = new EmbeddedFragment();
                    FragmentHelper.addFragment(getSupportFragmentManager(), embeddedFragment, null, R.id.embeded_fragment);
                    embeddedFragment.setChildFragment(f, f.getClass().getSimpleName());
                }
            } else {
                Logger.w(TAG, "no fragment class name");
            }
        }
        if (DeviceUtils.isPhone((Context) this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode <= 0xFFFF)
            super.onActivityResult(requestCode, resultCode, data);

        Fragment f = FragmentHelper.findFragment(getSupportFragmentManager(), R.id.embeded_fragment);
        if (f instanceof EmbeddedFragment) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

}
