package com.belrazo.binder.ui.adapter;

import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.widget.CompoundButton;

/**
 * @ingroup component
 *
 * Item in the CellMenuRow.
 *
 * In order to make rows display with similar style,
 * we need to create a few level element adapters, this
 * class provides row's data element.
 */

public class CellMenuRowItem extends SimpleMenuItem {
    /**
     * CellMenuRowAdapter.bindView renders only Switch; every other value hides the switch.
     */
    public enum WidgetType {
        Switch,
        Checkbox,
        Radio,
        None
    }

    protected CharSequence mIconPath;      /* cached icon file */
    /**
     * 0 means no icon. When nonzero it wins over mIconPath and the default id in bindView.
     */
    protected int mIconResId = 0;          /* icon resource id */
    protected int mDefaultIconRedId = 0;   /* default resource id for the associated icon */
    protected boolean mbIconFrame = true; /* Set to false when you don't want the icon with frame */
    protected boolean mIsHeader = false;   /* Indicate if this item is used as header */
    protected boolean mIsDecorated = true; /* Indicate if we draw 'disclosure' picture */
    protected int mDisclosureResId = 0;         /* if need customized disclosure picture */
    protected int mIconProvidedResId = 0;  /* Additional icon, like 'Tick' icon */
    /**
     * 0 means unset, and bindView then uses black.
     */
    protected int mTextColor;
    protected CharSequence mHeaderTitle;
    protected CharSequence mSubTitleText;
    /**
     * 0 means bindView falls back to the row_cell_padding dimension.
     */
    protected int mResPadding = 0;        /* Customized padding resource ID */
    protected boolean mIsConstItem = false; /* By default, the value of this item may changed, so don't intend to cache the control for this object. */
    protected WidgetType mWidgetType = WidgetType.None;    /* If the UI is used as a widget for parameter selection */
    protected boolean mIsChecked = false; /* If the UI is used as a widget for parameter selection */
    protected CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener; /* Listener by the checked widget */

    /**
     * 0 leaves the label's gravity untouched.
     */
    private int gravity = 0;


    /** Create a cell menu row item for header
     * @param headerTitle The header title of the row
     */
    public CellMenuRowItem(CharSequence headerTitle) {
        // Header items are shown through binderHeaderView, which reads only mHeaderTitle.
        mIsHeader = true;
        mHeaderTitle = headerTitle;
        mPositionType = 3;
    }

    /** Create a poco row item.
     * @param label The title of the row item.
     * @param provideDisclosure of the row item.
     * @param posType The item position type of the row item.
     */
    public CellMenuRowItem(CharSequence label, boolean provideDisclosure, int posType) {
        super(label, provideDisclosure, posType);
    }

    /** Create a poco row item.
     * @param labelResId Title resource id of this row item.
     * @param provideDisclosure of this row item.
     * @param posType Item position type of this row item.
     */
    public CellMenuRowItem(int labelResId, boolean provideDisclosure, int posType) {
        super(labelResId, provideDisclosure, posType);
    }

    public CellMenuRowItem() {
    }


    /**
     * Create a row item with icon image, label and value string.
     * @param iconPath  icon path
     * @param subTitle row subtitle
     * @param label Title of the row item
     * @param value Value string of the row item
     * @param posType Position type of this item
     */
    public CellMenuRowItem(CharSequence iconPath, String subTitle, String label, String value, int posType) {
        super(label, value, posType);
        mSubTitleText = subTitle;
        // The path is shown only while no icon resource id is set.
        mIconPath = iconPath;
    }

    /**
     * Create a row item with icon, label and value string.
     * @param iconResId Resource ID of the row item small icon.
     * @param tile Title of the row item
     * @param posType Position type of this item
     */
    public CellMenuRowItem(int iconResId, String tile, int posType) {
        // A null value makes bindView hide the detail view.
        super(tile, null, posType);
        mSubTitleText = null;
        mIconResId = iconResId;
    }

    /**
     * Installed on the switch only when the widget type is Switch; a null listener leaves the
     * switch's existing one.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        mOnCheckedChangeListener = listener;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener()
    {
        return mOnCheckedChangeListener;
    }

    public void setGravity(int gravity)
    {
        this.gravity = gravity;
    }

    public int getGravity()
    {
        return gravity;
    }


    public void setChecked(boolean flag)
    {
        mIsChecked = flag;
    }

    public boolean isChecked()
    {
        return mIsChecked;
    }

    public void setWidgetType(WidgetType type)
    {
        mWidgetType = type;
    }

    public WidgetType getWidgetType()
    {
        return mWidgetType;
    }


    public void setConstItem(boolean flag)
    {
        mIsConstItem = flag;
    }

    /**
     * If this item's content(label, value, icon, etc) is fixed, then by default,
     * the UI element is cached to avoid find view id each time. However, sometime the
     * element's value is not fixed, then a normal adapter should be used.
     * @return False by default.
     */
    public boolean isConstItem()
    {
        return mIsConstItem;
    }

    /**
     * Set the flag indicate if the row's icon is add frame
     * @param flag True need show icon frame background.
     */
    public void setIconFrame(boolean flag)
    {
        mbIconFrame = flag;
    }

    /**
     * If we need to show icon frame, by default, it's true.
     * @return True it is. Otherwise it's false.
     */
    public boolean isShowIconFrame()
    {
        return mbIconFrame;
    }

    /**
     * Set the additional icon of the detail value. If we want to
     * add 'Tick' icon for this item, we need to set the related
     * resource this field.
     * @param resId ResId of the detail value icon.
     */
    public void setProvidedIconRes(int resId)
    {
        mIconProvidedResId = resId;
    }

    /**
     * Get the associated icon resource Id.
     */
    public int getProvidedIconRes()
    {
        return mIconProvidedResId;
    }

    /**
     * Set customized padding resource for this row.
     * @param res The resource id to be set.
     */
    @Override
    public void setPaddingResource(@DimenRes int res)
    {
        mResPadding = res;
    }

    /**
     * Get customized padding resource
     * @return The resource related with this row.
     */
    @Override
    @DimenRes
    public int getPaddingResource()
    {
        return mResPadding;
    }

    public void setIconPath(CharSequence iconPath)
    {
        mIconPath = iconPath;
    }


    public void setSubTitle(CharSequence subTitle)
    {
        mSubTitleText = subTitle;
    }


    public CharSequence getSubTitle()
    {
        return mSubTitleText;
    }

    public CharSequence getIconPath()
    {
        return mIconPath;
    }

    @DrawableRes
    public int getIconResId() {
        return mIconResId;
    }


    /**
     * A nonzero id takes priority over the icon path and the default resource id.
     */
    public void setIconResId(@DrawableRes int id)
    {
        mIconResId = id;
    }

    /**
     * Set default resource ID of the icon associated with this row.
     * For row with only icon and no value string, we need to hide TextView.
     * @param resId The associated resource ID.
     */
    public void setDefaultResId(int resId)
    {
        // Used only when neither an icon resource id nor an icon path is set.
        mDefaultIconRedId = resId;
    }

    /**
	 * Get default resource ID of the icon associated with this row.
	 * For row with only icon and no value string, we need to hide TextView.
	 * @return The associated resource ID.
	 */
    public int getDefaultResId()
    {
        return mDefaultIconRedId;
    }

    public boolean isDecorated()
    {
        return mIsDecorated;
    }

    public void setDecorated(boolean flag)
    {
        mIsDecorated = flag;
    }

    /**
     * If we need replace the 'disclosure' picture with
     * other resource.
     * @param res, the new resource id to be used
     */
    public void setDisclosureResId(int res)
    {
        // 0 keeps the disclosure view's current background.
        mDisclosureResId = res;
    }

    /**
     * Get customized disclosure resource ID
     * @return If set, return customized disclosure resource.
     */
    public int getDisclosureResId()
    {
        return mDisclosureResId;
    }

    public int getTextColor()
    {
        return mTextColor;
    }

    public void setTextColor(int color)
    {
        mTextColor = color;
    }

}
