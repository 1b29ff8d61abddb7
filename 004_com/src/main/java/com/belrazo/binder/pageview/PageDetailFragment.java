/*
 * Concrete page-detail screen that adds invite handling. A More menu action goes to InviteManager
 * tagged with the PAGE_VIEW source. An opened comments view gets InviteManager's dismiss listener
 * when one exists. Chat-button setup and record-panel touches do nothing, and events go straight
 * to the base class.
 */
package com.belrazo.binder.pageview;

import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.InviteManager;
import com.belrazo.binder.R;
import com.belrazo.binder.chat.ChatButtonsFragment;
import com.belrazo.binder.event.BoardEvent;

public class PageDetailFragment extends AbstractPageDetailFragment {
    private static final String TAG = PageDetailFragment.class.getSimpleName();

    @Override
    public void onAddMenuItem(int action, View anchor) {
        // Every other menu action goes to the base handler.
        if (action == R.string.More) {
            InviteManager.getInstance().setRequestSource("PAGE_VIEW");
            InviteManager.getInstance().performClick(anchor);
        } else {
            super.onAddMenuItem(action, anchor);
        }
    }

    @Override
    public void onCommentsOpened(View v) {
        super.onCommentsOpened(v);
        if (InviteManager.getInstance().getDismissListener() != null) {
            v.setOnClickListener(InviteManager.getInstance().getDismissListener());
            InviteManager.getInstance().setRequestSource("PAGE_VIEW");
        }
    }

    @Override
    protected void onChatButtonsCreated(ChatButtonsFragment addInviteFragment) {

    }

    @com.d.a.k
    @Override
    public void processEvent(final BoardEvent event) {
        super.processEvent(event);

    }

    @Override
    public void onRecordPanelTouched(MotionEvent event) {

    }
}
