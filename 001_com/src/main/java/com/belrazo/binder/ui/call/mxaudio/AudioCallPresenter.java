/*
 * Presenter contract for the audio call screen, initialized with a CallViewParam carrying the peer
 * user and the meet, if any.
 */
package com.belrazo.binder.ui.call.mxaudio;

import com.belrazo.binder.ui.call.CallPresenter;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

public interface AudioCallPresenter extends CallPresenter<AudioCallView, AudioCallPresenter.CallViewParam> {
    class CallViewParam {
        public User mPeerUser;
        public Meet mMeet;
    }
}
