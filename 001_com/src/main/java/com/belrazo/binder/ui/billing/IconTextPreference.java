package com.belrazo.binder.ui.billing;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.belrazo.binder.R;

/**
 * A preference with an icon and text that can show a disclosure accessory at its end.
 */
public class IconTextPreference extends Preference {

    public IconTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAccessory(boolean show) {
        super.setWidgetLayoutResource(show ? R.layout.layout_pref_accessory : 0);
    }
}
