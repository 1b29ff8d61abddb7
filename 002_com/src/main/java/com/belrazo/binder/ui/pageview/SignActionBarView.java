/*
 * Builds a branded action bar for a signing page, with a left and a right slot that each show
 * either a text button or an image button, a single-line title, a separate signing-title container
 * and a bookmark icon. Colors come from the OrgBranding singleton. If navigation customization is
 * enabled they use the nav foreground color, otherwise the general branding foreground color. Each
 * showXxxAs* call fills one variant of a slot and hides the other. The right slot records which
 * variant it holds in two flags, so the generic show and hide calls act only on that variant. A
 * single click listener can be fanned out to every child view.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.common.framework.R;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class SignActionBarView  extends LinearLayout {
    private View contentView;
    private Button leftTextButton;
    private Button rightTextButton;
    private ImageButton leftImageButton;
    private ImageButton rightImageButton;
    private TextView titleView;
    private TextView signingTitleView;
    private View signTitleContainer;

    /**
     * Tracks which right-side variant was last configured; after any showRightButtonAs* call
     * exactly one is true. Both start false, so showRightButton shows nothing until a variant has
     * been chosen.
     */
    private boolean rightTextShown;
    private boolean rightImageShown;
    private BrandingStateImageView bookmarkView;

    public SignActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public SignActionBarView(Context context) {
        super(context);
        this.initViews(context);
    }

    /**
     * Inflating with this as the root attaches the layout here and returns this view, so
     * contentView and the background color set below refer to the bar itself.
     */
    private void initViews(final Context context) {
       contentView = LayoutInflater.from(context).inflate(R.layout.sign_action_bar, this);
       leftTextButton = contentView.findViewById(R.id.btn_left_text);
       rightTextButton = contentView.findViewById(R.id.btn_right_text);
       leftImageButton = contentView.findViewById(R.id.btn_left_image);
       rightImageButton = contentView.findViewById(R.id.btn_right_image);
       titleView = contentView.findViewById(R.id.tv_signed_title);
       signingTitleView = contentView.findViewById(R.id.tv_signing_title);
       // Together with the horizontal scrolling and single line set below, long titles are cut
       // with an ellipsis at the end instead of wrapping.
       titleView.setEllipsize(TextUtils.TruncateAt.END);
       bookmarkView = contentView.findViewById(R.id.iv_flow_book_mark);

       CalligraphyUtils.applyFontToTextView(context, titleView, "fonts/ProximaNova-Bold.otf");
       titleView.setHorizontallyScrolling(true);
       titleView.setLines(1);

       signTitleContainer = contentView.findViewById(R.id.sign_title_container);

       // Text buttons take the foreground color as a text color and image buttons as a color
       // filter. The enabled branch of enableRightButton repeats the same nav-versus-branding
       // choice.
       contentView.setBackgroundColor(OrgBranding.getInstance().getNavBgColor());
       if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
            leftTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            leftImageButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            rightTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            rightImageButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            titleView.setTextColor(OrgBranding.getInstance().getNavFgColor());
        } else {
            leftTextButton.setTextColor(OrgBranding.getInstance().getBrandingForegroundColor());
            rightTextButton.setTextColor(OrgBranding.getInstance().getBrandingForegroundColor());
            rightImageButton.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
            leftImageButton.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
            titleView.setTextColor(OrgBranding.getInstance().getBrandingForegroundColor());
        }
    }

    /**
     * Resets the left text button to the regular font with no compound drawables, then shows it in
     * place of the image button.
     */
    private void applyLeftTextButton(int textId, Object tag) {
        Typeface font = TypefaceUtils.load(this.getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        leftTextButton.setTypeface(font, Typeface.NORMAL);
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        leftTextButton.setText(textId);
        leftTextButton.setTag(tag);
        leftTextButton.setVisibility(VISIBLE);
        leftImageButton.setVisibility(GONE);
    }

    /**
     * Sets only the right-side flags, font, text and tag; the public callers switch visibility
     * afterwards.
     */
    private void applyRightNormalButton(int textId, Object tag) {
        rightTextShown = true;
        rightImageShown = false;
        Typeface font = TypefaceUtils.load(this.getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        rightTextButton.setTypeface(font, Typeface.NORMAL);
        setRightButtonText(textId, tag);
    }

    /**
     * Pairs the bold font file with Typeface.BOLD, unlike the normal variant, which uses the
     * regular file and NORMAL.
     */
    private void applyRightBoldButton(int textId, Object tag) {
        rightTextShown = true;
        rightImageShown = false;
        Typeface font = TypefaceUtils.load(this.getContext().getAssets(), "fonts/ProximaNova-Bold.otf");
        rightTextButton.setTypeface(font, Typeface.BOLD);
        setRightButtonText(textId, tag);
    }

    private void setRightButtonText(int textId, Object tag) {
        rightTextButton.setText(textId);
        rightTextButton.setTag(tag);
    }

    /**
     * Visibility is forced because setSignTitle hides the title view.
     */
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
    }

    public void setTitle(@StringRes int textRes) {
        titleView.setText(textRes);
        titleView.setVisibility(VISIBLE);
    }

    public void setTitleTextColor(@ColorInt int color) {
        titleView.setTextColor(color);
    }

    /**
     * Attaches only to the plain title. Clicks on the signing title go through
     * setSignTitleOnClickListener instead.
     */
    public void setTitleOnClickListener(View.OnClickListener listener) {
        if (titleView != null) {
            titleView.setOnClickListener(listener);
        }
    }

    public void showLeftButton() {
    }

    public void showLeftButtonAsNormal(int textId) {
        this.applyLeftTextButton(textId, null);
    }

    /**
     * Image replaces text in the left slot; left visibility is not tracked by any flag.
     */
    public void showLeftButtonAsImage(int imageId) {
        leftImageButton.setImageResource(imageId);
        leftImageButton.setVisibility(VISIBLE);
        leftTextButton.setVisibility(GONE);
    }

    public void hideLeftButton() {
    }

    /**
     * Restores whichever right variant was last configured. For example, after
     * showRightButtonAsImage followed by hideRightButton, this shows the image button again.
     */
    public void showRightButton() {
        if (rightTextShown) {
            rightTextButton.setVisibility(VISIBLE);
        }
        if (rightImageShown) {
            rightImageButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Flags are flipped before showing so later hide and show calls target the image button.
     */
    public void showRightButtonAsImage(int imageId) {
        rightTextShown = false;
        rightImageShown = true;
        rightImageButton.setImageResource(imageId);
        rightImageButton.setVisibility(VISIBLE);
        rightTextButton.setVisibility(GONE);
    }

    public void showRightButtonAsNormal(int textId) {
        rightTextShown = true;
        rightImageShown = false;
        this.applyRightNormalButton(textId, null);
        rightTextButton.setVisibility(VISIBLE);
        rightImageButton.setVisibility(GONE);
    }

    public void showRightButtonAsBold(int textId) {
        rightTextShown = true;
        rightImageShown = false;
        this.applyRightBoldButton(textId, null);
        rightTextButton.setVisibility(VISIBLE);
        rightImageButton.setVisibility(GONE);
    }

    /**
     * Flags are left untouched so a following showRightButton can bring back the same variant.
     */
    public void hideRightButton() {
        if (rightTextShown) {
            rightTextButton.setVisibility(GONE);
        }
        if (rightImageShown) {
            rightImageButton.setVisibility(GONE);
        }
    }

    /**
     * Null-checked because the bookmark view is looked up by id from the inflated layout.
     */
    public void showBookmarkButton(boolean isShow) {
        if (bookmarkView != null) {
            bookmarkView.setVisibility(isShow ? VISIBLE : GONE);
        }
    }

    public void setBookmarkActivated(boolean activated) {
        if (bookmarkView != null) {
            bookmarkView.setActivated(activated);
        }
    }

    /**
     * The same listener goes to the bar and every child, so the handler has to tell buttons apart
     * by the clicked view, for example by its id.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
        leftTextButton.setOnClickListener(listener);
        leftImageButton.setOnClickListener(listener);
        rightTextButton.setOnClickListener(listener);
        rightImageButton.setOnClickListener(listener);
        bookmarkView.setOnClickListener(listener);
        titleView.setOnClickListener(listener);
    }

    /**
     * Swaps the plain title for the signing container. A later setTitle makes the plain title
     * visible again but leaves the container shown unless showSignContainer(false) is called.
     */
    public void setSignTitle(String title) {
        titleView.setVisibility(View.GONE);
        signTitleContainer.setVisibility(View.VISIBLE);
        signingTitleView.setText(title);
    }

    public void setSignTitleOnClickListener(View.OnClickListener listener) {
        if (signTitleContainer != null) {
            signTitleContainer.setOnClickListener(listener);
        }
    }

    public void showSignContainer(boolean isShow) {
        signTitleContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Affects only the right text button. When disabled it uses a fixed grey; when enabled it
     * re-applies the branded foreground color chosen the same way as at inflation.
     */
    public void enableRightButton(boolean enable) {
        rightTextButton.setEnabled(enable);
        if (!enable) {
            rightTextButton.setTextColor(ContextCompat.getColor(getContext(),R.color.mxGrey20));
        } else {
            if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
                rightTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            } else {
                rightTextButton.setTextColor(OrgBranding.getInstance().getBrandingForegroundColor());
            }
        }
    }
}
