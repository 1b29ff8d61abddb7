/*
 * A compound view that picks the camera flash mode. It has a flash icon that opens or closes a
 * panel with Auto, On and Off options. Every click goes through updateView, which stores the
 * collapsed state and the mode and then restyles everything: a dark background for Off, the auto
 * icon for Auto, and the selected option in bold. The listener is called only when the mode
 * actually changes. init does not call updateView, so until the first click or setFlashMode call
 * the look comes from the layout file while mMode is already FLASH_MODE_AUTO.
 */
package com.belrazo.binder.ui.scan;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.common.framework.R;

@RequiresApi(21)
public class DocScanFlashView extends FrameLayout {

    /**
     * Tells the owner the newly selected mode, which is one of the FLASH_MODE_ values.
     */
    interface OnFlashModeChangedListener {

        void onFlashModeSelected(int flashMode);
    }

    private static final int FLASH_MODE_AUTO = 3;
    private static final int FLASH_MODE_ON = 1;
    private static final int FLASH_MODE_OFF = 0;

    private ViewGroup mViewGroup;
    private ViewGroup mFlashOptionsView;
    private AppCompatImageView mFlashImageView;
    private TextView mFlashAutoTextView;
    private TextView mFlashOnTextView;
    private TextView mFlashOffTextView;

    /**
     * Starts collapsed in Auto mode; these fields, not the widgets, hold the state that updateView
     * restyles from.
     */
    private boolean mCollapsed = true;
    private int mMode = FLASH_MODE_AUTO;

    private OnFlashModeChangedListener mOnFlashModeChangedListener;

    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.scan_flash_image == id) {
                // Tapping the icon only opens or closes the panel and keeps the mode; choosing an
                // option always closes the panel.
                updateView(mCollapsed ? false : true, mMode);
            } else if (R.id.scan_flash_auto == id) {
                updateView(true, FLASH_MODE_AUTO);
            } else if (R.id.scan_flash_on == id) {
                updateView(true, FLASH_MODE_ON);
            } else if (R.id.scan_flash_off == id) {
                updateView(true, FLASH_MODE_OFF);
            }
        }
    };

    public DocScanFlashView(@NonNull Context context) {
        super(context);
        init();
    }

    public DocScanFlashView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DocScanFlashView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public DocScanFlashView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        View child = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_scan_flash, this);

        mViewGroup = child.findViewById(R.id.scan_flash_group);
        mFlashImageView = child.findViewById(R.id.scan_flash_image);
        mFlashOptionsView = child.findViewById(R.id.scan_flash_options);
        mFlashAutoTextView = child.findViewById(R.id.scan_flash_auto);
        mFlashOnTextView = child.findViewById(R.id.scan_flash_on);
        mFlashOffTextView = child.findViewById(R.id.scan_flash_off);

        mFlashImageView.setOnClickListener(mOnClickListener);
        mFlashAutoTextView.setOnClickListener(mOnClickListener);
        mFlashOnTextView.setOnClickListener(mOnClickListener);
        mFlashOffTextView.setOnClickListener(mOnClickListener);
    }

    private void updateView(boolean collapsed, int flashMode) {
        mCollapsed = collapsed;
        boolean changed = false;
        // Choosing Auto while already in Auto only closes the panel and restyles; changed stays
        // false, so no callback is made.
        if (mMode != flashMode) {
            mMode = flashMode;
            changed = true;
        }

        boolean isAutoMode = mMode == FLASH_MODE_AUTO;
        boolean isOnMode = mMode == FLASH_MODE_ON;
        boolean isOffMode = mMode == FLASH_MODE_OFF;

        Resources resources = getResources();
        // Off gets a grey60 icon and white text on the black background; Auto and On get a grey90
        // icon and black text on the white background.
        int iconColor = resources.getColor(isOffMode ? R.color.mxGrey60 : R.color.mxGrey90);
        int textColor = resources.getColor(isOffMode ? R.color.color_white : R.color.color_black);

        mFlashOptionsView.setVisibility(mCollapsed ? View.GONE : View.VISIBLE);
        mViewGroup.setBackgroundResource(isOffMode ? R.drawable.doc_scan_black_bg : R.drawable.doc_scan_white_bg);
        mFlashImageView.setImageResource(isAutoMode ? R.drawable.flash_auto : R.drawable.flash);
        // Tints the drawable just set by setImageResource, so the tint follows each icon change.
        mFlashImageView.getDrawable().setTint(iconColor);
        mFlashAutoTextView.setTextColor(textColor);
        mFlashOnTextView.setTextColor(textColor);
        mFlashOffTextView.setTextColor(textColor);
        mFlashAutoTextView.setTypeface(isAutoMode ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        mFlashOnTextView.setTypeface(isOnMode ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        mFlashOffTextView.setTypeface(isOffMode ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        // Called last, after the view shows the new mode.
        if (changed && mOnFlashModeChangedListener != null) {
            mOnFlashModeChangedListener.onFlashModeSelected(mMode);
        }
    }

    void setOnFlashModeChangedListener(OnFlashModeChangedListener onFlashModeChangedListener) {
        mOnFlashModeChangedListener = onFlashModeChangedListener;
    }

    /**
     * Keeps the current collapsed state; a mode different from the current one also fires the
     * listener, even though this call came from code.
     */
    void setFlashMode(int flashMode) {
        updateView(mCollapsed, flashMode);
    }
}
