package com.belrazo.binder.ui.webapp;

/**
 * The pane of one subscription app, opened from the subscription list.
 */
public class SubscriptionAppFragment extends WebAppFragment {
}
