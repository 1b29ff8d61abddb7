/*
 * Coordinates joining a single meeting session over a binder SDK connection and relays that
 * session's events to the app. Each join path checks that no session or join is already active,
 * gets an SDK, either created from a domain or supplied by the host app, and stores the caller's
 * listener and callback. Most paths then wait until the SDK reports CONNECTED before logging in or
 * joining. A 30 second timeout fails the join if no result arrives first. Sessions whose end could
 * not be completed are queued as ghosts so a later call can ask the server to leave or end them.
 */
package com.belrazo.meetsdk.internal;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.util.PreferenceSetting;
import com.belrazo.util.Log;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the session event listener so it can clear join state on session end before
 * handing each event to the app's listener in eventListener.
 */
public class MxSessionManager implements MxSession.OnSessionEventListener {

	/**
	 * Created eagerly when the class loads, so the Handler field below is built on the thread that
	 * first touches this class.
	 */
	private static MxSessionManager instance = new MxSessionManager();
	private static final String TAG = MxSessionManager.class.getSimpleName();

	private MxSessionCoreImpl sessionCore;
	private MxBinderSdk binderSdk;
	private MxLoginImpl loginModule;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates it, so timeouts run on
	 * that thread; creation fails on a thread with no looper.
	 */
	private Handler timeoutHandler = new Handler();
	private Application appContext;
	private String domainUrl;
	/**
	 * Only the listener added in joinSessionWithAccountForApp updates these two fields; the other
	 * join paths never change them.
	 */
	private MxBinderSdk.ConnectionState connectionState = MxBinderSdk.ConnectionState.DISCONNECTED;
	private MxBinderSdk.UserState userState = MxBinderSdk.UserState.NONE;
	/**
	 * Holds at most five sessions whose end failed; offer returns false and drops the session once
	 * five are queued.
	 */
	private BlockingQueue<MxSession.GhostSession> ghostSessions = new ArrayBlockingQueue<>(5);

	private static interface PendingAction {
		void run();
	}

	/**
	 * Non-null while a join is in progress. It is set back to null when the join succeeds, fails,
	 * times out or the session ends, so a second join is rejected until then.
	 */
	private ApiCallback<MxSession> joinCallback = null;
	/**
	 * Work to run once, on the first CONNECTED event after a join starts; it is cleared after it
	 * runs and by both cleanup methods, so a late CONNECTED event after a timeout does nothing.
	 */
	private PendingAction pendingConnect = null;

	private MxSession.OnSessionEventListener eventListener;

	public static MxSessionManager getInstance() {
		return instance;
	}

	/**
	 * Throws when called from any thread other than the main looper's thread; the message text
	 * describes the thread the call needs.
	 */
	public static void assertNonMainThread() throws Exception {
		if (!isInMainThread()) {
			throw new Exception("The API must be called in Main Thread!");
		}
	}

	/**
	 * True when the calling thread's looper is the main looper; a thread with no looper gets
	 * false.
	 */
	public static boolean isInMainThread() {
		return Looper.getMainLooper() == Looper.myLooper();
	}

	private MxSessionManager() {
		Log.w(TAG, "MxSessionManager");
	}

	/**
	 * Must run before any join, since initBinderSdk and getCachePath read appContext and would
	 * throw on null.
	 */
	public void initialize(Application appContext) throws Exception {
		Log.i(TAG, "initialize appContext=" + appContext);
		this.appContext = appContext;
		MxActivityMonitor.getInstance().initialize(appContext);
		PreferenceSetting.getInstance().initWithContext(appContext);
	}

	public MxSessionCoreImpl getSessionProvider() {
		return sessionCore;
	}

	/**
	 * Validates the input, builds a fresh SDK for the domain and waits for CONNECTED. It then logs
	 * in with client credentials and joins the session, and reports the result exactly once
	 * through the callback.
	 */
	public void joinWithUniqueId(final String sessionId,
								 final String clientId,
								 final String clientSecret,
								 final String orgId,
								 final String uniqueId,
								 final String domainUrl,
								 final MxSession.OnSessionEventListener listener,
								 final ApiCallback<MxSession> callback) {
		Log.i(TAG, "joinWithUniqueId clientId=" + clientId
				+ " orgId=" + orgId
				+ " uniqueId=" + uniqueId
				+ "domainUrl=" + domainUrl
				+ " sessionId=" + sessionId);
		// Error 258 rejects the call while a session still exists; the same code is used below
		// when a join is already pending.
		if (null != sessionCore) {
			callback.onFailed(SessionErrorImp.getError(258));
			return;
		}
		// Only these four values are required; sessionId and orgId are passed through unchecked.
		if (TextUtils.isEmpty(clientId)
				|| TextUtils.isEmpty(clientSecret)
				|| TextUtils.isEmpty(uniqueId)
				|| TextUtils.isEmpty(domainUrl)) {
			callback.onFailed(SessionErrorImp.getError(2));
			return;
		}
		if (joinCallback != null) {
			callback.onFailed(SessionErrorImp.getError(258));
			return;
		}
		// The SDK must be created before the login module, since initLoginModule builds a new
		// module around the current binderSdk.
		this.domainUrl = domainUrl;
		initBinderSdk(domainUrl);
		initLoginModule();

		eventListener = listener;
		joinCallback = callback;
		// Fires 30 seconds after posting unless removed by a success or failure path. Cleanup runs
		// first, so the session and SDK are torn down before the caller hears error 4.
		final Runnable timeoutChecker = new Runnable() {

			@Override
			public void run() {
				if (null != joinCallback) {
					cleanup();
					joinCallback.onFailed(SessionErrorImp.getError(4));
					joinCallback = null;
				}
			}

		};

		// Deferred until the connection listener below sees CONNECTED. Login success leads into
		// joinSession, and every failure branch cancels the timeout, cleans up and reports once.
		pendingConnect = new PendingAction() {
			@Override
			public void run() {
                loginModule.connectWithUniqueId(clientId, clientSecret, orgId, uniqueId, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void success) {

                        final MxSessionProvider.SessionConfig config = new MxSessionProvider.SessionConfig();
                        config.sessionId = sessionId;
                        joinSession(config, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {

                            @Override
                            public void onCompleted(MxSessionCoreImpl session) {
                                // The timeout is removed before reporting, so it cannot fire a
                                // second, contradictory result after a success.
                                timeoutHandler.removeCallbacks(timeoutChecker);
                                session.setSessionValid(true);
                                Log.i(TAG, "Join session with unique id successfully");
                                if (null != joinCallback) {
                                    joinCallback.onCompleted(session);
                                    joinCallback = null;
                                }
                            }

                            @Override
                            public void onFailed(SessionError error) {
                                timeoutHandler.removeCallbacks(timeoutChecker);
                                cleanup();
                                if (null != joinCallback) {
                                    joinCallback.onFailed(error);
                                    joinCallback = null;
                                }
                            }

                        });
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        timeoutHandler.removeCallbacks(timeoutChecker);
                        cleanup();
                        if (null != joinCallback) {
                            joinCallback.onFailed(error);
                            joinCallback = null;
                        }
                    }
                });
			}
		};
		// 30 * 1000L is 30000 ms. The timer starts before the connection listener is registered,
		// so the wait for CONNECTED counts against it as well.
		timeoutHandler.postDelayed(timeoutChecker, 30 * 1000L);
		// A new listener is added on each join to the SDK just created. It ignores every state but
		// CONNECTED, and the null check on pendingConnect keeps it from running the work twice.
		binderSdk.addConnectionStateListener(new MxBinderSdk.OnConnectionStateListener() {
			@Override
			public void onConnectionStateChanged(MxBinderSdk.ConnectionState connectionState, MxBinderSdk.ConnectionErrorReason type, MxBinderSdk.ConnectionErrorType errorType) {
				Log.i(TAG, "connectionState is " + connectionState);
				if (connectionState == MxBinderSdk.ConnectionState.CONNECTED && null != pendingConnect) {
					pendingConnect.run();
					pendingConnect = null;
				}
			}
		});
	}

	/**
	 * Same flow as joinWithUniqueId, but it logs in with an access token. It needs only
	 * accessToken and domainUrl to be non-empty; sessionId is not checked.
	 */
	public void joinSessionWithAccessToken(final String sessionId,
										   final String accessToken,
										   final String domainUrl,
										   final MxSession.OnSessionEventListener listener,
										   final ApiCallback<MxSession> callback) {
		Log.i(TAG, "joinSessionWithAccessToken sessionId=" + sessionId + " domainUrl=" + domainUrl);
		if (null != sessionCore) {
			if (null != callback) {
				callback.onFailed(SessionErrorImp.getError(258));
			}
			return;
		}
        if (TextUtils.isEmpty(accessToken)
                || TextUtils.isEmpty(domainUrl)) {
            callback.onFailed(SessionErrorImp.getError(2));
            return;
        }

		if (null != joinCallback) {
			callback.onFailed(SessionErrorImp.getError(258));
			return;
		}

        this.domainUrl = domainUrl;
        initBinderSdk(domainUrl);
        initLoginModule();

        eventListener = listener;
        joinCallback = callback;
		// Same 30 second timeout as the other paths: cleanup first, then error 4, then the
		// callback is dropped so nothing reports twice.
		final Runnable timeoutChecker = new Runnable() {

			@Override
			public void run() {
				if (null != joinCallback) {
					cleanup();
					joinCallback.onFailed(SessionErrorImp.getError(4));
					joinCallback = null;
				}
			}

		};

		// After CONNECTED, logs in with the token, then joins; a failure at either step cleans up
		// and reports through the stored callback.
		pendingConnect = new PendingAction() {
			@Override
			public void run() {
                loginModule.connectWithAccessToken(accessToken, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void success) {

                        final MxSessionProvider.SessionConfig config = new MxSessionProvider.SessionConfig();
                        config.sessionId = sessionId;
                        joinSession(config, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {
                            @Override
                            public void onCompleted(MxSessionCoreImpl session) {
                                timeoutHandler.removeCallbacks(timeoutChecker);
                                session.setSessionValid(true);
                                Log.i(TAG, "Join session with access token successfully");
                                if (joinCallback != null) {
                                    joinCallback.onCompleted(session);
                                    joinCallback = null;
                                }
                            }

                            @Override
                            public void onFailed(SessionError error) {
                                timeoutHandler.removeCallbacks(timeoutChecker);
                                cleanup();
                                if (joinCallback != null) {
                                    joinCallback.onFailed(error);
                                    joinCallback = null;
                                }
                            }

                        });
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        timeoutHandler.removeCallbacks(timeoutChecker);
                        cleanup();
                        if (joinCallback != null) {
                            joinCallback.onFailed(error);
                            joinCallback = null;
                        }
                    }
                });
			}
		};
		timeoutHandler.postDelayed(timeoutChecker, 30 * 1000L);
		// Runs the pending login and join once, on the first CONNECTED report from the newly
		// created SDK.
		binderSdk.addConnectionStateListener(new MxBinderSdk.OnConnectionStateListener() {
			@Override
			public void onConnectionStateChanged(MxBinderSdk.ConnectionState connectionState, MxBinderSdk.ConnectionErrorReason type, MxBinderSdk.ConnectionErrorType errorType) {
				Log.i(TAG, "connectionState is " + connectionState);
				if (connectionState == MxBinderSdk.ConnectionState.CONNECTED && null != pendingConnect) {
					pendingConnect.run();
					pendingConnect = null;
				}
			}
		});

	}

	/**
	 * Joins without credentials. After CONNECTED it first logs out any current user, then joins
	 * the session whether the logout succeeded or not.
	 */
	public void joinSessionAsAnonymousUser(final String sessionId,
										   final String domainUrl,
										   final MxSession.OnSessionEventListener listener,
										   final ApiCallback<MxSession> callback) {
		Log.i(TAG, "joinSessionAsAnonymousUser domainUrl=" + domainUrl + " sessionId=" + sessionId);
		if (null != sessionCore) {
			callback.onFailed(SessionErrorImp.getError(258));
			return;
		}
		// Here sessionId is required, unlike in the credential paths, because nothing else
		// identifies what to join.
		if (TextUtils.isEmpty(sessionId)
				|| TextUtils.isEmpty(domainUrl)) {
			callback.onFailed(SessionErrorImp.getError(2));
			return;
		}
		if (null != joinCallback) {
			callback.onFailed(SessionErrorImp.getError(258));
			return;
		}

		this.domainUrl = domainUrl;
		initBinderSdk(domainUrl);
		initLoginModule();

		eventListener = listener;
		joinCallback = callback;

		final Runnable timeoutChecker = new Runnable() {

			@Override
			public void run() {
				if (null != joinCallback) {
					cleanup();
					joinCallback.onFailed(SessionErrorImp.getError(4));
					joinCallback = null;
				}
			}

		};

		pendingConnect = new PendingAction() {
			@Override
			public void run() {
				// Logging out first makes the join run with no signed-in user. Both outcomes of
				// the logout lead into the same joinSession call.
				loginModule.logout(new ApiCallback<Boolean>() {
					@Override
					public void onCompleted(Boolean success) {

						final MxSessionProvider.SessionConfig config = new MxSessionProvider.SessionConfig();
						config.sessionId = sessionId;
						joinSession(config, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {
							@Override
							public void onCompleted(MxSessionCoreImpl session) {
								timeoutHandler.removeCallbacks(timeoutChecker);
								session.setSessionValid(true);
								Log.i(TAG, "Join session as anonymous user successfully");
								if (null != joinCallback) {
									joinCallback.onCompleted(session);
									joinCallback = null;
								}
							}

							@Override
							public void onFailed(SessionError error) {
								Log.e(TAG, "Join session as anonymous user failed and error code is "
										+ error.getErrorCode()
										+ ", error message is "
										+ error.getErrorMessage());
								timeoutHandler.removeCallbacks(timeoutChecker);
								cleanup();
								if (null != joinCallback) {
									joinCallback.onFailed(error);
									joinCallback = null;
								}

							}

						});

					}

					// This branch repeats the success branch's join, so a failed logout only
					// changes the path taken, not the result.
					@Override
					public void onFailed(SessionError error) {
						// Continue joining even if the logout failed.

						final MxSessionProvider.SessionConfig config = new MxSessionProvider.SessionConfig();
						config.sessionId = sessionId;
						joinSession(config, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {
							@Override
							public void onCompleted(MxSessionCoreImpl session) {
								timeoutHandler.removeCallbacks(timeoutChecker);
								session.setSessionValid(true);
								Log.i(TAG, "Join session as anonymous user successfully");
								if (null != joinCallback) {
									joinCallback.onCompleted(session);
									joinCallback = null;
								}
							}

							@Override
							public void onFailed(SessionError error) {
								Log.e(TAG, "Join session as anonymous user failed and error code is "
										+ error.getErrorCode()
										+ ", error message is "
										+ error.getErrorMessage());
								timeoutHandler.removeCallbacks(timeoutChecker);
								cleanup();
								if (null != joinCallback) {
									joinCallback.onFailed(error);
									joinCallback = null;
								}

							}

						});

					}
				});

			}
		};
		// Starts the same 30000 ms limit, which covers the wait for CONNECTED, the logout and the
		// join.
		timeoutHandler.postDelayed(timeoutChecker, 30 * 1000L);
		binderSdk.addConnectionStateListener(new MxBinderSdk.OnConnectionStateListener() {
			@Override
			public void onConnectionStateChanged(MxBinderSdk.ConnectionState connectionState, MxBinderSdk.ConnectionErrorReason type, MxBinderSdk.ConnectionErrorType errorType) {
				Log.i(TAG, "connectionState is " + connectionState);
				if (connectionState == MxBinderSdk.ConnectionState.CONNECTED && pendingConnect != null) {
					pendingConnect.run();
					pendingConnect = null;
				}
			}
		});

	}

	/**
	 * Reflects only the last user state seen by the listener in joinSessionWithAccountForApp; it
	 * stays NONE on the other join paths.
	 */
	public boolean isOnline() {
		if (userState == MxBinderSdk.UserState.ONLINE) {
			return true;
		}
		return false;
	}

	/**
	 * Joins using an SDK the host app already owns and has signed in. There is no timeout, no
	 * joinCallback and no wait for CONNECTED: the call fails at once unless the user is already
	 * online.
	 */
	public void joinSessionWithAccountForApp(final Application context,
											 final String domainUrl,
											 final MxBinderSdk binderSdk,
											 final MxSessionProvider.MxSessionConfig config,
											 final MxSession.OnSessionEventListener eventListener,
											 final ApiCallback<MxSessionCoreImpl> callback) {
		Log.i(TAG, "joinSession config=" + config);

		if (null != sessionCore) {
			callback.onFailed(SessionErrorImp.getError(258));
			return;
		}

		this.domainUrl = domainUrl;
		this.binderSdk = binderSdk;
		appContext = context;
		// Each call adds another pair of state listeners to the supplied SDK; they keep
		// connectionState and userState up to date for this and later calls.
		this.binderSdk.addConnectionStateListener(new MxBinderSdk.OnConnectionStateListener() {

			@Override
			public void onConnectionStateChanged(MxBinderSdk.ConnectionState state, MxBinderSdk.ConnectionErrorReason type, MxBinderSdk.ConnectionErrorType errorType) {

				connectionState = state;
				Log.w(TAG, "onConnectionStateChanged state=" + state);
			}

		});

		this.binderSdk.addUserStateListener(new MxBinderSdk.OnUserStateListener() {

			@Override
			public void onUserStateChanged(MxBinderSdk.UserState state, int code) {
				Log.w(TAG, "onUserStateChanged state=" + state);
				// A null state is ignored, so userState keeps its last non-null value.
				if (null != state)
					userState = state;
			}
		});
		// Checked right after the listeners are added, so it uses the state recorded from earlier
		// callbacks. Error 272 means not connected, and 273 means connected but not online.
		if (!isOnline()) {
			if (connectionState != MxBinderSdk.ConnectionState.CONNECTED) {
				callback.onFailed(SessionErrorImp.getError(272, "Client doesn't connect to Server!"));
			} else {
				callback.onFailed(SessionErrorImp.getError(273, "Client doesn't login to Server"));
			}
			return;
		}
		this.eventListener = eventListener;
		joinSessionForApp(config, this, new ApiCallback<MxSessionCoreImpl>() {

			@Override
			public void onCompleted(MxSessionCoreImpl session) {
				session.setSessionValid(true);
				if (null != callback) {
					callback.onCompleted(session);
				}
			}

			@Override
			public void onFailed(SessionError error) {
				// Failure uses cleanupForApp, which leaves the host's SDK in place instead of
				// tearing it down.
				cleanupForApp();
				if (null != callback) {
					callback.onFailed(error);
				}
			}

		});
	}

	/**
	 * Creates the session core on the current binderSdk and domainUrl and stores it in sessionCore
	 * before joining, so the duplicate-session check sees it at once. Lifecycle events release it
	 * through cleanupForApp.
	 */
	private void joinSessionForApp(final MxSessionProvider.MxSessionConfig config, final MxSession.OnSessionEventListener eventsListener,
			final ApiCallback<MxSessionCoreImpl> callback) {
		Log.i(TAG, "joinSessionForApp config=" + config);

		sessionCore = new MxSessionCoreImpl(appContext, binderSdk, domainUrl);
		sessionCore.setOnLifeCycleEventListener(new MxSessionProvider.OnLifeCycleEventListener() {

			@Override
			public void onSessionEnded() {
				// Clean up once the session has ended
				Log.w(TAG, "joinSession OnLifeCycleListener.onSessionEnded");
				cleanupForApp();
			}

			@Override
			public void onSessionEndFailed(MxSession.GhostSession session, int code, String message) {
				Log.e(TAG, "onSessionEndFailed: code={}, message={}", code, message);
				if (!ghostSessions.contains(session)) {
					Log.i(TAG, "onSessionEndFailed: ghost session found, session={}", session);
					ghostSessions.offer(session);
				}

				cleanupForApp();
			}
		});

		// Reports the sessionCore field rather than the join result string, so the caller gets the
		// session object itself.
		sessionCore.joinSession(config, new ApiCallback<String>() {

			@Override
			public void onCompleted(String result) {
				callback.onCompleted(sessionCore);
			}

			@Override
			public void onFailed(SessionError error) {
				Log.e(TAG, "joinSession onFailed error=" + error.toString());
				callback.onFailed(error);
			}
		}, eventsListener);

	}

	/**
	 * App-hosted anonymous join: it uses the supplied SDK, skips login and logout, and waits for
	 * the first CONNECTED event before joining. It is bounded by the 30 second timeout.
	 */
	public void joinSessionAsAnonymousForApp(final Application context,
											 final String domainUrl,
											 final MxBinderSdk binderSdk,
											 final MxSessionProvider.MxSessionConfig config,
											 final MxSession.OnSessionEventListener eventListener,
											 final ApiCallback<MxSession> callback) {
		Log.i(TAG, "joinSession config=" + config);

		if (null != sessionCore) {
			callback.onFailed(SessionErrorImp.getError(258));
			return;
		}

		if (null != joinCallback) {
			callback.onFailed(SessionErrorImp.getError(258));
			return;
		}

		this.domainUrl = domainUrl;
		this.binderSdk = binderSdk;
		appContext = context;
		this.eventListener = eventListener;
		joinCallback = callback;
		// On timeout this path uses cleanupForApp, so the host's SDK is kept while the session,
		// listener and pending work are dropped.
		final Runnable timeoutChecker = new Runnable() {

			@Override
			public void run() {
				if (null != joinCallback) {
					cleanupForApp();
					joinCallback.onFailed(SessionErrorImp.getError(4));
					joinCallback = null;
				}
			}

		};
		pendingConnect = new PendingAction() {
			@Override
			public void run() {

				joinSessionForApp(config, MxSessionManager.this, new ApiCallback<MxSessionCoreImpl>() {

					@Override
					public void onCompleted(MxSessionCoreImpl session) {
						timeoutHandler.removeCallbacks(timeoutChecker);
						session.setSessionValid(true);
						Log.i(TAG, "Join session as anonymous user successfully");
						if (null != joinCallback) {
							joinCallback.onCompleted(session);
							joinCallback = null;
						}
					}

					@Override
					public void onFailed(SessionError error) {
						Log.e(TAG, "Join session as anonymous user failed and error code is "
								+ error.getErrorCode()
								+ ", error message is "
								+ error.getErrorMessage());
						timeoutHandler.removeCallbacks(timeoutChecker);
						cleanupForApp();
						if (null != joinCallback) {
							joinCallback.onFailed(error);
							joinCallback = null;
						}

					}

				});
			}
		};
		timeoutHandler.postDelayed(timeoutChecker, 30 * 1000L);
		// If the supplied SDK is already connected and never reports CONNECTED again, the pending
		// join never runs and the timeout fails the call after 30000 ms.
		this.binderSdk.addConnectionStateListener(new MxBinderSdk.OnConnectionStateListener() {
			@Override
			public void onConnectionStateChanged(MxBinderSdk.ConnectionState connectionState, MxBinderSdk.ConnectionErrorReason type, MxBinderSdk.ConnectionErrorType errorType) {
				Log.i(TAG, "connectionState is " + connectionState);
				if (connectionState == MxBinderSdk.ConnectionState.CONNECTED && pendingConnect != null) {
					pendingConnect.run();
					pendingConnect = null;
				}
			}
		});
	}

	/**
	 * Counterpart of joinSessionForApp for SDKs this class created. Lifecycle end events run the
	 * full cleanup, which also disconnects and releases the login module and the SDK.
	 */
	private void joinSession(final MxSessionProvider.SessionConfig config, final MxSession.OnSessionEventListener eventsListener,
			final ApiCallback<MxSessionCoreImpl> callback) {
		Log.i(TAG, "joinSession config=" + config);

		sessionCore = new MxSessionCoreImpl(appContext, binderSdk, domainUrl);
		sessionCore.setOnLifeCycleEventListener(new MxSessionProvider.OnLifeCycleEventListener() {

			@Override
			public void onSessionEnded() {
				// Clean up once the session has ended
				Log.w(TAG, "joinSession OnLifeCycleListener.onSessionEnded");
				cleanup();
			}

			@Override
			public void onSessionEndFailed(MxSession.GhostSession session, int code, String message) {
				// A ghost session is queued at most once, then everything is torn down as on a
				// normal end.
				Log.e(TAG, "onSessionEndFailed: code={}, message={}", code, message);
				if (!ghostSessions.contains(session)) {
					Log.i(TAG, "onSessionEndFailed: ghost session found, session={}", session);
					ghostSessions.offer(session);
				}

				cleanup();
			}
		});

		sessionCore.joinSession(config, new ApiCallback<String>() {

			@Override
			public void onCompleted(String result) {
				callback.onCompleted(sessionCore);
			}

			@Override
			public void onFailed(SessionError error) {
				Log.e(TAG, "joinSession onFailed error=" + error.toString());
				callback.onFailed(error);
			}
		}, eventsListener);

	}

	/**
	 * Reuses an existing module and creates one only after cleanup has cleared the field, so it
	 * must be called after initBinderSdk.
	 */
	private void initLoginModule() {
		Log.i(TAG, "initLoginModule mLoginModule=" + loginModule);
		if (loginModule == null) {
			loginModule = new MxLoginImpl(binderSdk);
		}
	}

	private void initBinderSdk(String domainUrl) {
		BinderSdkConfig sdkConfig = new BinderSdkConfig();
		sdkConfig.appName = appContext.getApplicationInfo().processName;
		sdkConfig.domainUrl = "https://" + domainUrl;
		sdkConfig.domainWss = "wss://" + domainUrl;
		sdkConfig.cachePath = getCachePath();
		sdkConfig.nativeLibraryDir = appContext.getApplicationInfo().nativeLibraryDir;
		binderSdk = SdkFactory.createBinderSdk();
		binderSdk.init(appContext, sdkConfig);
		Log.i(TAG, "initBinderSDK mBinderSdk=" + binderSdk);
	}

	/**
	 * Prefers the external app files directory and falls back to internal storage when it is null,
	 * as it is when external storage is unavailable. The binder.data folder is created if missing,
	 * and a mkdirs failure is not checked.
	 */
	private String getCachePath() {
		File root;
		if (appContext.getExternalFilesDir(null) == null) {
			root = new File(appContext.getFilesDir(), "binder.data");
		} else {
			root = new File(appContext.getExternalFilesDir(null), "binder.data");
		}

		if (!root.exists()) {
			root.mkdirs();
		}
		return root.getAbsolutePath();
	}

	/**
	 * Full teardown for SDKs created by this class. It releases the session, asynchronously
	 * disconnects and cleans up the login module and SDK, and clears shared state so a new join
	 * can start.
	 */
	private void cleanup() {
		Log.w(TAG, "cleanup start");
		if (sessionCore != null) {
			sessionCore.cleanup();
			sessionCore = null;
		}

		// The instances are copied to locals because the fields are nulled below before disconnect
		// completes; the callback still needs the old objects to clean them up.
		final MxLoginImpl loginModule = this.loginModule;
		final MxBinderSdk binderSDK = binderSdk;
		if (loginModule != null) {
			// Both outcomes clean up the module and SDK, so a failed disconnect still releases
			// them.
			loginModule.disconnect(new ApiCallback<Boolean>() {
				@Override
				public void onCompleted(Boolean success) {

					if (null != loginModule) {
						loginModule.cleanup();
					}
					if (binderSDK != null) {
						binderSDK.cleanup();
					}
				}

				@Override
				public void onFailed(SessionError error) {
					if (null != loginModule) {
						loginModule.cleanup();
					}
					if (binderSDK != null) {
						binderSDK.cleanup();
					}
				}

			});
		}
		// Nulling these at once lets a new join start without waiting for the disconnect, and
		// dropping pendingConnect stops a late CONNECTED event from running the old join.
		this.loginModule = null;
		binderSdk = null;
		eventListener = null;
		pendingConnect = null;
		Log.i(TAG, "cleanup end");
	}

	/**
	 * Lighter teardown for host-owned SDKs: it releases only the session, the listener and the
	 * pending work, and leaves binderSdk and the login module untouched.
	 */
	private void cleanupForApp() {
		Log.w(TAG, "cleanupForApp start");

		if (sessionCore != null) {
			sessionCore.cleanup();
			sessionCore = null;
		}
		eventListener = null;
		pendingConnect = null;
		Log.i(TAG, "cleanupForApp end");
	}

	/**
	 * Each event below goes to the app listener only while one is set; after either cleanup clears
	 * it, events are dropped.
	 */
	@Override
	public void onSessionStartReconnecting(MxSession provider) {
		Log.w(TAG, "onSessionStartReconnecting");
		if (null != eventListener) {
			eventListener.onSessionStartReconnecting(provider);
		}
	}

	@Override
	public void onSessionReconnected(MxSession provider) {
		Log.w(TAG, "onSessionReconnected");
		if (null != eventListener) {
			eventListener.onSessionReconnected(provider);
		}

	}

	@Override
	public void onSessionReconnectTimeout(MxSession provider) {
		Log.w(TAG, "onSessionReconnectTimeout");
		if (null != eventListener) {
			eventListener.onSessionReconnectTimeout(provider);
		}

	}

	@Override
	public void onRecordingStatusChanged(MxSession session, MxSession.RecordingStatus status) {
		Log.w(TAG, "onRecordingStatusChanged");
		if (null != eventListener) {
			eventListener.onRecordingStatusChanged(session, status);
		}
	}

	@Override
	public void onComponentStarted(MxSession provider, MxSession.ComponentType type) {
		Log.w(TAG, "onComponentStarted type=" + type);
		if (null != eventListener) {
			eventListener.onComponentStarted(provider, type);
		}
	}

	@Override
	public void onComponentStopped(MxSession provider, MxSession.ComponentType type) {
		Log.w(TAG, "onComponentStopped type=" + type);
		if (null != eventListener) {
			eventListener.onComponentStopped(provider, type);
		}
	}

	@Override
	public void onParticipantJoined(MxSession session, Participant participant) {
		Log.w(TAG, "onRosterEnter participant=" + participant);
		if (null != eventListener) {
			eventListener.onParticipantJoined(session, participant);
		}
	}

	@Override
	public void onParticipantUpdated(MxSession session, Participant participant) {
		Log.w(TAG, "onRosterUpdate participant=" + participant);
		if (null != eventListener) {
			eventListener.onParticipantUpdated(session, participant);
		}
	}

	@Override
	public void onParticipantLeft(MxSession session, Participant participant) {
		Log.w(TAG, "onRosterLeft participant=" + participant);
		if (null != eventListener) {
			eventListener.onParticipantLeft(session, participant);
		}
	}

	/**
	 * Clearing joinCallback here stops a still-running timeout from reporting a failure for a
	 * session that has already ended.
	 */
	@Override
	public void onSessionEnded(MxSession provider) {
		Log.w(TAG, "onSessionEnded ");
		joinCallback = null;
		if (null != eventListener) {
			eventListener.onSessionEnded(provider);
		}
	}

	@Override
	public void onSessionLockStateChange(boolean locked) {
		if (eventListener != null) {
			eventListener.onSessionLockStateChange(locked);
		}
	}

	/**
	 * Drops every queued ghost session without contacting the server.
	 */
	public void clearGhostMeets() {
		ghostSessions.clear();
	}

	/**
	 * Handles at most one ghost per call, and only while the SDK is connected. An empty queue
	 * yields null, which leaveGhostSession ignores, and results are only logged.
	 */
	public void checkGhostMeets() {
		Log.i(TAG, "checkGhostMeets");
		if (binderSdk != null
			&& binderSdk.getConnectionState() == MxBinderSdk.ConnectionState.CONNECTED) {
			MxSession.GhostSession session = ghostSessions.poll();
			final Interactor.Callback<Void> callback = new Interactor.Callback<Void>() {
				@Override
				public void onCompleted(Void response) {
					Log.i(TAG, "leaveOrEndGhostSession: completed");
				}

				@Override
				public void onError(int errorCode, String message) {
					Log.e(TAG, "leaveOrEndGhostSession: errorCode={}, message={}", errorCode, message);
				}
			};
			leaveGhostSession(session, callback);
		}
	}

	/**
	 * Looks up the meeting's binder first and sends a request only when one is returned and its
	 * call flag is set. Otherwise, and on a lookup error, nothing happens and the callback is
	 * never called.
	 */
	private void leaveGhostSession(final MxSession.GhostSession session, final Interactor.Callback<Void> callback) {
		if (session == null) {
			return;
		}

		Log.i(TAG, "leaveGhostSession: session={}", session);
		if (!StringUtils.isEmpty(session.mSessionId)) {
			// leave or end the meets
			retrieveMeetBinder(session.mSessionId, new Interactor.Callback<UserBinder>() {

				@Override
				public void onCompleted(UserBinder response) {
					if (response != null && response.hasCallFlag()) {
						// A host ends the meeting for everyone, while a non-host only leaves. The
						// request carries the session id as meet_key and a random request id.
						JsonRequest request = new JsonRequest(session.mIsHost ? "END_MEET" : "LEAVE_MEET");
						request.setRequestId(UUID.randomUUID().toString());
						request.addDataItem("meet_key", session.mSessionId);

						binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

							@Override
							public void onResponse(JsonResponse response, String requestId) {
								// A pending response counts as completion as well as a success,
								// since the server has accepted the request.
								if (response.isRequestSuccess() || response.isRequestPending()) {
									callback.onCompleted(null);
								} else {
									callback.onError(response.getErrorCode(), response.getErrorDescription());
								}
							}

						});
					}
				}

				@Override
				public void onError(int errorCode, String message) {
				}
			});
		}
	}

	/**
	 * Queries the signed-in user's board for a meeting key. On success it returns a UserBinder
	 * holding the response's id, or null when the response has no data. Nothing is sent, and the
	 * callback is never called, when the key is empty or binderSdk is null.
	 */
	private void retrieveMeetBinder(final String sessionKey, final Interactor.Callback<UserBinder> callback) {
		if (StringUtils.isEmpty(sessionKey)) {
			Log.w(TAG, "retrieveMeetBinder(), <sessionKey> cannot be empty!");
			return;
		}

		if (binderSdk != null) {
			JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
			req.setRequestId(UUID.randomUUID().toString());
			// The query is addressed to the current user's id, and the same id is set as the
			// result's object id below.
			req.setObjectId(binderSdk.getUserId());
			req.addDataItem("meet_key", sessionKey);
			Log.i(TAG, "retrieveMeetBinder(), req={}", req);

			binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

				@Override
				public void onResponse(JsonResponse response, String requestId) {

						if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
							UserBinder meet = null;
							JsonResponseData data = response.getDatas();
							if (data != null) {
								meet = new UserBinder();
								meet.setId(data.stringValueWithKey("id"));
								meet.setObjectId(binderSdk.getUserId());
							}
							if (callback != null) {
								callback.onCompleted(meet);
							}
						} else {
							if (callback != null) {
								callback.onError(response.getErrorCode(), response.getErrorDescription());
							}
						}

				}
			});
		}
	}
}
