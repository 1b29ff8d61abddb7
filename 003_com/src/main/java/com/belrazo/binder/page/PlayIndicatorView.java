/*
 * A movable play-indicator icon. Once initView is called, it toggles its visibility every second
 * through a self-rescheduling handler message.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.util.Size;

public class PlayIndicatorView extends MovableIconView {

	/**
	 * Built with the default Handler constructor, so it binds to the looper of the thread that
	 * constructs the view.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				onHandlerTick();
				break;
			}
		}
	};

	public PlayIndicatorView(Context context) {
		super(context);
		movableView.setImageResource(R.drawable.bubble_play_indicator);
		movableView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	/**
	 * Leaves size untouched when no drawable is set.
	 */
	public void measureImage(Size size) {
		if (movableView.getDrawable() == null) {
			return;
		}

		size.width = movableView.getDrawable().getIntrinsicWidth();
		size.height = movableView.getDrawable().getIntrinsicHeight();
	}

	private void onHandlerTick() {
		updateIndicatorVisibility();
		initView();
	}

	@Override
	public void hide() {
		// Removes every pending tick. A call from outside a tick stops the loop, but the tick's
		// own call is followed by initView, which reposts.
		handler.removeMessages(1);
		super.hide();
	}

	private void updateIndicatorVisibility() {
		if (movableView.getVisibility() != View.VISIBLE) {
			reapplyPosition();
		} else {
			hide();
		}
	}

	/**
	 * Queues one tick 1000 ms later; each tick calls this again.
	 */
	public void initView() {
		handler.sendEmptyMessageDelayed(1, 1000);
	}

}
