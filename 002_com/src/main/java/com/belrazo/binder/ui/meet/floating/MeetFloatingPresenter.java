package com.belrazo.binder.ui.meet.floating;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the meet floating screen: what MeetFloatViewImpl asks of it.
 */
public interface MeetFloatingPresenter extends MvpPresenter<MeetFloatingView, Void> {
}
