/*
 * Hosts one binder conversation in a single fragment container. On creation it reuses a fragment
 * restored by the manager, unless the intent's "UserBinderVO" differs from the one that fragment
 * holds, in which case a new DefaultBinderFragment replaces it. With no fragment present, a new
 * one is added. A new intent for a running instance is stored and the activity recreated, so
 * onCreate runs this check again, and back presses reach the fragment first.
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

public class BinderActivity  extends MXActivity {
    private BinderFragment binderFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_conversation);
        binderFragment = (BinderFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(), R.id.binder_container);
        boolean replaceCurrentFragment = false;
        Intent intent = getIntent();
        if (intent != null) {
            UserBinderVO oldVO = null;
            if (binderFragment != null) {
                oldVO = binderFragment.getUserBinderVO();
            }
            UserBinderVO newVO = Parcels.unwrap(intent.getParcelableExtra("UserBinderVO"));
            // Replacement needs an existing fragment and a differing value object as decided by
            // UserBinderVO.equals; with no restored fragment oldVO stays null, so the code below
            // adds rather than replaces.
            replaceCurrentFragment = (oldVO != null) && (!oldVO.equals(newVO));
        }
        if (binderFragment == null || replaceCurrentFragment) {
            // Every new fragment receives a copy of all intent extras as its arguments, including
            // the "UserBinderVO" entry.
            binderFragment = (BinderFragment)Fragment.instantiate(this, DefaultBinderFragment.class.getName());
            Bundle args = new Bundle();
            if (intent != null && intent.getExtras() != null) {
                args.putAll(intent.getExtras());
            }
            if (replaceCurrentFragment) {
                FragmentUtil.replaceFragmentById(getSupportFragmentManager(), binderFragment, args, "binder_fragment", R.id.binder_container);
            } else {
                FragmentUtil.addFragmentById(getSupportFragmentManager(), binderFragment, args, "binder_fragment", R.id.binder_container);
            }
        }
    }

    public static Intent getStartIntent(Context context) {
        // The concrete class comes from Navigator, so callers get whichever activity is registered
        // for BINDER_ACTIVITY.
        Class activityClz = Navigator.getActivity(Navigator.BINDER_ACTIVITY);
        Intent intent = new Intent(context, activityClz);
        if(context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//user may startActivity with Application context instead of an Activity
        }
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must run before recreate so that onCreate after recreation reads the new
        // extras and compares its binder with the current fragment's.
        super.setIntent(intent);
        super.recreate();
    }


    @Override
    public void onBackPressed() {
        // A true result from the fragment's onBack consumes the press; only otherwise does the
        // default handling run.
        if (binderFragment != null && binderFragment.onBack()) {
            return;
        }
        super.onBackPressed();
    }
}
