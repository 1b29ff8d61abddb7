/*
 * Lets the activity's AppCompat delegate create each inflated view, then runs the non-empty text
 * and hint of any TextView through OrgBranding's string lookup. MXContextWrapper installs this
 * factory on the inflaters it hands out.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.support.v4.view.LayoutInflaterFactory;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.branding.OrgBranding;

public class MXInflaterFactory implements LayoutInflaterFactory {

    private AppCompatActivity activity;

    public MXInflaterFactory(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = activity.getDelegate().createView(parent, name, context, attrs);
        // A null from the delegate passes through unchanged, since instanceof is false, and
        // LayoutInflater then creates the view itself.
        return applyBranding(view);
    }

    // Replaces text and hint of TextViews with their branded strings.
    private View applyBranding(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (!TextUtils.isEmpty(textView.getText())) {
                // The lookup takes a plain String from toString(), so the replacement text carries
                // no spans.
                textView.setText(OrgBranding.getInstance().getBrandingString(textView.getText().toString()));
            }

            if (!TextUtils.isEmpty(textView.getHint())) {
                textView.setHint(OrgBranding.getInstance().getBrandingString(textView.getHint().toString()));
            }
        }
        return view;
    }
}
