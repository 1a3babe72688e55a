/*
 * Holds the proxy and resolver settings shared by the JavaScript modules and applies them to React
 * Native's OkHttp networking and to WebViews. sProxy, sDns and sEvictOnce are static volatile
 * fields, written by setNetworkingProxy here and by JDNSModule. Each networking change made by
 * those two methods ends in applySharedClientBuilder, which turns the current values into a client
 * builder callback for NetworkingModule. WebView proxies take a separate path: ProxyController
 * where the PROXY_OVERRIDE feature exists, and otherwise system properties plus a direct call to
 * the app's registered proxy change receivers.
 */
package com.alberio;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.network.NetworkingModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import okhttp3.Dns;

public class JProxyModule extends ReactContextBaseJavaModule {

    static final String TAG = "JProxyModule";

    /**
     * Read only by applySharedClientBuilder; null leaves the client builder's proxy untouched.
     */
    static volatile Proxy sProxy;
    static volatile Dns sDns;
    static volatile boolean sEvictOnce;

    /**
     * The callback runs whenever NetworkingModule builds a client, using the values captured here.
     * The captured evictOnce stays true inside that callback, so every client built while it is
     * installed evicts. Clearing sEvictOnce right after the snapshot means the next call only
     * evicts if a setter raises the flag again.
     */
    static void applySharedClientBuilder() {
        // Copy volatile state into local vars to avoid a race condition if another thread nulls it out
        final Proxy proxy = sProxy;
        final Dns dns = sDns;
        final boolean evictOnce = sEvictOnce;
        sEvictOnce = false;
        NetworkingModule.setCustomClientBuilder(builder -> {
            if (evictOnce) {
                // Building the builder exposes the connection pool it carries; evictAll drops its
                // idle connections so ones opened through the old proxy or resolver are not
                // reused.
                builder.build().connectionPool().evictAll();
            }
            if (proxy != null) {
                builder.proxy(proxy);
            }
            if (dns != null) {
                builder.dns(dns);
            }
        });
    }

    private final ReactApplicationContext reactContext;

    public JProxyModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "JProxy";
    }

    /**
     * Runs synchronously on the JS thread. Returns true when either the WebView proxy override
     * feature exists or the API level is at least KITKAT, which are the two cases setWebviewProxy
     * handles.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isSupportedSync() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        }
        return false;
    }

    @ReactMethod
    public void setNetworkingProxy(String url, Promise promise) {
        Log.w(TAG, "Set networking proxy: " + url);
        if (url != null) {
            URI uri;
            try {
                uri = new URI(url);
                // A URL without a scheme, host or port throws here too, and is rejected.
                sProxy = new Proxy(
                        uri.getScheme().equals("socks5") ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
                        new InetSocketAddress(uri.getHost(), uri.getPort()));
            } catch (URISyntaxException | IllegalArgumentException | NullPointerException e) {
                Log.e(TAG, "Error while parsing proxy URL " + url);
                // On a parse failure sProxy keeps its previous value and the client builder is not
                // reapplied.
                promise.reject(e);
                return;
            }
        } else {
            sProxy = null;
        }

        sEvictOnce = true;
        // The builder is swapped on the native modules queue thread, and the promise resolves only
        // after the new callback is installed.
        reactContext.runOnNativeModulesQueueThread(() -> {
            applySharedClientBuilder();
            promise.resolve(null);
        });
    }

    @ReactMethod
    public void setWebviewProxy(String url, Promise promise) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            try {
                if (url == null) {
                    // null clears the override. The executor ignores the runnable it is given and
                    // resolves the promise instead, so the empty listener never runs; resolving
                    // marks the point where the library reports the change as applied.
                    reactContext.runOnUiQueueThread(() -> ProxyController.getInstance().clearProxyOverride(runnable -> {
                        promise.resolve(null);
                    }, () -> {}));
                    return;
                }
                ProxyConfig.Builder builder = new ProxyConfig.Builder();
                if (url.equals("DIRECT")) {
                    builder.addDirect();
                } else {
                    builder.addProxyRule(url);
                }
                ProxyConfig proxyConfig = builder.build();
                reactContext.runOnUiQueueThread(() -> ProxyController.getInstance().setProxyOverride(proxyConfig, runnable -> {
                    promise.resolve(null);
                }, () -> {}));
            } catch (Throwable e) {
                Log.e(TAG, "Failed setting proxy: " + e.getMessage(), e);
                promise.reject(e);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    if (url == null) {
                        resetKitKatWebViewProxy();
                    } else {
                        URL urlObj = new URL(url);
                        String host = urlObj.getHost();
                        int port = urlObj.getPort() == -1 ? urlObj.getDefaultPort() : urlObj.getPort();

                        setKitKatWebViewProxy(host, port);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Failed setting proxy: " + e.getMessage(), e);
                    promise.reject(e);
                    return;
                }
                promise.resolve(null);
            } else {
                promise.reject("ProxyNotActivated", "Proxy not supported on this android version");
            }
        }
    }

    /**
     * Reset WebView Proxy.
     */
    private void resetKitKatWebViewProxy() throws Throwable {
        // An empty host and port 0 are written by setKitKatWebViewProxy as empty system property
        // values.
        setKitKatWebViewProxy("", 0);
    }

    /**
     * Sets the WebView to Use a proxy for kitkat devices.
     *
     * @param host The proxy host.
     * @param port The proxy port.
     * @throws Throwable If a problem with reflection occurs.
     */
    @SuppressWarnings("all")
    private void setKitKatWebViewProxy(final String host, final Integer port) throws Throwable {
        // The http and https properties get the same host and port; port 0 is written as an empty
        // string.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port == 0 ? "" : port.toString());
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port == 0 ? "" : port.toString());

        // Follows Application.mLoadedApk to LoadedApk.mReceivers, a map whose values are maps
        // keyed by the registered receivers. Each receiver whose class name contains
        // ProxyChangeListener has onReceive called directly with a PROXY_CHANGE_ACTION intent, as
        // if the system had broadcast a proxy change.
        Class applictionCls = Class.forName("android.app.Application");
        Field loadedApkField = applictionCls.getDeclaredField("mLoadedApk");
        loadedApkField.setAccessible(true);
        Object loadedApk = loadedApkField.get(reactContext.getApplicationContext());
        Class loadedApkCls = Class.forName("android.app.LoadedApk");
        Field receiversField = loadedApkCls.getDeclaredField("mReceivers");
        receiversField.setAccessible(true);
        ArrayMap receivers = (ArrayMap) receiversField.get(loadedApk);
        // When the receiver map is null, no receiver is notified but the system properties above
        // are already set.
        if (receivers != null) {
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent(android.net.Proxy.PROXY_CHANGE_ACTION);
                        onReceiveMethod.invoke(rec, reactContext.getApplicationContext(), intent);
                    }
                }
            }
        }
    }

    @ReactMethod
    public static void updateEnv(String key, String newValue) throws ReflectiveOperationException {
        // System.getenv() is read-only; write into its backing map through reflection
        Map<String, String> env = System.getenv();
        Class<?> cl = env.getClass();
        Field field = cl.getDeclaredField("m");
        field.setAccessible(true);
        Map<String, String> writableEnv = (Map<String, String>) field.get(env);
        writableEnv.put(key, newValue);
    }

}
