/*
 * Empty-state panel whose mask image is loaded only while the panel is visible. onFinishInflate
 * finds the image view, and setVisibility sets the drawable when the panel is shown and removes it
 * otherwise, so the image is not held while hidden.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrazo.common.framework.R;

public class TopicListEmptyContainer extends RelativeLayout {
    private ImageView maskImage;

    public TopicListEmptyContainer(Context context) {
        super(context);
    }

    public TopicListEmptyContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopicListEmptyContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        maskImage = (ImageView) findViewById(R.id.iv_empty_mask);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any state other than VISIBLE, whether INVISIBLE or GONE, drops the drawable.
        if (visibility == VISIBLE) {
            maskImage.setImageResource(R.drawable.topiclist_empty_mask);
        } else {
            maskImage.setImageDrawable(null);
        }
    }

}
