/*
 * Lays out one horizontal row: a square role-indicator image, then a single-line white name that
 * takes the remaining width and is cut with an ellipsis at its end. setName sets the text and
 * shows or hides the indicator.
 */
package com.belrazo.mxvideo.main;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mxvideo.res.MXVideoResMgr;

public class MXRosterNameView extends LinearLayout {
    TextView mTvName;
    ImageView mIvRoleIndicator;

    /**
     * Width and height of the indicator in pixels, also returned by getNameHeight.
     */
    private static final int HEIGHT_OF_NAME = 50;
    public MXRosterNameView(Context context) {
        super(context);
        initChilds();
    }

    private void initChilds() {
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        mIvRoleIndicator = new ImageView(getContext());
        mIvRoleIndicator.setImageBitmap(MXVideoResMgr.getPresenterIndicator());
        LayoutParams lp = new LayoutParams(HEIGHT_OF_NAME, HEIGHT_OF_NAME);
        mIvRoleIndicator.setLayoutParams(lp);
        mIvRoleIndicator.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mIvRoleIndicator);

        // Width 0 with weight 1 gives the text all the width left after the indicator, so a long
        // name is ellipsized instead of pushing the indicator out.
        lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        mTvName = new TextView(getContext());

        this.addView(mTvName);
        mTvName.setLayoutParams(lp);
        mTvName.setTextColor(Color.WHITE);
        mTvName.setSingleLine();
        mTvName.setEllipsize(TextUtils.TruncateAt.END);

    }

    /**
     * bEllipsize only switches the indicator's visibility, since the name is always ellipsized by
     * the settings in initChilds.
     */
    public void setName(String name, boolean bEllipsize) {
        mTvName.setText(name);
        if(bEllipsize) {
            mIvRoleIndicator.setVisibility(VISIBLE);
        } else {
            mIvRoleIndicator.setVisibility(GONE);
        }
    }

    public static int getNameHeight() {
        return HEIGHT_OF_NAME;
    }
}
