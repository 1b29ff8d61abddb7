/*
 * WebView that always reports itself as a text editor, so an input method can attach to it. It
 * keeps the input connection the base WebView creates in a public field for other code to use.
 */
package com.belrazo.binder.ui.webnote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * WebView that reports itself as a text editor and keeps the input connection it creates.
 */
public class MXWebView extends WebView {
    /**
     * Replaced on each call to onCreateInputConnection; it stays null until the first call.
     */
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
        // Always true, whatever page is loaded.
        return true;
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The cast assumes the base WebView returns a BaseInputConnection; a null result is stored
        // as null.
        inputConnection = (BaseInputConnection) super.onCreateInputConnection(outAttrs);

        return inputConnection;
    }

}
