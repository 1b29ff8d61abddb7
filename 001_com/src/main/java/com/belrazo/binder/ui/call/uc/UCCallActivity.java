/*
 * Full-screen host for the call fragment. It builds its own launch intent, adds the fragment once
 * with the intent extras as its arguments, and keeps the call flagged active in PBXCallManager
 * from onCreate until onDestroy. Back presses are consumed.
 */
package com.belrazo.binder.ui.call.uc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.sdk2.meet.model.Call;

/**
 * Host for PBXCallFragment. It marks the UC call as active in PBXCallManager for as long as this
 * activity exists.
 */
public class UCCallActivity extends MXActivity {
    /**
     * The target activity class is resolved through Navigator. The call is attached under
     * call_item only when non-null, which is the key UCCallFragment reads. NEW_TASK lets a
     * non-activity context start it.
     */
    public static Intent getStartIntent(Context context, Call call) {
        Intent intent = new Intent(context, Navigator.getActivity(Navigator.CALL_ACTIVITY));

        if (call != null) {
            intent.putExtra("call_item", call);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_uc_call);
        FragmentManager fm = getSupportFragmentManager();
        Fragment callFragment = FragmentUtil.findFragmentById(fm, R.id.call_fragment);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation and never duplicated.
        if (null == callFragment) {
            Intent intent = super.getIntent();
            Bundle bundle = null;
            if (intent != null) {
                bundle = intent.getExtras();
            }
            callFragment = PBXCallFragment.newInstance();
            FragmentUtil.addFragmentById(fm, callFragment, bundle, R.id.call_fragment);
        }
        PBXCallManager.getInstance().setCallActive(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the set in onCreate().
        PBXCallManager.getInstance().setCallActive(false);
    }

    /**
     * Back is consumed without calling super, so pressing it does not finish the activity.
     */
    @Override
    public void onBackPressed() {
    }
}
