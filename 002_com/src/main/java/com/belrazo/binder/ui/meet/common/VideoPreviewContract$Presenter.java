/*
 * Presenter contract for the pre-join screen: joins a binder's meet or audio call, or an anonymous
 * session by credentials, with or without video.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

public interface VideoPreviewContract$Presenter extends MvpPresenter<VideoPreviewContract$View, UserBinder> {

    void joinAudioCall(boolean withVideo);

    void joinMeet(boolean withVideo);

    void joinMeet(String email, String userName, String password, String sessionCode, boolean withVideo);
}
