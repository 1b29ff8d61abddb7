/*
 * Resources subclass that passes every string and text lookup through the organization branding
 * singleton before returning it. getOrigString is the one lookup that skips branding.
 */
package com.belrazo.binder.ui.base;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.ui.branding.OrgBranding;

/**
 * Resources wrapper that applies organization branding to string resources.
 */
public class MXResources extends Resources {

    public MXResources(Resources original) {
        // Takes assets, display metrics and configuration from the given Resources, so lookups
        // resolve the same way as the original.
        super(original.getAssets(), original.getDisplayMetrics(), original.getConfiguration());
    }

    /**
     * Returns the string resource without branding applied.
     */
    public String getOrigString(int id) throws NotFoundException {
        // Calls the superclass getText, not this class's override, so branding is never applied
        // here.
        final CharSequence res = super.getText(id);
        if (res != null) {
            return res.toString();
        }
        throw new NotFoundException("String resource ID #0x" + Integer.toHexString(id));
    }

    @NonNull
    @Override
    public String getString(int id) throws NotFoundException {
        String text = super.getString(id);
        return (OrgBranding.getInstance().getBrandingString(text));
    }

    @NonNull
    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        // Formatting happens before branding, so the branding step sees the text with the
        // arguments already filled in.
        return (OrgBranding.getInstance().getBrandingString(super.getString(id, formatArgs)));
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        CharSequence text = super.getText(id);
        // Null or empty text is returned as is; otherwise the result is a plain String, so any
        // style spans in the resource are not kept.
        return TextUtils.isEmpty(text) ? text : (OrgBranding.getInstance().getBrandingString(text.toString()));
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        CharSequence text = super.getText(id, def);
        // Same rule as above, applied after the default has been substituted for a missing
        // resource.
        return TextUtils.isEmpty(text) ? text : (OrgBranding.getInstance().getBrandingString(text.toString()));
    }

}
