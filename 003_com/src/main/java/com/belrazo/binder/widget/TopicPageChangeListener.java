package com.belrazo.binder.widget;

import android.support.v4.view.ViewPager;

/**
 * Interface definition for a callback to be invoked when the selected page changed.
 */
public interface TopicPageChangeListener extends ViewPager.OnPageChangeListener {}
