/*
 * Lets JavaScript switch the host name resolver used by React Native networking between the system
 * default and a DNS-over-HTTPS server. setDNSServer stores the resolver in JProxyModule's shared
 * static state and requests a connection eviction. It then reapplies JProxyModule's client
 * builder, so later clients use the new resolver together with any proxy already set.
 */
package com.alberio;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Arrays;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.dnsoverhttps.DnsOverHttps;

public class JDNSModule extends ReactContextBaseJavaModule {

    static final String TAG = "JDNSModule";

    private final ReactApplicationContext reactContext;
    /**
     * Plain client the DNS-over-HTTPS resolver uses to reach the DoH server itself; no custom
     * proxy or resolver is set on it.
     */
    private final OkHttpClient bootstrapClient = new OkHttpClient.Builder()
            .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .build();

    public JDNSModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "JDNS";
    }

    @ReactMethod
    public void setDNSServer(String url, Promise promise) {
        try {
            if (url == null) {
                Log.i(TAG, "Resetting DNS server");
                JProxyModule.sDns = null;
            } else {
                Log.i(TAG, "Setting DNS server to " + url);
                // HttpUrl.get throws on a malformed URL. The catch below turns that into a
                // rejected promise, and the earlier resolver stays in place.
                HttpUrl httpUrl = HttpUrl.get(url);
                JProxyModule.sDns = new DnsOverHttps.Builder()
                        .client(bootstrapClient)
                        .url(httpUrl)
                        .includeIPv6(true)
                        .resolvePrivateAddresses(false)
                        .resolvePublicAddresses(true)
                        .build();
            }
            // Must be set before applySharedClientBuilder, which reads and clears this flag; the
            // flag makes pooled connections made with the previous resolver get evicted.
            JProxyModule.sEvictOnce = true;
            JProxyModule.applySharedClientBuilder();
            promise.resolve(null);
        } catch (Throwable e) {
            Log.e(TAG, "Error setting DNS server: " + e, e);
            promise.reject(e);
        }
    }
}
