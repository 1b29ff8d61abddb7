/*
 * Runs one meeting session at a time for the app. Each of the three join entry points lazily
 * builds the shared binder SDK, plus a login module on the credentialed paths. It connects when
 * credentials are given, then creates an MxSessionCoreImpl and joins it. The manager registers
 * itself as the session's event listener and relays events to the app's listener. A non-null
 * session field blocks further joins with error 83 until cleanup, which runs on failure or session
 * end and tears down the session, login module and SDK so the next join starts fresh.
 */
package com.belrazo.meetsdk.internal;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;

import java.io.File;

public class MxSessionManager implements MxSession.OnSessionEventListener {

    /**
     * Built eagerly at class load; with the private constructor it is the only instance, so every
     * field below is process-wide state shared by all callers.
     */
    private static MxSessionManager mSessionManager = new MxSessionManager();

    /**
     * Set at the start of joinSession, before the server replies, and cleared only by cleanup;
     * while non-null every join method refuses with error 83.
     */
    private MxSessionCoreImpl mSessionProvider;

    private BinderSdkConfig mSdkConfig;
    private MxBinderSdk mBinderSdk;
    private MxLoginImpl mLoginModule;
    /**
     * Replaced on each join and not cleared by cleanup, so it still receives onSessionEnded after
     * teardown.
     */
    private MxSession.OnSessionEventListener mSessionListener;
    private Application mAppContext;

    public static MxSessionManager getInstance() {
        return mSessionManager;
    }

    private MxSessionManager() {
    }

    /**
     * Must run before any join: initBinderSDK, the cache folder lookup and the session constructor
     * all read mAppContext, and a null context there throws NullPointerException.
     */
    public void initialize(Application appContext) throws Exception {
        MxLogger.d(TAG, "initialize appContext=" + appContext);
        mAppContext = appContext;
        MxActivityMonitor.getInstance().initialize(appContext);
    }

    public MxSessionCoreImpl getSessionProvider() {
        return mSessionProvider;
    }

    /**
     * Two-step join: log in with the client credentials and unique id, then join sessionId.
     * callback is called without a null check, so it must be non-null. A failure at either step
     * runs cleanup before reporting, which leaves the manager ready for a new join.
     */
    public void joinWithUniqueId(String clientId, String clientSecret, String orgId, String uniqueId, String domainUrl, final String sessionId, MxSession.OnSessionEventListener listener, ApiCallback<MxSession> callback) {
        Log.w(TAG, "joinWithUniqueId clientId=" + clientId + " orgId=" + orgId + " uniqueId=" + uniqueId + "domainUrl=" + domainUrl + " sessionId=" + sessionId);
        if (null != mSessionProvider) {
            callback.onFailed(SessionErrorImp.getError(83));
            return;
        }

        // Both helpers create their object only when the field is null, so a domainUrl passed
        // while mBinderSdk already exists has no effect.
        initBinderSDK(domainUrl);
        initLoginModule();
        mSessionListener = listener;
        final ApiCallback<MxSession> finalCallback = callback;

        mLoginModule.connectWithUniqueId(mAppContext, clientId, clientSecret, orgId, uniqueId, domainUrl, mBinderSdk, new ApiCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean response) {
                final MxSessionProvider.SessionConfig sessionConfig = new MxSessionProvider.SessionConfig();
                sessionConfig.sessionId = sessionId;

                joinSession(sessionConfig, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {
                    @Override
                    public void onCompleted(MxSessionCoreImpl session) {
                        // Marks the session valid only after both login and join have succeeded,
                        // just before handing it to the caller.
                        session.setSessionValid(true);
                        Log.d(TAG, "Join session with unique id successfully");
                        finalCallback.onCompleted(session);
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        cleanup();
                        finalCallback.onFailed(error);
                    }
                });
            }

            @Override
            public void onFailed(SessionError error) {
                cleanup();
                finalCallback.onFailed(error);
            }
        });
    }

    /**
     * Same two-step flow as joinWithUniqueId, but it logs in with an access token instead of
     * client credentials.
     */
    public void joinSessionWithAccessToken(final String sessionId, final String accessToken, final String domainUrl, MxSession.OnSessionEventListener listener, ApiCallback<MxSession> callback) {
        Log.w(TAG, "joinSessionWithAccessToken sessionId=" + sessionId + " domainUrl=" + domainUrl);
        if (null != mSessionProvider) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(83));
            }
            return;
        }

        initLoginModule();
        initBinderSDK(domainUrl);
        mSessionListener = listener;
        final ApiCallback<MxSession> finalCallback = callback;

        mLoginModule.connectWithAccessToken(mAppContext, accessToken, domainUrl, mBinderSdk, new ApiCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean response) {
                final MxSessionProvider.SessionConfig sessionConfig = new MxSessionProvider.SessionConfig();
                sessionConfig.sessionId = sessionId;

                joinSession(sessionConfig, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {
                    @Override
                    public void onCompleted(MxSessionCoreImpl session) {
                        session.setSessionValid(true);
                        Log.d(TAG, "Join session with access token successfully");
                        finalCallback.onCompleted(session);
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        cleanup();
                        finalCallback.onFailed(error);
                    }
                });
            }

            @Override
            public void onFailed(SessionError error) {
                cleanup();
                finalCallback.onFailed(error);
            }
        });
    }

    /**
     * Skips login, so no login module is created. TextUtils.isEmpty treats both null and "" as
     * empty, so either sessionId fails with error 85 before any SDK is built.
     */
    public void joinSessionAsAnonymousUser(String domainUrl, final String sessionId, MxSession.OnSessionEventListener listener, ApiCallback<MxSession> callback) {
        Log.w(TAG, "joinSessionAsAnonymousUser domainUrl=" + domainUrl + " sessionId=" + sessionId);
        if (null != mSessionProvider) {
            callback.onFailed(SessionErrorImp.getError(83));
            return;
        }

        if (TextUtils.isEmpty(sessionId)) {
            callback.onFailed(SessionErrorImp.getError(85));
            return;
        }

        initBinderSDK(domainUrl);
        mSessionListener = listener;
        final ApiCallback<MxSession> finalCallback = callback;

        final MxSessionProvider.SessionConfig sessionConfig = new MxSessionProvider.SessionConfig();
        sessionConfig.sessionId = sessionId;
        joinSession(sessionConfig, this, new ApiCallback<MxSessionCoreImpl>() {
            @Override
            public void onCompleted(MxSessionCoreImpl session) {
                session.setSessionValid(true);
                Log.d(TAG, "Join session as anonymous user successfully");
                finalCallback.onCompleted(session);
            }

            @Override
            public void onFailed(SessionError error) {
                cleanup();
                finalCallback.onFailed(error);
            }
        });
    }

    /**
     * Last step shared by all joins. The new session is stored in mSessionProvider at once, so the
     * busy check in the join methods already holds while the server call is pending. Every caller
     * passes the manager itself as eventsListener, which routes session events into the forwarding
     * methods below.
     */
    private void joinSession(MxSessionProvider.SessionConfig config, MxSession.OnSessionEventListener eventsListener, final ApiCallback<MxSessionCoreImpl> callback) {
        mSessionProvider = new MxSessionCoreImpl(mAppContext, mBinderSdk);
        mSessionProvider.joinSession(config, new ApiCallback<String>() {
            @Override
            public void onCompleted(String result) {
                // Registered only after a successful join, so a session that later ends triggers
                // cleanup; a failed join is cleaned up by the caller's onFailed instead.
                mSessionProvider.setOnLifeCycleEventListener(new MxSessionProvider.OnLifeCycleEventListener() {
                    @Override
                    public void onSessionEnded() {
                        cleanup();
                    }
                });

                callback.onCompleted(mSessionProvider);
            }

            @Override
            public void onFailed(SessionError error) {
                callback.onFailed(error);
            }
        }, eventsListener);
    }

    private void initLoginModule() {
        if (mLoginModule == null) {
            mLoginModule = new MxLoginImpl();
        }
    }

    private void initBinderSDK(String domainUrl) {
        if (mBinderSdk == null) {
            mBinderSdk = SdkFactory.getBinderSdk();
            mSdkConfig = new BinderSdkConfig();
            mSdkConfig.appName = mAppContext.getApplicationInfo().processName;
            mSdkConfig.appPackageName = mAppContext.getPackageName();
            mSdkConfig.domainUrl = "https://" + domainUrl;
            mSdkConfig.domainWss = "wss://" + domainUrl;
            mSdkConfig.cachePath = getOrCreateCacheFolder();
            mBinderSdk.init(mSdkConfig);
        }
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, and the internal files
     * dir is used instead. Either way the result is a binder.data subfolder, created if it is
     * missing.
     */
    private String getOrCreateCacheFolder() {
        File root;
        if (mAppContext.getExternalFilesDir(null) == null) {
            root = new File(mAppContext.getFilesDir(), "binder.data");
        } else {
            root = new File(mAppContext.getExternalFilesDir(null), "binder.data");
        }
        if (!root.exists()) {
            root.mkdirs();
        }
        return root.getAbsolutePath();
    }

    /**
     * Teardown order is session, then login module, then SDK. Each field is nulled after its own
     * cleanup, so a repeated call does nothing further and the next join rebuilds everything.
     */
    private void cleanup() {
        MxLogger.d(TAG, "cleanup start");
        if (mSessionProvider != null) {
            mSessionProvider.cleanup();
            mSessionProvider = null;
        }

        if (mLoginModule != null) {
            mLoginModule.cleanup();
            mLoginModule = null;
        }

        if (mBinderSdk != null) {
            mBinderSdk.cleanup();
            mBinderSdk = null;
        }

        MxLogger.d(TAG, "cleanup end");
    }

    /**
     * This and the following overrides relay session events to the app listener and drop them when
     * none was given.
     */
    @Override
    public void onSessionStartReconnecting(MxSession provider) {
        if (null != mSessionListener) {
            mSessionListener.onSessionStartReconnecting(provider);
        }
    }

    @Override
    public void onSessionReconnected(MxSession provider) {
        if (null != mSessionListener) {
            mSessionListener.onSessionReconnected(provider);
        }
    }

    @Override
    public void onSessionReconnectTimeout(MxSession provider) {
        if (null != mSessionListener) {
            mSessionListener.onSessionReconnectTimeout(provider);
        }
    }

    @Override
    public void onSessionRecordStatusChanged(MxSession.RecordingStatus status) {
        if (null != mSessionListener) {
            mSessionListener.onSessionRecordStatusChanged(status);
        }
    }

    @Override
    public void onComponentStarted(MxSession provider, MxSession.ComponentType componentType) {
        if (null != mSessionListener) {
            mSessionListener.onComponentStarted(provider, componentType);
        }
    }

    @Override
    public void onRosterEnter(Participant participant) {
        if (null != mSessionListener) {
            mSessionListener.onRosterEnter(participant);
        }
    }

    @Override
    public void onRosterUpdate(Participant participant) {
        if (null != mSessionListener) {
            mSessionListener.onRosterUpdate(participant);
        }
    }

    @Override
    public void onRosterLeft(Participant participant) {
        if (null != mSessionListener) {
            mSessionListener.onRosterLeft(participant);
        }
    }

    /**
     * Tears down first and then notifies, so the app listener sees the manager already free for a
     * new join.
     */
    @Override
    public void onSessionEnded(MxSession provider) {
        cleanup();
        if (null != mSessionListener) {
            mSessionListener.onSessionEnded(provider);
        }
    }

    /**
     * Log tag shared by the Log and MxLogger calls above.
     */
    private static final String TAG = MxSessionManager.class.getSimpleName();
}
