/*
 * Wraps an activity's base context so that its LayoutInflater carries an MXInflaterFactory bound
 * to that activity and its Resources come from an MXResources created on first use. MXActivity
 * installs this wrapper in attachBaseContext.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;

public class MXContextWrapper extends ContextWrapper {
    private Resources resources;
    private AppCompatActivity activity;

    public static MXContextWrapper wrap(Context base, AppCompatActivity activity) {
        return new MXContextWrapper(base, activity);
    }

    public MXContextWrapper(Context base, AppCompatActivity activity) {
        super(base);
        // Runs the WebView resource helper on the base context when each wrapper is built, before
        // anything is inflated through it.
        WebViewResourceHelper.addChromeResourceIfNeeded(base);
        this.activity = activity;
    }

    @Override
    public Object getSystemService(String name) {
        if (name.equals(Context.LAYOUT_INFLATER_SERVICE)) {
            LayoutInflater mLayoutInflater = (LayoutInflater) super.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // An inflater whose Factory2 is already an MXInflaterFactory is returned unchanged.
            // One with a different Factory2 is cloned, because an inflater accepts a factory only
            // once. One with no factory gets the new factory directly.
            if (mLayoutInflater.getFactory2() != null) {
                if (mLayoutInflater.getFactory2() instanceof MXInflaterFactory) {
                    //if have set
                    return mLayoutInflater;
                } else {
                    //if have set but not equal the factory
                    mLayoutInflater = mLayoutInflater.cloneInContext(this);
                }
            }
            LayoutInflaterCompat.setFactory(mLayoutInflater, new MXInflaterFactory(activity));
            return mLayoutInflater;
        } else {
            return super.getSystemService(name);
        }
    }

    @Override
    public Resources getResources() {
        // Built on the first call and reused by every later call on this wrapper.
        if (resources == null) {
            resources = new MXResources(super.getResources());
        }
        return resources;
    }

}
