/*
 * Makes the WebView report itself as a text editor so the soft keyboard attaches to it, and keeps
 * the input connection it hands to the keyboard in a public field.
 */
package com.belrazo.binder.webnote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class MXWebView extends WebView {
    public BaseInputConnection inputConnection;

    public MXWebView(Context context) {
        super(context);
    }

    public MXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MXWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Replaced each time a new connection is requested, so the field holds the latest one, or
        // null until one is created.
        inputConnection = (BaseInputConnection) super.onCreateInputConnection(outAttrs);
        return inputConnection;
    }
}
