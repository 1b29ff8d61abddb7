/*
 * Presenter contract for the binder conversation screen, tied to a BinderView and a UserBinder
 * model through MvpPresenter. It covers inviting members, audio and SIP calls, dialing a number
 * and scheduling meetings, plus creating files in a binder folder from images, videos, locations,
 * whiteboards of a given size, or a local path upload.
 */
package com.belrazo.binder.ui.conversation;

import android.content.Context;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.task.ImageProcessor;

import java.util.List;

public interface BinderPresenter extends MvpPresenter<BinderView, UserBinder> {
	public boolean handleMoreBtnClick(Context binderFragment, final BinderFolder binderFolder);

	public void invite(InviteesVO invitees);

	public void startAudioCall();
	
	void preScheduleMeet();

	public void makeCall(String number);

	public void createLocationFile(ImageProcessor.BitmapInfo bitmapInfo, BinderFolder folder,
			String dsc);

	public boolean handleInviteMembers();

	public void createWhiteboardFile(BinderFolder folder, int width, int height, String title);

	boolean supportSipCall();

    BinderMember getPeerMember();

	void createVideoFile(ImageProcessor.VideoInfo videoInfo, BinderFolder target);

	void createImageFile(ImageProcessor.BitmapInfo bitmapInfo, BinderFolder target);

	void createImageFiles(List<ImageProcessor.BitmapInfo> binfos, BinderFolder target);

	void uploadResourceFile(BinderFolder binderFolder, String dsc, String path);
}
