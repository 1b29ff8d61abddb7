/*
 * A branded action bar that inflates calllog_action_bar into itself, with a centered title plus a
 * left slot and a right slot. The left slot switches between a text button and an image button,
 * and the right slot also has a progress bar. Branding colours are applied once, while the views
 * are set up. Each show method makes one control in its slot visible and hides the others in that
 * slot. showLeftButton and the hide methods toggle the whole slot container instead.
 */
package com.belrazo.binder.ui.call.uc.logs;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.OrgBranding;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class CallLogActionBarView extends LinearLayout {
    private View rootView;
    private TextView titleView;
    private Button leftTextButton;
    private Button rightTextButton;
    private ImageButton leftImageButton;
    private ImageButton rightImageButton;
    private ProgressBar rightProgressBar;
    private View leftView;
    private View rightView;
    private View headerView;

    public CallLogActionBarView(Context context) {
        super(context);
        initViews(context);
    }

    public CallLogActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Because this view is passed as the root, the layout is attached to it and rootView is
        // the view itself.
        rootView = inflater.inflate(R.layout.calllog_action_bar, this);
        leftTextButton = (Button) rootView.findViewById(R.id.btn_left_text);
        rightTextButton = (Button) rootView.findViewById(R.id.btn_right_text);
        leftImageButton = (ImageButton) rootView.findViewById(R.id.btn_left_image);
        rightImageButton = (ImageButton) rootView.findViewById(R.id.btn_right_image);
        rightProgressBar = (ProgressBar) rootView.findViewById(R.id.btn_right_progressbar);

        leftView = rootView.findViewById(R.id.view_left);
        rightView = rootView.findViewById(R.id.view_right);

        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        // The title is kept to one line with an ellipsis at the end and uses the bold font, so
        // long titles do not wrap.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        CalligraphyUtils.applyFontToTextView(context, titleView, "fonts/ProximaNova-Bold.otf");
        titleView.setHorizontallyScrolling(true);
        titleView.setLines(1);

        headerView = rootView.findViewById(R.id.action_bar_header);
        // The header background always uses the nav background colour. When nav customization is
        // on, all four buttons and the title take the nav foreground colour. Otherwise only the
        // buttons take the branding colour and the title keeps its layout colour.
        headerView.setBackgroundColor(OrgBranding.getInstance().getNavBgColor());
        if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
            leftTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            rightTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            leftImageButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            rightImageButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            titleView.setTextColor(OrgBranding.getInstance().getNavFgColor());
        } else {
            leftTextButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
            rightTextButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
            rightImageButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            leftImageButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        leftTextButton.setOnClickListener(l);
        leftImageButton.setOnClickListener(l);
        rightTextButton.setOnClickListener(l);
        rightImageButton.setOnClickListener(l);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
    }

    public void setTitle(@StringRes int resId) {
        titleView.setText(resId);
        titleView.setVisibility(VISIBLE);
    }

    public void setTitleTextColor(@ColorInt int color) {
        titleView.setTextColor(color);
    }

    public void showLeftButtonAsNormal(int label) {
        setLeftButtonText(label, null);
    }

    /**
     * The label is set with the regular font and compound drawables are cleared, so the text shows
     * alone. The tag is stored on the button for the click handler.
     */
    private void setLeftButtonText(int label, Object tag) {
        AssetManager assets = getContext().getAssets();
        Typeface regTypeface = TypefaceUtils.load(assets, "fonts/ProximaNova-Reg.otf");
        leftTextButton.setTypeface(regTypeface, Typeface.NORMAL);
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        leftTextButton.setText(label);
        leftTextButton.setTag(tag);
        leftTextButton.setVisibility(VISIBLE);
        leftImageButton.setVisibility(GONE);
    }

    public void showLeftButtonAsImage(int res) {
        leftImageButton.setImageResource(res);
        leftImageButton.setVisibility(VISIBLE);
        leftTextButton.setVisibility(GONE);
        rightProgressBar.setVisibility(GONE);
    }

    /**
     * rightView is made visible again here because hideRightButton leaves the whole slot
     * INVISIBLE.
     */
    public void showRightButtonAsImage(int res) {
        rightImageButton.setImageResource(res);
        rightImageButton.setVisibility(VISIBLE);
        rightTextButton.setVisibility(GONE);
        rightProgressBar.setVisibility(GONE);
        rightView.setVisibility(View.VISIBLE);
    }

    public void showRightButtonAsNormal(int label) {
        setRightButtonRegular(label, null);
        rightTextButton.setVisibility(VISIBLE);
        rightImageButton.setVisibility(GONE);
        rightProgressBar.setVisibility(GONE);
        rightView.setVisibility(View.VISIBLE);
    }

    /**
     * The progress bar replaces both right buttons until one of the show methods or
     * hideRightProgressBar changes it.
     */
    public void showRightAsProgressBar() {
        rightProgressBar.setVisibility(VISIBLE);
        rightTextButton.setVisibility(GONE);
        rightImageButton.setVisibility(GONE);
        rightView.setVisibility(View.VISIBLE);
    }

    public void hideRightProgressBar() {
        rightProgressBar.setVisibility(GONE);
    }

    private void setRightButtonRegular(int label, Object tag) {
        AssetManager assets = getContext().getAssets();
        Typeface regTypeface = TypefaceUtils.load(assets, "fonts/ProximaNova-Reg.otf");
        rightTextButton.setTypeface(regTypeface, Typeface.NORMAL);
        setRightButtonLabel(label, tag);
    }

    /**
     * This overload also shows the text button and hides its siblings. The two-argument overload
     * only sets the bold font, label and tag, and leaves visibility unchanged.
     */
    public void showRightButtonAsBold(int label) {
        showRightButtonAsBold(label, null);
        rightTextButton.setVisibility(VISIBLE);
        rightImageButton.setVisibility(GONE);
        rightProgressBar.setVisibility(GONE);
        rightView.setVisibility(View.VISIBLE);
    }

    public void showRightButtonAsBold(int label, Object tag) {
        AssetManager assets = getContext().getAssets();
        Typeface boldTypeface = TypefaceUtils.load(assets, "fonts/ProximaNova-Bold.otf");
        rightTextButton.setTypeface(boldTypeface, Typeface.BOLD);
        setRightButtonLabel(label, tag);
    }

    private void setRightButtonLabel(int label, Object tag) {
        rightTextButton.setText(label);
        rightTextButton.setTag(tag);
    }

    public void showLeftButton() {
        leftView.setVisibility(View.VISIBLE);
    }

    public void hideLeftButton() {
        // INVISIBLE is used instead of GONE, so the slot keeps its space in the layout.
        leftView.setVisibility(View.INVISIBLE);
    }

    public void hideRightButton() {
        rightView.setVisibility(View.INVISIBLE);
    }

}
