/*
 * Holds the signed-in user's state for a BinderSession: the current user record, session id,
 * server address, login token and a NONE, OFFLINE or ONLINE state. Register and login send
 * requests through the controller's requests object with this class as the RequestCallback.
 * Access-token login goes through connectWithToken instead and waits for the next connect reply.
 * Replies come into onResponse, which moves the state through onUserLoggedIn or resetUserState
 * before it calls the caller's callback, so that callback already sees the new state.
 * initUserState restores a saved user as OFFLINE at start-up, and a successful login saves a
 * trimmed copy and goes ONLINE. The controller's logging-in flag is set before each login send and
 * cleared when the send fails or a reply arrives. The HTTP callbacks clear the logged-out user
 * that persistAndReset stores.
 */
package com.belrazo.binder;

import android.util.Log;

import com.belrazo.binder.GroupSource.CallbackHolder;
import com.belrazo.binder.transport.NamedEvent;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.transport.Reactor;
import com.belrazo.binder.http.HttpCallback;
import com.belrazo.binder.http.HttpTransport;
import com.belrazo.binder.sync.QueueListener;
import com.belrazo.binder.sync.RequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardFileList;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardPermission;
import com.belrazo.board.BoardProto.BoardTagList;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.RequestType;
import com.belrazo.board.BoardProto.ResponseCode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;

public class UserManager implements RequestCallback, HttpCallback {
	private final static TagLogger LOG = TagLogger.forClass(UserManager.class);

	/**
	 * Supplies local storage, the request sender, the requests object, the task manager and the
	 * upload manager. It is set only by the constructor.
	 */
	private BinderSession controller = null;
	/**
	 * Null means there is no user. Most getters then return null, and getUserId returns "".
	 */
	private BoardInfo5 currentUser = null;
	/**
	 * Overwritten by the message of every connect reply, whatever its code. It is not cleared on
	 * reset.
	 */
	private String sessionId = null;
	/**
	 * Cached from a connect reply's board name or from the user's "Server" link. It is not cleared
	 * on reset.
	 */
	private String serverAddress = null;
	private UserState userState = UserState.USER_STATE_NONE;
	/**
	 * Used only by loginWithAccessToken. The next connect reply consumes it, and a second call
	 * before that reply replaces it.
	 */
	private CallbackHolder pendingCallback = null;
	private String loginToken = null;

	public UserManager(BinderSession controller) {
		this.controller = controller;
	}

	public UserState getUserState() {
		return userState;
	}

	/**
	 * Returns "" rather than null, so callers that test for a non-empty length treat "no user" as
	 * invalid.
	 */
	public String getUserId() {
		if (currentUser == null) {
			return "";
		} else {
			return currentUser.getTitle();
		}
	}
	
	public String getLoginToken() {
		if (currentUser == null) {
			return null;
		} else {
			return loginToken;
		}
	}

	/**
	 * The cached address wins. Otherwise this scans the links for the first one named "Server" and
	 * caches its description. When no link matches, nothing is cached and the next call scans
	 * again.
	 */
	public String getServerAddress() {
		if (currentUser == null) {
			return null;
		} else {
			if (this.serverAddress != null) {
				return serverAddress;
			}

			List<BoardFileList> links = currentUser.getLinksList();
			if (links != null) {
				for (BoardFileList fileList : links) {
					if (fileList.getName().equals("Server")) {
						serverAddress = fileList.getDescription();
						return serverAddress;
					}
				}
			}

			return null;
		}
	}

	public String getDeviceId() {
		if (currentUser == null) {
			return null;
		} else {
			// A device-type user keeps its device id in region. Any other user uses its first tag,
			// or null when it has no tags.
			if (currentUser.getStatus() == BoardPermission.USER_TYPE_DEVICE) {
				return currentUser.getRegion();
			} else {
				if (currentUser.getTagsCount() > 0) {
					return currentUser.getTags(0);
				} else {
					return null;
				}
			}
		}
	}
	
	/**
	 * Same rule as getDeviceId, but for any user record. logoutFromServer needs it for a stored
	 * user that is no longer current.
	 */
	public String getDeviceIdOf(BoardInfo5 user) {
		if (user == null) {
			return null;
		} else {
			if (user.getStatus() == BoardPermission.USER_TYPE_DEVICE) {
				return user.getRegion();
			} else {
				if (user.getTagsCount() > 0) {
					return user.getTags(0);
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Chooses one of three forms. For id u1, device id t1, revision 5 and session s1 it gives
	 * "c_user=u1; token=t1; user.revision=5; sessionid=s1". Without a session it drops the last
	 * pair. With only a session it is "sessionid=s1". With none of these it is "".
	 */
	public String getCookie() {
		String cookie = "";
		String binderId = this.getUserId();
		String token = this.getDeviceId();
		String sessionId = this.getSessionId();
		long revision = 0;

		// getRequestQueue is null in NONE state, so the revision stays 0 then.
		RequestQueue sdkRequestQueue = getRequestQueue();
		if (sdkRequestQueue != null) {
			BoardInfo5 user = sdkRequestQueue.getCurrentBoard();
			if (user != null) {
				revision = user.getLastSync();
			}
		}

		if (binderId != null && binderId.length() > 0 && token != null && token.length() > 0 && sessionId != null
				&& sessionId.length() > 0) {
			cookie = "c_user=" + binderId + "; token=" + token + "; user.revision=" + revision + "; sessionid="
					+ sessionId;
		} else if (binderId != null && binderId.length() > 0 && token != null && token.length() > 0) {
			cookie = "c_user=" + binderId + "; token=" + token + "; user.revision=" + revision;
		} else if (sessionId != null && sessionId.length() > 0) {
			cookie = "sessionid=" + sessionId;
		}

		return cookie;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public String getUserAccount() {
		if (this.currentUser == null) {
			return null;
		} else {
			return this.currentUser.getToken();
		}
	}

	public String getUserName() {
		if (this.currentUser == null) {
			return null;
		} else {
			return this.currentUser.getSecret();
		}
	}

	public String getUserEmail() {
		if (this.currentUser == null) {
			return null;
		}
		return this.currentUser.getEmail();
	}

	public String getUniqueId() {
		if (this.currentUser == null) {
			return null;
		}
		return this.currentUser.getUniqueId();
	}

	/**
	 * Restores the last saved user at start-up and logs elapsed milliseconds at each step. A saved
	 * user is used only when both its id and its device id are non-empty. The user then becomes
	 * OFFLINE and its queues and uploads are loaded. Otherwise currentUser is dropped and the
	 * state stays NONE.
	 */
	public void initUserState() {

		long initTimeStart = System.currentTimeMillis();
		AccountInfo account = controller.getLocalStorage().getLastUser();

		Log.w("SDKUserRequestDelegate", "initUserState time1=" + (System.currentTimeMillis() - initTimeStart));

		if (account == null || !account.hasInfo()) {
			LOG.debug("last user not exists");
		} else {
			currentUser = account.getInfo();

			Log.w("SDKUserRequestDelegate", "initUserState time2=" + (System.currentTimeMillis() - initTimeStart));

			String binderId = getUserId();
			String token = getDeviceId();

			BinderSession.setCurrentUserId(binderId);

			if (binderId != null && binderId.length() > 0 && token != null && token.length() > 0) {
				LOG.debug("last user, id=" + binderId);

				LOG.debug("CROSS DC: initUserState, preferred zone = " + currentUser.getCountry2());
				// The saved user's country2 is the preferred zone. An empty zone leaves the
				// domains unchanged.
				applyBoardDomain(currentUser.getCountry2());

				Log.w("SDKUserRequestDelegate", "initUserState time21=" + (System.currentTimeMillis() - initTimeStart));

				controller.getRequestSender().close();

				Log.w("SDKUserRequestDelegate", "initUserState time22=" + (System.currentTimeMillis() - initTimeStart));

				// The sender is closed first and then pointed at this user's id. getRequestQueue
				// and subscribe read from that id afterwards.
				controller.getRequestSender().switchBoard(getUserId());

				Log.w("SDKUserRequestDelegate", "initUserState time3=" + (System.currentTimeMillis() - initTimeStart));

				controller.getUploadManager().loadResources(getUserId());

				Log.w("SDKUserRequestDelegate", "initUserState time4=" + (System.currentTimeMillis() - initTimeStart));

				userState = UserState.USER_STATE_OFFLINE;

				// again trying login
				if (!this.controller.isLoggingIn()) {
					this.controller.getTaskManager().refreshGroups(false);
				}

				Log.w("SDKUserRequestDelegate", "initUserState time5=" + (System.currentTimeMillis() - initTimeStart));

				// trigger state changed here
				controller.notifyUserStateChanged(userState);

			} else {
				LOG.debug("last user with invalid id/token");
				currentUser = null;
			}
		}

		Log.w("SDKUserRequestDelegate", "initUserState time6=" + (System.currentTimeMillis() - initTimeStart));

		// Reached with NONE when no valid user was saved. The sender and upload manager are then
		// pointed at no user.
		if (userState == UserState.USER_STATE_NONE) {
			clearCaches();
		}

		Log.w("SDKUserRequestDelegate", "initUserState time7=" + (System.currentTimeMillis() - initTimeStart));
	}

	// replaces the first host label of the board URLs with the given zone
	private void applyBoardDomain(String domain) {
		// This rewrites static constants, so it affects every later reader of them. Calling it
		// twice with the same zone gives the same result.
		if (StringUtils.isEmpty(domain)) {
			return;
		}

		String url = SDKConstant.BOARD_DOMAIN_URL;
		String wss = SDKConstant.BOARD_DOMAIN_WSS;

		if (StringUtils.isNotEmpty(url)) {
			String protocol = "";
			String prefix = "www";
			if (url.startsWith("http://")) {
				protocol = "http://";
				url = url.substring("http://".length()).trim();
			} else if (url.startsWith("https://")) {
				protocol = "https://";
				url = url.substring("https://".length()).trim();
			}

			StringTokenizer st = new StringTokenizer(url, ".");
			if (st.hasMoreTokens()) {
				prefix = st.nextToken();
			}

			String subfix = url.substring(prefix.length());

			SDKConstant.BOARD_DOMAIN_URL = protocol + domain + subfix;
		}

		if (StringUtils.isNotEmpty(wss)) {
			String protocol = "wss://";
			String prefix = "wss";
			if (wss.startsWith(protocol)) {
				wss = wss.substring(protocol.length()).trim();
			}

			StringTokenizer st = new StringTokenizer(wss, ".");
			if (st.hasMoreTokens()) {
				prefix = st.nextToken();
			}

			String subfix = wss.substring(prefix.length());

			SDKConstant.BOARD_DOMAIN_WSS = protocol + domain + subfix;
		}
	}

	/**
	 * Points the request sender and the upload manager at no user.
	 */
	private void clearCaches() {
		controller.getRequestSender().close();

		controller.getRequestSender().switchBoard(null);

		controller.getUploadManager().loadResources((String) null);
	}

	/**
	 * Only the ONLINE to OFFLINE step notifies listeners. NONE and OFFLINE are left as they are.
	 */
	public void markOffline() {
		if (this.userState == UserState.USER_STATE_ONLINE) {
			this.userState = UserState.USER_STATE_OFFLINE;
			this.controller.notifyUserStateChanged(userState);
		}
	}

	/**
	 * In OFFLINE or ONLINE this returns the sender's queue for the current user's id.
	 */
	public RequestQueue getRequestQueue() {
		if (this.userState == UserState.USER_STATE_NONE) {
			return null;
		} else {
			return this.controller.getRequestSender().getObject(getUserId());
		}
	}

	/**
	 * Whether the user's contact list (the roles of the user's queue, as BoardContactManager reads
	 * it) holds a contact whose title is this one. Contacts flagged deleted don't count.
	 */
	public boolean hasContact(String title) {
		RequestQueue queue = getRequestQueue();
		// Returns false when there is no user queue or it holds no board yet.
		if (queue == null || queue.getCurrentBoard() == null) {
			return false;
		}
		for (BoardTagList contact : queue.getCurrentBoard().getRolesList()) {
			if (!contact.getFlag() && contact.getContact().getTitle().equals(title)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The user's contact (a role of the user's queue) whose title is this user id, or null.
	 * Contacts flagged deleted don't count.
	 */
	public BoardTagList findContact(String userId) {
		RequestQueue queue = getRequestQueue();
		// Returns null when there is no user queue or it holds no board yet.
		if (queue == null || queue.getCurrentBoard() == null) {
			return null;
		}
		for (BoardTagList contact : queue.getCurrentBoard().getRolesList()) {
			if (!contact.getFlag() && contact.getContact().getTitle().equals(userId)) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * Re-reads the current user from the user's queue, as onUserLoggedIn does after a login.
	 */
	public void refresh() {
		RequestQueue queue = getRequestQueue();
		// Without a queue board, the current user record is kept as it is.
		if (queue != null && queue.getCurrentBoard() != null) {
			currentUser = queue.getCurrentBoard();
		}
	}

	public RequestQueue subscribe(QueueListener listener) {
		// In NONE this subscribes nothing and returns null.
		if (this.userState == UserState.USER_STATE_NONE) {
			return null;
		} else {
			return this.controller.getRequestSender().subscribe(getUserId(), listener);
		}
	}

	/**
	 * Unlike subscribe, this has no state check. In NONE it unsubscribes from the id "".
	 */
	public void unsubscribe(QueueListener listener) {
		this.controller.getRequestSender().unsubscribe(getUserId(), listener);
	}

	/**
	 * Every call clears the user, the saved last user, the pending requests and the logging-in
	 * flag. Clearing groups, closing the sender, clearing caches and notifying listeners happen
	 * only when leaving OFFLINE or ONLINE, so a repeat reset does not notify listeners again.
	 */
	private void resetUserState() {

		currentUser = null;
		controller.getLocalStorage().setLastUser((AccountInfo) null);
		this.controller.getRequests().clear();
		// A login dropped by clear gets no reply to end it.
		this.controller.setLoggingIn(false);

		if (this.userState != UserState.USER_STATE_NONE) {
			this.userState = UserState.USER_STATE_NONE;

			this.controller.getTaskManager().clearGroups();

			this.controller.getRequestSender().close();

			clearCaches();

			this.controller.notifyUserStateChanged(userState);
		}
	}

	/**
	 * The stripped copy is stored as the logged-out user, which logoutFromServer reads next. With
	 * no current user, only the reset runs.
	 */
	public void persistAndReset() {
		if (currentUser != null) {
			// keep a trimmed copy of the user for a later logout
			BoardInfo5.Builder userBuilder = BoardInfo5.newBuilder();
			userBuilder.mergeFrom(currentUser);
			userBuilder.clearBoards();
			userBuilder.clearContacts();
			userBuilder.clearGroups();
			userBuilder.clearCategories();
			userBuilder.clearFeeds();
			userBuilder.clearNotifications();
			userBuilder.clearSettings();
			AccountInfo.Builder accountBuilder = AccountInfo.newBuilder();
			accountBuilder.setInfo(userBuilder.build());
			controller.getLocalStorage().setLoggedOutUser(accountBuilder.build());
		}

		resetUserState();
	}

	private void onUserLoggedIn(AccountInfo account) {
		// An account without user info is ignored, and the state does not change.
		if (account != null && account.hasInfo()) {
			BoardInfo5 oldUser = currentUser;
			currentUser = account.getInfo();

			// the queues are only reset when a different user logs in
			boolean resetSdkRequestQueue = true;
			// For example, if the old title is u1 and the new one is u1, only applyUpdate runs. If
			// the new one is u2, the sender is closed, reset with the account, and the upload
			// resources are reloaded for u2.
			if (oldUser != null && oldUser.hasTitle() && oldUser.getTitle().equals(currentUser.getTitle())) {
				resetSdkRequestQueue = false;
			}

			if (resetSdkRequestQueue) {
				this.controller.getRequestSender().close();
				this.controller.getRequestSender().reset(account);

				controller.getUploadManager().loadResources(currentUser.getTitle());
			} else {
				this.controller.getRequestSender().applyUpdate(account);
			}

			// From here on, currentUser is the sender's board for this title rather than the raw
			// reply.
			currentUser = this.controller.getRequestSender().getObject(currentUser.getTitle()).getCurrentBoard();

			if (currentUser != null) {
				BinderSession.setCurrentUserId(currentUser.getTitle());
			}
			// A login reply cleared the flag before reaching here, so groups are refreshed here
			// for a login reply.
			if (!this.controller.isLoggingIn()) {
				this.controller.getTaskManager().refreshGroups(true);
			}

			// store the server address
			if (this.serverAddress != null) {
				BoardFileList.Builder fileList = BoardFileList.newBuilder();
				fileList.setName("Server");
				fileList.setDescription(this.serverAddress);

				AccountInfo.Builder accountBuilder = AccountInfo.newBuilder();
				BoardInfo5.Builder userBuilder = BoardInfo5.newBuilder();
				userBuilder.mergeFrom(currentUser);
				userBuilder.clearBoards();
				userBuilder.clearContacts();
				userBuilder.clearGroups();
				userBuilder.clearCategories();
				userBuilder.addLinks(fileList.build());
				accountBuilder.setInfo(userBuilder.build());
				LOG.debug("CROSS DC: onUserLoggedIn - save last user, preferred zone = " + currentUser.getCountry2());
				controller.getLocalStorage().setLastUser(accountBuilder.build());
			} else {
				AccountInfo.Builder accountBuilder = AccountInfo.newBuilder();
				BoardInfo5.Builder userBuilder = BoardInfo5.newBuilder();
				userBuilder.mergeFrom(currentUser);
				userBuilder.clearBoards();
				userBuilder.clearContacts();
				userBuilder.clearGroups();
				userBuilder.clearCategories();
				accountBuilder.setInfo(userBuilder.build());
				LOG.debug("CROSS DC: onUserLoggedIn - save last user, preferred zone = " + currentUser.getCountry2());
				controller.getLocalStorage().setLastUser(accountBuilder.build());
			}

			LOG.debug("save user id=" + getUserId());

			userState = UserState.USER_STATE_ONLINE;

			// Tells the server the app is in the foreground, which decides whether it pushes.
			enterForeground();

			// Subscribes again, by id and with no callback, to the first board the task manager
			// lists as subscribed.
			RequestQueue sdkRequestQueue = this.controller.getTaskManager().getFirstSubscribedBoard();
			if (sdkRequestQueue != null) {
				this.controller.getTaskManager().subscribeBoard(sdkRequestQueue.getBinder().getId(), null);
			}

			// trigger state changed here
			this.controller.notifyUserStateChanged(userState);

			// If the preferred zone has been changed, apply the new domain
			String currentPreferredZone = null;
			if (oldUser != null) {
				currentPreferredZone = oldUser.getCountry2();
			}
			// A null zone counts as "". A first login with a non-empty zone therefore counts as a
			// change. For example, no old user and a new zone "eu" compare "" with "eu", which
			// applies the "eu" domain and restarts the requests.
			if (currentPreferredZone == null) {
				currentPreferredZone = "";
			}
			String newPreferredZone = currentUser.getCountry2();
			if (newPreferredZone == null) {
				newPreferredZone = "";
			}
			LOG.debug("CROSS DC: old preferred zone = " + currentPreferredZone + ", new preferred zone=" + newPreferredZone);
			if (!currentPreferredZone.equals(newPreferredZone)) {
				LOG.debug("CROSS DC: preferred zone has been changed from " + currentPreferredZone + " to " + newPreferredZone);

				// apply new domain URL
				applyBoardDomain(newPreferredZone);

				this.controller.getRequests().restart();
			}
		}
	}

	/**
	 * Returns 10101 when a user already exists. Otherwise it returns sendRequest's code, where
	 * 10000 means the request was sent. The reply reaches onResponse with the holder as data.
	 */
	public int registerUser(BoardInfo5 user, RequestCallback callback, Object data) {
		LOG.debug("register, user state=" + userState);

		if (this.userState != UserState.USER_STATE_NONE) {
			return 10101;
		}

		AccountInfo.Builder boardMessageBuilder = AccountInfo.newBuilder();
		boardMessageBuilder.setInfo(user);

		CallbackHolder holder = new CallbackHolder(callback, data);
		this.controller.setLoggingIn(true);
		int result = this.controller.getRequests().sendRequest(RequestType.USER_REQUEST_REGISTER, boardMessageBuilder.build(), null, null, null,
				this, holder);
		// Nothing will answer a request that was not sent.
		if (result != 10000) {
			this.controller.setLoggingIn(false);
		}
		return result;
	}

	/**
	 * Same flow as registerUser, with a login request.
	 */
	public int loginUser(BoardInfo5 user, RequestCallback callback, Object data) {
		LOG.debug("login, user state=" + userState);

		if (this.userState != UserState.USER_STATE_NONE) {
			return 10101;
		}

		AccountInfo.Builder boardMessageBuilder = AccountInfo.newBuilder();
		boardMessageBuilder.setInfo(user);

		CallbackHolder holder = new CallbackHolder(callback, data);
		this.controller.setLoggingIn(true);
		int result = this.controller.getRequests().sendRequest(RequestType.USER_REQUEST_LOGIN, boardMessageBuilder.build(), null, null, null, this,
				holder);
		if (result != 10000) {
			this.controller.setLoggingIn(false);
		}
		return result;
	}
	
	public int loginWithAccessToken(String accessToken, RequestCallback callback, Object data) {
		LOG.debug("login with access token, user state=" + userState);
		// An empty or null token returns 400 before the state is checked.
		if(accessToken == null || accessToken.length() == 0) {
			return 400;
		}
		if (this.userState != UserState.USER_STATE_NONE) {
			return 10101;
		}
		pendingCallback = new CallbackHolder(callback, data);
		this.controller.setLoggingIn(true);
		int result = this.controller.getRequests().connectWithToken(accessToken);
		// Here 10001 means the token was sent, unlike sendRequest's 10000. The reply arrives as a
		// connect response, not through a holder.
		if (result != 10001) {
			this.controller.setLoggingIn(false);
		}
		return result;
	}

	/**
	 * In NONE this returns 10102. In OFFLINE it logs out locally on the reactor thread, running
	 * the task inline when already on that thread, and returns 10000 without calling the callback.
	 * In ONLINE it sends a logout request and resets only on a successful reply.
	 */
	public int logoutUser(RequestCallback callback, Object data) {
		LOG.info("logout, user state=" + userState);

		if (this.userState == UserState.USER_STATE_NONE) {
			return 10102;
		} else if (this.userState == UserState.USER_STATE_OFFLINE) {
			NamedEvent logoutTask = new NamedEvent("logoutOffline") {
				@Override
				public void execute() {
					persistAndReset();

					// The HTTP logout of the user persistAndReset has just stored.
					logoutFromServer();
				}
			};
			if (Reactor.getInstance().isReactorThread()) {
				logoutTask.execute();
			} else {
				Reactor.getInstance().post(logoutTask);
			}

			return 10000;
		} else {
			CallbackHolder holder = new CallbackHolder(callback, data);
			return this.controller.getRequests().sendRequest(RequestType.USER_REQUEST_LOGOUT, null, null, null, null, this, holder);
		}
	}

	public int logoutHttp(RequestCallback callback, String binderId, String token, Object data) {
		LOG.debug("logout, user state=" + userState);

		// An empty user id or token returns 400, and nothing is sent.
		if (StringUtils.isEmpty(binderId)) {
			return 400;
		}

		if (StringUtils.isEmpty(token)) {
			return 400;
		}

		String url = SDKConstant.BOARD_DOMAIN_URL + "/user";

		HttpTransport httpTransport = new HttpTransport();
		try {
			// UTF-8 is a charset every Java runtime supports, so the catch is not reached in
			// practice.
			httpTransport.getWithHeaders(url + "/logout?c_user=" + URLEncoder.encode(binderId, "utf-8") + "&token="
					+ URLEncoder.encode(token, "utf-8"), null, this, data);
		} catch (UnsupportedEncodingException ex) {
			LOG.error(ex.getMessage());
		}

		// since it returns http status code, so just simulate the corresponding
		// status
		return 10001;
	}

	/**
	 * The flag is cleared for register and login whatever the code. Success logs in, or resets for
	 * logout. An invalid token on register or login resets. Any other code leaves the state as it
	 * is.
	 */
	public void handleResponseStatus(ConnectResponse response, BoardItem item, Object data) {
		if (response == null) {
			return;
		}

		// The login's reply has come, whatever its code.
		if (response.getRequestType() == RequestType.USER_REQUEST_REGISTER
				|| response.getRequestType() == RequestType.USER_REQUEST_LOGIN) {
			this.controller.setLoggingIn(false);
		}

		if (response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
			switch (response.getRequestType()) {
			case USER_REQUEST_REGISTER:
			case USER_REQUEST_LOGIN:
				onUserLoggedIn(response.getAccount());
				break;
			case USER_REQUEST_LOGOUT:
				resetUserState();
				break;
			default:
				break;
			}
		} else if (response.getResponseCode() == ResponseCode.RESPONSE_ERROR_INVALID_TOKEN) {
			switch (response.getRequestType()) {
			case USER_REQUEST_REGISTER:
			case USER_REQUEST_LOGIN:
				resetUserState();
				break;
			default:
				break;
			}
		}
	}

	public void handleConnectResponse(ConnectResponse response) {
		if (response == null) {
			return;
		}
		// Every connect reply overwrites the session id, including error replies.
		this.sessionId = response.getMessage();
		if (response.hasBoardName()) {
			this.serverAddress = response.getBoardName();
		}
		if (response.hasUserName()) {
			this.loginToken = response.getUserName();
		}
		// This connect answers the access-token login, if one is waiting.
		if (pendingCallback != null) {
			this.controller.setLoggingIn(false);
		}
		switch (response.getResponseCode()) {
		case RESPONSE_CONNECTION_TOKEN_VERIFIED:
			LOG.debug("Token verified, roster id=" + this.sessionId);
			onUserLoggedIn(response.getAccount());
			break;
		case RESPONSE_ERROR_INVALID_TOKEN:
			LOG.debug("Invalid token, roster id=" + this.sessionId);
			resetUserState();
			break;
		case RESPONSE_CONNECT_SUCCESS:
			LOG.debug("Connect success, roster id=" + this.sessionId);
			break;
		case RESPONSE_ERROR_SERVICE_UNAVAILABLE:
			LOG.debug("Service unavaliable, roster id=" + this.sessionId);
			break;
		default:
			break;
		}

		// The pending callback runs after the state handling, with a null item, and is then
		// dropped, so each access-token login is answered once. A CONNECT_SUCCESS reply also
		// consumes it without changing the state.
		if (pendingCallback != null) {
			if (pendingCallback.getCallback() != null) {
				pendingCallback.getCallback().onResponse(response, null, pendingCallback.getData());
			}

			pendingCallback = null;
		}
	}

	@Override
	public void onResponse(ConnectResponse response, BoardItem item, Object data) {
		// Connect replies go to handleConnectResponse whatever data they carry.
		if (response != null && response.getRequestType() == RequestType.CLIENT_REQUEST_CONNECT) {
			handleConnectResponse(response);
			return;
		}
		if (data != null) {
			// This marker is the data enterForeground sends; it only clears the force-sync flag
			// and has no callback.
			if (data instanceof String && ((String) data).equals("DIDENTERFOREGROUND")) {
				this.controller.setForceSync(false);
			} else {
				// Every sendRequest in this class passes either the foreground marker or a
				// CallbackHolder, so other data is not expected here.
				CallbackHolder holder = (CallbackHolder) data;
				holder.getData();

				handleResponseStatus(response, item, holder.getData());

				if (holder.getCallback() != null) {
					holder.getCallback().onResponse(response, item, holder.getData());
				}
			}
		} else {
			// Without data, only the state handling runs, and there is no callback to call.
			handleResponseStatus(response, item, null);
		}
	}

	/**
	 * Like the other user requests below, this needs ONLINE and otherwise returns 10103 without
	 * sending. The account sent here is empty.
	 */
	public int resendVerificationEmail(RequestCallback callback, String data) {
		if (this.userState != UserState.USER_STATE_ONLINE) {
			LOG.error("userState=" + this.userState);
			return 10103;
		}

		AccountInfo.Builder builder = AccountInfo.newBuilder();

		CallbackHolder holder = new CallbackHolder(callback, data);
		return this.controller.getRequests().sendRequest(RequestType.USER_REQUEST_RESEND_VERIFICATION_EMAIL,
				builder.build(), null, null, null, this, holder);
	}

	/**
	 * Same ONLINE guard. The given user record is sent as the account info.
	 */
	public int updateDeviceToken(BoardInfo5 user, RequestCallback callback, String data) {
		if (this.userState != UserState.USER_STATE_ONLINE) {
			LOG.error("userState=" + this.userState);
			return 10103;
		}

		AccountInfo.Builder builder = AccountInfo.newBuilder();
		builder.setInfo(user);

		CallbackHolder holder = new CallbackHolder(callback, data);
		return this.controller.getRequests().sendRequest(RequestType.USER_REQUEST_UPDATE_DEVICE_TOKEN, builder.build(),
				null, null, null, this, holder);
	}

	/**
	 * Same ONLINE guard. The group goes in the account's owner field, not its info.
	 */
	public int joinGroup(BoardOwner group, RequestCallback callback, String data) {
		if (this.userState != UserState.USER_STATE_ONLINE) {
			LOG.error("userState=" + this.userState);
			return 10103;
		}

		AccountInfo.Builder builder = AccountInfo.newBuilder();
		builder.setOwner(group);

		CallbackHolder holder = new CallbackHolder(callback, data);
		return this.controller.getRequests().sendRequest(RequestType.GROUP_REQUEST_JOIN, builder.build(),
				null, null, null, this, holder);
	}

	public int updateEmail(BoardInfo5 user, RequestCallback callback, String data) {
		if (this.userState != UserState.USER_STATE_ONLINE) {
			LOG.error("userState=" + this.userState);
			return 10103;
		}

		AccountInfo.Builder builder = AccountInfo.newBuilder();
		builder.setInfo(user);

		CallbackHolder holder = new CallbackHolder(callback, data);
		return this.controller.getRequests().sendRequest(RequestType.USER_REQUEST_UPDATE_EMAIL, builder.build(),
				null, null, null, this, holder);
	}

	public int readCap(BoardInfo5 user, RequestCallback callback, String data) {
		if (this.userState != UserState.USER_STATE_ONLINE) {
			LOG.error("userState=" + this.userState);
			return 10103;
		}

		AccountInfo.Builder builder = AccountInfo.newBuilder();
		builder.setInfo(user);

		CallbackHolder holder = new CallbackHolder(callback, data);
		return this.controller.getRequests().sendRequest(RequestType.USER_REQUEST_READ_CAP, builder.build(), null, null,
				null, this, holder);
	}

	@Override
	public void onProgress(HttpTransport transport, Object token, String url, long sentOrReceived, long expectedReceived) {

	}

	@Override
	public void onError(HttpTransport transport, Object token, String url, int errorCode) {

	}

	@Override
	public void onComplete(HttpTransport transport, Object token, String url, int statusCode) {
		// A finished HTTP logout clears the stored user, so it is not sent a second time.
		controller.getLocalStorage().clearLoggedOutUser();
	}

	@Override
	public void onData(HttpTransport transport, Object token, String url, int statusCode, String contentType, byte[] data) {
		controller.getLocalStorage().clearLoggedOutUser();
	}

	@Override
	public void onRedirect(HttpTransport transport, Object token, String url, HttpResponse response) {

	}

	public void logoutFromServer() {
		// When nothing is stored there is nothing to log out, and this returns. Otherwise it logs
		// out the stored user's title and device id, with this class as the HTTP callback.
		AccountInfo account = controller.getLocalStorage().getLoggedOutUser();
		if (account == null || !account.hasInfo()) {
			return;
		}

		BoardInfo5 user = account.getInfo();
		logoutHttp(this, user.getTitle(), getDeviceIdOf(user), "HttpLogout");
	}

	/**
	 * Returns region, the same field getDeviceId uses for device-type users.
	 */
	public String getDeviceName() {
		if (this.currentUser == null) {
			return null;
		} else {
			return this.currentUser.getRegion();
		}
	}

	/**
	 * This has no state check and passes the marker string instead of a holder. onResponse clears
	 * the force-sync flag on the reply, and onUserLoggedIn ignores the returned code.
	 */
	public int enterForeground() {
		AccountInfo.Builder builder = AccountInfo.newBuilder();
		return this.controller.getRequests().sendRequest(RequestType.USER_REQUEST_ENTER_FOREGROUND,
				builder.build(), null, null, null, this, "DIDENTERFOREGROUND");
	}

	/**
	 * Same ONLINE guard as the other user requests. It returns 10103 before building anything.
	 */
	public int deleteContact(BoardInfo5 user, RequestCallback callback,
			Object data) {
		if (this.userState != UserState.USER_STATE_ONLINE) {
			LOG.error("userState=" + this.userState);
			return 10103;
		}

		AccountInfo.Builder builder = AccountInfo.newBuilder();
		builder.setInfo(user);

		CallbackHolder holder = new CallbackHolder(callback, data);
		return this.controller.getRequests().sendRequest(RequestType.USER_REQUEST_DELETE_CONTACT,
				builder.build(), null, null, null, this, holder);
	}
}
