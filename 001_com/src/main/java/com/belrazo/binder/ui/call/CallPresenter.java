/*
 * Declares what a call screen can ask of its presenter: muting, starting, joining and ending the
 * call, inviting contacts, sending DTMF codes, and several kinds of sharing, from screen, video
 * and whiteboard to files, web notes, locations and agent files. Both type parameters pass
 * unchanged to MvpPresenter.
 */
package com.belrazo.binder.ui.call;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface CallPresenter<T extends MvpView, V> extends MvpPresenter<T, V> {

    void mute(boolean muted);

    void startScreenShare();

    void startMyVideo();

    void startWhiteBoard(String name);

    void startShareWebNote(String name, String url);

    /**
     * Takes the URL before the name, the reverse of startShareWebNote, so callers must mind the
     * argument order.
     */
    void startShareUrlFile(String url, String name);

    void startShareFile(String fileName);

    void startShareVideoFile(ImageProcessor.VideoInfo videoInfo);

    void startShareGeoLocation(ImageProcessor.BitmapInfo bitmapInfo, String address);

    void startShareBinderFiles(String binderId, List<BinderFile> selected);

    void startShareAgentFiles(XeAgent agent, Entry group, UserBinder binder);

    void inviteToMeet(List<ContactInfo> selected);

    void startCall();

    void joinCall();

    void endCall();

    void sendDtmfCode(String code);
}
