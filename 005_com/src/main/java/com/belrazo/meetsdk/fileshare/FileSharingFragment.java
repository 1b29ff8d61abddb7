/*
 * A sharing fragment that uses the file-sharing layout and builds its pager the same way as its
 * parent, except that the pager view is cast to MeetBinderPager, so the pager in that layout must
 * be of that class. As in the parent, mObjectId is wrapped in a BinderObject, the pager is tagged
 * with the resulting pager VO, and only then is the adapter set.
 */
package com.belrazo.meetsdk.fileshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.pager.CorePagerVO;
import com.belrazo.meetsdk.screenshare.MeetPagerAdapter;
import com.belrazo.meetsdk.screenshare.SharingFragment;

/**
 * file sharing view fragment
 */

public class FileSharingFragment extends SharingFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);

        mPager = (MeetBinderPager) mRootView.findViewById(R.id.pager);
        mPager.setOffscreenPageLimit(0);
        mPagerAdapter = new MeetPagerAdapter(getFragmentManager());

        mPagerVO = new CorePagerVO();
        BinderObject binder = new BinderObject();
        binder.setObjectId(mObjectId);
        mPagerVO.setBinder(binder);
        mPager.setTag(mPagerVO);
        mPager.setAdapter(mPagerAdapter);

        return mRootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_filesharing_view;
    }
}
