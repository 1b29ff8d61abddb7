/*
 * Pager adapter for meet pages: each position becomes a LivePageFragment built from the page at
 * that index, and the most recently created screen share page is kept in mSharingPage.
 */
package com.belrazo.meetsdk.screenshare;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.isdk.util.Log;

public class MeetPagerAdapter extends CorePagerAdapter {

    private final static String TAG = MeetPagerAdapter.class.getSimpleName();
    private BinderPage mSharingPage;

    public MeetPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem position=" + position);
        EntityBase entity = getPage(position);
        // When there is no page at this position, an empty plain Fragment fills the slot.
        if (entity == null) {
            return new Fragment();
        }
        if (entity instanceof BinderPage && ((BinderPage) entity).isScreenShare()) {
            mSharingPage = (BinderPage) entity;
        }
        return LivePageFragment.newInstance(entity, position);
    }
}
