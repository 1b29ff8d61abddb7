/*
 * Host set-up (tests only): a Robolectric shadow of the framework's Filter that leaves the filter
 * its own code. Robolectric's default Filter shadow runs performFiltering on the calling (main)
 * thread, where a filter that waits for an answer delivered on the main looper (the contacts
 * search waits for the online search) waits for good; a device's Filter filters on its own worker
 * thread and publishes the results on the main looper. Set in robolectric.properties.
 */
package com.belrazo.standin.host;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

@Implements(Filter.class)
public class ShadowOwnFilter {
}
