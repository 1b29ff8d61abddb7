// Stand-in for the native co-browse engine (the mxcb library), which no registry serves. It keeps
// one co-browse conference on this machine: a WebView whose tabs are the pages opened in it, the
// member in control, the selected tool and the recording state, and reports each change to its
// listener at once.
package com.belrazo.mxcb;

import android.content.Context;
import android.webkit.WebView;

import com.belrazo.mxtp.NetworkProxy;

import java.util.ArrayList;
import java.util.List;

public class CBProvider {

    public enum CBStatus {
        None, Connecting, Connected
    }

    public enum CBErrorCode {
        INVALID_STATE, INVALID_PARAM, START_CB_DENIED
    }

    public enum CBToolType {
        None(0), Pointer(1), Pen(2), Highlighter(3);

        private final int value;

        CBToolType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CBToolType valueOf(int value) {
            for (CBToolType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return None;
        }
    }

    public interface ApiCallback {
        void onSuccess();

        void onFailed(CBErrorCode error);
    }

    public interface GetToolCallback {
        void onSuccess(CBToolType tool);

        void onFailed(CBErrorCode error);
    }

    public interface OnCBEventListener {
        void onCBStatusNotification(CBProvider provider, CBStatus status);

        void onCBConnectionNotification(CBProvider provider, boolean reconnecting);

        void onCBErrorNotification(CBProvider provider, CBErrorCode error);

        void onCBControllerNotification(CBProvider provider, String controller);

        void onCBOpenUrl(CBProvider provider);

        void onCBSwitchTool(CBProvider provider, CBToolType toolType);

        void onCBTabUpdate(CBProvider provider);
    }

    private static CBProvider sInstance;

    private final Context context;
    private final OnCBEventListener listener;
    private WebView webView;
    private CBStatus status = CBStatus.None;
    private String name;
    private int brandColor;
    private String controller;
    private CBToolType tool = CBToolType.None;
    private boolean recording;
    private final List<CBTabObject> tabs = new ArrayList<>();
    private int activeTab = -1;

    private CBProvider(Context context, OnCBEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static synchronized CBProvider getInstance(Context context, OnCBEventListener listener) {
        if (sInstance == null) {
            sInstance = new CBProvider(context, listener);
        }
        return sInstance;
    }

    public static synchronized void releaseInstance() {
        if (sInstance != null && sInstance.webView != null) {
            sInstance.webView.destroy();
        }
        sInstance = null;
    }

    public void init(String name, int brandColor) {
        this.name = name;
        this.brandColor = brandColor;
    }

    public void startCBConference(MXCBConfConfig config, NetworkProxy proxy, String url, ApiCallback callback) {
        if (status != CBStatus.None) {
            failed(callback, CBErrorCode.INVALID_STATE);
            return;
        }
        connect();
        controller = config != null && config.tpConfig != null ? config.tpConfig.rosterId : null;
        if (listener != null) {
            listener.onCBControllerNotification(this, controller);
        }
        if (url != null) {
            openTab(url);
        }
        succeeded(callback);
    }

    public void joinCBConference(MXCBConfConfig config, NetworkProxy proxy, ApiCallback callback) {
        if (status != CBStatus.None) {
            failed(callback, CBErrorCode.INVALID_STATE);
            return;
        }
        connect();
        succeeded(callback);
    }

    public void stopCBConference(ApiCallback callback) {
        if (status == CBStatus.None) {
            failed(callback, CBErrorCode.INVALID_STATE);
            return;
        }
        tabs.clear();
        activeTab = -1;
        recording = false;
        status = CBStatus.None;
        if (listener != null) {
            listener.onCBStatusNotification(this, status);
        }
        succeeded(callback);
    }

    public void openCBUrl(String url, ApiCallback callback) {
        if (status != CBStatus.Connected || url == null) {
            failed(callback, url == null ? CBErrorCode.INVALID_PARAM : CBErrorCode.INVALID_STATE);
            return;
        }
        openTab(url);
        succeeded(callback);
    }

    public void assignControl(String controller, ApiCallback callback) {
        if (status != CBStatus.Connected) {
            failed(callback, CBErrorCode.INVALID_STATE);
            return;
        }
        this.controller = controller;
        if (listener != null) {
            listener.onCBControllerNotification(this, controller);
        }
        succeeded(callback);
    }

    public String getCBController() {
        return controller;
    }

    public WebView getWebView() {
        if (webView == null) {
            webView = new WebView(context);
        }
        return webView;
    }

    public CBTabObject[] getTabs() {
        return tabs.toArray(new CBTabObject[0]);
    }

    public void activeTab(int index) {
        for (CBTabObject tab : tabs) {
            if (tab.getIndex() == index) {
                activeTab = index;
                getWebView().loadUrl(tab.getUrl());
                if (listener != null) {
                    listener.onCBTabUpdate(this);
                }
                return;
            }
        }
    }

    public void closeTab(int index) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getIndex() == index) {
                tabs.remove(i);
                if (activeTab == index) {
                    activeTab = tabs.isEmpty() ? -1 : tabs.get(tabs.size() - 1).getIndex();
                    if (activeTab != -1) {
                        getWebView().loadUrl(tabs.get(tabs.size() - 1).getUrl());
                    }
                }
                if (listener != null) {
                    listener.onCBTabUpdate(this);
                }
                return;
            }
        }
    }

    public void getTool(GetToolCallback callback) {
        if (status != CBStatus.Connected) {
            callback.onFailed(CBErrorCode.INVALID_STATE);
            return;
        }
        callback.onSuccess(tool);
    }

    public void selectTool(CBToolType tool, ApiCallback callback) {
        if (status != CBStatus.Connected) {
            failed(callback, CBErrorCode.INVALID_STATE);
            return;
        }
        this.tool = tool;
        if (listener != null) {
            listener.onCBSwitchTool(this, tool);
        }
        succeeded(callback);
    }

    public void startRecording(ApiCallback callback) {
        if (status != CBStatus.Connected || recording) {
            failed(callback, CBErrorCode.INVALID_STATE);
            return;
        }
        recording = true;
        succeeded(callback);
    }

    public void stopRecording(ApiCallback callback) {
        if (!recording) {
            failed(callback, CBErrorCode.INVALID_STATE);
            return;
        }
        recording = false;
        succeeded(callback);
    }

    private void connect() {
        status = CBStatus.Connecting;
        if (listener != null) {
            listener.onCBStatusNotification(this, status);
        }
        status = CBStatus.Connected;
        if (listener != null) {
            listener.onCBStatusNotification(this, status);
        }
    }

    private void openTab(String url) {
        int index = tabs.isEmpty() ? 0 : tabs.get(tabs.size() - 1).getIndex() + 1;
        tabs.add(new CBTabObject(index, url));
        activeTab = index;
        getWebView().loadUrl(url);
        if (listener != null) {
            listener.onCBOpenUrl(this);
            listener.onCBTabUpdate(this);
        }
    }

    private static void succeeded(ApiCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private static void failed(ApiCallback callback, CBErrorCode error) {
        if (callback != null) {
            callback.onFailed(error);
        }
    }
}
