package com.belrazo.binder.model.util;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton queue of requests deferred while the user is not online. The concurrent queue keeps
 * FIFO order across threads.
 */
public class RequestCacheManager {
    private final Queue<RequestRunnable> requests = new ConcurrentLinkedQueue<>();

    private RequestCacheManager() {
    }

    /**
     * The holder class creates the instance on first call, thread-safely through class
     * initialization.
     */
    public static RequestCacheManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Add request to cache queue
     */
    public void addRequest(RequestRunnable request) {
        Log.d("RequestCacheManager", "Cache request.");
        requests.add(request);
    }

    /**
     * Remove request from cache queue
     */
    public RequestRunnable removeRequest() {
        return requests.poll();
    }

    /**
     * Clear all requests
     */
    public void clearRequests() {
        this.requests.clear();
    }

    /**
     * Check if there is any request in the queue
     */
    public boolean hasRequest() {
        return !requests.isEmpty();
    }

    /**
     * Get request number in the queue
     */
    public int getRequestsNum() {
        return requests.size();
    }

    /**
     * Send the request directly if user state is online, or cache it if user state is offline
     */
    public void sendOrCacheRequest(RequestRunnable request) {
        MxBinderSdk.UserState currentUserState = SdkFactory.getBinderSdk().getUserState();
        Log.v("RequestCacheManager", "sendOrCacheRequest(), currentUserState={}", currentUserState);
        // Any state other than ONLINE caches the request. Online requests run immediately on the
        // calling thread.
        if (currentUserState == MxBinderSdk.UserState.ONLINE) {
            request.run(request.getParamMap());
        } else {
            addRequest(request);
        }
    }

    /**
     * Send all the cached requests orderly
     */
    public void sendAllCachedRequests() {
        Log.d("RequestCacheManager", "sendAllCachedRequests(), cached requests number is {}", getRequestsNum());
        // Another thread may drain the queue between hasRequest and poll. A null poll means the
        // queue is already empty, so the loop stops. Requests added during the drain are also run
        // here.
        while (hasRequest()) {
            RequestRunnable requestPair = removeRequest();
            if (requestPair != null) {
                requestPair.run(requestPair.getParamMap());
            } else {
                return;
            }
        }
    }

    public static abstract class RequestRunnable {
        private final Map<String, String> paramMap;

        public RequestRunnable(Map<String, String> paramMap) {
            this.paramMap = paramMap;
        }

        public abstract void run(Map<String, String> paramMap);

        public Map<String, String> getParamMap() {
            return paramMap;
        }
    }

    private static class InstanceHolder {
        public static final RequestCacheManager instance = new RequestCacheManager();
    }
}
