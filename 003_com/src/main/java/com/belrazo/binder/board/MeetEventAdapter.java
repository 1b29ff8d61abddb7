/*
 * Supplies default handling for meeting and board events. Most meeting callbacks do nothing or
 * only log, a few post a state code on MeetEventBus, and the board page, comment, request and
 * conversion callbacks go on to the MeetController in boardListener when one is set. Video status
 * changes go to a LiveMeetState that exists only while observers are registered through
 * addObserver and removeObserver. Live-share start and join outcomes log the user agent and the
 * active network. Join and invite failures pass their code to handleErrorCode.
 */
package com.belrazo.binder.board;

import android.net.NetworkInfo;
import android.util.Log;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.livemeet.LiveMeetState;
import com.belrazo.binder.livemeet.MeetEventBus;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.util.AppUtils;

import java.util.Observer;

public abstract class MeetEventAdapter extends BoardListenerAdapter implements MeetListener {

	/**
	 * Log tag built from the class's simple name; only the invite-failure warning uses it.
	 */
	private static final String TAG = MeetEventAdapter.class.getSimpleName();

	/**
	 * Target of the board callbacks further down. Nothing in this class assigns it, and while it
	 * is null each of those callbacks is dropped with no queuing, so events that arrive before it
	 * is set are lost.
	 */
	protected MeetController boardListener;
	/**
	 * Created by the first addObserver and cleared when the last observer is removed. A null here
	 * therefore means no one is listening, and onVideoStatusUpdated does nothing.
	 */
	protected LiveMeetState meetBoardObserver;

	/**
	 * Creating the holder lazily makes addObserver the only path that brings it into existence.
	 * Any video status update after this call reaches the new observer.
	 */
	public void addObserver(Observer observer) {
		if (meetBoardObserver == null) {
			meetBoardObserver = new LiveMeetState();
		}
		meetBoardObserver.addObserver(observer);
	}

	/**
	 * Removing an observer that was never added leaves the holder as it is. When the count reaches
	 * zero the holder is discarded, so a later addObserver starts with a fresh, empty one.
	 */
	public void removeObserver(Observer observer) {
		if (meetBoardObserver != null) {
			meetBoardObserver.deleteObserver(observer);
			if (meetBoardObserver.countObservers() == 0) {
				meetBoardObserver = null;
			}
		}
	}

	@Override
	public void onSessionUpdated() {
	}

	@Override
	public void onSessionEnded() {
		// Logs first, then posts state code 1538 on the bus. The code is passed on unchanged, and
		// this class attaches no meaning to it.
		MeetManager.logMeet("onSessionEnded()");
		MeetEventBus.post(new MeetEventBus.StateEvent(1538));
	}

	@Override
	public void onLiveShareStarted(String sessionKey) {
		reportNetworkInfo();
	}

	@Override
	public void onLiveShareStartFailed(int failCode, String message) {
		reportNetworkInfo();
	}

	/**
	 * Logs the user agent on every call but the network details only when an active network is
	 * reported, so with no connection just the first line appears.
	 */
	private void reportNetworkInfo() {
		MeetManager.logMeet(ApplicationDelegate.getInstance().getUserAgent());
		NetworkInfo ni = AppUtils.getActiveNetworkInfo(ApplicationDelegate.getContext());
		if (ni != null) {
			MeetManager.logMeet(ni.toString());
		}
	}

	@Override
	public void onLiveShareJoined(String mode) {
		reportNetworkInfo();
	}

	@Override
	public void onLiveShareJoinFailed(int failCode, String message) {
		reportNetworkInfo();
		// The network details are written before the failure code is acted on, so they appear in
		// the log ahead of any limit check.
		handleErrorCode(failCode);
	}

	@Override
	public void onLiveShareLeft() {
		// Leaving posts 1537 and a failed leave posts 1539. Unlike onSessionEnded, neither is
		// logged through MeetManager first.
		MeetEventBus.post(new MeetEventBus.StateEvent(1537));
	}

	@Override
	public void onLiveShareLeaveFailed(int failCode, String message) {
		MeetEventBus.post(new MeetEventBus.StateEvent(1539));
	}

	@Override
	public void onUpdateAudioConfStatusSuccess() {

	}

	@Override
	public void onUpdateAudioConfStatusFailed(int errorCode, String message) {

	}

	@Override
	public void onInviteToLiveShareSuccess() {
	}

	@Override
	public void onInviteToLiveShareFailed(int errorCode, String message) {
		// Unlike the join-failure path, no network details are logged here. The code and message
		// go to the Android log before handleErrorCode runs.
		Log.w(TAG, "onInviteToLiveShareFailed code=" + errorCode + " message=" + message);
		handleErrorCode(errorCode);
	}

	@Override
	public void onAudioConfStarted(String sessionId, String accessCode, long excessCode,
			String hostKey) {
	}

	@Override
	public void onAudioConfUpdated(String sessionId, String accessCode, long excessCode,
			String hostKey) {
	}

	@Override
	public void onAudioConfEnded() {
	}

	@Override
	public void onVideoStatusUpdated(PageItem page, BinderTypes.VideoState state, long who) {
		// The null check matches the lazy holder: with no observers registered, the status update
		// is simply not recorded.
		if (meetBoardObserver != null) {
			meetBoardObserver.update(page, state, who);
		}
	}

	@Override
	public void onLiveShareDisconnected() {
	}

	@Override
	public void onLiveShareReconnected() {
	}

	@Override
	public void onVideoConfStarted(String vcSessionKey, String hostId, long startTime,
			String joinedUsername) {
	}

	@Override
	public void onVideoConfUpdated(String vcSessionKey, String hostId, long startTime,
			String joinedUsername) {
	}

	@Override
	public void onVideoConfEnded() {
	}

	@Override
	public void onDesktopSharePageCreatedSuccess(PageItem item) {
	}

	@Override
	public void onDesktopSharePageCreatedFailed(int failCode, String message) {
	}

	@Override
	public void onDesktopShareStatusUpdated(PageItem page, BinderTypes.DesktopShareState state) {
	}

	@Override
	public void onDesktopShareConfCreated(String sessionId, String accessCode, String password,
			String hostKey, long pmi) {
		// Writes only sessionId, accessCode and pmi, under the labels in the format string.
		// Password and hostKey stay out of the log, and %d takes pmi as a long.
		MeetManager.logMeet(String.format(
				"onDesktopShareConfCreated, confId = %s, address = %s, port = %d",
				sessionId, accessCode, pmi));
	}

	@Override
	public void onDesktopShareConfUpdated(String sessionId, String accessCode, String password,
			String hostKey, long pmi) {
	}

	@Override
	public void onDesktopShareConfEnded() {
	}

	@Override
	public void boardUpdated() {
	}

	@Override
	public void boardPageCreated(PageItem page) {
		// Like every board callback below, this one forwards the same arguments to boardListener
		// unchanged.
		if (boardListener != null) {
			boardListener.boardPageCreated(page);
		}
	}

	@Override
	public void boardPageUpdated(PageItem page) {
		if (boardListener != null) {
			boardListener.boardPageUpdated(page);
		}
	}

	@Override
	public void boardPageUpdated(PageItem page, PageGroupItem pageRef) {
		if (boardListener != null) {
			boardListener.boardPageUpdated(page, pageRef);
		}
	}

	@Override
	public void boardPageDeleted(PageItem page) {
		if (boardListener != null) {
			boardListener.boardPageDeleted(page);
		}
	}

	@Override
	public void boardPageOrderUpdated() {
		if (boardListener != null) {
			boardListener.boardPageOrderUpdated();
		}
	}

	@Override
	public void onUserRosterEnter(BoardItem2 user) {

	}

	@Override
	public void onUserRosterUpdated(BoardItem2 user) {

	}

	@Override
	public void onUserRosterLeft(BoardItem2 user) {

	}

	@Override
	public void onPageSharingStopped() {
	}

	@Override
	public void onMeetBoardQuerySuccess(BoardItem3 boardRef) {

	}

	@Override
	public void onMeetBoardQueryFailed(int code, String message) {

	}

	@Override
	public void onStopPageSharingRequestSuccess() {
	}

	@Override
	public void onStopPageSharingRequestFailed(int code, String message) {
	}

	@Override
	public void onSwitchPageRequestSuccess() {
	}

	@Override
	public void onSwitchPageRequestFailed(int code, String message) {
	}

	@Override
	public void onPageSwitched(PageItem page) {
	}

	@Override
	public void onLaserPointerCleared() {
	}

	@Override
	public void onLaserPointerMoved(PageItem page, long x, long y) {
	}

	@Override
	public void onBoardRequestSuccess() {
		if (boardListener != null) {
			boardListener.onBoardRequestSuccess();
		}
	}

	@Override
	public void onBoardCommentCreate(PageComment comment) {
		if (boardListener != null) {
			boardListener.onBoardCommentCreate(comment);
		}
	}

	@Override
	public void onBoardCommentUpdate(PageComment comment) {
		if (boardListener != null) {
			boardListener.onBoardCommentUpdate(comment);
		}
	}

	@Override
	public void onBoardCommentDelete(PageComment comment) {
		if (boardListener != null) {
			boardListener.onBoardCommentDelete(comment);
		}
	}

	@Override
	public void onBoardRequestFailed(int failCode, String message) {
		if (boardListener != null) {
			boardListener.onBoardRequestFailed(failCode, message);
		}
	}

	@Override
	public void onBoardPageCopyRequestSuccess() {
		if (boardListener != null) {
			boardListener.onBoardPageCopyRequestSuccess();
		}
	}

	@Override
	public void onBoardPageCopyRequestFailed(int failCode, String message) {
		if (boardListener != null) {
			boardListener.onBoardPageCopyRequestFailed(failCode, message);
		}
	}

	@Override
	public void onResourceUploadExceedMonthlyLimitation() {
		if (boardListener != null) {
			boardListener.onResourceUploadExceedMonthlyLimitation();
		}
	}

	/**
	 * Progress, completion and failure of conversion uploads pass the caller's cookie through as
	 * the same object.
	 */
	@Override
	public void onConvertUploadProgress(long current, long total, Object cookie) {
		if (boardListener != null) {
			boardListener.onConvertUploadProgress(current, total, cookie);
		}
	}

	@Override
	public void onConvertUploadComplete(Object cookie) {
		if (boardListener != null) {
			boardListener.onConvertUploadComplete(cookie);
		}
	}

	@Override
	public void onConvertUploadFailed(Object cookie) {
		if (boardListener != null) {
			boardListener.onConvertUploadFailed(cookie);
		}
	}

	@Override
	public void onConvertSuccess(Object cookie) {
		if (boardListener != null) {
			boardListener.onConvertSuccess(cookie);
		}
	}

	@Override
	public void onConvertFailed(Object cookie) {
		if (boardListener != null) {
			boardListener.onConvertFailed(cookie);
		}
	}

	@Override
	public void onSetPresenterSuccess() {
	}

	/**
	 * Presenter failures and host mute outcomes are only logged through MeetManager; nothing
	 * reaches boardListener.
	 */
	@Override
	public void onSetPresenterFailed(int errorCode, String description) {
		MeetManager.logMeet("onSetPresenterFailed(), code = " + errorCode + ", message = "
				+ description);
	}

	@Override
	public void onPresenterChanged() {
	}

	@Override
	public void onAudioMuteUnMuteByHostSuccess() {
		MeetManager.logMeet("onAudioMuteUnMuteByHostSuccess()");
	}

	@Override
	public void onAudioMuteUnMuteByHostFailed(int errorCode, String description) {
		MeetManager.logMeet("onAudioMuteUnMuteByHostFailed(), code = " + errorCode + ", message = "
				+ description);
	}

	@Override
	public void onAudioMuteByHost() {
	}

	@Override
	public void onLiveShareExpired(boolean isHost) {
	}

	/**
	 * Every code other than 413 is ignored. For 413 the limit is read from UserProfileModel and
	 * handed straight back to its checkInviteLimit.
	 */
	private void handleErrorCode(int code) {
		// on error 413 re-apply the session user limit from the profile
		if (code == 413) {
			long max = UserProfileModel.getInstance().getMaxSessionUsers();
			UserProfileModel.getInstance().checkInviteLimit(max);
		}
	}
}
