/*
 * Connects the app-facing co-browse interface to a shared co-browse engine obtained once in the
 * constructor, together with a private listener that receives the engine's events. Starting or
 * joining first initialises the engine with the caller's name and brand colour, then sends a
 * conference config built from binder properties and a copy of the current network proxy. Each
 * asynchronous engine result is passed on to the optional ApiCallback, with engine error codes
 * converted through SessionErrorImp. A single connected flag is set by start or join success and
 * cleared by quit, failures and engine notifications. That flag is what isComponentValid reports
 * and what cleanup uses to decide whether to quit before releasing the engine instance.
 */
package com.belrazo.meetsdk.cobrowse;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CoBrowseProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.mxcb.CBProvider;
import com.belrazo.mxcb.CBTabObject;
import com.belrazo.mxcb.MXCBConfConfig;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * As an MxComponent, its validity is exactly the connected flag. The three reconnect hooks leave
 * the co-browse state untouched.
 */
public class CoBrowseProviderImpl implements CoBrowseProvider, MxComponent {

    private static final String LOG_TAG = "CoBrowseProviderImpl";

    private final @NonNull MxBinderSdk binderSdk;
    private final @NonNull LiveSessionInteractor liveSessionInteractor;
    private final @NonNull CBProvider cbProvider;

    /**
     * Set true only by a successful start or join. Cleared by quit before its stop request, by
     * start or join failure, by any engine error notification, and by a None status while
     * connected.
     */
    private boolean connected = false;
    /**
     * Only ever set to true, so only the first controller notification over this instance's
     * lifetime is held back from the event listener.
     */
    private boolean controllerPrimed = false;
    /**
     * Read when each callback runs, not captured when the request is made, so replacing or
     * clearing it affects results that are still pending.
     */
    private @Nullable OnConnectionListener connectionListener;
    private @Nullable OnEventListener eventListener;

    public CoBrowseProviderImpl(@NonNull Context context, @NonNull MxBinderSdk binderSdk,
                                @NonNull LiveSessionInteractor liveSessionInteractor) throws Exception {

        // cbEventListener is a field initializer, so it already holds its listener when this
        // constructor body runs and is not null here. The engine exception surfaces as this
        // constructor's checked Exception.
        this.cbProvider = CBProvider.getInstance(new MutableContextWrapper(context), cbEventListener);
        this.binderSdk = binderSdk;
        this.liveSessionInteractor = liveSessionInteractor;
    }

    /**
     * Rebuilt on every start or join from the properties of the current binder id, so each
     * conference picks up the latest address, id, token and port.
     */
    private MXCBConfConfig buildConfConfig() {

        String binderId = liveSessionInteractor.getBinderId();
        String serverAddr = binderSdk.getPropertyStringValue(binderId, "", "desktop_share_conf_address");
        String serverUrl = binderSdk.getPropertyStringValue(binderId, "", "desktop_share_conf_url");
        // The long property is narrowed with a plain cast, so a value outside int range wraps
        // instead of failing.
        int serverPort = (int)binderSdk.getPropertyLongValue(binderId, "", "desktop_share_conf_port");

        MXCBConfConfig confConfig = new MXCBConfConfig();
        confConfig.tpConfig.meetId = binderSdk.getPropertyStringValue(binderId, "", "desktop_share_conf_id");
        confConfig.tpConfig.rosterId = liveSessionInteractor.getMyRoster().getParticipantId();
        confConfig.tpConfig.serverAddr = String.format("wss://%s/ds", serverAddr);
        confConfig.tpConfig.serverUrl = serverUrl;
        confConfig.tpConfig.token = binderSdk.getPropertyStringValue(binderId, "", "desktop_share_conf_token");
        confConfig.tpConfig.tcpPort = serverPort;
        // The host comes from the URL property, not from the address property. Android's
        // Uri.getHost yields null when that URL has no host part.
        confConfig.serverHost = Uri.parse(serverUrl).getHost();

        return confConfig;
    }

    /**
     * Returns null when no proxy is set or its host is empty, so the engine connects directly.
     * Otherwise it returns a new NetworkProxy filled field by field, so the engine never holds the
     * instance owned by MXProxyInfoUtil.
     */
    private static NetworkProxy copyProxy() {

        NetworkProxy src = MXProxyInfoUtil.getInstance().getProxy();
        NetworkProxy dst = null;
        if (src == null || TextUtils.isEmpty(src.proxy)) {
            return dst;
        }

        dst = new NetworkProxy();
        dst.proxy = src.proxy;
        dst.port = src.port;
        dst.authorization = src.authorization;
        dst.name = src.name;
        dst.pass = src.pass;
        dst.httpEnabled = src.httpEnabled;
        dst.httpsEnabled = src.httpsEnabled;
        dst.socket5Enabled = src.socket5Enabled;
        return dst;
    }

    @Override
    public void assignControl(
            @NonNull String controller, @Nullable final ApiCallback<Void> apiCallback) {
        Log.d(LOG_TAG, "assignControl: {}...", controller);

        // The controller string goes to the engine unchanged. The result reaches the caller only
        // through the callback, and a null callback still lets the request proceed.
        cbProvider.assignControl(controller, new CBProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "assignControl successfully!");
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(CBProvider.CBErrorCode error) {
                Log.d(LOG_TAG, "assignControl failed: code={}", error);
                if (apiCallback != null) {
                    apiCallback.onFailed(SessionErrorImp.fromCBErrorCode(error));
                }
            }
        });
    }

    @Override
    public void closeTab(@NonNull CBTabObject tab) {

        Log.d(LOG_TAG, "closeTab: {}", tab.getIndex());
        // Only the tab's index crosses to the engine, so the index must still match the engine's
        // current tab list.
        cbProvider.closeTab(tab.getIndex());
    }

    @Override
    public void cleanup() {

        // Listeners are cleared before quitting, so the onDisconnected that quit's callback would
        // raise finds no listener and is not delivered during cleanup.
        eventListener = null;
        connectionListener = null;

        // Quit is sent only for a live session. Otherwise the engine is released without a stop
        // request.
        if (connected) {
            quitCoBrowse(null);
        }

        Log.d(LOG_TAG, "releaseInstance...");
        // Releases the engine instance this object obtained. cbProvider still refers to it
        // afterwards, so this object should not be used after cleanup.
        CBProvider.releaseInstance();
    }

    @Override
    public @NonNull View getContentView() {

        WebView view = cbProvider.getWebView();
        Log.d(LOG_TAG, "getContentView: {}", view);
        return view;
    }

    @Override
    public @NonNull String getController() {

        String controller = cbProvider.getCBController();
        Log.d(LOG_TAG, "getController: {}", controller);
        return controller;
    }

    @Override
    public @NonNull Collection<CBTabObject> getTabs() {

        // Arrays.asList returns a fixed-size list backed by the engine's array. Callers cannot add
        // or remove tabs through it.
        List<CBTabObject> tabs = Arrays.asList(cbProvider.getTabs());
        Log.d(LOG_TAG, "getTabs: {}", CollectionUtil.toString(tabs));
        return tabs;
    }

    @Override
    public void getTool(@Nullable final ApiCallback<Integer> apiCallback) {

        // With no callback there is nowhere to deliver the tool, so the engine is not queried at
        // all.
        if (apiCallback == null) {
            Log.d(LOG_TAG, "getTool aborted: no callback");
            return;
        }

        cbProvider.getTool(new CBProvider.GetToolCallback() {
            @Override
            public void onSuccess(CBProvider.CBToolType tool) {
                Log.d(LOG_TAG, "getTool: {}", tool);
                // The enum is reduced to its int value, the same form selectTool turns back into
                // an enum with CBToolType.valueOf.
                apiCallback.onCompleted(tool.getValue());
            }

            @Override
            public void onFailed(CBProvider.CBErrorCode error) {
                Log.d(LOG_TAG, "getTool failed: error={}", error);
                apiCallback.onFailed(SessionErrorImp.fromCBErrorCode(error));
            }
        });
    }

    @Override
    public void joinCoBrowse(
            @NonNull final Config config, @Nullable OnConnectionListener listener,
            @Nullable final ApiCallback<Void> apiCallback) {

        Log.d(LOG_TAG, "joinCoBrowse...");
        // Stored before the request is sent, so failures and disconnects raised while joining
        // reach this listener.
        connectionListener = listener;

        // The engine is initialised with display name and brand colour before each conference
        // call, in both join and start.
        cbProvider.init(config.name, config.brandColor);
        // Unlike start, join passes no URL, since the joiner does not pick the page.
        cbProvider.joinCBConference(buildConfConfig(), copyProxy(), new CBProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "joinCoBrowse successfully!");
                connected = true;
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(CBProvider.CBErrorCode error) {
                Log.d(LOG_TAG, "joinCoBrowse failed, error={}", error);
                connected = false;
                if (apiCallback != null) {
                    apiCallback.onFailed(SessionErrorImp.fromCBErrorCode(error));
                }
            }
        });
    }

    @Override
    public boolean isComponentValid() {

        // Reports only the last known connection state. It does not reflect a start or join that
        // is still pending.
        return connected;
    }

    @Override
    public void onSessionReconnecting() {

    }

    @Override
    public void onSessionReconnected() {

    }

    @Override
    public void onSessionReconnectingTimeout() {

    }

    @Override
    public void openUrl(@NonNull String url, @Nullable final ApiCallback<Void> apiCallback) {

        Log.d(LOG_TAG, "openUrl: {}...", url);
        cbProvider.openCBUrl(url, new CBProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "openUrl successfully!");
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(CBProvider.CBErrorCode error) {
                Log.d(LOG_TAG, "openUrl failed: code={}", error);
                if (apiCallback != null) {
                    apiCallback.onFailed(SessionErrorImp.fromCBErrorCode(error));
                }
            }
        });
    }

    @Override
    public void postLogToServer(String log) {

    }

    @Override
    public void quitCoBrowse(@Nullable final ApiCallback<Void> apiCallback) {

        Log.d(LOG_TAG, "quitCoBrowse...");
        // Cleared before the stop request, so a None status arriving during shutdown does not
        // raise a second disconnect, and cleanup will not quit twice.
        connected = false;

        cbProvider.stopCBConference(new CBProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "quitCoBrowse successfully!");
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }

                // The connection listener hears onDisconnected with no error whether stopping
                // succeeded or failed. Locally the session counts as ended in both cases.
                if (connectionListener != null) {
                    connectionListener.onDisconnected(null);
                }
            }

            @Override
            public void onFailed(CBProvider.CBErrorCode error) {
                Log.d(LOG_TAG, "quitCoBrowse failed: error={}", error);
                if (apiCallback != null) {
                    apiCallback.onFailed(SessionErrorImp.fromCBErrorCode(error));
                }

                if (connectionListener != null) {
                    connectionListener.onDisconnected(null);
                }
            }
        });
    }

    @Override
    public void selectTab(@NonNull CBTabObject tab) {

        Log.d(LOG_TAG, "selectTab: {}", tab.getIndex());
        // Selecting a tab only activates it by index on the engine, and no result is reported
        // back.
        cbProvider.activeTab(tab.getIndex());
    }

    @Override
    public void selectTool(int tool, @Nullable final ApiCallback<Void> apiCallback) {

        Log.d(LOG_TAG, "selectTool: {}...", tool);
        // The int comes from the same numbering that getTool and onToolSwitched produce.
        cbProvider.selectTool(CBProvider.CBToolType.valueOf(tool), new CBProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "selectTool successfully!");
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(CBProvider.CBErrorCode error) {
                Log.d(LOG_TAG, "selectTool failed: code={}", error);
                if (apiCallback != null) {
                    apiCallback.onFailed(SessionErrorImp.fromCBErrorCode(error));
                }
            }
        });
    }

    @Override
    public void setOnEventListener(@Nullable OnEventListener listener) {

        this.eventListener = listener;
    }

    @Override
    public void startCoBrowse(
            @NonNull final Config config, @Nullable OnConnectionListener listener,
            @Nullable final ApiCallback<Void> apiCallback) {

        Log.d(LOG_TAG, "startCoBrowse: {}...", config);
        connectionListener = listener;

        cbProvider.init(config.name, config.brandColor);
        // Start differs from join by also sending config.url as the page the conference opens
        // with.
        cbProvider.startCBConference(
                buildConfConfig(), copyProxy(), config.url, new CBProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "startCoBrowse successfully!");
                connected = true;
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(CBProvider.CBErrorCode error) {
                Log.d(LOG_TAG, "startCoBrowse failed, error={}", error);
                connected = false;
                if (apiCallback != null) {
                    apiCallback.onFailed(SessionErrorImp.fromCBErrorCode(error));
                }
            }
        });
    }

    @Override
    public void startRecording(@Nullable final ApiCallback<Void> apiCallback) {

        Log.d(LOG_TAG, "startRecording...");
        // The recording start result is only passed through. No local state records whether
        // recording is running.
        cbProvider.startRecording(new CBProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "startRecording successfully!");
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(CBProvider.CBErrorCode error) {
                Log.d(LOG_TAG, "startRecording failed, error={}", error);
                if (apiCallback != null) {
                    apiCallback.onFailed(SessionErrorImp.fromCBErrorCode(error));
                }
            }
        });
    }

    @Override
    public void stopRecording(@Nullable final ApiCallback<Void> apiCallback) {

        Log.d(LOG_TAG, "stopRecording...");
        // Mirrors startRecording: the stop result is forwarded to the caller, and nothing here
        // tracks recording state.
        cbProvider.stopRecording(new CBProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "stopRecording successfully!");
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(CBProvider.CBErrorCode error) {
                Log.d(LOG_TAG, "stopRecording failed, error={}", error);
                if (apiCallback != null) {
                    apiCallback.onFailed(SessionErrorImp.fromCBErrorCode(error));
                }
            }
        });
    }

    /**
     * Receives every engine event. Connection-related events update the connected flag and reach
     * connectionListener, while content events reach eventListener only if one is set.
     */
    private final CBProvider.OnCBEventListener cbEventListener = new CBProvider.OnCBEventListener() {

        @Override
        public void onCBStatusNotification(CBProvider provider, CBProvider.CBStatus status) {

            // Status dropped to None while connected: treat as disconnected
            if (connected && status == CBProvider.CBStatus.None) {
                // Checked together with connected, so a None after quit or before any successful
                // join produces no disconnect callback.
                connected = false;
                if (connectionListener != null) {
                    connectionListener.onDisconnected(null);
                }
            }

            Log.d(LOG_TAG, "onCBStatusNotification: {}", status);
        }

        @Override
        public void onCBConnectionNotification(CBProvider provider, boolean reconnecting) {

            Log.d(LOG_TAG, "onCBConnectionNotification: {}", reconnecting);
        }

        @Override
        public void onCBErrorNotification(CBProvider provider, CBProvider.CBErrorCode error) {
            Log.d(LOG_TAG, "onCBErrorNotification: {}", error);
            // Unlike the status path, this clears the flag and notifies the listener even when not
            // connected, passing the converted error rather than null.
            connected = false;
            if (connectionListener != null) {
                connectionListener.onDisconnected(SessionErrorImp.fromCBErrorCode(error));
            }
        }

        @Override
        public void onCBControllerNotification(CBProvider provider, String controller) {
            Log.d(LOG_TAG, "onCBControllerNotification: {}", controller);
            // The first controller report after construction only sets the flag. Later reports go
            // to the event listener as controller changes.
            if (!controllerPrimed) {
                controllerPrimed = true;
                return;
            }

            if (eventListener != null) {
                eventListener.onControllerUpdated(controller);
            }
        }

        @Override
        public void onCBOpenUrl(CBProvider provider) {
            Log.d(LOG_TAG, "onCBOpenUrl");
            if (eventListener != null) {
                eventListener.onOpenUrl();
            }
        }

        @Override
        public void onCBSwitchTool(CBProvider provider, CBProvider.CBToolType toolType) {
            Log.d(LOG_TAG, "onCBSwitchTool: {}", toolType);
            if (eventListener != null) {
                // Forwarded as the enum's int value, matching what getTool delivers.
                eventListener.onToolSwitched(toolType.getValue());
            }
        }

        @Override
        public void onCBTabUpdate(CBProvider provider) {
            Log.d(LOG_TAG, "onCBTabUpdate");
            if (eventListener != null) {
                // Signals only that the tabs changed. Listeners read the new list through getTabs.
                eventListener.onTabsUpdated();
            }
        }
    };
}
