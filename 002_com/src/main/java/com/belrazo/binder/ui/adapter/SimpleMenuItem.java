/*
 * Holds the data for one menu row. The label comes either from a string resource id or from a
 * given CharSequence, and each constructor picks which. The row also carries an optional detail
 * value, a disclosure flag, a position type, an id and a padding resource. Equality looks only at
 * the position type and the id.
 */
package com.belrazo.binder.ui.adapter;

public class SimpleMenuItem {

    /**
     * Stays 0 when a CharSequence label is given; mProvidedLabel stays null when a resource id is
     * given.
     */
    protected int mStringResId;
    protected CharSequence mProvidedLabel;
    protected CharSequence mProvidedDetail;
    protected boolean mDisclosure;
    protected int mPositionType;
    protected int mId;

    /**
     * 0 means no padding resource was set.
     */
    private int paddingResource = 0;

    public SimpleMenuItem() {
    }

    /**
     * Two-argument constructors default the disclosure flag to true.
     */
    public SimpleMenuItem(int res, int positionType) {
        this(res, true, positionType);
    }

    public SimpleMenuItem(CharSequence providedLabel, int positionType) {
        this(providedLabel, true, positionType);
    }

    public SimpleMenuItem(int res, boolean hasDisclosure, int positionType) {
        mStringResId = res;
        mDisclosure = hasDisclosure;
        mPositionType = positionType;
    }

    public SimpleMenuItem(CharSequence providedLabel, boolean hasDisclosure, int positionType) {
        mProvidedLabel = providedLabel;
        mDisclosure = hasDisclosure;
        mPositionType = positionType;
    }

    /**
     * Delegates with disclosure defaulting to true.
     */
    public SimpleMenuItem(int strRes, CharSequence value, int positionType) {
        this(strRes, value, positionType, true);
    }

    public SimpleMenuItem(CharSequence providedLabel, CharSequence providedValue,
                          int positionType) {
        mProvidedLabel = providedLabel;
        mProvidedDetail = providedValue;
        mDisclosure = true;
        mPositionType = positionType;
    }

    public SimpleMenuItem(int strRes, CharSequence value, int positionType, boolean hasDisclosure) {
        mStringResId = strRes;
        mProvidedDetail = value;
        mDisclosure = hasDisclosure;
        mPositionType = positionType;
    }

    public void setPaddingResource(int resId) {
        paddingResource = resId;
    }

    public int getPaddingResource() {
        return paddingResource;
    }

    public CharSequence getProvidedValue() {
        return mProvidedDetail;
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    public SimpleMenuItem setProvidedValue(CharSequence value) {
        mProvidedDetail = value;
        return this;
    }

    public CharSequence getProvidedLabel() {
        return mProvidedLabel;
    }

    public void setProvidedLabel(CharSequence providedLabel) {
        mProvidedLabel = providedLabel;
    }

    public int getStringResId() {
        return mStringResId;
    }

    public boolean isDisclosure() {
        return mDisclosure;
    }

    public void setDisclosure(boolean disclosure) {
        mDisclosure = disclosure;
    }

    public int getType() {
        return mPositionType;
    }

    public void setType(int type) {
        mPositionType = type;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * Labels, values, disclosure and padding are ignored here. Two items with the same type and
     * the default id 0 are therefore equal. The getClass check keeps a subclass instance from
     * equalling a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleMenuItem that = (SimpleMenuItem) o;

        if (mPositionType != that.mPositionType) return false;

        if (mId != that.mId) return false;

        return true;
    }
}
