/*
 * Runs each JS-called module method through send or call, which hand over a JsPromise and idle the
 * main looper. It then checks the effect where the app meets it: the package manager's signatures,
 * the OkHttp client that NetworkingModule builds, the WebView's ProxyController override, system
 * proxy properties and the environment. One MockWebServer serves as both the DNS-over-HTTPS server
 * and the HTTP proxy.
 */
package com.alberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;

import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.NetworkingModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import okhttp3.Dns;
import okhttp3.Request;
import okhttp3.dnsoverhttps.DnsOverHttps;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

/** Jobs 1 to 6: the modules that JS calls, taken from JReactPackage as the host takes them. */
@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {

    /**
     * app.test uses the reserved .test domain, so it can only be reached through the resolver or
     * proxy that the test sets.
     */
    private static final Request APP_REQUEST = new Request.Builder().url("http://app.test/").build();

    private final MockWebServer server = new MockWebServer();
    private ReactApplicationContext context;
    private List<NativeModule> modules;
    private JDNSModule dns;
    private JProxyModule proxy;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        modules = new JReactPackage().createNativeModules(context);
        dns = (JDNSModule) modules.get(1);
        proxy = (JProxyModule) modules.get(2);
    }

    @After
    public void tearDown() throws Exception {
        // The networking hook outlives the test: leave it direct and on the default resolver.
        call(dns::setDNSServer, null);
        call(proxy::setNetworkingProxy, null);
        server.shutdown();
    }

    /** Calls a module method as JS does, lets the UI queue run, and gives what the promise got. */
    private static JsPromise send(BiConsumer<String, Promise> method, String url) {
        JsPromise promise = new JsPromise();
        method.accept(url, promise);
        // Without idling, a result delivered through the main looper would stay pending and get
        // would fail after five seconds.
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    private static Object call(BiConsumer<String, Promise> method, String url) throws Exception {
        return send(method, url).get();
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    @Test
    public void appSignatureIsTheSha256OfEachSignatureOfTheAppsOwnPackage() throws Exception {
        // Two signatures are given so the result shows one entry per signature, in order.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("abc".getBytes()), new Signature(new byte[0])};
        JsPromise promise = new JsPromise();

        ((AppSignatureModule) modules.get(0)).getAppSignature(promise);

        // Each digest is 64 hex characters preceded by a comma, so the whole string begins with a
        // comma.
        assertEquals(",ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
                + ",e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", promise.get());

        // Once the package is deleted, the lookup fails and the promise is rejected with code
        // NameNotFound.
        shadowOf(context.getPackageManager()).deletePackage(context.getPackageName());
        JsPromise missing = new JsPromise();
        ((AppSignatureModule) modules.get(0)).getAppSignature(missing);
        assertEquals("NameNotFound", missing.code);
    }

    @Test
    public void dnsServerResolvesTheAppsRequestsUntilResetAndMalformedUrlsReject() throws Exception {
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        call(dns::setDNSServer, serverUrl() + "/dns-query");

        try {
            NetworkingModule.sendRequest(APP_REQUEST).close();
        } catch (java.io.IOException expected) {
            // The local DNS-over-HTTPS server knows no names.
        }
        // The resolver sends the query as a GET whose dns parameter is base64url, so URL_SAFE
        // decoding yields the raw DNS message.
        byte[] query = Base64.decode(server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("dns"), Base64.URL_SAFE);
        // Names travel as length-prefixed labels, 3 then app and 4 then test; ISO-8859-1 maps each
        // byte to one char, so the binary message survives as a String.
        assertTrue(new String(query, "ISO-8859-1").contains("\3app\4test"));

        assertTrue(send(dns::setDNSServer, "not a url").rejected());
        // The rejected call left the earlier server in place.
        assertEquals(serverUrl() + "/dns-query", ((DnsOverHttps) NetworkingModule.createClient().dns()).url().toString());

        call(dns::setDNSServer, null);
        // null brings back Dns.SYSTEM itself, checked by identity.
        assertSame(Dns.SYSTEM, NetworkingModule.createClient().dns());
    }

    @Test
    public void networkingProxyCarriesTheAppsRequestsOnceResolved() throws Exception {
        server.enqueue(new MockResponse().setBody("via proxy"));

        call(proxy::setNetworkingProxy, serverUrl());

        assertEquals("via proxy", NetworkingModule.sendRequest(APP_REQUEST).body().string());
        // A request line carrying the full URL is how a client talks to an HTTP proxy, so the
        // server was reached as the proxy for app.test.
        assertEquals("GET http://app.test/ HTTP/1.1", server.takeRequest().getRequestLine());

        call(proxy::setNetworkingProxy, "socks5://127.0.0.1:1080");
        assertEquals(Proxy.Type.SOCKS, NetworkingModule.createClient().proxy().type());
        call(proxy::setNetworkingProxy, null);
        assertNull(NetworkingModule.createClient().proxy());
        // A space in the host, a missing port and a missing scheme are each rejected.
        assertTrue(send(proxy::setNetworkingProxy, "http://a b").rejected());
        assertTrue(send(proxy::setNetworkingProxy, "http://127.0.0.1").rejected());
        assertTrue(send(proxy::setNetworkingProxy, "//127.0.0.1:1080").rejected());
        // None of the rejected values replaced the earlier null setting.
        assertNull(NetworkingModule.createClient().proxy());
    }

    @Test
    public void proxyAndDnsServerKeepEachOther() throws Exception {
        call(dns::setDNSServer, serverUrl() + "/dns-query");

        call(proxy::setNetworkingProxy, serverUrl());
        // Setting the proxy kept the DNS server, and clearing the DNS server below keeps the
        // proxy.
        assertEquals(serverUrl() + "/dns-query", ((DnsOverHttps) NetworkingModule.createClient().dns()).url().toString());

        call(dns::setDNSServer, null);
        assertEquals(new InetSocketAddress("127.0.0.1", server.getPort()), NetworkingModule.createClient().proxy().address());
    }

    @Test
    public void webviewProxyOverrideTakesARuleDirectAndNull() throws Exception {
        call(proxy::setWebviewProxy, "http://127.0.0.1:3128");
        assertEquals(List.of("http://127.0.0.1:3128"), ProxyController.getInstance().getProxyOverride().getProxyRules());

        call(proxy::setWebviewProxy, "DIRECT");
        assertEquals(List.of("direct://"), ProxyController.getInstance().getProxyOverride().getProxyRules());

        call(proxy::setWebviewProxy, null);
        // null clears the override, so the WebView is back on the system's proxy.
        assertNull(ProxyController.getInstance().getProxyOverride());
    }

    @Test
    public void webviewProxyWithoutOverrideSetsAndEmptiesTheProxyProperties() throws Exception {
        // Removing the feature sends setWebviewProxy down its other path, which writes system
        // proxy properties.
        WebViewFeature.SUPPORTED_FEATURES.remove(WebViewFeature.PROXY_OVERRIDE);
        try {
            call(proxy::setWebviewProxy, "http://proxy.app.test:3128");
            assertEquals("proxy.app.test", System.getProperty("http.proxyHost"));
            // Both the http and https properties are set from the one URL: host proxy.app.test and
            // port 3128.
            assertEquals("3128", System.getProperty("https.proxyPort"));

            call(proxy::setWebviewProxy, null);
            // Clearing sets each property to an empty string instead of removing it.
            assertEquals("", System.getProperty("https.proxyHost"));
            assertEquals("", System.getProperty("http.proxyPort"));
        } finally {
            // SUPPORTED_FEATURES is a static set, so the feature is put back even if an assertion
            // fails.
            WebViewFeature.SUPPORTED_FEATURES.add(WebViewFeature.PROXY_OVERRIDE);
        }
    }

    @Test
    public void webviewProxyIsSupported() {
        assertTrue(proxy.isSupportedSync());
    }

    @Test
    public void updateEnvSetsAnEnvironmentVariable() throws Exception {
        JProxyModule.updateEnv("ALBERIO_TEST_KEY", "value");

        // System.getenv in the same process sees the value once updateEnv returns.
        assertEquals("value", System.getenv("ALBERIO_TEST_KEY"));
    }
}
