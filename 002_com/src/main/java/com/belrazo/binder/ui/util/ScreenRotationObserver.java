/*
 * Watches the system auto-rotate setting and calls the overridable onRotationSettingChanged hook
 * on every change; the handler passed to the constructor decides which thread delivers it.
 */
package com.belrazo.binder.ui.util;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public class ScreenRotationObserver extends ContentObserver {

    public ScreenRotationObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        onRotationSettingChanged();
    }

    public void registerObserver(ContentResolver resolver) {
        // false means changes under descendant URIs are not reported; call unregisterObserver with
        // a resolver when done so it stops holding this observer.
        resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false,
                this);
    }

    public void unregisterObserver(ContentResolver resolver) {
        resolver.unregisterContentObserver(this);
    }

    public void onRotationSettingChanged(){};
}
