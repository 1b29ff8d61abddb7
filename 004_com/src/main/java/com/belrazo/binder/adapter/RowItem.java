/*
 * Holds one list row's display data on top of what BaseRowItem keeps: subtitle, icon sources,
 * frame and indicator settings, header title, clickability, background and padding level. The
 * fields are protected and have getters but few setters, and RowViewFactory reads framed and
 * headerTitle directly. A numeric resource left at 0 means none.
 */
package com.belrazo.binder.adapter;

public class RowItem extends BaseRowItem {
    protected CharSequence subtitle;
    protected CharSequence iconUrl;
    protected int iconResource = 0;
    /**
     * bindRow uses this icon only when there is no iconResource and no iconUrl.
     */
    protected int fallbackIconResource = 0;
    protected boolean framed = true;
    protected boolean checked = false;
    protected CharSequence headerTitle;
    /**
     * RowAdapter uses this flag to choose between a padded menu row and a blank row for menu type
     * items.
     */
    protected boolean clickable = true; //clickable
    protected int backgroundRes = 0; //background resource, mainly for custom setting.
    protected int indicatorRes = 0;
    /**
     * 0 means the default row padding. Any other value is used by RowViewFactory.applyPadding as a
     * dimension resource id.
     */
    protected int paddingLevel = 0;
    protected boolean selectable = false;

    public boolean isSelectable() {
        return selectable;
    }

    public int getIndicatorRes() {
        return indicatorRes;
    }

    @Override
    public void setPaddingLevel(int pl) {
        paddingLevel = pl;
    }

    @Override
    public int getPaddingLevel() {
        return paddingLevel;
    }

    public RowItem() {
    }

    /**
     * The title arguments and row type go to BaseRowItem, and only the icon URL and subtitle are
     * stored here.
     */
    public RowItem(CharSequence iconUrl, String subtitle, String titleRes, String titleString, int rowTypeIndex) {
        super(titleRes, titleString, rowTypeIndex);
        this.subtitle = subtitle;
        this.iconUrl = iconUrl;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public CharSequence getIconUrl() {
        return iconUrl;
    }

    public int getIconResource() {
        return iconResource;
    }

    public int getFallbackIconResource() {
        return fallbackIconResource;
    }

    public boolean isClickable() {
        return clickable;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }
}
