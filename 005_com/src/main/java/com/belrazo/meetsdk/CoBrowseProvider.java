package com.belrazo.meetsdk;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.belrazo.mxcb.CBTabObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;

public interface CoBrowseProvider {
    /**
     * Tool ids for selectTool, getTool and onToolSwitched. Parameters marked with ToolType are
     * meant to hold one of these four values.
     */
    int TOOL_TYPE_NONE = 0;
    int TOOL_TYPE_PEN = 1;
    int TOOL_TYPE_ARROW = 2;
    int TOOL_TYPE_ERASER = 3;

    void setOnEventListener(@Nullable CoBrowseProvider.OnEventListener listener);

    /**
     * @param config coBrowse config, see {@link Config#forStart(String, int, String)}
     * @param connListener CoBrowse disconnect event listener
     * @param callback startCoBrowse result
     */
    void startCoBrowse(
            @NonNull Config config
            , @Nullable OnConnectionListener connListener
            , @Nullable ApiCallback<Void> callback
    );
    /**
     * @param config coBrowse config, see {@link Config#forJoin(String, int)}
     * @param connListener CoBrowse disconnect event listener
     * @param callback joinCoBrowse result
     */
    void joinCoBrowse(
            @NonNull Config config
            , @Nullable OnConnectionListener connListener
            , @Nullable ApiCallback<Void> callback
    );
    /**
     * The userId must be non-null. The new controller is later reported through
     * onControllerUpdated and getController.
     */
    void assignControl(@NonNull String userId, @Nullable ApiCallback<Void> callback);

    /**
     * get current controller
     */
    @NonNull
    String getController();

    /**
     * Never null. An empty collection means no tabs are open.
     */
    @NonNull
    Collection<CBTabObject> getTabs();
    void openUrl(@NonNull String url, @Nullable ApiCallback<Void> callback);
    void closeTab(@NonNull CBTabObject tab);
    void quitCoBrowse(@Nullable ApiCallback<Void> callback);
    void startRecording(@Nullable ApiCallback<Void> callback);
    void stopRecording(@Nullable ApiCallback<Void> callback);
    void selectTool(
            @ToolType int tool
            , @Nullable ApiCallback<Void> callback
    );
    /**
     * The current tool comes back through the callback, as one of the TOOL_TYPE values, not as a
     * return value.
     */
    void getTool(@Nullable ApiCallback<Integer> callback);

    /**
     * @param tab the selected tab
     */
    void selectTab(@NonNull CBTabObject tab);
    @NonNull
    View getContentView();

    /**
     * Source retention drops this marker at compile time, so nothing checks tool values at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ToolType {
    }

    /**
     * All four callbacks concern the shared browsing state. Connection loss is reported separately
     * through OnConnectionListener.
     */
    interface OnEventListener {
        /**
         * @param controller see {@link CoBrowseProvider#getController()}
         */
        void onControllerUpdated(@NonNull String controller);
        void onToolSwitched(@ToolType int tool);
        void onTabsUpdated();
        void onOpenUrl();
    }

    interface OnConnectionListener {
        void onDisconnected(@Nullable SessionError error);
    }


    /**
     * The config of coBrowse
     */
    class Config {
        /**
         * All fields are final, so a Config cannot change once a factory method has built it.
         */
        public final @NonNull String name;
        /**
         * the customized color of your brands
         */
        public final @ColorInt int brandColor;
        /**
         * not null only for a config made by {@link #forStart(String, int, String)}
         */
        public final @Nullable String url;

        /**
         * Private, so a Config comes only from forStart or forJoin. That keeps url non-null for
         * starting and null for joining.
         */
        private Config(@NonNull String name, @ColorInt int brandColor, @Nullable String url) {
            this.name = name;
            this.brandColor = brandColor;
            this.url = url;
        }

        /**
         * @param name {@link #name}
         * @param brandColor {@link #brandColor}
         * @param url {@link #url}
         * @return config
         */
        public static Config forStart(@NonNull String name, @ColorInt int brandColor, @NonNull String url) {
            return new Config(name, brandColor, url);
        }

        /**
         * A join config always has a null url.
         */
        public static Config forJoin(@NonNull String name, @ColorInt int brandColor) {
            return new Config(name, brandColor, null);
        }

        @Override
        public String toString() {
            // brandColor prints as a signed decimal int: opaque white, 0xFFFFFFFF, shows as -1. A
            // join config prints url='null'.
            return "Config{" +
                    "name='" + name + '\'' +
                    ", brandColor=" + brandColor +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
}
