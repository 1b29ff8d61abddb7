package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The stack the signing steps run in: preparing signature and initials, and choosing signers.
 */
public class MXSignActivity extends MXStackActivity {
}
