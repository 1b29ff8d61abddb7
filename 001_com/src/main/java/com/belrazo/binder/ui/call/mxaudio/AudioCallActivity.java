/*
 * Hosts the audio call screen: a start intent that copies the caller's arguments into extras, a
 * single call fragment in the call_fragment container, and a back button that does nothing.
 */
package com.belrazo.binder.ui.call.mxaudio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentUtil;

/**
 * Hosts the audio call screen. MXAudioCallManager's callActive flag is set while this activity
 * exists and is cleared in onDestroy.
 */
public class AudioCallActivity extends MXActivity {

    public static Intent getStartIntent(Context context, Bundle args) {
        // FLAG_ACTIVITY_NEW_TASK lets callers start this from a non-Activity context such as the
        // application context; null args leave the intent without extras.
        Intent intent = new Intent(context, Navigator.getActivity(Navigator.AUDIO_CALL_ACTIVITY));
        if (args != null) {
            intent.putExtras(args);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_uc_call);

        // After recreation the fragment manager restores the existing fragment, so a new one, with
        // the launch extras as its arguments, is added only when none is found.
        Fragment fragment = FragmentUtil.findFragmentById(getSupportFragmentManager(), R.id.call_fragment);
        if (fragment == null) {
            Bundle args = null;
            Intent intent = super.getIntent();
            if (intent != null) {
                args = intent.getExtras();
            }
            fragment = AudioCallFragment.newInstance();
            FragmentUtil.addFragmentById(getSupportFragmentManager(), fragment, args, R.id.call_fragment);
        }
        MXAudioCallManager.getInstance().setCallActive(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MXAudioCallManager.getInstance().setCallActive(false);
    }

    /**
     * Not calling super means the default finish never runs here.
     */
    @Override
    public void onBackPressed() {
        // prevent user back.
    }
}
