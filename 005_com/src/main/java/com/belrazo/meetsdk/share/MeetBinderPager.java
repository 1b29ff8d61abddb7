/*
 * A BinderPager that supplies MeetPagerPresenterImpl as its presenter and receives CoreEvent posts
 * from the default EventBus between the register and unregister hooks.
 */
package com.belrazo.meetsdk.share;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.meetsdk.fileshare.MeetPagerPresenterImpl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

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

    @Override
    protected void registerCoreBusEvent() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void unregisterCoreBusEvent() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    @Override
    public void onSubscribeEvent(CoreEvent event) {
        super.onSubscribeEvent(event);
    }
}
