// Stand-in for React Native's bridge (the host): the context that hands out the JS side's modules
// and the host's threads. The host (here the example or a test) registers the JS side's objects.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReactContext extends ContextWrapper {

    private final Map<Class<?>, JavaScriptModule> jsModules;
    private final ExecutorService nativeModulesQueue;

    public ReactContext(Context base) {
        super(base);
        jsModules = new HashMap<>();
        nativeModulesQueue = Executors.newSingleThreadExecutor();
    }

    /** A context over another base that shares the JS side and threads of the given one. */
    protected ReactContext(ReactContext shared, Context base) {
        super(base);
        jsModules = shared.jsModules;
        nativeModulesQueue = shared.nativeModulesQueue;
    }

    public <T extends JavaScriptModule> void registerJSModule(Class<T> moduleInterface, T module) {
        synchronized (jsModules) {
            jsModules.put(moduleInterface, module);
        }
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        synchronized (jsModules) {
            return moduleInterface.cast(jsModules.get(moduleInterface));
        }
    }

    public void runOnUiQueueThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void runOnNativeModulesQueueThread(Runnable runnable) {
        nativeModulesQueue.execute(runnable);
    }
}
