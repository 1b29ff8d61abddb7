/*
 * Draws a sign-field button with an icon, a title and a drag indicator, all inflated from one
 * layout, and its look follows the enabled state. setTitleAndIcon stores the fill and indicator
 * colors and then calls setEnabled. setEnabled repaints the background, indicator, icon and title
 * from the stored colors. Set the colors through setTitleAndIcon before enabling, because the
 * enabled look reads whatever colors were stored last.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;

public class SignFieldButton extends FrameLayout {
    private LayoutInflater layoutInflater;
    private View rootView;
    private ImageView dragIndicator;
    private ImageView itemIcon;
    private TextView titleView;
    /**
     * These colors are kept so that any later setEnabled(true), including one from outside this
     * class, repaints with them.
     */
    private int fillColor;
    private int indicatorColor;

    public SignFieldButton(@NonNull Context context) {
        super(context);

        initViews(context);
    }

    public SignFieldButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public SignFieldButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        layoutInflater = LayoutInflater.from(context);
        // Because this view is passed as the root, the layout is attached as its child and inflate
        // returns this FrameLayout itself, so backgrounds set on rootView land on the button.
        rootView = layoutInflater.inflate(R.layout.sign_filed_button_layout, this);
        dragIndicator = (ImageView) rootView.findViewById(R.id.drag_indicator);
        itemIcon = (ImageView) rootView.findViewById(R.id.filed_item_icon);
        titleView = (TextView) rootView.findViewById(R.id.sign_filed_title);
    }

    public void setTitleAndIcon(String title, @DrawableRes int drawableId, @ColorInt int fillColor, @ColorInt int indicatorColor, boolean enabling) {
        if (titleView != null) {
            titleView.setText(title);
        }
        if (itemIcon != null) {
            itemIcon.setImageResource(drawableId);
        }
        this.fillColor = fillColor;
        this.indicatorColor = indicatorColor;

        // The state is applied through setEnabled so the new colors are painted at once; passing
        // the current state still repaints.
        this.setEnabled(enabling);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            if (rootView != null) {
                // A new drawable is built on every enabled call, filled and stroked with the same
                // fill color, so the 1 px border blends into the fill, and rounded by the dimen_3
                // size.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(fillColor);
                drawable.setCornerRadius(ApplicationDelegate.getDimen(R.dimen.dimen_3));
                drawable.setStroke(1, fillColor);
                rootView.setBackgroundDrawable(drawable);
            }
            if (dragIndicator != null) {
                dragIndicator.setVisibility(VISIBLE);
                dragIndicator.setColorFilter(indicatorColor);
            }
            if (itemIcon != null) {
                itemIcon.setColorFilter(ApplicationDelegate.getColor(R.color.white));
            }
            if (titleView != null) {
                titleView.setTextColor(ApplicationDelegate.getColor(R.color.white));
            }
        } else {
            if (rootView != null) {
                // When disabled, the button switches to the outline drawable and greys the icon
                // and title. The indicator becomes INVISIBLE rather than GONE, so it keeps its
                // place in the layout.
                rootView.setBackgroundResource(R.drawable.outline);
            }
            if (dragIndicator != null) {
                dragIndicator.setVisibility(INVISIBLE);
            }
            if (itemIcon != null) {
                itemIcon.setColorFilter(ApplicationDelegate.getColor(R.color.transaction_step_disabled));
            }
            if (titleView != null) {
                titleView.setTextColor(ApplicationDelegate.getColor(R.color.transaction_step_disabled));
            }
        }

    }
}
