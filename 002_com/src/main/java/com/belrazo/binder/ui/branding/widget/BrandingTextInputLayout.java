/*
 * Brands a TextInputLayout's hint colors and box background, and forces a fixed gray for its
 * disabled text. The background type is read from XML at construction. On each attach, init calls
 * setEnableColor with the branding color, which sets the hint ColorStateList and either a
 * translucent box fill or a rounded, stroked background. Disabling goes through setEnabled, which
 * writes the disabled color into the superclass by reflection before delegating.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

import com.belrazo.binder.ui.annotation.util.GraphicsUtil;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.common.framework.R;

import java.lang.reflect.Field;

public class BrandingTextInputLayout extends TextInputLayout {
    protected static final int DISABLED_TEXT_COLOR = 0xFFBCC2CC;
    protected static final int UNSELECTED_TEXT_COLOR = 0xFF606369;
    protected static final int BOX_TRANSLUCENT_COLOR = 0x5FDDE2EB;
    protected static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    public static final int BACKGROUND_TYPE_NONE = 1;
    public static final int BACKGROUND_TYPE_RECTANGLE_BOX = 2;


    /**
     * Values other than the two constants are handled like BACKGROUND_TYPE_NONE in setEnableColor.
     */
    private int backgroundType = BACKGROUND_TYPE_NONE;

    public BrandingTextInputLayout(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public BrandingTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
        // android:enabled="false" in XML is read here and routed through setEnabled, so the
        // disabled-color override also applies to layouts disabled from XML.
        final boolean isEnabled = attrs.getAttributeBooleanValue(ANDROID_NAMESPACE, "enabled", true);
        if (!isEnabled) {
            setEnabled(false);
        }
    }

    public BrandingTextInputLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
        final boolean isEnabled = attrs.getAttributeBooleanValue(ANDROID_NAMESPACE, "enabled", true);
        if (!isEnabled) {
            setEnabled(false);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BrandingTextInputLayout, defStyle,
                0);
        backgroundType = ta.getInt(R.styleable.BrandingTextInputLayout_mx_background_type, BACKGROUND_TYPE_NONE);
        ta.recycle();
    }

    private void overrideDisabledColor() {
        try {
            // The field is private to TextInputLayout, so it is reached by reflection. If it is
            // absent or cannot be written, the stack trace is printed and the layout keeps its own
            // disabled color.
            Field disabledColorField = TextInputLayout.class.getDeclaredField("disabledColor");
            disabledColorField.setAccessible(true);
            disabledColorField.setInt(this, DISABLED_TEXT_COLOR);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private Drawable createRoundedBackground() {
        int strokeColorLight = getContext().getResources().getColor(R.color.transaction_neutral_fill);
        int strokeColorFocus = OrgBranding.getInstance().getBrandingColor();

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{}
        };

        int[] colors = new int[]{
                strokeColorFocus,
                strokeColorLight
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        GradientDrawable shape = new GradientDrawable();
        // The radius is in pixels. The stroke changes with focus: the branding color when focused
        // and the neutral fill color otherwise. Below Lollipop no stroke is set and no fill color
        // is given, so the box draws no outline there.
        shape.setCornerRadius(3);
        shape.setShape(GradientDrawable.RECTANGLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shape.setStroke(GraphicsUtil.dip2px(getContext(), 2), colorStateList);
        }

        return shape;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        init();
    }

    protected void init() {
        setEnableColor(OrgBranding.getInstance().getBrandingColor());
    }

    public void setEnableColor(int underLineColor) {
        // The disabled entry comes first, so a disabled field shows DISABLED_TEXT_COLOR even if it
        // is focused. A focused field gets the given color, and the empty set catches the rest.
        int[][] focusStates = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_focused},
                new int[]{}
        };
        int[] colors = new int[]{
                DISABLED_TEXT_COLOR,
                underLineColor,
                UNSELECTED_TEXT_COLOR
        };
        ColorStateList hintTextColorId = new ColorStateList(focusStates, colors);
        setDefaultHintTextColor(hintTextColorId);

        switch (backgroundType) {
            case BACKGROUND_TYPE_NONE:
                setBoxBackgroundColor(BOX_TRANSLUCENT_COLOR);
                break;
            case BACKGROUND_TYPE_RECTANGLE_BOX:
                // The rounded box replaces the view background. The horizontal padding becomes
                // 12dp through GraphicsUtil.dip2px, and the top and bottom padding are kept.
                setBackground(createRoundedBackground());
                int paddingH = GraphicsUtil.dip2px(getContext(), 12f);
                setPadding(paddingH, getPaddingTop(), paddingH, getPaddingBottom());
                break;
            default:
                setBoxBackgroundColor(BOX_TRANSLUCENT_COLOR);
                break;
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        // The field is written before super.setEnabled, so the value is in place when the
        // superclass updates for the disabled state. Enabling does not restore any earlier color.
        if (!enabled) overrideDisabledColor();
        super.setEnabled(enabled);
    }
}
