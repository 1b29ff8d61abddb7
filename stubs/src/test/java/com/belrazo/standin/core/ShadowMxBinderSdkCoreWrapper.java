/*
 * Stand-in (tests only): the Robolectric shadow of MxBinderSdkCoreWrapper's native methods, in
 * place of the native core libraries that can't be had here. Set in robolectric.properties
 * (shadows=…, with com.belrazo.isdk instrumented, which also makes the System.loadLibrary calls
 * of the instrumented classes no-ops). Each wrapper gets its own Core (its own login and
 * subscriptions) on the shared in-memory server; the answers given later reach the wrapper's own
 * onResponse(responseJson, requestId) on the main looper, as the native core's callbacks do.
 */
package com.belrazo.standin.core;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = MxBinderSdkCoreWrapper.class, isInAndroidSdk = false)
public class ShadowMxBinderSdkCoreWrapper {

    private static final AtomicLong POINTERS = new AtomicLong();
    private static final Map<Long, Core> CORES = new HashMap<>();

    @RealObject
    private MxBinderSdkCoreWrapper realWrapper;

    /** The handle of this wrapper's core; a second init replaces the core. */
    private long pointer;

    private static Core core(long pointer) {
        synchronized (CORES) {
            return CORES.get(pointer);
        }
    }

    @Implementation
    protected long nativeInit(BinderSdkConfig config) {
        if (pointer != 0) {
            nativeUninit(pointer);
        }
        final MxBinderSdkCoreWrapper wrapper = realWrapper;
        final Handler main = new Handler(Looper.getMainLooper());
        Core core = new Core(new Core.Sink() {
            @Override
            public void deliver(final String responseJson, final String requestId) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        wrapper.onResponse(responseJson, requestId);
                    }
                });
            }
        });
        core.domainUrl = config.domainUrl;
        pointer = POINTERS.incrementAndGet();
        synchronized (CORES) {
            CORES.put(pointer, core);
        }
        return pointer;
    }

    @Implementation
    protected void nativeUninit(long nativePointer) {
        Core core;
        synchronized (CORES) {
            core = CORES.remove(nativePointer);
        }
        if (core != null) {
            core.close();
        }
    }

    @Implementation
    protected long nativeReconnectWithProxy(long nativePointer, boolean reachable, boolean bMcs,
                                            boolean reconnectWithoutProxy, boolean reconnect,
                                            boolean bypass, int uProxyType, String stURL, int port,
                                            boolean bAuth, String stAuth, String stPassword) {
        // The stand-in's server is in this process: there is no connection to redo.
        return core(nativePointer) == null ? -1 : 0;
    }

    @Implementation
    protected String nativeSendRequest(long nativePointer, String requestJson, String requestId) {
        Core core = core(nativePointer);
        if (core == null) {
            return "[-1]";
        }
        return core.send(requestJson, requestId);
    }

    @Implementation
    protected String nativeSendBinaryRequest(long nativePointer, byte[] requestBinary, String requestId) {
        Core core = core(nativePointer);
        if (core == null) {
            return "[-1]";
        }
        return core.sendBinary(requestBinary, requestId);
    }

    @Implementation
    protected boolean nativeGetPropertyBoolValue(long nativePointer, String objectId, String prefix, String key) {
        Core core = core(nativePointer);
        return core != null && core.readBool(objectId, prefix, key);
    }

    @Implementation
    protected String nativeGetPropertyStringValue(long nativePointer, String objectId, String prefix, String key) {
        Core core = core(nativePointer);
        return core == null ? "" : core.readString(objectId, prefix, key);
    }

    @Implementation
    protected long nativeGetPropertyUInt64Value(long nativePointer, String objectId, String prefix, String key) {
        Core core = core(nativePointer);
        return core == null ? 0 : core.readLong(objectId, prefix, key);
    }

    @Implementation
    protected int nativeGetPropertyIntValue(long nativePointer, String objectId, String prefix, String key) {
        Core core = core(nativePointer);
        return core == null ? 0 : (int) core.readLong(objectId, prefix, key);
    }

    @Implementation
    protected String[] nativeGetPropertyStringArrayValue(long nativePointer, String objectId, String prefix, String key) {
        Core core = core(nativePointer);
        return core == null ? new String[0] : core.readStrings(objectId, prefix, key);
    }

    @Implementation
    protected long nativeSetReachabilityNetworkStatus(long nativePointer, int status) {
        return core(nativePointer) == null ? -1 : 0;
    }
}
