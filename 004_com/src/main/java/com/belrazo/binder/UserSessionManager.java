package com.belrazo.binder;

import com.belrazo.proto.Protocol.BoardRequestBuilder;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.GroupInfo;
import com.belrazo.proto.Protocol.GroupMember;
import com.belrazo.proto.Protocol.MemberType;
import com.belrazo.proto.Protocol.MessageType;
import com.belrazo.proto.Protocol.PageCallback;
import com.belrazo.proto.Protocol.ResultCode;
import com.belrazo.proto.Protocol.UserType;
import com.belrazo.proto.Protocol.Attribute;
import com.belrazo.binder.merge.BoardSnapshot;
import com.belrazo.binder.merge.BoardSubscriber;
import com.belrazo.binder.http.HttpCallback;
import com.belrazo.binder.http.HttpRequest;
import com.belrazo.binder.transport.CallbackHolder;
import com.belrazo.binder.transport.NamedEvent;
import com.belrazo.binder.transport.Reactor;
import com.belrazo.binder.transport.ResponseCallback;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;

/**
 * Tracks the signed-in user and the session state. It passes itself as the ResponseCallback for
 * its websocket requests, so it can update local state before forwarding to the caller's callback.
 * It also serves as the HttpCallback for the HTTP logout.
 */
public class UserSessionManager implements ResponseCallback, HttpCallback {
	private static final Logger2 LOG = Logger2.getLogger(UserSessionManager.class);

	private BinderClient client			= null;
	private ClientInfo currentUser		= null;
	private String rosterId				= null;
	private String serverName			= null;
	/**
	 * NONE becomes OFFLINE on restoreLastUser and ONLINE once a user is loaded from a server
	 * response. ONLINE drops to OFFLINE in goOffline, and only clearUser returns the state to
	 * NONE.
	 */
	private UserState state				= UserState.USER_STATE_NONE;
	private CallbackHolder pendingCallback	= null;
	private String accessToken			= null;

	public UserSessionManager(BinderClient client) {
		this.client = client;
	}

	/**
	 * Gets the state of user
	 * 
	 * @return The state of user
	 */	
	public UserState getState() {
		return this.state;
	}

	/**
	 * Gets the user's id
	 * 
	 * @return The id of current user
	 */	
	public String getUserId() {
		// Returns an empty string rather than null when no user is set.
		if (this.currentUser == null) {
			return "";
		}
		return this.currentUser.getId();
	}
	
	/**
	 * Gets the access token received with the connect response
	 * 
	 * @return The access token of current user
	 */	
	public String getAccessToken() {
		// clearUser does not reset accessToken, so the currentUser check keeps a stale token from
		// being returned after the user is cleared.
		if (this.currentUser == null) {
			return null;
		}
		return this.accessToken;
	}

	/**
	 * Gets the user's server
	 * 
	 * @return The server of current user
	 */	
	public String getServer() {
		if (this.currentUser == null) {
			return null;
		}

		// A server name from the connect response takes precedence over the user's "Server"
		// attribute. Once found, the attribute value is cached in serverName.
		if (this.serverName != null) {
			// got server name in the connect response
			return this.serverName;
		}

		// else, look it up in the user's attributes
		List<Attribute> attributes = this.currentUser.getAttributesList();
		if (attributes != null) {
			for (Attribute attribute : attributes) {
				if (attribute.getName().equals("Server")) {
					this.serverName = attribute.getValue();
					return this.serverName;
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets the user's token
	 * 
	 * @return The token of current user
	 */	
	public String getToken() {
		if (this.currentUser == null) {
			return null;
		}

		// Device-type users carry their token in the email field. Other users use the first entry
		// of the token list.
		if(this.currentUser.getType() == UserType.USER_TYPE_DEVICE){
			return this.currentUser.getEmail();
		}
		
		if (this.currentUser.getTokensCount() > 0) {
			return this.currentUser.getTokens(0);
		}
		return null;
	}
	
	/**
	 * Gets the token of an user
	 * 
	 * @return The token of specified
	 */	
	public String getTokenOf(ClientInfo user) {
		if (user == null) {
			return null;
		}
		if(user.getType() == UserType.USER_TYPE_DEVICE){
			return user.getEmail();
		}else if (user.getTokensCount() > 0) {
			return user.getTokens(0);
		}
		return null;
	}
	
	/**
	 * Gets the cookies include user id, user token, session roster id and etc
	 * 
	 * @return The cookies
	 */	
	public String getCookies() {
		// Example: uid "u1", token "t1", roster id "s1", user revision 3 and group revision 5 give
		// "c_user=u1; token=t1; user.revision=3; group.revision=5; sessionid=s1". With only a
		// roster id the result is "sessionid=s1", and with none of these it is "".
		String cookie = "";
		String uid = this.getUserId();
		String token = this.getToken();
		String sessionId = this.getRosterId();
		
		// Both revisions stay 0 when there is no session, user or group.
		long userRev = 0;
		long groupRev = 0;
		BoardSnapshot session = this.getCurrentSession();
		if(session != null) {
			ClientInfo user = session.getUser();
			if(user != null)
				userRev = user.getRevision();
			GroupInfo group = session.getGroup();
			if(group != null)
				groupRev = group.getRevision();
		}
		
		if(uid != null && uid.length()>0 && token != null && token.length()>0 && sessionId != null && sessionId.length() > 0) {
			cookie = "c_user="+uid+"; token="+token+"; user.revision="+userRev+"; group.revision="+groupRev+"; sessionid="+sessionId;
		} else if(uid != null && uid.length()>0 && token != null && token.length()>0) {
			cookie = "c_user="+uid+"; token="+token+"; user.revision="+userRev+"; group.revision="+groupRev;
		}else if(sessionId != null && sessionId.length() > 0) {
			cookie = "sessionid="+sessionId;
		}
		
		return cookie;
	}
	
	/**
	 * Gets the user's roster id in current session.
	 * 
	 * @return The roster id in current session
	 */	
	public String getRosterId() {
		return this.rosterId;
	}
	
	/**
	 * Gets the user's name
	 * 
	 * @return The name of user
	 */	
	public String getUserName() {
		if (this.currentUser == null) {
			return null;
		}
		return this.currentUser.getName();
	}
	
	/**
	 * Gets the user's key
	 * 
	 * @return The user's key
	 */	
	public String getUserKey() {
		if (this.currentUser == null) {
			return null;
		}
		return this.currentUser.getKey();
	}
	
	/**
	 * Gets the group id which user is in
	 * 
	 * @return The id of the group which user is in
	 */	
	public String getGroupId() {
		BoardSnapshot session = this.getCurrentSession();
		if (session == null) {
			return null;
		}
		
		GroupInfo group = session.getGroup();
		if (group != null) {
			return group.getId();
		}
		
		return null;
	}
	
	/**
	 * Check whether user is in group
	 * 
	 * @return Whether user is in group
	 */	
	public boolean isGroupMember() {		
		// check members
		BoardSnapshot session = this.getCurrentSession();
		if(session == null){
			return false;
		}
		GroupInfo group = session.getGroup();
		if(group == null){
			return false;
		}
		String groupId=group.getId();
		if(StringUtils.isEmpty(groupId)){
			return false;
		}
		List<GroupMember> groupMember=group.getMembersList();
		if(groupMember == null){
			return false;
		}	

		// Any non-deleted entry of type GROUP_MEMBER can decide the result. It counts only if
		// its user id equals the roster id and its status number is at least 200.
		for(GroupMember e:groupMember){
			if(e.isDeleted() ==false && 
					e.getType() == MemberType.GROUP_MEMBER){
				String rosterID=e.getUser().getId();
				if(!StringUtils.isEmpty(rosterID) && rosterID.equals(getRosterId()) && e.getStatus().getNumber()>=200){
					return true;
				}
			}
		}		

		return false;		
	}

	/**
	 * Restores the last saved user, if any
	 */
	public void restoreLastUser() {
		BoardRequestBuilder lastUser = client.getDataStore().getLastUser();
		if (lastUser != null && lastUser.hasUser()) {
			// A restored user starts OFFLINE, not ONLINE. It becomes ONLINE only after a server
			// response loads the user.
			this.currentUser = lastUser.getUser();
			String uid = this.getUserId();
			String token = this.getToken();
			BinderClient.setProxyUserName(uid);
			// check user id/token
			if (uid != null && uid.length() > 0 && token != null && token.length() > 0) {
				LOG.debug("last user, id=" + uid);

				// Drops cached session data before keying the tick scheduler and network monitor
				// to the restored user id.
				client.getTickScheduler().clear();
				client.getTickScheduler().setUserId(this.getUserId());
				client.getNetworkMonitor().setUserId(this.getUserId());

				this.state = UserState.USER_STATE_OFFLINE;
				client.notifyUserStateChanged(this.state);

			} else {
				LOG.debug("last user with invalid id/token");
				this.currentUser = null;
			}

		} else {
			LOG.debug("last user not exists");
		}
		
		// If nothing valid was restored, the state is still NONE, and the scheduler and monitor
		// are reset to no user.
		if(this.state == UserState.USER_STATE_NONE){
			clearSessionCache();
		}
	}

	private void clearSessionCache(){
		client.getTickScheduler().clear();
		client.getTickScheduler().setUserId((String) null);
		client.getNetworkMonitor().setUserId((String) null);
	}

	/**
	 * Go offline
	 */
	public void goOffline() {
		if(this.state == UserState.USER_STATE_ONLINE){
			this.state = UserState.USER_STATE_OFFLINE;
			client.notifyUserStateChanged(this.state);
		}
	}
	
	/**
	 * get current session(board & group) information
	 * 
	 * @return Current session information, i.e. board & group information
	 */
	public BoardSnapshot getCurrentSession() {
		// In NONE there is no user id to key the session by, so null is returned without querying
		// the scheduler.
		if (this.state == UserState.USER_STATE_NONE) {
			return null;
		}
		return client.getTickScheduler().getSession(this.getUserId());
	}
	
	/**
	 * Add a subscriber of current session
	 * 
	 * @param subscriber Subscriber of current session
	 * @return Current session information, i.e board & group information
	 */
	public BoardSnapshot getSession(BoardSubscriber subscriber) {
		if (this.state == UserState.USER_STATE_NONE) {
			return null;
		}
		return client.getTickScheduler().subscribe(this.getUserId(), subscriber);
	}
	
	/**
	 * Remove a subscriber of current session
	 * 
	 * @param subscriber Subscriber of current session
	 */
	public void updateSession(BoardSubscriber subscriber) {
		client.getTickScheduler().unsubscribe(this.getUserId(), subscriber);
	}
	
	/**
	 * Removes the in-memory and persisted user. The scheduler reset and the state-change
	 * notification happen only on an actual transition to NONE, so repeated calls notify once.
	 */
	private void clearUser() {
		this.currentUser = null;
		client.getDataStore().saveUser((BoardRequestBuilder)null);
		if(this.state != UserState.USER_STATE_NONE){
			this.state = UserState.USER_STATE_NONE;
			client.getTickScheduler().clear();
			clearSessionCache();
			client.notifyUserStateChanged(this.state);
		}
	}
	
	/**
	 * Persists a copy of the user for a later HTTP logout, stripped of password and secret fields
	 * and of the token list, then clears the user.
	 */
	private void saveAndClearUser(){
		if (this.currentUser != null) {
			ClientInfo.CommentAuthorMessageBuilder builder = ClientInfo.newBuilder();
			builder.mergeFrom(this.currentUser);
			//make sure not save password info persistently
			builder.clearPassword();
			builder.clearOldPassword();
			builder.clearPasswordHash();
			builder.clearPasswordSalt();
			builder.clearPassCode();
			builder.clearSecurityAnswer();
			
			//make sure not save non device type tokens
			builder.clearTokens();
			
			BoardRequestBuilder.Builder request = BoardRequestBuilder.newBuilder();
			request.setUser(builder.build());
			client.getDataStore().savePendingLogoutUser(request.build());
		}
		clearUser();
	}
	
	private void onUserLoaded(BoardRequestBuilder response) {
		if (response == null || !response.hasUser()) {
			return;
		}
	
		// The same user id as before means an incremental update of cached data. A different or
		// absent previous user means a clear and a full load, and the network monitor is rebound
		// to the new id.
		ClientInfo lastUser = this.currentUser;
		this.currentUser = response.getUser();
		if(lastUser != null && lastUser.hasId() && lastUser.getId().equals(this.currentUser.getId())){
			client.getTickScheduler().update(response);
		}else{
			// clear old cached data
			client.getTickScheduler().clear();
			client.getTickScheduler().load(response);
			
			client.getNetworkMonitor().setUserId(this.currentUser.getId());
		}
		
		// currentUser is replaced by the scheduler's merged view of the user, so later getters
		// read the cached state rather than the raw response.
		this.currentUser = client.getTickScheduler().getSession(this.currentUser.getId()).getUser();
		if(this.currentUser != null){
			BinderClient.setProxyUserName(this.currentUser.getId());
		}
		
		// add Server attribute to user
		if (this.serverName != null) {
			// A copy of the response carrying the extra attribute is stored, leaving response
			// itself unchanged. The stored user then lets getServer find the server after a
			// restore, when no connect response has set serverName.
			Attribute.AttributeBuilder attributeBuilder = Attribute.newBuilder();
			attributeBuilder.setName("Server");
			attributeBuilder.setValue(this.serverName);
			
			BoardRequestBuilder.Builder subBuilder = BoardRequestBuilder.newBuilder();
			subBuilder.mergeFrom(response);
			ClientInfo.CommentAuthorMessageBuilder builder = ClientInfo.newBuilder();
			builder.mergeFrom(response.getUser());
			builder.addAttributes(attributeBuilder.build());
			subBuilder.setUser(builder.build());
			
			client.getDataStore().saveUser(subBuilder.build());
		}else{
			client.getDataStore().saveUser(response);
		}

		LOG.debug("save user id=" + this.getUserId());
		// The state turns ONLINE before the app state is sent and listeners are notified, so
		// anything triggered from here sees ONLINE.
		this.state = UserState.USER_STATE_ONLINE;
		client.getWebsocket().sendAppState(client.createAppStateRequest(client.getAppState()));

		BoardSnapshot session = client.getNotificationManager().getCurrentSession();
		if(session!=null){
			client.getNotificationManager().refresh(session.getBoard().getId(), null);
		}
		
		client.notifyUserStateChanged(this.state);
	}

	/**
	 * Registers a user's client information
	 * 
	 * @param client Client information of user
	 * @param callback Callback method
	 * @param extra Extra information concerning this request, to be returned to caller in response call
	 * @return int a request result code
	 */		
	public int register(ClientInfo client, ResponseCallback callback, Object extra) {
		LOG.debug("register, user state=" + this.state);

		if (this.state != UserState.USER_STATE_NONE){
			//previous session is open, should close it first
			return 10101;
		}

		BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
		builder.setUser(client);
		CallbackHolder holder = new CallbackHolder(callback, extra);
		
		return this.client.getWebsocket().sendRequest(MessageType.USER_REQUEST_REGISTER, builder.build(), null, null, null, this, holder);
	}
	
	/**
	 * Login with user's client information 
	 * 
	 * @param client Client information of user
	 * @param callback Callback method
	 * @param extra Extra information concerning this request to be returned to caller in response call
	 * @return int a request result code
	 */	
	public int login(ClientInfo client, ResponseCallback callback, Object extra) {
		LOG.debug("login, user state=" + this.state);


		if (this.state != UserState.USER_STATE_NONE){
			//previous session is open, should close it first
			return 10101;
		}
		
		BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
		builder.setUser(client);
		CallbackHolder holder = new CallbackHolder(callback, extra);

		return this.client.getWebsocket().sendRequest(MessageType.USER_REQUEST_LOGIN, builder.build(), null, null, null, this, holder);
	}
	
	/**
	 * Login with user's access token 
	 * 
	 * @param accessToken Access token of user
	 * @param callback Callback method
	 * @param extra Extra information concerning this request to be returned to caller in response call
	 * @return int a request result code
	 */		
	public int loginWithAccessToken(String accessToken, ResponseCallback callback, Object extra) {
		LOG.debug("login with access token, user state=" + this.state);
		
		// An empty token is rejected with 400 before the state is checked.
		if (accessToken == null || accessToken.length() == 0){
			return 400;
		}

		if (this.state != UserState.USER_STATE_NONE){
			//previous session is open, should close it first
			return 10101;
		}
		
		// There is a single pending slot. It is invoked and cleared by the next connect response,
		// whatever its code, and a second call before then replaces the first callback.
		this.pendingCallback = new CallbackHolder(callback, extra);

		return this.client.getWebsocket().connectWithAccessToken(accessToken);
	}
	
	/**
	 * Logout with user's client information 
	 * 
	 * @param callback Callback method
	 * @param extra Extra information concerning this request to be returned to caller in response call
	 * @return int a request result code
	 */	
	public int logout(ResponseCallback callback, Object extra) {
		LOG.debug("logout, user state=" + this.state);

		if (this.state == UserState.USER_STATE_NONE){
			return 10102;
		}else if (this.state == UserState.USER_STATE_OFFLINE){
			// While offline there is no server round trip: the user is saved for a later HTTP
			// logout and cleared locally, on the reactor thread.
			final Object lock = new Object();
			final NamedEvent offline = new NamedEvent("logoutOffline") {
				@Override
				public void execute() {
					String uid = getUserId();
					String token = getToken();
					saveAndClearUser();
					client.getWebsocket().logoutOffline(uid, token);
					synchronized (lock) {
						setCancelled(true);
						lock.notify();
					}
				}
			};
			// The caller holds the lock from posting until wait() releases it, and the event
			// notifies under the same lock, so the wakeup cannot slip in between the isDone()
			// check and wait(). The loop relies on isDone() turning true once setCancelled(true)
			// has run.
			if(!Reactor.getInstance().isInReactorThread()){
				// post to the reactor thread and wait until it has run
				synchronized (lock) {
					Reactor.getInstance().post(offline);
					while(offline.isDone() == false){
						try {
							// An interrupt is logged and the wait resumes, so logout still blocks
							// until the event has run.
							lock.wait();
						} catch (InterruptedException e) {
							LOG.error(e.getMessage(), e);
						}
					}
				}
			}else{
				// Already on the reactor thread, so the event runs inline; posting and then
				// waiting here would block the thread that has to run it.
				offline.execute();
			}
			return 10000;
		}
		
		CallbackHolder holder = new CallbackHolder(callback, extra);
		return this.client.getWebsocket().sendRequest(MessageType.USER_REQUEST_LOGOUT, null, null, null, null, this, holder);
	}
	
	/**
	 * Logout by http request
	 * 
	 * @param callback Callback method
	 * @param extra Extra information concerning this request to be returned to caller in response call
	 * @param userId Current used
	 * @param token Current user's token
	 * @return int a request result code
	 */	
	public int logoutHttp(ResponseCallback callback, String userId, String token, Object extra) {
		LOG.debug("logout, user state=" + this.state);
		if(StringUtils.isEmpty(userId))
			return 400;
		
		if(StringUtils.isEmpty(token))
			return 400;

		String url = SDKConstant.BOARD_DOMAIN_URL + "/user";
		HttpRequest req = new HttpRequest();
		
		try {
			// The user id and token are sent as UTF-8 URL-encoded query parameters. The code is
			// returned at once, and the outcome arrives in onCompleted or onFailed.
			req.send(url + "/logout" + "?c_user=" + URLEncoder.encode(userId,"utf-8") + "&token=" + URLEncoder.encode(token,"utf-8"), null, this, extra);
		} catch (UnsupportedEncodingException e) {
			LOG.error(e.getMessage());
		}
		
		
		return 10001;
	}
	
	/**
	 * Handle the server response of various kinds of user requests, 
	 * currently user login/logout/register requests are handled
	 * 
	 * @param response The server's response
	 * @param requestOptions The options of client's current request 
	 * @param data Extra data info concerning this request to be returned to caller in the response call
	 */							
	public void handleResponse(DownloadCallback response, PageCallback requestOptions, Object data) {
		if (response == null) {
			return;
		}

		// Only the success and invalid-token codes change local state. Other codes leave the user
		// and state untouched.
		if (response.getCode() == ResultCode.RESPONSE_SUCCESS) {
			switch (response.getType()) {
			case USER_REQUEST_REGISTER:
			case USER_REQUEST_LOGIN:
				onUserLoaded(response.getObject());
				break;
				
			case USER_REQUEST_LOGOUT:
				clearUser();
				break;
				
			default:
				break;
			}

		} else if (response.getCode() == ResultCode.RESPONSE_ERROR_INVALID_TOKEN) {
			switch (response.getType()) {
			case USER_REQUEST_REGISTER:
			case USER_REQUEST_LOGIN:
				clearUser();
				break;
				
			default:
				break;
			}
		}
	}
	
	private void handleConnectResponse(DownloadCallback response){
		if (response == null){
			return;		
		}
		// The roster id is overwritten on every connect response, even on error. The server and
		// access token change only when present, so earlier values survive.
		this.rosterId = response.getSessionId();
		if(response.hasServer()){
			this.serverName = response.getServer();
		}
		if(response.hasAccessToken()){
			this.accessToken = response.getAccessToken();
		}
		
		switch (response.getCode()) {
		case RESPONSE_CONNECTION_TOKEN_VERIFIED:
			LOG.debug("Token verified, roster id=" + this.rosterId);
			onUserLoaded(response.getObject());
			break;
			
		case RESPONSE_ERROR_INVALID_TOKEN:
			LOG.debug("Invalid token, roster id=" + this.rosterId);
			clearUser();
			break;
			
		case RESPONSE_CONNECT_SUCCESS:
			LOG.debug("Connect success, roster id=" + this.rosterId);
			break;
			
		case RESPONSE_ERROR_SERVICE_UNAVAILABLE:
			LOG.debug("Service unavaliable, roster id=" + this.rosterId);
			break;
			
		default:
			break;
		}

		//login with access token call back
		if(this.pendingCallback != null){
			if(this.pendingCallback.getCallback() != null){
				this.pendingCallback.getCallback().onResponse(response, null, this.pendingCallback.getExtra());
			}
			this.pendingCallback = null;
		}
	}
	
	@Override
	public void onResponse(DownloadCallback response, PageCallback requestOptions, Object data) {
		
		// Connect responses skip the CallbackHolder path, and their caller callback comes from
		// pendingCallback.
		if(response!=null && response.getType() == MessageType.CLIENT_REQUEST_CONNECT){
			handleConnectResponse(response);
		}else{
			if (data != null) {
				// enterForeground passes a bare String rather than a CallbackHolder. It has to be
				// caught before the cast below, which would otherwise throw ClassCastException.
				if(data instanceof String){
					String cmd =(String)data;
					if(cmd.equals("DIDENTERFOREGROUND")){
						this.client.setForegroundPending(false);
						return;
					}
				}
				
				CallbackHolder holder = (CallbackHolder)data;
				holder.getExtra();
				
				// Local state is updated before the caller's callback runs, so the callback sees
				// the new state.
				this.handleResponse(response, requestOptions, holder.getExtra());
				
				if (holder.getCallback() != null) {
					holder.getCallback().onResponse(response, requestOptions, holder.getExtra());
				}
			}else {
				this.handleResponse(response, requestOptions, null);
			}
		}
	}

	public int resendVerificationEmail(ResponseCallback callback, String extra){
		// Needs ONLINE: both OFFLINE and NONE get 10103.
		if (this.state != UserState.USER_STATE_ONLINE) {
			LOG.error("userState=" + this.state);
			return 10103;
		}

		BoardRequestBuilder.Builder request = BoardRequestBuilder.newBuilder();
		CallbackHolder holder = new CallbackHolder(callback, extra);

		return this.client.getWebsocket().sendRequest(MessageType.USER_REQUEST_RESEND_VERIFICATION_EMAIL, request.build(), null, null, null, this, holder);
	}

	/**
	 * Join to a specify group, with specify extra info.
	 * @param group join group info
	 * @param callback
	 * @param extra
	 * @return int
	 */
	public int joinGroup(GroupInfo group, ResponseCallback callback, String extra) {
		if (this.state != UserState.USER_STATE_ONLINE) {
			LOG.error("userState=" + this.state);
			return 10103;
		}

		BoardRequestBuilder.Builder request = BoardRequestBuilder.newBuilder();
		request.setGroup(group);
		CallbackHolder holder = new CallbackHolder(callback, extra);

		return this.client.getWebsocket().sendRequest(MessageType.GROUP_REQUEST_JOIN, request.build(), null, null, null, this, holder);
	}
	
	/**
	 * updateEmail.
	 * @param user new user object to update info
	 * @param callback
	 * @param extra
	 * @return int
	 */
	public int updateEmail(ClientInfo user, ResponseCallback callback, String extra) {
		if (this.state != UserState.USER_STATE_ONLINE) {
			LOG.error("userState=" + this.state);
			return 10103;
		}
		
		BoardRequestBuilder.Builder subBuilder = BoardRequestBuilder.newBuilder();
		subBuilder.setUser(user);
		CallbackHolder holder = new CallbackHolder(callback, extra);

		return this.client.getWebsocket().sendRequest(MessageType.USER_REQUEST_UPDATE_EMAIL, subBuilder.build(), null, null, null, this, holder);
	}

	
	@Override
	public void onProgress(HttpRequest req, Object cookie, String url, long bytesTotal,
			long bytesReceived) {
				
	}

	@Override
	public void onStatusChanged(HttpRequest req, Object cookie, String url,
			int statusCode) {
		
	}

	@Override
	public void onFailed(HttpRequest req, Object cookie, String url,
			int statusCode) {
		// The pending user is dropped on failure as well as on completion, so each saved user gets
		// one HTTP logout attempt.
		client.getDataStore().clearPendingLogoutUser();
	}

	@Override
	public void onCompleted(HttpRequest req, Object cookie, String url,
			int statusCode, String statusMsg, byte[] response) {
		client.getDataStore().clearPendingLogoutUser();
	}

	@Override
	public void onResponseReceived(HttpRequest req, Object cookie, String url,
			HttpResponse response) {
			
	}
	
	public void sendHttpLogout(){
		BoardRequestBuilder lastUser = client.getDataStore().getPendingLogoutUser();
		if (lastUser != null && lastUser.hasUser()) {
			ClientInfo client = lastUser.getUser();
			// For a saved non-device user the token list was cleared, so getTokenOf yields null
			// and logoutHttp returns 400 without sending.
			this.logoutHttp(this, client.getId(), this.getTokenOf(client), "HttpLogout");
		}
	}
	
	/**
	 * Gets the user's email
	 * 
	 * @return The email of current user
	 */	
	public String getUserEmail() {
		if (this.currentUser == null) {
			return null;
		}
		
		return this.currentUser.getEmail();
	}
	
	/**
	 * Tells the server that the app has entered the foreground
	 * @return result code
	 */
	public int enterForeground(){		
		BoardRequestBuilder.Builder request = BoardRequestBuilder.newBuilder();
		// The "DIDENTERFOREGROUND" marker makes onResponse clear the foreground-pending flag and
		// return without calling handleResponse.
		return this.client.getWebsocket().sendRequest(MessageType.USER_REQUEST_ENTER_FOREGROUND, request.build(), 
				null, null, null, this, "DIDENTERFOREGROUND");
	}
	
	/**
	 * Delete contact.
	 * @param contact contact to delete
	 * @return int
	 */
	public int deleteContact(ClientInfo contact, ResponseCallback callback, Object extra) {
		if (this.state != UserState.USER_STATE_ONLINE) {
			LOG.error("userState=" + this.state);
			return 10103;
		}

		BoardRequestBuilder.Builder subBuilder = BoardRequestBuilder.newBuilder();
		subBuilder.setUser(contact);
		CallbackHolder holder = new CallbackHolder(callback, extra);

		return this.client.getWebsocket().sendRequest(MessageType.USER_REQUEST_DELETE_CONTACT, subBuilder.build(), null, null, null, this, holder);
	}
}
