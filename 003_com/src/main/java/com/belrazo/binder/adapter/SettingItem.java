/*
 * Describes one settings row on top of RowItem's title, subtitle and type. It adds display options
 * such as icon sources, padding, framing, indent, text color and whether the row takes clicks.
 * Defaults give a framed, clickable row with bottom padding and no icon resource.
 */
package com.belrazo.binder.adapter;

public class SettingItem extends RowItem {
    /**
     * SettingsAdapter picks a plain row when true and a row without background when false, for
     * rows of default type.
     */
    protected boolean bottomPadding = true;
    protected int backgroundRes = 0;
    protected boolean collapsed = false;
    protected int fallbackIconRes = 0;
    protected boolean fixedIconSize = false;
    protected boolean framed = true;
    protected CharSequence hint;
    protected int iconRes = 0;
    protected CharSequence iconUri;
    protected int indentLevel = 0;
    protected int providedIconRes = 0;
    /**
     * Searched by BaseCellAdapter's filter alongside title and subtitle.
     */
    protected CharSequence subtitleText;
    protected int textColor;
    /**
     * Read by SettingsAdapter.isEnabled.
     */
    protected boolean clickable = true;

    public boolean isFixedIconSize() {
        return this.fixedIconSize;
    }

    public int getProvidedIconRes() {
        return this.providedIconRes;
    }

    @Override
    public void setIndent(int indent) {
        this.indentLevel = indent;
    }

    @Override
    public int getIndent() {
        return this.indentLevel;
    }

    public SettingItem() {
    }

    /**
     * Title, subtitle and type go to RowItem; subtitleText is kept apart from subtitle.
     */
    public SettingItem(CharSequence iconUri, String subtitleText, String title, String subtitle, int type) {
        super(title, subtitle, type);
        this.subtitleText = subtitleText;
        this.iconUri = iconUri;
    }

    public CharSequence getSubtitleText() {
        return this.subtitleText;
    }

    public CharSequence getIconUri() {
        return this.iconUri;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public int getFallbackIconRes() {
        return this.fallbackIconRes;
    }

    public boolean hasBottomPadding() {
        return this.bottomPadding;
    }

    public int getBackgroundRes() {
        return this.backgroundRes;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * The value shown beside the title (RowItem's subtitle).
     */
    public void setValue(String value) {
        this.subtitle = value;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
