package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that measures its height with a very large AT_MOST limit,
 * so it lays out all of its items instead of scrolling itself.
 */
public class MXListView extends ListView {

	public MXListView(Context context) {
		super(context);
	}

	public MXListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MXListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE>>2 fits in the size bits of a MeasureSpec. The parent's height spec is
		// ignored, so the list always sizes to all its rows.
		super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2,  View.MeasureSpec.AT_MOST));
	}

}
