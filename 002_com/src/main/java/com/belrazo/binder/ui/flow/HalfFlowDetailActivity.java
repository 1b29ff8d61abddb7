/*
 * Shows the stacked content with a blank area that closes the activity when tapped; the activity
 * follows device rotation and turns off the transition animation when paused.
 */
package com.belrazo.binder.ui.flow;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.common.framework.R;

public class HalfFlowDetailActivity extends MXStackActivity {
    private View blankSpace;

    @Override
    protected boolean isAutoRotate() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        blankSpace = findViewById(R.id.blank_space);
        blankSpace.setVisibility(View.VISIBLE);
        blankSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Calling this in onPause sets zero enter and exit animations for the transition away, so
        // the activity leaves without a window animation.
        overridePendingTransition(0, 0);
    }
}
