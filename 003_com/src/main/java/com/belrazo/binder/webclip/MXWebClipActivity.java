/*
 * Stack activity that opens translucent and may rotate to landscape; ClipFragment.launch starts
 * it.
 */
package com.belrazo.binder.webclip;

import com.belrazo.binder.activity.MXStackActivity;

public class MXWebClipActivity extends MXStackActivity {


    @Override
    protected boolean isTranslucent() {
        return true;
    }

    @Override
    protected boolean isLandscapeAllowed(){
        return true;
    }
}
