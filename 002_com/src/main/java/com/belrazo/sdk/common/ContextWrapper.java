/*
 * Wraps a context and its activity in a new MXContextWrapper on each call, keeping no state.
 */
package com.belrazo.sdk.common;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.belrazo.binder.ui.base.MXContextWrapper;

public class ContextWrapper {
    public static MXContextWrapper wrap(Context context, AppCompatActivity activity){
        return new MXContextWrapper(context,activity);
    }
}
