/*
 * Screen built on the shared stack activity base that, once the base setup runs, locks orientation
 * to landscape in either direction by sensor.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;

public class SignatureActivity extends MXStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
}
