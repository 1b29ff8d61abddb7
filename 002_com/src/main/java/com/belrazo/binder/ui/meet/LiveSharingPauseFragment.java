package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.MXFragment;

/**
 * Shown over the sharing area while the presenter has paused screen sharing.
 */
public class LiveSharingPauseFragment extends MXFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView pausedView = new TextView(inflater.getContext());
        pausedView.setGravity(Gravity.CENTER);
        pausedView.setText(R.string.Screen_sharing_paused);
        return pausedView;
    }
}
