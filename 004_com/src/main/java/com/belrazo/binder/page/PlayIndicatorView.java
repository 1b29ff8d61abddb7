/*
 * Shows a play-bubble icon on a MovableIconView that blinks once started. initView posts message 1
 * after 1000 ms. Each delivery toggles the icon, repositioning it when hidden and hiding it when
 * shown, then posts the next message, so the cycle repeats every second.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.util.Dimens;

public class PlayIndicatorView extends MovableIconView {
    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the constructing
     * thread.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshIndicator();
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
    public void measureDrawable(Dimens size) {
        if (movableView.getDrawable() == null) {
            return;
        }
        size.width = movableView.getDrawable().getIntrinsicWidth();
        size.height = movableView.getDrawable().getIntrinsicHeight();
    }

    private void refreshIndicator() {
        updateIndicatorState();
        initView();
    }

    @Override
    public void hide() {
        // Drops a pending toggle. refreshIndicator schedules a new one after its own hide, so only
        // a call from outside the cycle stops the blinking.
        hideHandler.removeMessages(1);
        super.hide();
    }

    private void updateIndicatorState() {
        // Anything not VISIBLE, whether invisible or gone, counts as hidden, so the next toggle
        // shows the icon.
        boolean isShowState = movableView.getVisibility() != View.VISIBLE;
        if (isShowState) {
            // show
            reposition();
        } else {
            // dismiss
            hide();
        }
    }

    public void initView() {
        hideHandler.sendEmptyMessageDelayed(1, 1000);
    }
}
