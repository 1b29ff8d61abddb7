/*
 * Forwards resource and board-item calls from one BinderSession to the manager returned by its
 * getUploadManager, and turns quota and upload-size events into calls on the session listener.
 * Each method fetches the manager from the session at call time instead of holding it, so the
 * session must be set before any method runs. Values returned by the manager go back to the caller
 * unchanged, except that sendGuarded answers 10103 itself when the session is not connected.
 */
package com.belrazo.binder;

import com.belrazo.binder.resource.ResourceCallback;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class passes calls through to the session's ResourceManager (its resource cache and its
 * upload and download queues). Only sendGuarded and handleEvent check anything before acting.
 */
public class BinderApi {
	private final static TagLogger log = TagLogger.forClass(BinderApi.class);
	/**
	 * Set once by the constructor and dereferenced by every method, so a null session fails with
	 * NullPointerException on the first call rather than at construction.
	 */
	private BinderSession session = null;
	
	public BinderApi(BinderSession session) {
		this.session = session;
	}
	
	public String lookupString(String key) {
		return session.getUploadManager().getResourcePath(key);
	}
	
	public String requestUpload(String uploadType, String origin, ResourceCallback callback,
			Object cookie) {
		return session.getUploadManager().downloadResource(uploadType, origin, callback, cookie);
	}
	
	/**
	 * The resource manager receives uploadType before previousLink, the reverse of this method's
	 * parameter order. Keep the swap when changing either signature.
	 */
	public int startTransfer(String previousLink, String uploadType, boolean streamingParts,
			boolean compressed, ResourceCallback callback, Object cookie) {
		return session.getUploadManager().uploadFile(uploadType, previousLink, streamingParts,
				compressed, callback, cookie);
	}
	
	/**
	 * Likewise, url goes to the resource manager ahead of downloadType.
	 */
	public int startDownload(String downloadType, String url, ResourceCallback callback,
			Object cookie) {
		return session.getUploadManager().queueUpload(url, downloadType, callback, cookie);
	}
	
	public int uploadCrashReport(String path) {
		File report = new File(path);
		// Only the last path component is kept, so "/data/logs/crash1.txt" goes to
		// "/crashreport/crash1.txt"; two reports with the same file name in different folders get
		// the same destination.
		String destination = "/crashreport/" + report.getName();
		return session.getUploadManager().uploadImmediately(path, destination, null, null);
	}
	
	public int sendRequest(BoardItem data, ResourceCallback callback, Object cookie) {
		return session.getUploadManager().uploadPageImages(data, callback, cookie);
	}

	public int sendQuery(BoardItem data, ResourceCallback callback, Object cookie) {
		return session.getUploadManager().uploadComment(data, callback, cookie);
	}

	public int sendUpdate(BoardItem data, ResourceCallback callback, Object cookie) {
		return session.getUploadManager().uploadElements(data, callback, cookie);
	}

	public int sendDelete(BoardItem data, ResourceCallback callback, Object cookie) {
		return session.getUploadManager().uploadPictures(data, callback, cookie);
	}

	public int sendCreate(BoardItem data, ResourceCallback callback, Object cookie) {
		return session.getUploadManager().uploadBoardAnnotation(data, callback, cookie);
	}
	
	public int sendFetch(BoardItem data, ResourceCallback callback, Object cookie) {
		return session.getUploadManager().uploadBoardResource(data, callback, cookie);
	}

	public int sendGuarded(BoardItem data, ResourceCallback callback, Object cookie) {
		if (!session.isConnected()) {
			// Returned before the manager is touched, so nothing is queued while the session is
			// not connected.
			return 10103;
		}
		return session.getUploadManager().uploadPageResource(data, callback, cookie);
	}

	public void registerListener(ResourceCallback callback) {
		session.getUploadManager().removeCallbacks(callback);
	}
	
	/**
	 * Reports upload quota information or upload size errors to the UI session listener.
	 */
	public void handleEvent(int eventType, BoardProto.ConnectResponse updateResponse){
		// Quota responses without account info are dropped here; upload-limit errors still
		// reach the branch below.
		if (eventType == 150 && (!updateResponse.hasAccount() || !updateResponse.getAccount().hasInfo())){
			return;
		}
		// Reached only when both account and info are present, because the guard above returned
		// otherwise; with no listener the whole branch does nothing.
		if (eventType == 150){
			if (session.listener != null){
				Map<String, Object> quota = new HashMap<String, Object>();
				BoardInfo5 info = updateResponse.getAccount().getInfo();
				// Owner presence decides the keys: with an owner the map holds is_group=true, the
				// two monthly counters and group_name; without one it holds is_group=false, the
				// counters, first_name, last_name and user_name.
				boolean isGroup = updateResponse.getAccount().hasOwner();
				quota.put("is_group", isGroup);
				if (info != null){
					BoardInfo5.Settings settings = info.getSettings();
					quota.put("monthly_upload_current", settings.getMonthlyUploadCurrent());
					quota.put("monthly_upload_max", settings.getMonthlyUploadMax());
					if (isGroup){
						quota.put("group_name", updateResponse.getAccount().getOwner().getName());
					}else{
						quota.put("first_name", info.getFirstName());
						quota.put("last_name", info.getLastName());
						quota.put("user_name", info.getUserName());
					}
					// A new map is built for each event.
					session.listener.onDataChanged(quota);
				}
			}
		} else if (eventType == 413 ||
				eventType == BoardProto.DetailCode.EXCEED_UPLOAD_CLIENT_BODY_MAX.getNumber()) {
			// The log labels the response message as the sequence and the token as the message
			// text.
			log.error("sequence=" + updateResponse.getMessage() + ", error=" + eventType + ", messsage=" + updateResponse.getToken());
			if (session.listener != null) {
				session.listener.onResourceUploadExceedSizeLimitation();
			}
		}
	}
}
