/*
 * Check box whose button drawable is tinted by state on every drawable state change. Enabled and
 * unchecked gets the OrgBranding color, enabled and checked gets the default color, and disabled
 * gets the disabled color. Below API 23 the drawable is read by reflection from CompoundButton's
 * mButtonDrawable field, because getButtonDrawable is public only from that level.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;

import java.lang.reflect.Field;

public class BrandingCheckBox extends AppCompatCheckBox {

    public BrandingCheckBox(Context context) {
        super(context);
    }

    public BrandingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Drawable getCompoundButtonDrawable() {
        Drawable d = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            d = getButtonDrawable();
        } else {
            try {
                // findField throws a RuntimeException if no class from CompoundButton upward
                // declares the field; an IllegalAccessException is only printed and leaves d null.
                Field field = findField(CompoundButton.class, "mButtonDrawable");
                field.setAccessible(true);
                d = (Drawable) field.get(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return d;
    }

    private Field findField(Class<?> clazz, String name){
        Field field = null;
        // Walks from the given class through its superclasses up to Object, stopping at the first
        // class that declares the name.
        for(Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                field = c.getDeclaredField(name);
                break;
            } catch (NoSuchFieldException e) {
                // keep searching in the superclass
            }
        }

        if(field != null)
            return field;

        throw new RuntimeException("Field '"+name+"' not found on class "+clazz);

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The tint is recomputed on every state change, so checking or disabling the box recolors
        // it on that change.
        if (isEnabled() && !isChecked()) {
            AndroidUtils.tint(getCompoundButtonDrawable(), OrgBranding.getInstance().getBrandingColor());
        } else if (isEnabled()){
            AndroidUtils.tint(getCompoundButtonDrawable(), OrgBranding.getInstance().getDefaultColor());
        } else {
            AndroidUtils.tint(getCompoundButtonDrawable(), OrgBranding.getInstance().getDisabledColor());
        }
    }
}
