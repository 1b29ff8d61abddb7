package com.belrazo.binder.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.browser2.ActionBarConfig;

/**
 * The bar at the top of a stacked screen: a left button (text or image), a title and a right
 * button (text or image), or several right texts. The buttons carry the ids btn_left_text,
 * btn_left_image, btn_right_text and btn_right_image, and a tag the screen reads in its click
 * listener to tell the actions apart.
 */
public class ActionBarView extends LinearLayout {

    private final Button leftText;
    private final ImageButton leftImage;
    private final TextView title;
    private final LinearLayout rightTexts;
    private final Button rightText;
    private final ImageButton rightImage;
    private OnClickListener buttonListener;

    public ActionBarView(Context context) {
        this(context, null);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        leftText = new Button(context);
        leftText.setId(R.id.btn_left_text);
        leftImage = new ImageButton(context);
        leftImage.setId(R.id.btn_left_image);
        title = new TextView(context);
        title.setId(R.id.title);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        rightTexts = new LinearLayout(context);
        rightTexts.setOrientation(HORIZONTAL);
        rightText = new Button(context);
        rightText.setId(R.id.btn_right_text);
        rightImage = new ImageButton(context);
        rightImage.setId(R.id.btn_right_image);

        addView(leftText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(leftImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(rightTexts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(rightText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(rightImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        resetButtons();
    }

    /**
     * The listener gets the clicks of the buttons (read their id and tag), not of the bar itself.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        buttonListener = l;
        leftText.setOnClickListener(l);
        leftImage.setOnClickListener(l);
        rightText.setOnClickListener(l);
        rightImage.setOnClickListener(l);
        for (int i = 0; i < rightTexts.getChildCount(); i++) {
            rightTexts.getChildAt(i).setOnClickListener(l);
        }
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    /** Left text button, no tag. */
    public void setLeftButtonText(int resId) {
        setLeftButton(null, resId);
    }

    /** Left text button whose tag tells the screen's click listener which action it is. */
    public void setLeftButton(Object tag, int resId) {
        leftText.setText(resId);
        leftText.setTag(tag);
        leftText.setVisibility(VISIBLE);
        leftImage.setVisibility(GONE);
    }

    /** Left text button that goes back. */
    public void showBackButton(int resId) {
        setLeftButton(null, resId);
    }

    public void setLeftButtonImage(int resId) {
        leftImage.setImageResource(resId);
        leftImage.setVisibility(VISIBLE);
        leftText.setVisibility(GONE);
    }

    public void showLeftButton() {
        leftText.setVisibility(VISIBLE);
    }

    public void hideLeftButton() {
        leftText.setVisibility(GONE);
        leftImage.setVisibility(GONE);
    }

    /** Right text button, no tag. */
    public void setRightButtonText(int resId) {
        setRightButton(resId, null);
    }

    /** Right text button whose tag tells the screen's click listener which action it is. */
    public void setRightButton(int resId, Object tag) {
        rightText.setText(resId);
        rightText.setTag(tag);
        rightText.setVisibility(VISIBLE);
        rightImage.setVisibility(GONE);
    }

    public void setRightButtonImage(int resId) {
        rightImage.setImageResource(resId);
        rightImage.setVisibility(VISIBLE);
        rightText.setVisibility(GONE);
    }

    public void setRightButtonTextColor(int color) {
        rightText.setTextColor(color);
    }

    public void showRightButton() {
        rightText.setVisibility(VISIBLE);
    }

    public void hideRightButton() {
        rightText.setVisibility(GONE);
        rightImage.setVisibility(GONE);
    }

    /** One more text on the right, beside the others, with no tag. */
    public void addRightText(int resId) {
        addRightText(resId, null);
    }

    /** One more text on the right; its tag tells the screen's click listener which it is. */
    public void addRightText(int resId, Object tag) {
        Button b = new Button(getContext());
        b.setId(R.id.btn_right_text);
        b.setText(resId);
        b.setTag(tag);
        b.setOnClickListener(buttonListener);
        rightTexts.addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        rightText.setVisibility(GONE);
        rightImage.setVisibility(GONE);
    }

    public void clearRightTexts() {
        rightTexts.removeAllViews();
    }

    /** Hides both buttons and drops their tags and the extra right texts. */
    public void resetButtons() {
        leftText.setTag(null);
        rightText.setTag(null);
        hideLeftButton();
        hideRightButton();
        clearRightTexts();
    }

    public void setActionBarConfiguration(ActionBarConfig config) {
        config.configure(this);
    }
}
