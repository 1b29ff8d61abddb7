/*
 * Hosts a single BinderFragment in the binder container, creating a DefaultBinderFragment whose
 * arguments are all the intent's extras. When a new intent arrives, the activity stores it and
 * recreates itself, so onCreate runs again with the latest intent. onCreate then compares the
 * restored fragment's UserBinderVO with the one unwrapped from the "UserBinderVO" extra and
 * replaces the fragment only when they differ. Back presses and activity results go to the
 * fragment first.
 */
package com.belrazo.binder.ui.conversation;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

/**
 * Default Binder Activity, consists a default layout that composes BinderFragment
 */
public class BinderActivity extends MXActivity {
    /**
     * Holds either the fragment the manager restored into the container or a newly made one, so
     * back presses and results can be forwarded to it.
     */
    private BinderFragment fragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_conversation);
        fragment = (BinderFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(), R.id.binder_container);

        boolean replaceCurrentFragment = false;
        Intent intent = getIntent();
        if (intent != null) {
            UserBinderVO oldValue = null;
            if (fragment != null) {
                oldValue = fragment.getUserBinderVO();
            }

            UserBinderVO newValue = Parcels.unwrap(intent.getParcelableExtra("UserBinderVO"));

            // Replacement is chosen only when a fragment already exists and its binder is not
            // equal to the intent's; with no existing fragment this stays false and the add branch
            // below runs instead.
            replaceCurrentFragment = oldValue == null ? false : !oldValue.equals(newValue);
        }

        if (fragment == null || replaceCurrentFragment) {
            fragment = (BinderFragment) Fragment.instantiate(this, DefaultBinderFragment.class.getName());
            Bundle args = new Bundle();
            // Every intent extra, including the wrapped UserBinderVO, becomes an argument of the
            // new fragment.
            if (intent != null && intent.getExtras() != null) {
                args.putAll(intent.getExtras());
            }
            // Replace swaps out the restored fragment that shows a different binder, while add is
            // used when the container held nothing.
            if (replaceCurrentFragment) {
                FragmentUtil.replaceFragmentById(getSupportFragmentManager(), fragment, args, "binder_fragment", R.id.binder_container);
            } else {
                FragmentUtil.addFragmentById(getSupportFragmentManager(), fragment, args, "binder_fragment", R.id.binder_container);
            }
        }
    }

    /**
     * Get start intent of the binder activity; adds the new-task flag when started from an application context.
     */
    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, Navigator.getActivity(Navigator.BINDER_ACTIVITY));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        super.setIntent(intent); //For BinderFragment, it gets args from activity intent

        // Re-create activity in order to get the latest intent in onCreate()
        super.recreate();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance, and the activity's default back handling runs only
        // when onBack returns false or no fragment exists.
        if (fragment != null && fragment.onBack()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is relayed to the hosted fragment after the activity's own handling,
        // whatever the request code.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
