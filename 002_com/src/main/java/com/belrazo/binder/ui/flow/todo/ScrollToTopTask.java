/*
 * Runs after the blank-title alert is dismissed: it reopens the soft keyboard and scrolls the
 * to-do details list to its top. It keeps no state of its own and reaches the view, the holder and
 * the activity through the listener's EmptyTitleAlertTask.
 */
package com.belrazo.binder.ui.flow.todo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentUtil;

class ScrollToTopTask implements Runnable {

    final AlertCancelListener alertCancelListener;

    ScrollToTopTask(AlertCancelListener alertCancelListener){
        this.alertCancelListener = alertCancelListener;
    }

    @Override
    public void run() {

        // The keyboard is requested for the view passed in from the focus change, using that
        // view's own context.
        AndroidUtils.showSoftKeyboard(alertCancelListener.emptyTitleTask.view.getContext(), alertCancelListener.emptyTitleTask.view);

        // scroll the details list back to the top
        if (alertCancelListener.emptyTitleTask.holder.mActivity != null
                && alertCancelListener.emptyTitleTask.holder.mActivity instanceof FragmentActivity) {
            Fragment fragment = FragmentUtil.findFragmentByTag(((FragmentActivity) alertCancelListener.emptyTitleTask.holder.mActivity).getSupportFragmentManager(), TodoDetailsFragment.class.getSimpleName());
            if (fragment != null && fragment instanceof TodoDetailsFragment) {
                ((RecyclerView) ((TodoDetailsFragment) fragment).mRecyclerView).scrollTo(0,0);
            }
        }
    }
}
