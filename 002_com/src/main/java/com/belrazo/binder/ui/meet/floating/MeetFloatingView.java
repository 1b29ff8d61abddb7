/*
 * Operations the floating meet indicator must provide so the presenter can drive it, each setting
 * one piece of displayed meet state.
 */
package com.belrazo.binder.ui.meet.floating;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.meetsdk.MxSession;

public interface MeetFloatingView extends MvpView {

    void setRecordingState(MxSession.RecordingStatus state);

    void showPeerAvatar(SessionRoster peer);

    void showMeetId(String meetId);

    /**
     * The presenter passes its isPresenter result here.
     */
    void showFrameBorder(boolean isSharingAnnotation);

    void showSharingPage(BinderPage page);

    void showAudioStatus(SessionRoster roster);

    void setChatBadge(int count);

    void showSharingMessage(int shareTextId);

    void onMeetEnd();

    void setOrgId(String orgId);
}
