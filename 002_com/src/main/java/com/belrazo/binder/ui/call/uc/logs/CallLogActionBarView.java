/*
 * Builds a call-log header bar by inflating its own layout into this LinearLayout and keeping
 * references to its parts: left and right text and image buttons, a right progress bar, a title,
 * and a voicemail button with a badge. Each constructor runs init first, and every other method
 * relies on the fields that init fills. Each side shows one child at a time by switching
 * visibility between siblings, and the left or right container hides that whole side. Branding
 * colors are applied once, at construction. One click listener is shared by all buttons.
 */
package com.belrazo.binder.ui.call.uc.logs;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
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
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.BadgeView;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class CallLogActionBarView extends LinearLayout {
    private View rootView;
    private Button leftTextButton;
    private Button rightTextButton;
    private ImageButton leftImageButton;
    private ImageButton rightImageButton;
    private ImageButton voiceMailButton;
    private BadgeView voiceMailBadge;
    private View badgeIndicator;
    private ProgressBar rightProgressBar;
    private View leftContainer;
    private View rightContainer;
    private TextView titleText;
    private View actionBarHeader;

    public CallLogActionBarView(Context context) {
        super(context);
        init(context);
    }

    public CallLogActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Because inflate is given this as its root, the layout's children are attached directly to
     * this view, and rootView refers to this view.
     */
    private void init(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.calllog_action_bar, this);
        leftTextButton = (Button) rootView.findViewById(R.id.btn_left_text);
        rightTextButton = (Button) rootView.findViewById(R.id.btn_right_text);
        leftImageButton = (ImageButton) rootView.findViewById(R.id.btn_left_image);
        rightImageButton = (ImageButton) rootView.findViewById(R.id.btn_right_image);
        voiceMailButton = (ImageButton) rootView.findViewById(R.id.btn_voice_mail);
        voiceMailBadge = (BadgeView) rootView.findViewById(R.id.tv_badge);
        badgeIndicator = rootView.findViewById(R.id.badge_indicator);
        // badgeIndicator must already be assigned at this point, because setBadgeBackground sets
        // its background. The 9 is a diameter in dp, and the color is the danger color.
        setBadgeBackground(9, ApplicationDelegate.getColor(R.color.mxColorDanger));
        rightProgressBar = (ProgressBar) rootView.findViewById(R.id.btn_right_progressbar);
        leftContainer = rootView.findViewById(R.id.view_left);
        rightContainer = rootView.findViewById(R.id.view_right);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        // Ellipsizing at the end, together with horizontal scrolling and a single line, keeps a
        // long title on one line and cuts it off with an ellipsis rather than wrapping it.
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        CalligraphyUtils.applyFontToTextView(context, titleText,
                "fonts/ProximaNova-Bold.otf");
        titleText.setHorizontallyScrolling(true);
        titleText.setLines(1);
        actionBarHeader = rootView.findViewById(R.id.action_bar_header);
        actionBarHeader.setBackgroundColor(OrgBranding.getInstance().getNavBgColor());
        // With nav customization on, the nav foreground color tints all buttons and the title.
        // With it off, only the buttons take the branding color, and the title keeps the color
        // from the layout.
        if(OrgBranding.getInstance().isNavCustomizeEnabled()){
            leftTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            rightTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            leftImageButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            rightImageButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            titleText.setTextColor(OrgBranding.getInstance().getNavFgColor());
        }else{
            leftTextButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
            rightTextButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
            rightImageButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            leftImageButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        }
    }

    /**
     * The bar and all five buttons get the same listener, so the listener must tell the sources
     * apart, for example by view id or tag. Calling this again replaces the listener on all of
     * them.
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener){
        super.setOnClickListener(onClickListener);
        leftTextButton.setOnClickListener(onClickListener);
        leftImageButton.setOnClickListener(onClickListener);
        rightTextButton.setOnClickListener(onClickListener);
        rightImageButton.setOnClickListener(onClickListener);
        voiceMailButton.setOnClickListener(onClickListener);
    }

    /**
     * Both setTitle overloads also force the title to be visible, so a title hidden earlier
     * appears again.
     */
    public void setTitle(CharSequence title) {
        titleText.setText(title);
        titleText.setVisibility(View.VISIBLE);
    }

    public void setTitle(@StringRes int resId) {
        titleText.setText(resId);
        titleText.setVisibility(View.VISIBLE);
    }

    public void setTitleTextColor(@ColorInt int color) {
        titleText.setTextColor(color);
    }

    /**
     * Shows the left side as regular-weight text with no tag. It does not change leftContainer, so
     * a side hidden by hideLeftButton stays hidden until showLeftButton is called.
     */
    public void showLeftButtonAsNormal(int textMessageId) {
        setLeftButton(textMessageId, null);
    }

    /**
     * Clearing the compound drawables stops an icon set earlier from staying next to the new text.
     * The text button is shown and the image button is hidden.
     */
    private void setLeftButton(int textMessageId, Object tag) {
        AssetManager assetMgr = getContext().getAssets();
        Typeface face = TypefaceUtils.load(assetMgr, "fonts/ProximaNova-Reg.otf");
        leftTextButton.setTypeface(face, Typeface.NORMAL);
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        leftTextButton.setText(textMessageId);
        leftTextButton.setTag(tag);
        leftTextButton.setVisibility(View.VISIBLE);
        leftImageButton.setVisibility(View.GONE);
    }

    /**
     * Besides switching the left side to an image, this also hides the right progress bar.
     */
    public void showLeftButtonAsImage(int imageResId) {
        leftImageButton.setImageResource(imageResId);
        leftImageButton.setVisibility(View.VISIBLE);
        leftTextButton.setVisibility(View.GONE);
        rightProgressBar.setVisibility(View.GONE);
    }

    /**
     * Makes the image the only visible child on the right and makes the right container visible
     * again if it was hidden.
     */
    public void showRightButtonAsImage(int imageResId) {
        rightImageButton.setImageResource(imageResId);
        rightImageButton.setVisibility(View.VISIBLE);
        rightTextButton.setVisibility(View.GONE);
        rightProgressBar.setVisibility(View.GONE);
        rightContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The font, text and tag are set first, and then the visibility switch makes the text the only
     * visible child on the right.
     */
    public void showRightButtonAsNormal(int textMessageId) {
        setRightButtonNormal(textMessageId, null);
        rightTextButton.setVisibility(View.VISIBLE);
        rightImageButton.setVisibility(View.GONE);
        rightProgressBar.setVisibility(View.GONE);
        rightContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The progress bar replaces both right buttons. hideRightProgressBar only hides the bar and
     * restores no button, so the right side stays empty until one of the show methods is called.
     */
    public void showRightAsProgressBar() {
        rightProgressBar.setVisibility(View.VISIBLE);
        rightTextButton.setVisibility(View.GONE);
        rightImageButton.setVisibility(View.GONE);
        rightContainer.setVisibility(View.VISIBLE);
    }

    public void hideRightProgressBar() {
        rightProgressBar.setVisibility(View.GONE);
    }

    /**
     * Loads the regular font from assets on every call, then sets the text and tag through the
     * shared helper.
     */
    private void setRightButtonNormal(int textMessageId, Object tag) {
        AssetManager assetMgr = getContext().getAssets();
        Typeface face = TypefaceUtils.load(assetMgr, "fonts/ProximaNova-Reg.otf");
        rightTextButton.setTypeface(face, Typeface.NORMAL);
        setRightButtonText(textMessageId, tag);
    }

    /**
     * Calls the two-argument overload with a null tag. That overload only sets the font, text and
     * tag, so the visibility switch happens here.
     */
    public void showRightButtonAsBold(int textMessageId) {
        showRightButtonAsBold(textMessageId, null);
        rightTextButton.setVisibility(View.VISIBLE);
        rightImageButton.setVisibility(View.GONE);
        rightProgressBar.setVisibility(View.GONE);
        rightContainer.setVisibility(View.VISIBLE);
    }

    /**
     * When called directly, this changes the font, text and tag but not visibility, so the right
     * text button appears only if it is already showing.
     */
    public void showRightButtonAsBold(int textMessageId, Object tag) {
        AssetManager assetMgr = getContext().getAssets();
        Typeface face = TypefaceUtils.load(assetMgr, "fonts/ProximaNova-Bold.otf");
        rightTextButton.setTypeface(face, Typeface.BOLD);
        setRightButtonText(textMessageId, tag);
    }

    private void setRightButtonText(int textMessageId, Object tag) {
        rightTextButton.setText(textMessageId);
        rightTextButton.setTag(tag);
    }

    public void showLeftButton() {
        leftContainer.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE, unlike GONE, keeps the side's space in the layout, so the other views do not
     * move.
     */
    public void hideLeftButton() {
        leftContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Like hideLeftButton, this keeps the space. Any of the right-side show methods makes the
     * container visible again.
     */
    public void hideRightButton() {
        rightContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * The badge, indicator and button switch together, and GONE removes them from the layout.
     * Showing them turns the dot indicator on whatever the count is, until setVoiceMailBadge
     * decides otherwise.
     */
    public void showVoiceMailButton(boolean show){
        voiceMailBadge.setVisibility(show?View.VISIBLE:View.GONE);
        badgeIndicator.setVisibility(show?View.VISIBLE:View.GONE);
        voiceMailButton.setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * A count from 1 to 9 is shown as a number and the dot is hidden. A count of 0 or above 9
     * clears the text and shows the dot instead. For example, 3 shows "3" with no dot, and 12
     * shows an empty badge plus the dot. A negative count goes to the else branch and is passed to
     * setBadgeCount as it is.
     */
    public void setVoiceMailBadge(int badgeCount){
        if(badgeCount > 9 || badgeCount == 0) {
            voiceMailBadge.setText("");
            badgeIndicator.setVisibility(View.VISIBLE);
        }
        else {
            voiceMailBadge.setBadgeCount(badgeCount);
            badgeIndicator.setVisibility(View.GONE);
        }
    }
    /**
     * Created on first use and reused after that.
     */
    private ShapeDrawable badgeDrawable;
    /**
     * Width and height come from the same converted value, so the oval is a circle with a diameter
     * of capacity dp. Once the drawable exists, later calls ignore capacity and color and only
     * reattach it.
     */
    private void setBadgeBackground(int capacity, int color) {
        if (badgeDrawable == null) {
            OvalShape ovalShape = new OvalShape();
            badgeDrawable = new ShapeDrawable(ovalShape);
            int width = UIDevice.dip2px(getContext(), capacity);
            badgeDrawable.setIntrinsicWidth(width);
            badgeDrawable.setIntrinsicHeight(width);
            badgeDrawable.getPaint().setColor(color);
        }
        badgeIndicator.setBackgroundDrawable(badgeDrawable);
    }
}
