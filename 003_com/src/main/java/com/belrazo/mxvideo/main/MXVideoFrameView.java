/*
 * Draws a video surface container inside a coloured frame. The container is inset 2 px on each
 * side of an inner FrameLayout, so that layout's background shows as a 2 px border. Callers
 * recolour the border through setSurfaceFrameColor or setSelected. onLayout places both children
 * by hand to keep the inset.
 */
package com.belrazo.mxvideo.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.belrazo.mxvideo.render.MXVideoSurfaceContainerView;

public class MXVideoFrameView extends FrameLayout {
    private MXVideoSurfaceContainerView mVideoContainerView;
    private FrameLayout mSurfaceFrame;
    MXVideoSurfaceContainerView.OnSurfaceContainerViewListener mSurfaceViewListener;
	/**
	 * The listener is stored before initSubViews so it reaches the new container; the other two
	 * constructors leave it null.
	 */
	public MXVideoFrameView(Context context, MXVideoSurfaceContainerView.OnSurfaceContainerViewListener listener) {
		super(context);
        mSurfaceViewListener = listener;
		initSubViews();
	}

	public MXVideoFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSubViews();
	}

	public MXVideoFrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSubViews();
	}

	protected void initSubViews() {
        setBackgroundResource(android.R.color.background_dark);
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mSurfaceFrame = new FrameLayout(getContext());
        addView(mSurfaceFrame);
        mSurfaceFrame.setLayoutParams(params);
        
        mVideoContainerView = new MXVideoSurfaceContainerView(getContext());
        mVideoContainerView.setOnSurfaceContainerViewListener(mSurfaceViewListener);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 2 px margin here matches the padding used in onLayout, which sets the container's
        // final bounds.
        int margin = 2;
        params1.setMargins(margin, margin, margin, margin);
        params1.gravity = Gravity.CENTER;
        mSurfaceFrame.addView(mVideoContainerView);
        mSurfaceFrame.setBackgroundColor(Color.GRAY);
        mVideoContainerView.setLayoutParams(params1);
    }
    public void setSurfaceFrameColor(int color) {
        mSurfaceFrame.setBackgroundColor(color);
    }
	/**
	 * Recolours the border blue when selected and grey otherwise; it does not call super.
	 */
	@Override
	public void setSelected(boolean bSelected) {
        if (mSurfaceFrame != null) {
            if (bSelected) {
                mSurfaceFrame.setBackgroundColor(Color.rgb(20, 130, 213));
            } else {
                mSurfaceFrame.setBackgroundColor(Color.GRAY);
            }
        }
	}
    public MXVideoSurfaceContainerView getSurfaceContainer () {
        return mVideoContainerView;
    }
    /**
     * The inner frame fills the whole view and the container is inset 2 px, so a 406x166 view
     * gives the container 402x162.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        mSurfaceFrame.layout(0, 0, width, height);
        int padding = 2;
        mVideoContainerView.layout(padding, padding, width - padding, height - padding);
    }
}
