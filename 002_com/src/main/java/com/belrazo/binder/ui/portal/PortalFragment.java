package com.belrazo.binder.ui.portal;

import com.belrazo.binder.ui.webapp.EmbeddedAppHomeFragment;

/**
 * The Portal tab (enable_portal): the same app portal as the embedded app tab, with the same
 * icon and title.
 */
public class PortalFragment extends EmbeddedAppHomeFragment {
}
