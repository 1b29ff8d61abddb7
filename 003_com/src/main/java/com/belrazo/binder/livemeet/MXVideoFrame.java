/*
 * Frame layout that reports its own clicks to a single OnFrameEventListener. Every constructor
 * installs a click listener that passes the frame itself to onFrameClick whenever a listener is
 * set.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MXVideoFrame extends FrameLayout {
	private static String TAG = MXVideoFrame.class.getSimpleName();
	
	OnFrameEventListener eventListener;

	public MXVideoFrame(Context context) {
		super(context);
		setupClickListener();
	}

	public MXVideoFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupClickListener();
	}

	public MXVideoFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupClickListener();
	}
	
	/**
	 * Removes the installed click listener. A later setOnEventListener doesn't bring it back,
	 * since only the constructors install it.
	 */
	public void clearClickListener() {
		this.setOnClickListener(null);
	}
	
	public void setFloatMode(boolean floating) {
		
	}
	
	public void setOnEventListener(OnFrameEventListener listener) {
		eventListener = listener;
	}

	private void setupClickListener() {
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (eventListener != null) {
					eventListener.onFrameClick((MXVideoFrame) v);
				}
			}
		});
	}

	/**
	 * Callback for clicks on a frame; it receives the clicked frame, so one listener can serve
	 * several frames.
	 */
	public static interface OnFrameEventListener {
		public void onFrameClick(MXVideoFrame videoFrame);
	}
}
