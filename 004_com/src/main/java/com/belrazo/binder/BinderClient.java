/*
 * Owns the websocket connection to the board domain and the helper managers built around it, each
 * given this client as its owner. start creates those helpers, calls restoreLastUser, builds the
 * connection URL from custom values and the request headers from session cookies, then connects.
 * It adds secondTimer so that refreshProxy keeps polling the system HTTP proxy and restarts the
 * connection when a proxy appears, disappears or moves. Each onTick call drives the network
 * monitor, the tick scheduler, the notification-cache purge and board-access syncing. Socket,
 * network, proxy and push events are relayed to the ConnectionListener wrapped by start.
 */
package com.belrazo.binder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.board.AuthService;
import com.belrazo.binder.board.AuthServiceImpl;
import com.belrazo.binder.board.BaseConversationManager;
import com.belrazo.binder.board.BasePageHolder;
import com.belrazo.binder.board.Binder;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BoardManager;
import com.belrazo.binder.board.BoardPageManager;
import com.belrazo.binder.board.BrandingInfo;
import com.belrazo.binder.board.ConversationManager;
import com.belrazo.binder.board.DesktopAppFileManager;
import com.belrazo.binder.board.LiveSessionModel;
import com.belrazo.binder.board.LiveShareController;
import com.belrazo.binder.board.MemberListManager;
import com.belrazo.binder.board.PageManager;
import com.belrazo.binder.board.UserAccountController;
import com.belrazo.binder.connectivity.ConnectivityChecker;
import com.belrazo.binder.http.HttpRequest;
import com.belrazo.binder.network.NetworkMonitor;
import com.belrazo.binder.merge.TickScheduler;
import com.belrazo.binder.storage.LocalDataStore;
import com.belrazo.binder.transport.ProxyConfig;
import com.belrazo.binder.transport.Reactor;
import com.belrazo.binder.transport.ReactorTimer;
import com.belrazo.binder.transport.SocketClient;
import com.belrazo.binder.transport.WebSocketListener;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.tick.ListenerRegistry;
import com.belrazo.binder.util.tick.ProxyListener;
import com.belrazo.protocol.push.PushMessage;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.a.b.b.d;

public class BinderClient implements WebSocketListener, ProxyListener {

    private final static Logger2 logger = Logger2.getLogger(BinderClient.class);

    /**
     * Created in start with this client as owner and null until it runs, which is why onTick and
     * the event callbacks test them for null.
     */
    private UserSessionManager session = null;
    private BoardRequestSender chatManager = null;
    private BoardSubscriptionManager notificationManager = null;
    private RequestGateway presenceManager = null;
    private BoardAccessTracker keepAliveTimer = null;
    private LocalDataStore dataStore = null;
    private NetworkMonitor networkMonitor = null;
    private TickScheduler tickScheduler = null;
    private SocketClient websocket = null;
    private ListenerRegistry listenerRegistry = null;

    ConnectivityChecker connectivity = null;
    /**
     * Holds start's listener wrapped in a ThreadedListener; stays null when none was given, so
     * every relay below checks it first.
     */
    ConnectionListener listener = null;
    private String appName = null;
    private boolean connected = false;
    /**
     * Static, so one value is shared by every client instance in the process.
     */
    static String proxyUserName = null;

    /**
     * Reset to 0 by start; in this class only getLastSequence reads it.
     */
    private long lastSequence = 0;
    /**
     * Chooses the suboff or pnoff URL flag, whether the session server joins the Cookie header,
     * and whether onPushMessage forwards anything.
     */
    private boolean subOff = false;
    /**
     * Maps a key to a millisecond timestamp; purgeOldNotifications removes entries older than 30
     * minutes, and the concurrent map allows removal through its iterator.
     */
    private Map<String, Long> notificationCache = new ConcurrentHashMap<>();
    /**
     * Ticks since the last purge; see onTick.
     */
    private int tickCount = 0;
    /**
     * Proxy state found by the previous refreshProxy call; comparing it with the new result
     * detects a proxy being switched on or off.
     */
    private boolean proxyActive = false;
    /**
     * While true, every websocket connect also calls enterForeground on the session;
     * onWebSocketConnected does not clear it.
     */
    private boolean pendingRefresh = false;

    /**
     * Must run before the other methods, since it creates every helper, the listener registry and
     * the connectivity checker they rely on.
     */
    public void start(Context context, String appName, String dataFolder, boolean subOff, Map<String, String> customValues, ConnectionListener listener) {
        logger.info("appName=" + appName + ", dataFolder=" + dataFolder);

        this.appName = appName;
        this.subOff = subOff;
        if (null != listener) {
            this.listener = new ThreadedListener(listener);
        }

        lastSequence = 0;

        this.listenerRegistry = new ListenerRegistry();
        // This client is the registry's first listener; addListener and removeListener let other
        // listeners join or leave later.
        this.listenerRegistry.addListener(this);

        connectivity = new ConnectivityChecker(this);
        connectivity.register(context);

        dataStore = new LocalDataStore(dataFolder);
        networkMonitor = new NetworkMonitor(this);
        tickScheduler = new TickScheduler(this);
        websocket = new SocketClient(this);
        websocket.addListener(this);
        // The session must exist before buildHeaders below, which reads its cookies, server and
        // user id.
        session = new UserSessionManager(this);
        chatManager = new BoardRequestSender(this);
        notificationManager = new BoardSubscriptionManager(this);
        presenceManager = new RequestGateway(this);
        keepAliveTimer = new BoardAccessTracker(this);
        session.restoreLastUser();

        // Connect to Binder domain
        String siteUrl = SDKConstant.BOARD_DOMAIN_WSS + "/board?";
        // Worked example: with no custom values and subOff false, the URL ends in '/board?pnoff'.
        // Otherwise each entry becomes 'key=value', or the bare key when its value is null, and
        // the array is passed to d.a with '&'.
        if (customValues == null || customValues.isEmpty()) {
            siteUrl = buildSiteUrl(siteUrl, false);
        } else {
            String customStr = null;
            String[] temp = new String[customValues.size()];
            int index = 0;
            for (Map.Entry<String, String> info : customValues.entrySet()) {
                if (info.getValue() == null) {
                    temp[index] = info.getKey();
                } else {
                    temp[index] = String.format("%s=%s", info.getKey(), info.getValue());
                }
                index++;
            }
            customStr = d.a(temp, "&");
            // When d.a returns an empty string, the URL stays at '/board?' with neither flag
            // appended.
            if (!TextUtils.isEmpty(customStr)) {
                siteUrl += customStr;
                siteUrl = buildSiteUrl(siteUrl, true);
            }
        }
        logger.info("site url: " + siteUrl);
        Map<String, String> headers = buildHeaders(appName);

        // the timer instance is not kept
        new ReactorTimer("WebSocketSecondTimer", 0, 1) {
            @Override
            public void onTimer() {
                BinderClient.this.refreshProxy(false);
            }
        };
        // The session is passed alongside the URL and the headers that were just built from its
        // cookies.
        websocket.connect(siteUrl, headers, session);

        // Added only after connect; its refreshProxy(true) calls may restart this connection when
        // the proxy settings change.
        Reactor.getInstance().addTimer(secondTimer);
        Reactor.getInstance().setContext(context);
    }

    public boolean isSubOff() {
        return subOff;
    }

    /**
     * The '&' separator is used only when custom values already follow '?'. Example: '/board?a=1'
     * with hasCustomValue true and subOff true gives '/board?a=1&suboff'.
     */
    private String buildSiteUrl(String siteUrl, boolean hasCustomValue) {
        String newSiteUrl = siteUrl;
        if (hasCustomValue) {
            if (subOff) {
                newSiteUrl += "&suboff";
            } else {
                newSiteUrl += "&pnoff";
            }
        } else {
            if (subOff) {
                newSiteUrl += "suboff";
            } else {
                newSiteUrl += "pnoff";
            }
        }
        return newSiteUrl;
    }

    /**
     * Worked example: appId 'app', cookie 'c=1', user id 'u7', subOff true and server 's2' give
     * Cookie 'c=1;AWSELB=s2' and User-Agent 'app/u7'. With no cookie and no server, no Cookie
     * header is sent and the User-Agent is just 'app'. With subOff and only a server, the cookie
     * becomes 'AWSELB=s2' and the user id is still added.
     */
    protected HashMap<String, String> buildHeaders(String appId) {
        HashMap<String, String> headers = new HashMap<String, String>();
        String id = appId;
        String cookie = session.getCookies();
        String awsElb = null;
        if (subOff) {
            awsElb = session.getServer();
            if (!StringUtils.isEmpty(awsElb)) {
                if (!StringUtils.isEmpty(cookie)) {
                    cookie += ";AWSELB=" + awsElb;
                } else {
                    cookie = "AWSELB=" + awsElb;
                }
            }
        }

        if (!StringUtils.isEmpty(cookie)) {
            headers.put("Cookie", cookie);
            id = appId + "/" + session.getUserId();
        }
        headers.put("User-Agent", id);
        logger.debug("user-agent: " + id);
        // Locale.toString gives the underscore form, such as 'en_US'.
        String language = Locale.getDefault().toString();
        headers.put("Accept-Language", language);
        return headers;
    }

    /**
     * Disconnects from the service
     */
    public void stop(Context context) {
        // Proxy polling is removed first, so no later poll restarts the websocket being shut down.
        Reactor.getInstance().removeTimer(secondTimer);

        listenerRegistry.removeListener(this);
        listenerRegistry.stop();

        if (null != tickScheduler) {
            tickScheduler.stop();
        }

        // Cleanup is handed to the Reactor as a timer rather than called inline, and this client
        // is removed as a websocket listener before cleanup runs.
        ReactorTimer timer = new ReactorTimer("ShutdownWebsocket", 0, 1) {
            @Override
            public void onTimer() {
                websocket.removeListener(BinderClient.this);
                websocket.cleanup();
            }
        };
        Reactor.getInstance().addTimer(timer);

        HttpRequest.shutdown();
        connectivity.unregister(context);
    }

    /**
     * Pauses the tick scheduler.
     */
    public void pause() {
        tickScheduler.pause();
    }

    /**
     * Periodic tick.
     */
    @Override
    public void onTick() {
        // Cycle network
        if (null != networkMonitor) {
            networkMonitor.tick();
        }
        // Cycle the scheduler
        if (null != tickScheduler) {
            tickScheduler.tick();
        }

        // The purge runs on the 301st tick, because the count is raised before the '> 300' test;
        // the count then restarts from 0.
        tickCount++;
        if (tickCount > 300) {
            purgeOldNotifications();
            tickCount = 0;
        }

        // Tested before the increment, so the first sync runs on tick 62 (count 61). After that it
        // runs every 61 ticks, as the count restarts from 0 and reaches 1 on the same tick.
        if (heartbeatCount > 60) {
            heartbeatCount = 0;
            if (keepAliveTimer != null) {
                keepAliveTimer.syncBoardAccess();
            }
        }
        ++heartbeatCount;

        // Runs on every tick, after any sync on that tick.
        if (keepAliveTimer != null) {
            keepAliveTimer.flushAccessUpdates();
        }
    }

    private int heartbeatCount = 0;
    /**
     * Added in start and removed in stop; this is the only refreshProxy caller here that passes
     * true, so it is the poll that can restart the websocket.
     */
    private ReactorTimer secondTimer = new ReactorTimer("WebSocketSecondTimer", 1000, 0) {
        @Override
        public void onTimer() {
            BinderClient.this.refreshProxy(true);
        }
    };

    /**
     * Polls the system proxy settings for the board domain.
     */
    private synchronized void refreshProxy(boolean postAuthority) {
        boolean proxyEnabled = false;
        boolean override = false;
        try {
            ProxySelector selector = ProxySelector.getDefault();
            List<Proxy> list = selector.select(new URI(SDKConstant.BOARD_DOMAIN_URL));

            for (int i = 0; list != null && i < list.size(); i++) {
                // Take the first HTTP entry (if any) we discover
                Proxy sysProxy =  list.get(i);
                if (sysProxy.type() == Proxy.Type.HTTP) {
                    SocketAddress total = sysProxy.address();
                    if (total instanceof InetSocketAddress) {
                        InetSocketAddress isa = (InetSocketAddress) total;

                        // && binds tighter than ||, so override is set when a stored host differs
                        // or a stored port above 0 differs. Example: stored port 8080 and new port
                        // 3128 override even if the host matches; a first discovery, with no host
                        // and port 0, does not.
                        if (ProxyConfig.host != null && !isa.getHostName().equals(ProxyConfig.host) ||
                                ProxyConfig.port > 0 && isa.getPort() != ProxyConfig.port) {
                            override = true;
                        }

                        ProxyConfig.setAddress(isa.getHostName(), isa.getPort());
                        proxyEnabled = true;
                        break;
                    }
                }
            }
        } catch (URISyntaxException e) {
            logger.error(e.getMessage(), e);
        }

        ProxyConfig.setEnabled(proxyEnabled);
        if (postAuthority) {
            // A proxy seen at the previous poll is gone, so HTTP is told and the websocket
            // reconnects.
            if (!proxyEnabled && proxyActive) {
                // Deactivation from HTTP
                ProxyConfig.setEnabled(false);
                HttpRequest.onProxyDisabled();

                if (null != websocket) {
                    websocket.restartConnection();
                }
            }
            // Reads as (newly found) || override; override is only set when a proxy was found, so
            // this branch and the one above never both run.
            if (proxyEnabled && !proxyActive || override) {
                ProxyConfig.setEnabled(true);
                HttpRequest.onProxyEnabled();

                if (null != websocket) {
                    websocket.restartConnection();
                }
            }
        }
        // Updated even when postAuthority is false, as ProxyConfig's address is, so a change first
        // seen by such a call triggers no restart on the next true call.
        proxyActive = proxyEnabled;
    }

    public UserState getUserState() {
        return getSession().getState();
    }

    public void onUserStateChanged(UserState state) {
        logger.info("user state change, state=" + state);
        if (null != listener) {
            listener.onUserStateChanged(state);
        }
    }

    public boolean hasConnectivity() {
        // Returns false, with an error log, when start has not created the checker.
        if (connectivity != null) {
            return connectivity.isReachable();
        }
        logger.error("no connectivity registered");
        return false;
    }

    public void onNetworkStateChanged(boolean reachable) {
        logger.warn("network state change, reachable=" + reachable);
        if (null != networkMonitor) {
            networkMonitor.setReachable(reachable);
        }

        if (null != websocket) {
            websocket.setVerbose(reachable);
        }

        if (null != listener) {
            listener.onNetworkChanged(reachable);
        }
    }

    @Override
    public void onWebSocketConnected() {
        logger.info("websocket connected");

        // Set before the listener hears onConnected, so isConnected already reports true by then.
        connected = true;
        if (null != listener) {
            listener.onConnected();
        }
        if (null != session) {
            session.sendHttpLogout();
        }
        if (pendingRefresh) {
            UserSessionManager s = getSession();
            s.enterForeground();
        }
    }

    @Override
    public void onWebSocketDisconnected() {
        logger.info("websocket disconnected");
        this.connected = false;
        session.goOffline();
        if (null != listener) {
            listener.onDisconnected();
        }
    }

    @Override
    public void onProxyAuthFailed() {
        logger.error("http proxy authorization failed");
        if (null != listener) {
            listener.onAuthFailed();
        }
    }

    /**
     * Sets proxyActive before storing the credential, then enables HTTP proxying and restarts the
     * websocket. If the next refreshProxy(true) finds no system HTTP proxy, that flag makes it
     * disable proxying and restart again.
     */
    public void saveProxyCredential(String userName, String password) {
        Log.d("BinderSDK", "saveHttpProxyCredential userName="+userName);
        if (StringUtils.isEmpty(ProxyConfig.host)) {
            // the timer instance is not kept
            new ReactorTimer("WebSocketSecondTimer", 0, 1) {
                @Override
                public void onTimer() {
                    BinderClient.this.refreshProxy(false);
                }
            };
        }
        proxyActive = true;
        ProxyConfig.setCredential(userName, password);

        HttpRequest.onProxyEnabled();
        Log.d("BinderSDK", "saveHttpProxyCredential m_websocket="+websocket);
        if (null != websocket) {
            websocket.restartConnection();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public UserSessionManager getSession() {
        return session;
    }

    public BoardRequestSender getChatManager() {
        return chatManager;
    }

    public BoardSubscriptionManager getNotificationManager() {
        return notificationManager;
    }

    public RequestGateway getPresenceManager() {
        return presenceManager;
    }

    public BoardAccessTracker getKeepAliveTimer() {
        return keepAliveTimer;
    }

    public LocalDataStore getDataStore() {
        return dataStore;
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public TickScheduler getTickScheduler() {
        return tickScheduler;
    }

    public SocketClient getWebsocket() {
        return websocket;
    }

    /**
     * Each factory below returns a new instance tied to this client on every call; nothing is
     * cached.
     */
    public AuthService createEventHandler() {
        return new AuthServiceImpl(this);
    }

    public Binder createPresenceHandler() {
        return new BoardManager(this);
    }

    public BrandingInfo createNotificationHandler() {
        return new UserAccountController(this);
    }

    public BaseConversationManager createMessageHandler() {
        return new ConversationManager(this);
    }

    public BinderFileSource createBoardHandler() {
        return new BoardPageManager(this);
    }

    public BasePageHolder createContactHandler() {
        return new PageManager(this);
    }

    public LiveSessionModel createSearchHandler() {
        return new LiveShareController(this);
    }

    public MemberListManager createUserHandler() {
        return new DesktopAppFileManager(this);
    }

    public String getAppName() {
        return appName;
    }

    public void onGroupStatusChanged() {
        logger.info("group status changed");
        if (null != listener) {
            listener.onGroupStatusChanged();
        }
    }

    public void onPresenceChanged(Map<String, Boolean> presenceMap) {
        logger.info("presence status changed");
        if (null != listener) {
            listener.onPresenceChanged(presenceMap);
        }
    }

    /**
     * Forwards only when subOff is true; with subOff false or no listener, the message is dropped.
     * Each present field goes under a snake_case key; badge is stored as a string, while
     * page_sequence and feed_sequence stay longs.
     */
    public void onPushMessage(PushMessage pushMessage) {
        if (!isSubOff()) {
            return;
        }
        if (null != listener) {
            Bundle bundle = new Bundle();
            if (pushMessage.hasSequence()) {
                bundle.putString("sequence", pushMessage.getSequence());
            }
            if (pushMessage.hasBody()) {
                bundle.putString("body", pushMessage.getBody());
            }
            if (pushMessage.hasActionLocKey()) {
                bundle.putString("action_loc_key", pushMessage.getActionLocKey());
            }
            if (pushMessage.hasLocKey()) {
                bundle.putString("loc_key", pushMessage.getLocKey());
            }
            if (pushMessage.hasArg1()) {
                bundle.putString("arg1", pushMessage.getArg1());
            }
            if (pushMessage.hasArg2()) {
                bundle.putString("arg2", pushMessage.getArg2());
            }
            if (pushMessage.hasArg3()) {
                bundle.putString("arg3", pushMessage.getArg3());
            }
            if (pushMessage.hasArg4()) {
                bundle.putString("arg4", pushMessage.getArg4());
            }
            if (pushMessage.hasBadge()) {
                bundle.putString("badge", String.valueOf(pushMessage.getBadge()));
            }
            if (pushMessage.hasSound()) {
                bundle.putString("sound", pushMessage.getSound());
            }
            if (pushMessage.hasSessionKey()) {
                bundle.putString("session_key", pushMessage.getSessionKey());
            }
            if (pushMessage.hasBoardId()) {
                bundle.putString("board_id", pushMessage.getBoardId());
            }
            if (pushMessage.hasPageSequence()) {
                bundle.putLong("page_sequence", pushMessage.getPageSequence());
            }
            if (pushMessage.hasFeedSequence()) {
                bundle.putLong("feed_sequence", pushMessage.getFeedSequence());
            }
            if (pushMessage.hasUserId()) {
                bundle.putString("user_id", pushMessage.getUserId());
            }
            if (pushMessage.hasId()) {
                bundle.putString("id", pushMessage.getId());
            }

            listener.onNotification(bundle);
        }
    }

    /**
     * The cutoff is now minus 1,800,000 ms and the test is strict: an entry stamped 1,800,001 ms
     * ago is removed, while one stamped exactly 1,800,000 ms ago stays.
     */
    private void purgeOldNotifications() {
        // Remove any entries older than 30 minutes
        long older = System.currentTimeMillis() - (30 * 60 * 1000);
        Iterator<Map.Entry<String, Long>> iter = notificationCache.entrySet().iterator();
        while (iter.hasNext()) {
            long value = iter.next().getValue();
            if (value < older) {
                iter.remove();
            }
        }
        logger.warn("cached notifications=" + notificationCache.size());
    }

    public static String getProxyUserName() {
        return proxyUserName;
    }

    static void setProxyUserName(String userId) {
        proxyUserName = userId;
    }

    public long getLastSequence() {
        return lastSequence;
    }

    /**
     * Looks up the value stored for the current session user id; null before start.
     */
    public String getStoredValue() {
        if (null != dataStore && null != session) {
            return dataStore.getValue(session.getUserId());
        }
        return null;
    }

    /**
     * True for any state other than USER_STATE_NONE, and also for NONE while the websocket is
     * connected.
     */
    public boolean hasActiveState() {
        if (getUserState() != UserState.USER_STATE_NONE) {
            return true;
        }
        else if (isConnected()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * A connected websocket counts as online even when the session state is OFFLINE or NONE.
     */
    public boolean isUserOnline() {
        if (getUserState() == UserState.USER_STATE_ONLINE) {
            return true;
        }
        else if (isConnected()) {
            return true;
        }
        else {
            return false;
        }
    }

    void setPendingRefresh(boolean refresh) {
        pendingRefresh = refresh;
    }

    /**
     * Ignored before start, when the registry does not exist yet.
     */
    public void addListener(ProxyListener listener) {
        if (null != listenerRegistry) {
            listenerRegistry.addListener(listener);
        }
    }

    public void removeListener(ProxyListener listener) {
        if (null != listenerRegistry) {
            listenerRegistry.removeListener(listener);
        }
    }
}
