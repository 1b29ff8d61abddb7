package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Hosts the web clip screen (WebClipFragment) in the stack.
 */
public class WebClipActivity extends MXStackActivity {
}
