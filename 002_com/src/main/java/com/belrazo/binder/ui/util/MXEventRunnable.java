/*
 * Base for deferred actions run against an activity, optionally carrying an Intent for subclasses;
 * accept lets a subclass refuse an activity and by default accepts any.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Intent;

public abstract class MXEventRunnable {
    protected final Intent mIntent;

    public MXEventRunnable() {
        this(null);
    }

    public MXEventRunnable(Intent intent) {
        mIntent = intent;
    }


    public abstract void run(Activity activity);

    public boolean accept(Activity activity) {
        return true;
    }
}
