/*
 * Custom action bar with a title or logo in the middle, a left ViewSwitcher and a right
 * ViewFlipper. The left switcher shows the text button as child 0 and the image button as child 1.
 * The right flipper shows text at 0, image at 1 and a custom container at 2. Foreground colors
 * come from OrgBranding at inflation, using the nav foreground when nav customization is on and
 * the branding foreground otherwise, and the enable methods reapply the same rule. backOnLeft
 * records whether the left text button currently shows a back button. Hidden sides use INVISIBLE,
 * which keeps their space.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class ActionBarView extends LinearLayout {

    private View rootView;

    private View headerView;

    private TextView titleView;

    private ImageView logoView;

    private Button leftTextButton;

    private ImageButton leftImageButton;

    private Button rightTextButton;

    private ImageButton rightImageButton;

    /**
     * Child 0 is leftTextButton and child 1 is leftImageButton; the show methods pick the child by
     * index.
     */
    private ViewSwitcher leftSwitcher;

    /**
     * Child 0 is the right text button, 1 the image button and 2 the custom container.
     */
    private ViewFlipper rightFlipper;

    private FrameLayout rightCustomContainer;


    /**
     * Set true by the two back-button methods and false by the other left-side show methods and
     * hideLeftButton.
     */
    private boolean backOnLeft;

    public ActionBarView(Context context) {
        super(context);
        initViews(context);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this as root puts the layout's views inside this LinearLayout, so the
        // lookups below search the bar itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.action_bar_default_v2, this);

        leftTextButton = (Button) rootView.findViewById(R.id.btn_left_text);
        leftImageButton = (ImageButton) rootView.findViewById(R.id.btn_left_image);
        rightTextButton = (Button) rootView.findViewById(R.id.btn_right_text);
        rightImageButton = (ImageButton) rootView.findViewById(R.id.btn_right_image);

        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        // Ellipsize, horizontal scrolling and one line together keep a long title on a single line
        // that ends in an ellipsis.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        CalligraphyUtils.applyFontToTextView(context,titleView,"fonts/ProximaNova-Bold.otf");
        titleView.setHorizontallyScrolling(true);
        titleView.setLines(1);

        leftSwitcher = (ViewSwitcher) rootView.findViewById(R.id.vs_left);
        rightFlipper = (ViewFlipper) rootView.findViewById(R.id.vs_right);

        logoView = (ImageView) rootView.findViewById(R.id.iv_logo);

        headerView = rootView.findViewById(R.id.action_bar_header);
        // The header background takes the nav color whatever the customization flag says; only the
        // foreground colors depend on it.
        headerView.setBackgroundColor(OrgBranding.getInstance().getNavBgColor());
        //HEADER COLOR CUSTOMIZATION
        if(OrgBranding.getInstance().isNavCustomizeEnabled()){
            leftTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            leftImageButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            rightTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            rightImageButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            titleView.setTextColor(OrgBranding.getInstance().getNavFgColor());
        }else{
            leftTextButton.setTextColor(OrgBranding.getInstance().getBrandingForegroundColor());
            leftImageButton.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
            rightTextButton.setTextColor(OrgBranding.getInstance().getBrandingForegroundColor());
            rightImageButton.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
            titleView.setTextColor(OrgBranding.getInstance().getBrandingForegroundColor());
        }


        rightCustomContainer = (FrameLayout)rootView.findViewById(R.id.right_customize_view_container);
    }

    /**
     * Shared by the normal and bold variants, which differ only in typeface; it also brings the
     * right side back from INVISIBLE or GONE.
     */
    private void showRightButtonText(int id, Object tag) {
        rightTextButton.setText(id);
        rightTextButton.setTag(tag);
        rightFlipper.setVisibility(View.VISIBLE);
        rightFlipper.setDisplayedChild(0);
    }

    public void setHeaderbarBackgroundColor(@ColorInt int color) {
        this.headerView.setBackgroundColor(color);
    }

    public void setLeftButtonTextColor(@ColorInt int color) {

        if (leftTextButton != null) {
            leftTextButton.setTextColor(color);
        }
    }

    public void setRightButtonTextColor(@ColorInt int color) {

        if (rightTextButton != null) {
            rightTextButton.setTextColor(color);
        }
    }

    /**
     * When enabled it restores the branding color rule from initViews, and when disabled it greys
     * the text with mxGrey40, while enableRightButton uses mxGrey20.
     */
    public void setRightButtonTextEnable(boolean enable) {

        if (rightTextButton != null) {
            rightTextButton.setEnabled(enable);
            if(enable){
                //HEADER COLOR CUSTOMIZATION
                if(OrgBranding.getInstance().isNavCustomizeEnabled()){
                    rightTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
                }else{
                    rightTextButton.setTextColor(OrgBranding.getInstance().getBrandingForegroundColor());
                }

            }else{
                rightTextButton.setTextColor(getResources().getColor(R.color.mxGrey40));
            }
        }
    }

    /**
     * One listener serves the bar, all four buttons and the title, and it can read the tags set by
     * the show methods from the clicked view.
     */
    @Override

    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);

        leftTextButton.setOnClickListener(l);
        leftImageButton.setOnClickListener(l);
        rightTextButton.setOnClickListener(l);
        rightImageButton.setOnClickListener(l);
        titleView.setOnClickListener(l);
    }

    /**
     * Both sides are collapsed only when both are INVISIBLE; the int overload below skips this
     * step, and later show methods set the sides back to VISIBLE.
     */
    public void setTitle(CharSequence text) {
        // collapse both sides when they are hidden, so the title gets their room

        if (leftSwitcher.getVisibility() == INVISIBLE && rightFlipper.getVisibility() == INVISIBLE) {
            leftSwitcher.setVisibility(GONE);
            rightFlipper.setVisibility(GONE);
        }
        titleView.setText(text);
        titleView.setVisibility(VISIBLE);
        // The title and the logo never show together.
        logoView.setVisibility(GONE);
    }

    public void setTitle(@StringRes int resId) {
        titleView.setText(resId);
        titleView.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.GONE);
    }

    public void setTitleTextColor(@ColorInt int color) {
        titleView.setTextColor(color);
    }

    public void setTitleImage(@DrawableRes int resId) {
        logoView.setImageResource(resId);
        logoView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
    }

    public void showLeftButtonAsImage(@DrawableRes int resId) {
        // The back flag is cleared because the image button replaces the text button that would
        // carry the chevron.
        backOnLeft = false;
        leftImageButton.setImageResource(resId);

        leftSwitcher.setVisibility(View.VISIBLE);
        leftSwitcher.setDisplayedChild(1);
    }

    public void showLeftButtonAsNormal(int resId) {
        showLeftButtonAsNormal(resId, null);
    }

    public void showLeftButtonAsNormal(int resId, Object tag) {
        Typeface tfRegular = TypefaceUtils.load(getContext().getAssets(),
                "fonts/ProximaNova-Reg.otf");
        leftTextButton.setTypeface(tfRegular, Typeface.NORMAL);
        backOnLeft = false;
        // Clears any back chevron left by a back-button method before the text is reused.
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        leftTextButton.setText(resId);
        leftTextButton.setTag(tag);

        leftSwitcher.setVisibility(View.VISIBLE);
        leftSwitcher.setDisplayedChild(0);
    }

    public void setRightImageButtonPadding(int paddingPx) {
        rightImageButton.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }

    public void showRightButtonAsImage(int resId) {
        // Padding defaults to 0, which overwrites any value set earlier through
        // setRightImageButtonPadding.
        showRightButtonAsImage(resId, 0);
    }

    public void showRightButtonAsImage(int resId, int padding) {
        rightImageButton.setImageResource(resId);
        rightImageButton.setPadding(padding, padding, padding, padding);
        rightFlipper.setVisibility(View.VISIBLE);
        rightFlipper.setDisplayedChild(1);
    }

    public void showRightButtonAsNormal(int resId){
        showRightButtonAsNormal(resId, null);
    }

    public void showRightButtonAsNormal(int resId, Object tag) {
        Typeface tfRegular = TypefaceUtils.load(getContext().getAssets(),
                "fonts/ProximaNova-Reg.otf");
        rightTextButton.setTypeface(tfRegular, Typeface.NORMAL);
        showRightButtonText(resId, tag);
    }

    public void showRightButtonAsBold(int id) {
        showRightButtonAsBold(id, null);
    }

    public void showRightButtonAsBold(int id, Object tag) {
        Typeface tfBold = TypefaceUtils.load(getContext().getAssets(),
                "fonts/ProximaNova-Bold.otf");
        rightTextButton.setTypeface(tfBold, Typeface.BOLD);
        showRightButtonText(id, tag);
    }

    public void enableRightButton(boolean enabled) {
        rightTextButton.setEnabled(enabled);
        if (!enabled) {
            // Disabled text turns mxGrey20; enabling restores the branding foreground.
            rightTextButton.setTextColor(ContextCompat.getColor(getContext(), R.color.mxGrey20));
        } else {
            //HEADER COLOR CUSTOMIZATION
            if(OrgBranding.getInstance().isNavCustomizeEnabled()){
                rightTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            }else{
                rightTextButton.setTextColor(OrgBranding.getInstance().getBrandingForegroundColor());
            }

        }
    }

    public void showLeftButton() {
        leftSwitcher.setVisibility(VISIBLE);
    }

    public void hideLeftButton() {
        backOnLeft = false;
        // INVISIBLE keeps the switcher's space; setTitle(CharSequence) collapses it only when the
        // right side is hidden too.
        leftSwitcher.setVisibility(INVISIBLE);
    }

    public void showRightButton() {
        rightFlipper.setVisibility(VISIBLE);
    }

    public void hideRightButton() {
        rightFlipper.setVisibility(INVISIBLE);
    }

    public void setActionBarConfiguration(SimpleBarConfiguration configuration) {
        if (configuration == null)
            return;
        // A null configuration leaves the bar unchanged.
        configuration.configure(this);
    }

    public void setHeight(int height) {
        // A height of 0 is ignored, so this can't collapse the bar; the view must already have
        // layout params.
        if (height != 0) {
            getLayoutParams().height = height;
        }
    }

    public void showCustomizedBackButton(int textId) {
        // Uses a fixed drawable and black text instead of the branding colors.
        showCustomizedBackButton(R.drawable.white_navigatorbar_back, textId, Color.BLACK);
    }

    public void showCustomizedBackButton(int resId, int textId, int textColor) {
        backOnLeft = true;
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        // A textId of 0 or less keeps whatever text the button already had.
        if (textId > 0) {
            leftTextButton.setText(textId);
        }
        leftTextButton.setTextColor(textColor);
        leftSwitcher.setVisibility(View.VISIBLE);
        leftSwitcher.setDisplayedChild(0);
    }

    public void showDefaultBackButton(int textId) {
        showDefaultBackButton(null, textId);
    }

    public void showDefaultBackButton(String text) {
        // Passing 0 clears the tag and text and applies the tinted chevron, and the given string
        // then becomes the text.
        showDefaultBackButton(0);
        leftTextButton.setText(text);
    }

    public void showDefaultBackButton(Object tag, int textId) {
        backOnLeft = true;
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_chevron_left);
        //HEADER COLOR CUSTOMIZATION
        if(OrgBranding.getInstance().isNavCustomizeEnabled()){
            drawable.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
        }else{
            drawable.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
        }

        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // Unlike showCustomizedBackButton, a textId of 0 or less clears the text here, leaving
        // only the chevron.
        if (textId > 0) {
            leftTextButton.setText(textId);
            // The padding between the chevron and the text works out to 0 px.
            leftTextButton.setCompoundDrawablePadding(UIDevice.dip2px(getContext(), 0f));
        } else {
            leftTextButton.setText("");
        }
        leftTextButton.setTag(tag);
        leftSwitcher.setVisibility(View.VISIBLE);
        leftSwitcher.setDisplayedChild(0);
    }

    public boolean isBackOnLeft() {
        return backOnLeft;
    }

    public void showRightCustomizeLayout(boolean show) {
        rightFlipper.setVisibility(show ? VISIBLE : INVISIBLE);
        // Child 2 is selected even when show is false, so a later showRightButton reveals the
        // custom container.
        rightFlipper.setDisplayedChild(2);
    }

    public void setRightCustomizeLayout(View view) {
        // A null view is ignored; otherwise the container's contents are replaced and the right
        // side is made visible.
        if(rightCustomContainer != null && view != null) {
            rightCustomContainer.removeAllViews();
            rightCustomContainer.addView(view);
            showRightCustomizeLayout(true);
        }
    }
}
