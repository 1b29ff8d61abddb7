/*
 * Holds one account's session and wires the SDK together. initialize builds every manager with
 * this session, then, either inline or on the Reactor thread, creates the WebSocketClient,
 * restores user state and connects to the board endpoint. The session receives the socket's
 * connection events and the TickDispatcher's ticks, and it fans ticks out to the resource cache,
 * the object cache and the access manager. A one-second Reactor timer re-reads the system proxy
 * and reconnects the socket when a proxy appears, disappears or moves. App callbacks go through
 * the SDKEventListener wrapper, and release undoes initialize.
 */
package com.belrazo.binder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.board.BoardProto;
import com.belrazo.binder.transport.NamedEvent;
import com.belrazo.binder.transport.ReactorTimer;
import com.belrazo.binder.websocket.ProxyConfig;
import com.belrazo.binder.transport.Reactor;
import com.belrazo.binder.net.WebSocketClient;
import com.belrazo.binder.transport.ConnectionListener;
import com.belrazo.binder.board.AbstractFileManager;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BinderListModel;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardContactManager;
import com.belrazo.binder.board.BoardFeedManager;
import com.belrazo.binder.board.BoardList;
import com.belrazo.binder.board.FileManager;
import com.belrazo.binder.board.LoginController;
import com.belrazo.binder.board.MemberPresenter;
import com.belrazo.binder.board.MeetSession;
import com.belrazo.binder.board.PageContentManager;
import com.belrazo.binder.board.TeamGroupApi;
import com.belrazo.binder.board.UserProfileController;
import com.belrazo.binder.board.UserProfileService;
import com.belrazo.binder.http.HttpTransport;
import com.belrazo.binder.network.NetworkReceiver;
import com.belrazo.binder.resource.ResourceManager;
import com.belrazo.binder.storage.LocalStorage;
import com.belrazo.binder.sync.BoardObjectCache;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.binder.util.timer.TickDispatcher;
import com.belrazo.binder.util.timer.TickListener;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


/**
 * This class is responsible for managing the session state of the user account.
 *
 */
public class BinderSession implements ConnectionListener, TickListener {
    private final static TagLogger LOG = TagLogger.forClass(BinderSession.class);
    /**
     * Built in initialize and read by most getters and callbacks; null until then, so nearly every
     * method requires initialize to have run first.
     */
    UserManager session = null;
    private BoardRequestSender dataSync = null;
    private BoardSubscriptionManager taskManager = null;
    private BinderApi notificationHandler = null;
    private BoardAccessManager heartbeat = null;
    private BoardRequests boardService = null;

    private LocalStorage localStorage = null;

    private ResourceManager networkStateHandler = null;
    /**
     * Bytes of cached resources above which ResourceManager evicts its oldest entry; 0 means no
     * limit.
     */
    private long cacheLimit = 0;

    private BoardObjectCache connectivityHandler = null;

    // websocket client
    WebSocketClient webSocketClient = null;

    private TickDispatcher listeners = null;

    NetworkReceiver connectivityChecker = null;

    SDKEventListener listener = null;
    private String appName = null;
    private boolean websocketConnected = false;
    /**
     * Static, so it is shared by every BinderSession in the process; only the package-private
     * setter below writes it.
     */
    static String sessionToken = null;
    private static String currentUserId = null;
    private long lastSyncTime = 0;

    private boolean subOff = false;
    /**
     * Maps a key to the millisecond time it was stored. It is a ConcurrentHashMap, so
     * purgeOldNotifications can remove through the iterator while other threads write.
     */
    private Map<String, Long> cachedNotifications = new ConcurrentHashMap<String, Long>();
    /**
     * Counts ticks toward the next purge of cachedNotifications; onTick resets it to 0 after each
     * purge.
     */
    private int tickCount = 0;
    /**
     * Whether a proxy was in use at the previous check, or was set by saveProxyCredential.
     * updateProxyState compares it with the current lookup to tell a new, removed or unchanged
     * proxy apart.
     */
    private boolean proxyConfigured = false;

    private boolean forceSync = false;
    /**
     * Set while a login request of UserManager (register, login or access-token login) waits for
     * its reply.
     */
    private boolean loggingIn = false;
    /**
     * The context initialize was given.
     */
    private Context appContext = null;
    /**
     * Added to the Reactor by connectSocket and removed by release. Each firing re-checks the
     * system proxy with reconnect set to true, so proxy changes trigger a socket reconnect.
     */
    private final ReactorTimer secondTimer = new ReactorTimer("WebSocketSecondTimer", 1000, 0) {

        @Override
        public void onTimer() {
            updateProxyState(true);
        }

    };

    /**
     * Counts ticks between pruneStaleEntries passes on the access manager; see onTick for the
     * period.
     */
    private int heartbeatCounter = 0;
    /**
     * Query string built by connectSocket, such as "pnoff" or "a=1&pnoff"; buildSocketUrl appends
     * it to later socket URLs.
     */
    private String queryParams = null;

    /**
     * All managers are built before either init path, because initUserState and connectSocket read
     * the session. In async mode this returns before the websocket client exists, so
     * getRequests can return null until the queued task has run. The logged time then
     * covers only the scheduling.
     */
    public void initialize(final Context context, final String appName, String dataFolder, boolean subOff, final Map<String, String> config, final SDKEventListener listener, boolean asyncMode) {
        LOG.info("appName=" + appName + ", dataFolder=" + dataFolder + " isAsyncMode=" + asyncMode);

        long startTime = System.currentTimeMillis();
        this.appName = appName;
        this.subOff = subOff;
        this.appContext = context;

        // A null listener leaves the field unset, and every callback site checks for null, so
        // events are then dropped.
        if (listener != null) {
            this.listener = new UiThreadDelegate(listener);
        }

        this.lastSyncTime = 0;
        // Registering this session makes onTick run. addListener and removeListener silently do
        // nothing until this dispatcher exists.
        this.listeners = new TickDispatcher();
        this.listeners.addListener(this);
        connectivityChecker = new NetworkReceiver(this);
        // release unregisters the receiver with the context it is passed, which should be this
        // same context.
        connectivityChecker.register(context);
        this.localStorage = new LocalStorage(dataFolder);
        this.networkStateHandler = new ResourceManager(this);
        this.connectivityHandler = new BoardObjectCache(this);
        this.session = new UserManager(this);
        this.dataSync = new BoardRequestSender(this);
        this.taskManager = new BoardSubscriptionManager(this);
        this.notificationHandler = new BinderApi(this);
        this.heartbeat = new BoardAccessManager(this);
        this.boardService = new BoardRequests(this);

        if (asyncMode) {
            initAsync(context, appName, config);
        } else {
            initSync(context, appName, config);
        }

        long time = System.currentTimeMillis() - startTime;
        Log.w("BinderSDK", String.format("init func took time(ms)=%d in %s mode", time, (asyncMode ? "ASYNC" : "SYNC")));
    }

    private void initAsync(final Context context, final String appName, final Map<String, String> config) {
        // Runs on the Reactor thread. The socket client is created and user state is read there,
        // then connectSocket and onSdkReady are posted to the main looper, so both run after
        // initUserState has finished.
        NamedEvent task = new NamedEvent("ReadUserState") {
            @Override
            public void execute() {
                long start = System.currentTimeMillis();
                webSocketClient = new WebSocketClient(BinderSession.this);
                webSocketClient.setListener(BinderSession.this);
                BinderSession.this.session.initUserState();
                Log.d("BinderSDK", " init asyncTask took=" + (System.currentTimeMillis() - start));
                // Hops to the main thread, so the connect call and the ready callback happen there
                // rather than on the Reactor thread.
                MainThreadExecutor.getInstance().post(new Runnable() {

                    @Override
                    public void run() {
                        connectSocket(context, appName, config);
                        if (listener != null) {
                            listener.onSdkReady();
                        }
                    }
                });
            }
        };
        Reactor.getInstance().post(task);
    }

    /**
     * Does the same steps as initAsync, in the same order, but all on the caller's thread before
     * initialize returns.
     */
    private void initSync(final Context context, final String appName, final Map<String, String> config) {

        System.currentTimeMillis();
        webSocketClient = new WebSocketClient(BinderSession.this);
        webSocketClient.setListener(BinderSession.this);
        this.session.initUserState();
        connectSocket(context, appName, config);

        if (listener != null) {
            listener.onSdkReady();
        }
    }

    /**
     * Builds the query from config: an entry with a null value becomes the bare key, and any other
     * entry becomes "key=value". The entries are joined with "&" in the map's iteration order,
     * then "&suboff" or "&pnoff" is appended. For example, {a=1, b=null} with subOff false gives
     * "a=1&b&pnoff", and a null or empty config gives just "pnoff". If the joined text is empty
     * (one entry with an empty key and a null value), params stays empty and no flag is added.
     */
    final void  connectSocket(Context context, final String appName, final Map<String, String> config) {
        String url = SDKConstant.BOARD_DOMAIN_WSS + "/board?";

        String params = "";
        if (config != null && !config.isEmpty()) {
            String[] query = new String[config.size()];
            int index = 0;
            for (Map.Entry<String, String> item : config.entrySet()) {
                if (item.getValue() == null) {
                    query[index] = item.getKey();

                } else {
                    query[index] = String.format("%s=%s", item.getKey(), item.getValue());
                }
                index++;
            }
            String queryParams = org.apache.commons.lang3.StringUtils.join(query, "&");
            if (!TextUtils.isEmpty(queryParams)) {
                params = appendSubOffFlag(params + queryParams, true);
            }
        } else {
            params = appendSubOffFlag(params, false);
        }

        // This assigns the field; the joined string above is a local of the same name that shadows
        // it. buildSocketUrl reads the field later.
        queryParams = params;
        url += queryParams;


        LOG.info("site url: " + url);

        // Headers are built from the session's current cookie, so initUserState must already have
        // run, as both init paths ensure.
        final HashMap<String, String> headers = buildHeaders(appName);

        final ReactorTimer httpCheck = new ReactorTimer("WebSocketSecondTimer", 0, 1) {

            @Override
            public void onTimer() {
                updateProxyState(false);
            }

        };


        // connect websocket
        webSocketClient.connect(headers, session);
        // The proxy re-check timer starts only once a connect has been issued. From then on, proxy
        // changes reconnect this client.
        Reactor.getInstance().addTimer(secondTimer);

        Reactor.getInstance().setContext(context);
    }


    public boolean isSubOff() {
        return subOff;
    }

    /**
     * With addAmp set, the flag is appended after an existing query: "a=1" becomes "a=1&suboff" or
     * "a=1&pnoff". Without it, the flag alone is appended to an empty string.
     */
    private String appendSubOffFlag(String params, boolean addAmp) {
        if (addAmp) {
            if (subOff) {
                params += "&suboff";
            } else {
                params += "&pnoff";
            }
        } else {
            if (subOff) {
                params += "suboff";
            } else {
                params += "pnoff";
            }

        }

        return params;
    }

    /**
     * In subOff mode the server address is added as an AWSELB cookie, joined to any existing
     * cookie with ";". The User-Agent carries the user id only when a cookie is present: appName
     * "X", cookie set and user "u" give "X/u", otherwise just "X". Accept-Language is the default
     * Locale's toString, such as "en_US".
     */
    protected HashMap<String, String> buildHeaders(final String appName) {
        final HashMap<String, String> httpHeaders = new HashMap<String, String>();
        String cookie = session.getCookie();

        if (subOff) {
            String serverAddr = session.getServerAddress();
            if (!StringUtils.isEmpty(serverAddr)) {
                if (StringUtils.isEmpty(cookie)) {
                    cookie = "AWSELB=" + serverAddr;
                } else {
                    cookie += ";AWSELB=" + serverAddr;
                }
            }
        }

        String userAgent = "";
        if (!StringUtils.isEmpty(cookie)) {
            httpHeaders.put("Cookie", cookie);
            userAgent = appName + "/" + session.getUserId();

        } else {
            userAgent = appName;
        }

        httpHeaders.put("User-Agent", userAgent);
        LOG.debug("user-agent: " + userAgent);

        httpHeaders.put("Accept-Language", Locale.getDefault().toString());

        return httpHeaders;
    }

    /**
     * Stops the proxy timer and the ticks first, so no onTick or proxy reconnect runs after
     * teardown starts. The socket is closed from a timer posted to the Reactor rather than here.
     */
    public void release(Context context) {
        // unschedule Interval check
        Reactor.getInstance().removeTimer(secondTimer);
        this.listeners.removeListener(this);
        this.listeners.stop();


        if (connectivityHandler != null) {
            connectivityHandler.close();
        }

        ReactorTimer shutdown = new ReactorTimer("ShutdownWebsocket", 0, 1) {

            @Override
            public void onTimer() {
                webSocketClient.removeListener(BinderSession.this);
                webSocketClient.close();
            }
        };
        Reactor.getInstance().addTimer(shutdown);

        HttpTransport.shutdownExecutor();
        connectivityChecker.unregister(context);

    }

    /**
     * Persists the object cache. It requires initialize, because the handler is used without a
     * null check.
     */
    public void onPause() {
        this.connectivityHandler.saveAll();
    }

    /**
     * Resource and object caches tick on every call. cachedNotifications is purged when tickCount
     * exceeds 300, that is on every 301st tick. pruneStaleEntries runs first on tick 62 and then
     * every 60 ticks, because the counter is checked before it is incremented. flushPendingUpdates
     * runs every tick.
     */
    @Override
    public void onTick() {
        if (this.networkStateHandler != null) {
            this.networkStateHandler.onTick();
        }

        if (this.connectivityHandler != null) {
            this.connectivityHandler.onTick();
        }

        tickCount++;
        if (tickCount > 60 * 5) {
            purgeOldNotifications();
            tickCount = 0;
        }

        if (heartbeatCounter > 60) {
            heartbeatCounter = 0;
            if(heartbeat != null)
                heartbeat.pruneStaleEntries();
        }
        heartbeatCounter++;
        if(heartbeat != null)
            heartbeat.flushPendingUpdates();

    }


    /**
     * Synchronized, since both the one-second timer and other callers can run it. It asks the
     * default ProxySelector about the board URL and takes the first HTTP proxy with a socket
     * address. It records that proxy in ProxyConfig and marks whether its host or port differ from
     * the stored ones. Only when reconnect is true does it act on a change: a removed proxy
     * disables the HTTP transport proxy and reconnects, while a new proxy or a moved one enables
     * it and reconnects.
     */
    private synchronized void updateProxyState(boolean reconnect) {
        boolean currentProxyFound = false;
        boolean hostChanged = false;

        try {
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI(SDKConstant.BOARD_DOMAIN_URL));
            for (int i = 0; (proxies != null && i < proxies.size()); i++) {
                Proxy proxy = proxies.get(i);
                if (proxy.type() == Proxy.Type.HTTP) {
                    if (proxy.address() instanceof InetSocketAddress) {
                        InetSocketAddress sockAddr = (InetSocketAddress) proxy.address();
                        currentProxyFound = true;
                        // A null stored host, or a stored port of 0 or less, means nothing was
                        // recorded yet. This first sighting does not count as a change.
                        if (ProxyConfig.host != null && !(sockAddr.getHostName().equals(ProxyConfig.host))) {
                            hostChanged = true;
                        }
                        if ((ProxyConfig.port > 0) && (sockAddr.getPort() != ProxyConfig.port)) {
                            hostChanged = true;
                        }
                        // update proxy state
                        ProxyConfig.setProxy(sockAddr.getHostName(), sockAddr.getPort());
                        break;
                    }
                }
            }
        } catch (URISyntaxException e) {
            // A malformed board URL is logged and treated as no proxy, so ProxyConfig is then
            // disabled.
            LOG.error(e.getMessage(), e);
            currentProxyFound = false;

        }
        ProxyConfig.setEnabled(currentProxyFound);

        if (reconnect) {
            // The removal case never also triggers the else branch below, because hostChanged can
            // only be set when a proxy was found.
            if (!currentProxyFound && proxyConfigured) {
                // proxy has been removed, reconnect the websocket
                ProxyConfig.setEnabled(false);

                HttpTransport.disableProxy();

                if (this.webSocketClient != null) {
                    this.webSocketClient.reconnect();
                }
            }

            if (currentProxyFound && !proxyConfigured) {
                // new proxy setup
                ProxyConfig.setEnabled(true);

                HttpTransport.enableProxy();

                if (this.webSocketClient != null) {
                    this.webSocketClient.reconnect();
                }

            } else {
                // This catches a proxy that stays present but moves, for example from port 8080 to
                // port 3128: it re-enables the proxy and reconnects.
                if (hostChanged) {
                    ProxyConfig.setEnabled(true);

                    HttpTransport.enableProxy();

                    if (this.webSocketClient != null) {
                        this.webSocketClient.reconnect();
                    }

                }
            }
        }

        // Saves this result for the next comparison; with reconnect false this is the only lasting
        // effect besides ProxyConfig.
        proxyConfigured = currentProxyFound;

    }

    public UserState getUserState() {
        return getSession().getUserState();
    }

    public void notifyUserStateChanged(UserState state) {
        LOG.info("user state change, state=" + state);
        if (this.listener != null) {
            this.listener.onUserStateChanged(state);
        }
    }

    /**
     * Returns false, and logs an error, if initialize has not registered a receiver.
     */
    public boolean isConnectivityAvailable() {
        if (connectivityChecker != null) {
            return connectivityChecker.isConnected();
        } else {
            LOG.error("no connectivity registered");
            return false;
        }
    }

    /**
     * Pushes reachability to the resource manager, to the socket client and then to the app
     * listener, skipping whichever is not yet built.
     */
    public void onNetworkStateChanged(boolean connected) {
        LOG.warn("network state change, reachable=" + connected);
        if (this.networkStateHandler != null) {
            this.networkStateHandler.setOnline(connected);
        }

        if (this.webSocketClient != null) {
            this.webSocketClient.setNetworkReachable(connected);
        }

        if (this.listener != null) {
            this.listener.onNetworkStateChanged(connected);
        }

    }

    @Override
    public void onConnected() {
        LOG.info("websocket connected");
        websocketConnected = true;

        if (this.listener != null) {
            this.listener.onSessionStarted();
        }
        if (session != null) {
            session.logoutFromServer();

        }
        if (forceSync) {
            getSession().enterForeground();
        }


    }

    @Override
    public void onDisconnected() {
        LOG.info("websocket disconnected");
        websocketConnected = false;
        session.markOffline();
        if (this.listener != null) {
            this.listener.onSessionStopped();
        }
    }

    @Override
    public void onProxyAuthorizationFailed() {
        LOG.error("http proxy authorization failed");
        if (this.listener != null) {
            this.listener.onProxyAuthRequired();
        }

    }


    /**
     * Setting proxyConfigured here means the next timer check that finds a proxy is not treated as
     * a new setup. The credentials are stored, the HTTP proxy is enabled and the socket reconnects
     * straight away if it exists.
     */
    public void saveProxyCredential(final String userName, final String password) {
        Log.d("BinderSDK", "saveHttpProxyCredential userName=" + userName);
        if (StringUtils.isEmpty(ProxyConfig.host)) {
            final ReactorTimer httpCheck = new ReactorTimer("WebSocketSecondTimer", 0, 1) {

                @Override
                public void onTimer() {
                    updateProxyState(false);
                }

            };
        }

        this.proxyConfigured = true;
        ProxyConfig.saveCredentials(userName, password);
        HttpTransport.enableProxy();
        Log.d("BinderSDK", "saveHttpProxyCredential m_websocket=" + webSocketClient);
        if (this.webSocketClient != null) {
            this.webSocketClient.reconnect();
        }
    }

    public boolean isConnected() {
        return websocketConnected;
    }

    public UserManager getSession() {
        return this.session;
    }

    public BoardRequestSender getMessageManager() {
        return dataSync;
    }

    public BoardSubscriptionManager getTaskManager() {
        return taskManager;
    }

    public BinderApi getNotificationHandler() {
        return notificationHandler;
    }

    public BoardAccessManager getHeartbeat() {
        return heartbeat;
    }

    public BoardRequests getBoardService() {
        return boardService;
    }

    public LocalStorage getLocalStorage() {
        return localStorage;
    }

    /**
     * The folder that local copies of files to upload are written to, with a trailing separator so
     * that a file name can be appended: the signed-in user's tmp folder in LocalStorage.
     */
    public String getCachePath() {
        return localStorage.getTmpDir(getSession().getUserId()) + File.separator;
    }

    public ResourceManager getUploadManager() {
        return networkStateHandler;
    }

    public long getCacheLimit() {
        return cacheLimit;
    }

    public BoardObjectCache getRequestSender() {
        return connectivityHandler;
    }

    public WebSocketClient getRequests() {
        return webSocketClient;
    }

    public NetworkReceiver getConnectivityChecker() {
        return connectivityChecker;
    }

    /**
     * Each of these factory getters returns a new object bound to this session on every call;
     * nothing is cached.
     */
    public UserProfileService getUserProfileService() {
        return new LoginController(this);
    }

    public BinderStore getBinderStore() {
        return new BoardList(this);
    }

    public MemberPresenter getMemberPresenter() {
        return new UserProfileController(this);
    }

    public BinderListModel getBinderListModel() {
        return new BoardContactManager(this);
    }

    public BoardBase createBoardBase() {
        return new BoardFeedManager(this);
    }

    public BinderStore2 createPageModel() {
        return new PageContentManager(this);
    }

    public TeamGroupApi getTeamGroupApi() {
        return new MeetSession(this);
    }

    public AbstractFileManager getFileManager() {
        return new FileManager(this);
    }

    public String getAppName() {
        return appName;
    }

    public void onGroupStatusChanged(BinderGroup group) {
        LOG.info("group status changed");
        if (this.listener != null) {
            this.listener.onGroupStatusChanged(group);
        }
    }

    public void onPresenceChanged(Map<String, Boolean> userStatusMap) {
        LOG.info("presence status changed");
        if (this.listener != null) {
            this.listener.onPresenceChanged(userStatusMap);
        }
    }

    /**
     * Only acts in subOff mode with a listener. Each field present in the payload is copied into
     * the Bundle under a fixed key. createdAt is stored as a string under "badge", while size and
     * count are stored as longs under "page_sequence" and "feed_sequence".
     */
    public void onPushReceived(BoardProto.Extra payload) {

        if (!subOff) {
            return;
        }

        if (this.listener != null) {

            Bundle data = new Bundle();
            if (payload.hasExtra())
                data.putString("sequence", payload.getExtra());
            if (payload.hasTitle())
                data.putString("body", payload.getTitle());
            if (payload.hasSubtitle()) {
                data.putString("action_loc_key", payload.getSubtitle());
            }
            if (payload.hasSummary()) {
                data.putString("loc_key", payload.getSummary());
            }
            if (payload.hasBody()) {
                data.putString("arg1", payload.getBody());
            }
            if (payload.hasOwner()) {
                data.putString("arg2", payload.getOwner());
            }
            if (payload.hasSource()) {
                data.putString("arg3", payload.getSource());
            }
            if (payload.hasCategory()) {
                data.putString("arg4", payload.getCategory());
            }
            if (payload.hasCreatedAt()) {
                data.putString("badge", String.valueOf(payload.getCreatedAt()));
            }
            if (payload.hasLanguage()) {
                data.putString("sound", payload.getLanguage());
            }
            if (payload.hasRegion()) {
                data.putString("session_key", payload.getRegion());
            }
            if (payload.hasLocale()) {
                data.putString("board_id", payload.getLocale());
            }
            if (payload.hasSize()) {
                data.putLong("page_sequence", payload.getSize());
            }
            if (payload.hasCount()) {
                data.putLong("feed_sequence", payload.getCount());
            }
            if (payload.hasRank()) {
                data.putString("user_id", payload.getRank());
            }

            if (payload.hasRating()) {
                data.putString("belrazo", payload.getRating());
            }

            if (payload.hasScore()) {
                data.putString("id", payload.getScore());
            }

            this.listener.onNotification(data);

        }
    }


    /**
     * Drops entries stored more than 30 minutes ago (1,800,000 ms), then logs how many remain.
     */
    private void purgeOldNotifications() {

        long expiredBefore = System.currentTimeMillis() - 1000 * 60 * 30;
        Iterator<Map.Entry<String, Long>> i = cachedNotifications.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Long> entry = i.next();
            if (entry.getValue() < expiredBefore) {
                i.remove();
            }
        }

        LOG.warn("cached notifications=" + cachedNotifications.size());

    }

    /**
     * Rebuilds the socket URL from the saved query and the given token. For example, query "pnoff"
     * with token "t" gives ".../board?pnoff&access_token=t". With no saved query it gives
     * ".../board?access_token=t". An empty token adds no access_token parameter.
     */
    public String buildSocketUrl(String positionSocket) {
        String url = "";

        if (StringUtils.isNotEmpty(queryParams)) {
            url = SDKConstant.BOARD_DOMAIN_WSS + "/board?" + queryParams;

            if (StringUtils.isNotEmpty(positionSocket)) {
                url += "&access_token=" + positionSocket;

            }

        } else {
            url = SDKConstant.BOARD_DOMAIN_WSS + "/board";

            if (StringUtils.isNotEmpty(positionSocket)) {
                url += "?access_token=" + positionSocket;

            }
        }

        return url;
    }


    public static String getSessionToken() {
        return sessionToken;
    }

    static void setSessionToken(String token) {
        sessionToken = token;
    }

    /**
     * The signed-in user's id, shared like the session token; UserManager sets it at sign-in.
     */
    public static String getCurrentUserId() {
        return currentUserId;
    }

    static void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }


    /**
     * Returns the LocalStorage tmp folder for the session's user, without the trailing separator
     * that getCachePath adds. It returns null before initialize.
     */
    public String getSessionUserId() {
        if (this.localStorage != null && this.session != null) {
            return this.localStorage.getTmpDir(this.session.getUserId());
        }

        return null;
    }

    /**
     * True for any user state other than NONE, and also true in state NONE while the websocket is
     * connected.
     */
    public boolean isLoggedIn() {
        if (getUserState() != UserState.USER_STATE_NONE) {
            return true;
        } else {
            if (isConnected()) {
                return true;
            }

            return false;
        }

    }


    /**
     * True when the user state is ONLINE, or while the websocket is connected whatever the state.
     */
    public boolean isUserOnline() {
        if (getUserState() == UserState.USER_STATE_ONLINE) {
            return true;
        } else {
            if (isConnected()) {
                return true;
            }

            return false;
        }

    }


    /**
     * onConnected reads this flag to decide whether to call enterForeground after the socket comes
     * up.
     */
    void setForceSync(boolean on) {
        this.forceSync = on;
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    void setLoggingIn(boolean on) {
        this.loggingIn = on;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Ignored before initialize, because the dispatcher does not exist yet.
     */
    public void addListener(TickListener listerner)
    {
        if (this.listeners != null) {
            this.listeners.addListener(listerner);
        }
    }

    public void removeListener(TickListener listener)
    {
        if (this.listeners != null) {
            this.listeners.removeListener(listener);
        }
    }

}
