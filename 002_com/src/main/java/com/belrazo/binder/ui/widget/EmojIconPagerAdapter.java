package com.belrazo.binder.ui.widget;

/**
 * The pages of an emoji pager, grouped in categories; {@link EmojIconPageIndicator} shows one dot
 * a page of the current category.
 */
public interface EmojIconPagerAdapter {

    /**
     * @return The drawable of the dot at the index.
     */
    int getIconResId(int index);

    /**
     * @return The number of pages of the category that holds the position.
     */
    int getIndicatorCount(int position);

    /**
     * @return The position of the first page of the category that holds the position.
     */
    int getOffset(int position);
}
