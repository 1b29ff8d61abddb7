package com.belrazo.binder.ui.provider;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A partner's extra header views at the top of the contact list.
 */
public interface ContactsHeadViewProvider {

    ViewGroup[] createHeadViews(Context context);
}
