/*
 * Provides a horizontal text-style toolbar whose buttons toggle bold and italic, cycle the
 * alignment, step the font size, open font and color popups, and finish editing. Every tap goes
 * through onClick, which updates the local style state and its icon and then reports the new value
 * to the single TextStyleListener. The public setters load state from outside without calling the
 * listener, and setTextTagData applies a whole TextTagData through them. Both popups are anchored
 * to the Activity's decor view, and the view closes them when it leaves the window.
 */
package com.belrazo.binder.ui.pageview.annotation.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.coderhour.tooltip.TooltipPopupWindow;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.common.framework.R;

import org.apache.commons.lang3.ArrayUtils;

public class TextStyleSelectView extends LinearLayout implements View.OnClickListener {
    /**
     * Sentinel meaning no outline; onOutlineColor and setOutlineColor compare against it to decide
     * whether the color button is marked selected with a stroke.
     */
    public static final int INVALID_COLOR = 0x80000000;

    /**
     * The alignment cycle order: each tap on the align button moves to the next entry and wraps
     * from the last back to the first.
     */
    private static final String[] alignValues = {"start", "center", "end"};

    private ImageButton fontButton, boldButton, italicButton, alignButton;
    private ImageButton smallerButton, biggerButton;
    private ColorRoundButton colorButton;
    private Button doneButton;

    private TextStyleListener listener;

    private String align = "center";
    private boolean bold = false, italic = false;
    private String fontName;
    /**
     * Starts at 0 until setFontColor or a color pick sets it, and is passed to ColorSelectView as
     * the current font color.
     */
    private int fontColor;
    private int outlineColor = INVALID_COLOR;

    /**
     * Both popups are kept so that a repeat tap can dismiss the earlier popup before the field is
     * replaced, and so that onDetachedFromWindow can close whichever is still showing.
     */
    private TooltipPopupWindow fontPopup;
    private TooltipPopupWindow colorPopup;

    public TextStyleSelectView(Context context) {
        super(context);
        init();
    }

    public TextStyleSelectView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    /**
     * Appends the button to this layout, so the order of calls in init sets the left-to-right
     * order of the toolbar.
     */
    private ImageButton addImageButton(int imageId, int backgroundId, LayoutParams layoutParams) {
        ImageButton button = new ImageButton(getContext());
        button.setImageDrawable(ContextCompat.getDrawable(getContext(), imageId));
        button.setBackgroundResource(backgroundId);
        button.setOnClickListener(this);
        addView(button, layoutParams);
        return button;
    }

    private void updateBoldIcon() {
        boldButton.setImageDrawable(ContextCompat.getDrawable(getContext(),
                bold ? R.drawable.text_font_bold_selected : R.drawable.text_font_bold));
    }

    private void updateItalicIcon() {
        italicButton.setImageDrawable(ContextCompat.getDrawable(getContext(),
                italic ? R.drawable.text_font_italic_selected : R.drawable.text_font_italic));
    }

    /**
     * Matching ignores case, and any other value, including null, shows the center icon.
     */
    private void updateAlignIcon() {
        int icon;
        if ("start".equalsIgnoreCase(align)) {
            icon = R.drawable.text_left_selected;
        } else if ("end".equalsIgnoreCase(align)) {
            icon = R.drawable.text_right_selected;
        } else {
            icon = R.drawable.text_center_selected;
        }

        alignButton.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
    }

    public void init() {
        setBackgroundResource(R.drawable.general_toolbar_bg);

        // The theme's selectableItemBackground is resolved once, and its resourceId becomes the
        // background of every image button and of Done.
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                typedValue, true);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp, and the same params object is reused for every
        // image button and for Done.
        layoutParams.setMargins(10, 0, 10, 0);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        fontButton = addImageButton(R.drawable.text_font, typedValue.resourceId, layoutParams);
        boldButton = addImageButton(R.drawable.text_font_bold, typedValue.resourceId,
                layoutParams);
        italicButton = addImageButton(R.drawable.text_font_italic, typedValue.resourceId,
                layoutParams);
        smallerButton = addImageButton(R.drawable.text_font_small, typedValue.resourceId,
                layoutParams);
        biggerButton = addImageButton(R.drawable.text_font_bigger, typedValue.resourceId,
                layoutParams);

        colorButton = new ColorRoundButton(getContext());
        // The swatch stays red until setFontColor or a color pick replaces it.
        colorButton.setFilledColor(Color.RED);
        colorButton.setOnClickListener(this);
        // The color swatch has a fixed size of 56 by 56 pixels.
        LayoutParams params1 = new LayoutParams(56, 56);
        params1.setMargins(10, 0, 10, 0);
        params1.gravity = Gravity.CENTER_VERTICAL;
        addView(colorButton, params1);

        alignButton = addImageButton(R.drawable.text_center_selected, typedValue.resourceId,
                layoutParams);

        // A zero-width Space with weight 1 takes up the leftover width and pushes the Done button
        // to the far end.
        LayoutParams params2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        addView(new Space(getContext()), params2);

        doneButton = new Button(getContext());
        doneButton.setText(R.string.Done);
        doneButton.setOnClickListener(this);
        doneButton.setBackgroundResource(typedValue.resourceId);
        addView(doneButton, layoutParams);
    }


    public void setListener(TextStyleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps do nothing at all, so bold and italic do not even toggle
        // their icons.
        if (listener == null) return;

        if (v == fontButton) {
            // Any popup still showing is dismissed first, because the field is about to point at a
            // new popup and the old one could no longer be closed.
            if (fontPopup != null && fontPopup.isShowing()) {
                fontPopup.dismiss();
            }

            final FontSelectView fontSelectView = new FontSelectView(getContext(), fontName);
            fontPopup = new TooltipPopupWindow(fontSelectView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fontSelectView.setListener(new FontSelectView.FontListener() {
                @Override
                public void onFont(String fontName) {
                    Log.d("TextStyleSelectView", "onFont() called with: " + "fontName = ["
                            + fontName + "]");
                    // The chosen font is stored only while a listener is set, and the same popup
                    // closes after reporting it.
                    if (listener != null) {
                        TextStyleSelectView.this.fontName = fontName;
                        listener.onFont(fontName);
                        fontPopup.dismiss();
                    }
                }
            });
            // Casting getContext() requires this view to be created with an Activity context; any
            // other context throws ClassCastException here.
            fontPopup.setWindowPosition(1)
                    .setAnchorView(fontButton).setOutsideTouchableChain(true)
                    .setBackgroundColorResource(R.color.mxGray)
                    .show(((Activity) getContext()).getWindow().getDecorView());

        } else if (v == boldButton) {
            // The flag is flipped first, then the icon is refreshed, then the new value is
            // reported, so the listener receives the state after the toggle.
            bold = !bold;
            updateBoldIcon();
            listener.onFontBold(bold);
        } else if (v == italicButton) {
            italic = !italic;
            updateItalicIcon();
            listener.onFontItalic(italic);
        } else if (v == colorButton) {
            if (colorPopup != null && colorPopup.isShowing()) {
                colorPopup.dismiss();
            }

            ColorSelectView colorSelectView = new ColorSelectView(getContext(), fontColor, outlineColor);
            colorSelectView.setListener(new ColorSelectView.ColorSelectListener() {
                @Override
                public void onFontColor(int color) {
                    // The swatch is refilled even without a listener, but fontColor is stored only
                    // when a listener is set.
                    colorButton.setFilledColor(color);
                    if (listener != null) {
                        fontColor = color;
                        listener.onFontColor(color);
                    }
                }

                @Override
                public void onOutlineColor(int color) {
                    // The sentinel clears the selected state, and any other color selects the
                    // button and uses that color as its stroke.
                    if (color != INVALID_COLOR) {
                        colorButton.setSelected(true);
                        colorButton.setStrokeColor(color);
                    } else {
                        colorButton.setSelected(false);
                    }
                    if (listener != null) {
                        outlineColor = color;
                        listener.onOutlineColor(color);
                    }
                }
            });

            colorPopup = new TooltipPopupWindow(colorSelectView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setWindowPosition(4)
                    .setAnchorView(colorButton).setOutsideTouchableChain(true)
                    .setBackgroundColorResource(R.color.mxGray);
            colorPopup.show(((Activity) getContext()).getWindow().getDecorView());
        } else if (v == alignButton) {
            // indexOf is case-sensitive and returns -1 when align is not found, so "center" (1)
            // moves to "end" (2), "end" (2) wraps to "start" (0), and an unknown value such as
            // "Start" or null goes from -1 to 0, giving "start".
            int alignIndex = ArrayUtils.indexOf(alignValues, align);
            if (alignIndex == alignValues.length - 1) {
                alignIndex = 0;
            } else {
                alignIndex++;
            }

            this.align = alignValues[alignIndex];
            updateAlignIcon();
            listener.onAlign(align);
        } else if (v == doneButton) {
            listener.onTextEditDone();
        } else if (v == smallerButton) {
            listener.onFontSizeSmaller();
        } else if (v == biggerButton) {
            listener.onFontSizeBigger();
        }
    }

    /**
     * These setters only change the state and the icon; they never call the listener, so loading
     * saved values does not report them back as edits.
     */
    public void setBold(boolean bold) {
        this.bold = bold;
        updateBoldIcon();
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
        updateItalicIcon();
    }

    public void setAlign(String align) {
        this.align = align;
        updateAlignIcon();
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
        colorButton.setFilledColor(this.fontColor);
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
        if (outlineColor != INVALID_COLOR) {
            colorButton.setSelected(true);
            colorButton.setStrokeColor(this.outlineColor);
        } else {
            colorButton.setSelected(false);
        }
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * textData must be non-null, and a null mOutlineColor is skipped, which leaves any outline set
     * earlier in place.
     */
    public void setTextTagData(TextTagData textData) {
        setBold(textData.mIsFontBold);
        setItalic(textData.mIsFontItalic);
        setAlign(textData.mAlign);
        setFontName(textData.mFontName);
        setFontColor(textData.mFontColor);

        if (textData.mOutlineColor != null) {
            setOutlineColor(textData.mOutlineColor);
        }
    }

    public void hideAlignButton() {
        // GONE removes the align button from the layout, so the remaining buttons close the gap.
        alignButton.setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Popups are shown on the Activity's decor view, not inside this view, so they are closed
        // here to keep them from staying on screen after the toolbar is removed.
        if (fontPopup != null && fontPopup.isShowing()) {
            fontPopup.dismiss();
        }

        if (colorPopup != null && colorPopup.isShowing()) {
            colorPopup.dismiss();
        }
    }

    /**
     * Each callback fires right after the matching state change in onClick; the size and done
     * callbacks carry no value because this view keeps no size state.
     */
    public interface TextStyleListener {
        void onFont(String fontName);

        void onFontBold(boolean bold);

        void onFontItalic(boolean italic);

        void onFontColor(int color);

        void onOutlineColor(int color);

        void onAlign(String align);

        void onTextEditDone();

        void onFontSizeSmaller();

        void onFontSizeBigger();
    }
}
