package com.belrazo.binder.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.browser2.StackDialogFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.Logger;

@Deprecated
public class EmbeddedContainerActivity extends MediaPickerActivity {
    private static final String logTag2 = EmbeddedContainerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embeded_container);
        Intent intent = this.getIntent();
        if (savedInstanceState == null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("fragmentClazz")) {
                String fragmentClassName = bundle.getString("fragmentClazz");
                Fragment fragment = Fragment.instantiate(this, fragmentClassName, bundle);
                fragment.setArguments(bundle);
                // if embedded fragment is StackDialog fragment, ok put into fragment manager
                if (fragment instanceof StackDialogFragment) {
                    FragmentUtils.addFragment(this.getSupportFragmentManager(),
                            fragment, null, R.id.embeded_fragment);
                } else {
                    // if embedded fragment is not StackDialog fragment, we still need put the
                    // fragment into a StackDialog fragment in order to handle popupmenu, alert
                    // dialog show, and back key pressed. So create a StackDialog fragment and
                    // push current fragment into the StackDialog's dialog stack.
                    StackDialogFragment dialog = new StackDialogFragment();
                    FragmentUtils.addFragment(this.getSupportFragmentManager(),
                            dialog, null, R.id.embeded_fragment);
                    dialog.pushFragmentWithTag(fragment, fragment.getClass().getSimpleName());
                }
            } else {
                Logger.error(logTag2, "no fragment class name");
            }
        }
        if (AndroidUtils.isPhone(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode <= 0xFFFF) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        Fragment fragment = FragmentUtils
                .findFragment(this.getSupportFragmentManager(), R.id.embeded_fragment);
        if (fragment instanceof StackDialogFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
