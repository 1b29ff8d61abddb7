package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrazo.binder.R;

/**
 * A RelativeLayout holding an empty-state mask image that is loaded only while the container is
 * visible and cleared when it is hidden or gone, so the image is not held while unseen. The mask
 * view is looked up once inflation finishes, and setVisibility depends on that lookup having
 * happened.
 */
public class TopicListEmptyContainer extends RelativeLayout {

    private ImageView emptyMaskView;

    public TopicListEmptyContainer(Context context) {
        super(context);
    }

    public TopicListEmptyContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopicListEmptyContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child lookup has to wait until inflation has added the children; until then
        // emptyMaskView is null.
        emptyMaskView = (ImageView) super.findViewById(R.id.iv_empty_mask);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // INVISIBLE and GONE both clear the image; each VISIBLE call loads it again.
        if (visibility == View.VISIBLE) {
            emptyMaskView.setImageResource(R.drawable.topiclist_empty_mask);
        } else {
            emptyMaskView.setImageDrawable(null);
        }
    }
}
