/*
 * Keeps one shared delegate that links the Android Application to a BinderSession and gives static
 * access to the context, resources, storage paths and the user's state. initialize2 must run
 * first. It stores the application, registers on the EventBus, creates the data directory and
 * starts the session with this object as its SDKEventListener. It then sets up the HTTP proxy and
 * registers the Wi-Fi and proxy receivers, and destroy undoes those registrations. Session
 * callbacks set sdkReady, are passed on to the optional SDKInitListener, and send user-state and
 * network changes out as broadcasts. Most static accessors throw a RuntimeException while the
 * singleton, or a field they need, is still null.
 */
package com.belrazo.binder;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.apps.AppManager;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.MemberPresenter;
import com.belrazo.binder.board.Startup;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.conversation.MeetRingManager;
import com.belrazo.binder.chat.AudioRecorder;
import com.belrazo.binder.activity.MediaPickerActivity;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.service.HttpProxyBroadcasts;
import com.belrazo.binder.service.IRemoteNotificationService;
import com.belrazo.binder.service.MXRemoteNotificationService;
import com.belrazo.binder.service.MeetService;
import com.belrazo.binder.service.UserStateBroadcasts;
import com.belrazo.binder.util.ActivityLifecycleMonitor;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.DateUtils2;
import com.belrazo.binder.util.HttpProxyReceiver;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.ProxyManager;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.binder.util.WifiStateReceiver;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class ApplicationDelegate implements SDKEventListener, WifiStateReceiver.NetworkListener {
    /**
     * Created lazily by getInstance; every static accessor reads its fields through this
     * reference.
     */
    private static ApplicationDelegate instance;
    private String dataPath;
    private BinderSession client;
    private Application application;
    private File cacheDir;
    private IRemoteNotificationService remoteService;
    /**
     * Local token passed to the remote notification service's registerCallback once the service
     * binds.
     */
    private IBinder serviceBinder = new Binder();
    /**
     * Optional; when null, onSdkReady and onUserStateChanged still do their own work but notify
     * nobody.
     */
    private SDKInitListener listener;
    /**
     * Set only by onSdkReady; destroy does not reset it.
     */
    private boolean sdkReady = false;
    private HttpProxyReceiver receiver;
    private WifiStateReceiver wifiStateReceiver;
    /**
     * Only stored and returned by its getter and setter; nothing else in this class reads it.
     */
    private String sessionToken;

    public interface SDKInitListener {
        public void onSDKInitDone();

        public void onUserStateChanged(UserState userState);
    }

    /**
     * Returns a bare delegate whose application, client and paths stay null until initialize2 runs
     * on it.
     */
    public static ApplicationDelegate getInstance() {
        if (instance == null) {
            synchronized (ApplicationDelegate.class) {
                if (instance == null) {
                    instance = new ApplicationDelegate();
                }
            }
        }
        return instance;
    }

    public void setListener(SDKInitListener listener) {
        this.listener = listener;
    }

    public static boolean isUserLoggedIn() {
        // A missing session counts as logged out, but getClient still throws if getInstance was
        // never called.
        if (getClient() == null) {
            return false;
        }
        return getClient().isLoggedIn();
    }

    public static BinderSession getClient() {
        // Checks only the instance, so this returns null between getInstance and initialize2;
        // getContext and getDataPath behave the same way.
        if (instance == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.client;
    }

    public static Context getContext() {
        if (instance == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application;
    }

    /**
     * Get the Binder data storage path
     * 
     * @return Binder data storage path
     */
    public static String getDataPath() {
        if (instance == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.dataPath;
    }

    public static String getDomain() {
        if (instance == null || instance.client == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        // The session's local storage root; AudioRecorder, getPicturesPath and crash-report
        // uploads all put their files under it.
        return instance.client.getLocalStorage().getRootPath();
    }

    public static String getString(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getString(resId);
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getString(resId, formatArgs);
    }

    public static String getPluralString(int resId, int quantity, Object... formatArgs) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getQuantityString(resId, quantity, formatArgs);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable2(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getDrawable(resId);
    }

    @SuppressWarnings("deprecation")
    public static int getColor2(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getColor(resId);
    }

    public static int getDimensionPixelSize2(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getDimensionPixelSize(resId);
    }

    public static int getInteger2(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getInteger(resId);
    }

    public static ContentResolver getContentResolver() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getContentResolver();
    }

    public static String getPicturesPath() {
        if (instance == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        // getDomain throws when there is no client, so the cacheDir fallback is used only when the
        // root path is empty. For example, an existing root "/r" gives "/r/pictures", while a root
        // that does not exist gives null.
        String domain = getDomain();
        File rootPath = TextUtils.isEmpty(domain) ? instance.cacheDir : new File(domain);
        if (rootPath != null && rootPath.exists()) {
            File file = new File(rootPath, "pictures");
            if (!file.exists()) {
                // The mkdirs result is ignored, so the path is returned even if the directory
                // could not be created.
                file.mkdirs();
            }
            return file.getAbsolutePath();
        }
        return null;
    }

    public static boolean isSignedIn() {
        if (instance == null || instance.client == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        // isSignedIn and isSignedOut are exact opposites, but isOnline and isOffline each test one
        // state, so for USER_STATE_NONE both of those return false.
        return instance.client.getUserState() != UserState.USER_STATE_NONE;
    }

    public static boolean isSignedOut() {
        if (instance == null || instance.client == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.client.getUserState() == UserState.USER_STATE_NONE;
    }

    public static boolean isOnline() {
        if (instance == null || instance.client == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.client.getUserState() == UserState.USER_STATE_ONLINE;
    }

    public static boolean isOffline() {
        if (instance == null || instance.client == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.client.getUserState() == UserState.USER_STATE_OFFLINE;
    }

    public static boolean isSdkReady() {
        if (instance == null || instance.client == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.sdkReady;
    }

    private void initDataPath() {
        File file;
        // getExternalFilesDir returns null when external storage is unavailable, so the data
        // directory falls back to internal app storage.
        if (application.getExternalFilesDir(null) == null) {
        	Logger.debug(ApplicationDelegate.class.getSimpleName(),"external storage is not currently mounted");
            file = new File(application.getFilesDir(), "binder.data");
        } else {
            file = new File(application.getExternalFilesDir(null), "binder.data");
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        this.dataPath = file.getAbsolutePath();
    }

    /**
     * The order of steps matters. application must be set before initDataPath, and client must
     * exist before getDomain for the recorder and before configureHttpProxy saves proxy
     * credentials into it. Calling it again replaces the Wi-Fi receiver instead of adding a second
     * one.
     */
    public void initialize2(Application context, Map<String, String> params,boolean asyncMode) {
        Logger.warn(ApplicationDelegate.class.getSimpleName(),
        	    "initialize urlParams ="+params+" isAsyncMode="+asyncMode);
        this.application = context;
        EventBus.getInstance().register(this);
        // Set Log Level
        TagLogger.setLogLevel(Log.INFO);
        initDataPath();
        cacheDir = application.getCacheDir();

        // Reads back the path that initDataPath has just stored.
        String dataPath = getDataPath();
        client = new BinderSession();
        // Passing this as the listener routes every SDKEventListener callback below to this
        // delegate; asyncMode is passed straight to the session.
        client.initialize(context, getUserAgent(), dataPath, false, params, this,asyncMode);
        AudioRecorder.getInstance().setSaveDir(getDomain());
        // Setup the Http Proxy
        configureHttpProxy();

        // Listen to Wifi Status Change
        if (wifiStateReceiver != null) {
            context.unregisterReceiver(wifiStateReceiver);
        }
        wifiStateReceiver = new WifiStateReceiver(this);
        IntentFilter filter = WifiStateReceiver.createIntentFilter();
        context.registerReceiver(wifiStateReceiver, filter);
        registerNetworkReceiver();
        
        Startup.init();
    }

    /**
     * Assumes initialize2 has run, because application and client are dereferenced without checks.
     * The singleton itself remains afterwards.
     */
    public void destroy() {
    	unregisterNetworkReceiver();
        if (wifiStateReceiver != null) {
            application.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
        ConfigSwitch.reset();
        client.release(application);
        EventBus.getInstance().unregister(this);
    }
    
	@Override
	public void onNetworkDisconnected(String networkName) {
	}

	@Override
	public void onNetworkConnected(String networkName) {
        // ProxyManager is released and rebuilt on each new connection, so proxy settings follow
        // the current network.
        configureHttpProxy();
	}

    // /////////////////////////////////////////////////
    // SDKEventListener interface
    // /////////////////////////////////////////////////

    @Override
    public void onSdkReady() {
        // Marked before the listener is called, so isSdkReady already returns true inside
        // onSDKInitDone.
        sdkReady = true;
        if (listener != null) {
            listener.onSDKInitDone();
        }
    }

    @Override
    public void onSessionStarted() {
        Logger.debug(ApplicationDelegate.class.getSimpleName(), "onConnected");
        // Both session start and session stop rebroadcast the session's current isConnected value
        // instead of a fixed flag.
        broadcastNetworkStatus2();
    }

    @Override
    public void onSessionStopped() {
        Logger.debug(ApplicationDelegate.class.getSimpleName(), "onDisconnected()");
        broadcastNetworkStatus2();
    }

    @Override
    public void onProxyAuthRequired() {
        // The proxy prompt is sent only while the app is in the foreground; a request that arrives
        // in the background is logged and nothing is kept for later.
        if (ActivityLifecycleMonitor.getInstance().isInBackground()) {
            Logger.debug(ApplicationDelegate.class.getSimpleName(),
                    "onHttpProxyAuthorizationFailed, backgroud, doesn't pop up");
        } else {
            HttpProxyBroadcasts.sendProxyError(application);
        }
    }

    @Override
    public void onUserStateChanged(UserState userState) {
        Logger.debug(ApplicationDelegate.class.getSimpleName(), "onUserStateChanged =" + userState);
        // The listener hears about the change before any broadcasts or cleanup below run.
        if (listener != null) {
            listener.onUserStateChanged(userState);
        }
        switch (userState) {
            case USER_STATE_NONE:
                // Signing out cancels every notification this app has posted, broadcasts the
                // change, drops stored proxy credentials and clears saved apps.
                NotificationManager mgr = (NotificationManager) application
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mgr.cancelAll();
                UserStateBroadcasts.sendUserStateNone(application);
                // configureHttpProxy releases ProxyManager before recreating it and swallows
                // creation failures, so there may be no instance here.
                if (ProxyManager.getInstance() != null) {
                    ProxyManager.getInstance().clearCredentials();
                }
                AppManager.getInstance().clearSavedApps();
                break;
            case USER_STATE_OFFLINE:
                UserStateBroadcasts.sendUserStateOffline(application);
                break;
            case USER_STATE_ONLINE:
                UserStateBroadcasts.sendUserStateOnline(application);
                // Coming online also tells UserStateNotifier observers and refreshes the user
                // profile.
                UserStateNotifier.getInstance().notifyChanged(true);
                UserProfileModel.getInstance().refreshProfile();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNetworkStateChanged(boolean syncedDone) {
    }

    @Override
    public void onGroupStatusChanged(BinderGroup userProfile) {
        // A logged-in user is asked whether to accept the invitation;
        // otherwise the profile model is marked ready.

        if (!(application instanceof ActivityHost)) {
            return;
        }

        // With MediaPickerActivity in front, a confirm dialog appears only if the profile has
        // invited members, and nothing else happens. Accept runs checkEmailVerified and Cancel
        // does nothing. With any other activity in front, the profile model is marked ready.
        if (((ActivityHost) application).getCurrentActivity() instanceof MediaPickerActivity) {
            MemberPresenter profile = UserProfileModel.getInstance().getProfile();
            if (profile != null && profile.hasInvitedMembers()) {
            	String msg = getFormattedString(R.string.The_administrator_of_has_invited_you_to_join_Belrazo_for_Business_The_business_version_of_Belrazo_includes_extended_capabilities_If_you_accept_this_invitation_all_your_content_will_become_manageable_by_your_administrator,
            			profile.getOrgName());
                // getContext returns the Application, so the dialog is shown from the application
                // context.
                MXAlertDialog.showConfirm(getContext(), null, msg, R.string.Accept,
                        new MXAlertDialog.ConfirmCallback() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfirm() {
                                UserProfileModel.getInstance().checkEmailVerified();
                            }
                        });
            }
        } else {
            UserProfileModel.getInstance().setReady(true);
        }
    }

    @Override
    public void onSdkStopped() {
        // Nothing
    }

    @Override
    public void onResourceUploadExceedSizeLimitation() {
    }

    @Override
    public void onPresenceChanged(Map<String, Boolean> configs) {
    }

    @Override
    public void onDataChanged(Map<String, Object> extraData) {
    }

    @Override
    public void onNotification(Bundle bundle) {
    }

    // /////////////////////////////////////////////////
    // EventBus interface
    // /////////////////////////////////////////////////

    @Subscribe
    public void onUserContactEvent(UserEvent event) {
        // Only code 2 is handled, and its payload is cast to BoardItem3. openBinderIfNeeded acts
        // only on valid boards and showBinderDeletedToast only on invalid ones, so at most one of
        // them does anything.
        switch (event.getCode()) {
            case 2:
                BoardItem3 binder = (BoardItem3) event.getPayload();

                openBinderIfNeeded(binder);
                showBinderDeletedToast(binder);
                break;
            default:
                break;
        }
    }

    public void handleBinderUpdate(BoardItem3 binder) {
        // Rings only for a valid board that has an owner other than the current user and whose
        // shouldRing is true.
        if (binder == null || !binder.isValid()) {
            return;
        }

        // Don't notify the binder created by self
        UserProfile user = binder.getOwner();
        if (user == null || user.isSelf()) {
            return;
        }

        if (binder.shouldRing()) {
            MeetRingManager manager = MeetRingManager.getInstance();
            // The current board is set before ringing starts, so the ring manager knows which
            // board the ring belongs to.
            manager.setCurrentBoard(binder);
            manager.startRing(application);
        }
    }

    private void openBinderIfNeeded(BoardItem3 binder) {
        if (binder == null || !binder.isValid()) {
            return;
        }
        // Stops the ring for this board when the board reports that it should stop ringing.
        if (binder.shouldStopRing()) {
            MeetRingManager.getInstance().stopRing(application, binder);
        }
    }

    public String getUserAgent() {
        // Builds five slash-separated parts: a fixed SDK name, two fixed version strings, the
        // device model and the Android release.
        StringBuffer buffer = new StringBuffer();
        buffer.append("Example SDK");
        buffer.append("/");
        buffer.append("2.9.2");
        buffer.append("/");
        buffer.append("1.2.9_151021");
        buffer.append("/");
        buffer.append(Build.MODEL);
        buffer.append("/");
        buffer.append(Build.VERSION.RELEASE);
        return buffer.toString();
    }

    public void broadcastNetworkStatus2() {
        boolean connected = false;
        // Reports disconnected when the session has not been created yet.
        if (client != null) {
            connected = client.isConnected();
        }
        Logger.debug(ApplicationDelegate.class.getSimpleName(),
        		"broadcastNetworkStatus(), connected = " + connected);
        Intent intent = new Intent("belrazo.intent.action.NETWORK_INDICATION");
        intent.putExtra("network_connected", connected);
        // Sent through LocalBroadcastManager, so only receivers inside this process get the
        // indication.
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    /**
     * Method to automatically upload crash logs when Wi-Fi is connected
     */
    public void uploadCrashLogs2() {
        // Wi-Fi is checked once, when the method is called; the file work then runs on an
        // AsyncTask thread.
        NetworkInfo networkInfo = ((ConnectivityManager) application
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(
                ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    final File uncaughtExceptionFile = new File(getDataPath(),
                    		"lastcrash.exception");
                    // Nothing is uploaded unless an earlier crash left lastcrash.exception in the
                    // data path.
                    if (uncaughtExceptionFile.exists()) {
                        // The name follows the pattern
                        // android.xeshare.<version>.crash.<MM-dd-yyyy.HH.mm.ss>.exception, so each
                        // crash report gets a timestamped name.
                        String fileName = String.format("android.xeshare.%s.crash.%s.exception",
                                "2.9.2", getCrashTimestamp());

                        final File reportFile = new File(getDomain(), fileName);

                        Logger.verbose(ApplicationDelegate.class.getSimpleName(),
                                "uploadCrashLogs(), report file: " + reportFile.getAbsolutePath());

                        try {
                            // commons-io moveFile fails when the destination already exists, so a
                            // report with the same name is deleted first.
                            if (reportFile.exists()) {
                                reportFile.delete();
                            }
                            // Moving the file, rather than copying it, means a later call will not
                            // upload the same crash again. If the move throws, the upload is
                            // skipped.
                            org.apache.commons.io.FileUtils.moveFile(uncaughtExceptionFile, reportFile);
                            client.getNotificationHandler().uploadCrashReport(reportFile.getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
                }

            };
            async.execute();
        }
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    private void showBinderDeletedToast(BoardItem3 board) {
        // Only boards that are no longer valid get a toast, and only if the current user was still
        // a full board member.
        if (board == null || board.isValid()) {
            return;
        }

        if (board.getMemberStatus() != BinderTypes.BoardMemberStatus.BOARD_MEMBER) {
            return;
        }

        // The message is chosen in this order: a conversation gets the chat-deleted text, a board
        // removed from the library gets the removed text with its name, and any other board gets
        // the deleted text with its name.
        if (board.isConversation()) {
        	AppUtils.showLongToast(application, R.string.Chat_is_deleted);
        } else if (board.isRemovedFromLibrary()) {
        	AppUtils.showLongToast(application, getFormattedString(
                    R.string.Binder_is_removed_from_Business_Library, board.getBoardName()));
        } else {
            AppUtils.showLongToast(application,
                    getFormattedString(R.string.Binder_is_deleted, board.getBoardName()));
        }
    }


	private void registerNetworkReceiver() {
		// Extends HttpProxyReceiver so that, once credentials are stored, they are also posted on
		// the EventBus as Message 182 with the username in arg1 and the password in arg2.
		receiver = new HttpProxyReceiver(application) {
			@Override
			public void setProxyCredentials(String host, String username,
					String password) {
				super.setProxyCredentials(host, username, password);
				Message msg = new Message(182);
				msg.arg1 = username;
				msg.arg2 = password;
				EventBus.getInstance().post(msg);
			}
		};

		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(application);
		// Registered with LocalBroadcastManager, so it only receives proxy broadcasts sent inside
		// this process.
		manager.registerReceiver(receiver,
				HttpProxyBroadcasts.createProxyFilter());
	}
	
	private void unregisterNetworkReceiver() {
		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(application);
		// Relies on the receiver field set by registerNetworkReceiver during initialize2.
		manager.unregisterReceiver(receiver);	
	}

    private void configureHttpProxy() {
        // Releasing first ensures that each call builds a fresh ProxyManager for the board domain
        // URL.
        ProxyManager.release();
        try {
            ProxyManager
                    .create(application, SDKConstant.BOARD_DOMAIN_URL);
            String proxyUsername = ProxyManager.getInstance().getUserName();
            String proxyPassword = ProxyManager.getInstance().getPassword();
            // Credentials are copied into the session only when both the username and the password
            // are present.
            if (proxyUsername != null && proxyPassword != null) {
                client.saveProxyCredential(proxyUsername, proxyPassword);
                Logger.debug(ApplicationDelegate.class.getSimpleName(),
                        "onCreate->Save Http Proxy Credential");
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, which can leave ProxyManager released with no
            // instance.
            e.printStackTrace();
        }
    }

    private static String getCrashTimestamp() {
        return DateUtils2.format(new Date(), "MM-dd-yyyy.HH.mm.ss");
    }

	/**
	 * Binding with BIND_AUTO_CREATE triggers serviceConnection's callbacks. Starting the service
	 * as well lets it keep running apart from the binding, and the flag tells the service whether
	 * to customise notifications.
	 */
	public static void startRemoteService2(boolean isCustomise) {
		if ((instance == null) || (instance.application == null)) {
			throw new RuntimeException("Please call initialize() first!");
		}
		Log.d(ApplicationDelegate.class.getSimpleName(), "startRemoteService()");
		Intent intent = new Intent(instance.application,
				MXRemoteNotificationService.class);
		intent.setAction("belrazo.intent.action.START_NOTIFICATION");
		intent.putExtra("belrazo.intent.boolean.NOTIFICATION_CUSTOMISE",
				isCustomise);
		instance.application.bindService(intent, instance.serviceConnection,
				Context.BIND_AUTO_CREATE);
		instance.application.startService(intent);
	}

	public static void registerReceiver2(BroadcastReceiver receiver) {
		if ((instance == null) || (instance.application == null)) {
			throw new RuntimeException("Please call initialize() first!");
		}
		// Registers the caller's receiver for the user-state filter; the caller must unregister it
		// through LocalBroadcastManager itself.
		LocalBroadcastManager instanceBroadcast = LocalBroadcastManager
				.getInstance(instance.application);
		// Register to receive user state broadcasts for the current user.
		IntentFilter filter = UserStateBroadcasts.createUserStateFilter();
		instanceBroadcast.registerReceiver(receiver, filter);
	}

	public static SharedPreferences getSharedPreferences(String fileName,
			int mode) {
		if ((instance == null) || (instance.application == null)) {
			throw new RuntimeException("Please call initialize() first!");
		}
		return instance.application.getSharedPreferences(fileName, mode);
	}

	/**
	 * Converts the bound IBinder into IRemoteNotificationService and registers serviceBinder as
	 * its callback; the reference is cleared when the service disconnects. It is a field
	 * initializer, so it exists before startRemoteService2 can bind.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(ApplicationDelegate.class.getSimpleName(),
					"onServiceConnected(), component name: " + name);
			// Register callback
			remoteService = IRemoteNotificationService.RemoteNotificationServiceStub
					.asInterface(service);
			try {
				if (remoteService != null) {
					remoteService.registerCallback(serviceBinder);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(ApplicationDelegate.class.getSimpleName(),
					"onServiceDisconnected(), component name: " + name);
			remoteService = null;
		}
	};

	/**
	 * Starting and ending a meet both go through startService to MeetService, and the service
	 * tells them apart only by the intent action.
	 */
	public static void startMeetService2() {
		if ((instance == null) || (instance.application == null)) {
			throw new RuntimeException("Please call initialize() first!");
		}
		Log.d(ApplicationDelegate.class.getSimpleName(), "startMeetService()");
		Intent intent = new Intent(instance.application, MeetService.class);
		intent.setAction("belrazo.intent.action.START_MEET");
		instance.application.startService(intent);
	}

	public static void endMeetService() {
		if ((instance == null) || (instance.application == null)) {
			throw new RuntimeException("Please call initialize() first!");
		}
		Log.d(ApplicationDelegate.class.getSimpleName(), "startMeetService()");
		Intent intent = new Intent(instance.application, MeetService.class);
		intent.setAction("belrazo.intent.action.END_MEET");
		instance.application.startService(intent);
	}
}
