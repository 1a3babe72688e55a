package com.alberio;

import android.util.Log;
import android.util.Pair;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Named after the view, as the community WebView names its module. JS answers intercepted requests
 * through it.
 */
public class JWebViewModule extends ReactContextBaseJavaModule {

    static final String TAG = "JWebViewModule";

    static final InterceptRequestLock interceptRequestLock = new InterceptRequestLock();

    /**
     * One entry per request waiting for JS. The AtomicReference carries JS's answer and is the
     * monitor that the waiting thread waits on.
     */
    static class InterceptRequestLock {
        private int nextLockIdentifier = 1;
        private final HashMap<Integer, AtomicReference<ReadableMap>> locks = new HashMap<>();

        synchronized Pair<Integer, AtomicReference<ReadableMap>> getNewLock() {
            int lockIdentifier = nextLockIdentifier++;
            AtomicReference<ReadableMap> response = new AtomicReference<>();
            locks.put(lockIdentifier, response);
            return new Pair<>(lockIdentifier, response);
        }

        synchronized AtomicReference<ReadableMap> getLock(int lockIdentifier) {
            return locks.get(lockIdentifier);
        }

        synchronized void removeLock(int lockIdentifier) {
            locks.remove(lockIdentifier);
        }
    }

    public JWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return JWebViewManager.REACT_CLASS;
    }

    @ReactMethod
    public void onInterceptRequestResponse(int lockIdentifier, ReadableMap response) {
        AtomicReference<ReadableMap> lock = interceptRequestLock.getLock(lockIdentifier);
        if (lock == null) {
            // The request has timed out or was answered already.
            Log.w(TAG, "Dropping interceptRequest response for unknown id=" + lockIdentifier);
            return;
        }
        synchronized (lock) {
            lock.set(response);
            lock.notify();
        }
    }
}
