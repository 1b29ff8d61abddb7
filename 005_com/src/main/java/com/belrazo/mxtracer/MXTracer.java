package com.belrazo.mxtracer;

/**
 * The tracer of the native libraries: each line is passed on to the native log listener when its
 * level is on, and a warning or an error also to the server log listener when one is set (the
 * responses to the posted lines log at Info, so they are not posted again).
 */
public class MXTracer {

    private static volatile MXLogLevel sLogLevel = MXLogLevel.Warn;
    private static volatile OnNativeLogListener sNativeLogListener;
    private static volatile OnServerLogListener sServerLogListener;
    private static volatile boolean sInitialized;

    /**
     * Called once before the native libraries are loaded.
     */
    public static void init() {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void setLogLevel(MXLogLevel level) {
        sLogLevel = level == null ? MXLogLevel.Off : level;
    }

    public static void setNativeLogListener(OnNativeLogListener listener) {
        sNativeLogListener = listener;
    }

    public static void setServerLogListener(OnServerLogListener listener) {
        sServerLogListener = listener;
    }

    /**
     * A line is output when its level is not Off and not above the level set.
     */
    public static void outputNativeLog(String tag, MXLogLevel level, String log) {
        if (level == null || level == MXLogLevel.Off || level.ordinal() > sLogLevel.ordinal()) {
            return;
        }
        OnNativeLogListener listener = sNativeLogListener;
        if (listener != null) {
            listener.onOutputLocalLog(tag, level, log);
        }
        OnServerLogListener serverListener = sServerLogListener;
        if (serverListener != null && level.ordinal() <= MXLogLevel.Warn.ordinal()) {
            serverListener.onOutputServerLog(tag, level.ordinal(), log);
        }
    }
}
