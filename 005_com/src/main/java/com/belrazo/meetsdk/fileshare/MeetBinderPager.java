/*
 * A BinderPager that changes only its presenter: initPresenter is overridden to install a
 * MeetPagerPresenterImpl as mPresenter.
 */
package com.belrazo.meetsdk.fileshare;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.pager.BinderPager;

/**
 * BinderPager that uses the meet pager presenter
 */
public class MeetBinderPager extends BinderPager {
    public MeetBinderPager(Context context) {
        super(context);
    }

    public MeetBinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initPresenter() {
        mPresenter = new MeetPagerPresenterImpl();
    }
}
