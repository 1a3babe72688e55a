/*
 * Runs the view's WebViewClient.shouldInterceptRequest on the test thread, which plays the
 * WebView's request thread, while the emitter registered in setUp plays JS. The emitter records
 * the interceptRequest event and, when an answer is set, sends it back through
 * JWebViewModule.onInterceptRequestResponse with the event's lockIdentifier. That reply comes
 * either from a new thread, so it arrives while the request thread waits, or inline, so it arrives
 * first. Every intercept then checks that the request's lock entry is gone.
 */
package com.alberio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Job 10: JS's answer to an intercepted request, sent through the JWebView module, becomes the response. */
@RunWith(RobolectricTestRunner.class)
public class InterceptRequestTest {

    /**
     * Each field differs from its default, POST and a redirect among them, so the event assertion
     * shows every field was copied rather than defaulted.
     */
    private static final WebResourceRequest REQUEST = new WebResourceRequest() {
        public Uri getUrl() { return Uri.parse("https://app.test/api"); }
        public boolean isForMainFrame() { return false; }
        public boolean isRedirect() { return true; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "POST"; }
        public Map<String, String> getRequestHeaders() { return Map.of("Accept", "text/html"); }
    };

    private JWebViewModule webViewModule;
    private WebView view;
    private volatile WritableMap event;
    /** JS's answer to the next request; null leaves it unanswered. */
    private volatile ReadableMap answer;
    /**
     * True runs the reply inside the emit call, so the answer is stored before the request thread
     * can begin to wait.
     */
    private volatile boolean answerAtOnce;

    @Before
    public void setUp() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.registerJSModule(RCTEventEmitter.class, (tag, name, data) -> {
            event = data;
            ReadableMap response = answer;
            if (name.equals("interceptRequest") && response != null) {
                // JS answers on its own thread while the WebView's thread waits, or before it waits.
                Runnable reply = () -> webViewModule.onInterceptRequestResponse(data.getInt("lockIdentifier"), response);
                if (answerAtOnce) {
                    reply.run();
                } else {
                    // On its own thread the reply must find the lock and notify its monitor while
                    // the request thread is blocked waiting on it.
                    new Thread(reply).start();
                }
            }
        });
        JReactPackage reactPackage = new JReactPackage();
        webViewModule = (JWebViewModule) reactPackage.createNativeModules(context).get(4);
        view = ((JWebViewManager) reactPackage.createViewManagers(context).get(0)).createView(3, new ThemedReactContext(context, context));
    }

    private WebResourceResponse intercept(ReadableMap jsAnswer) {
        answer = jsAnswer;
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, REQUEST);
        // The entry must be removed whether the request was answered or not; one left behind would
        // stay in the map and give a late answer a lock to fill.
        assertNull("a lock outlived its request", JWebViewModule.interceptRequestLock.getLock(event.getInt("lockIdentifier")));
        return response;
    }

    @Test
    public void jsFullAnswerBecomesTheResponse() throws Exception {
        // statusCode comes as 201.0, a double, as JS numbers arrive, and the response still has to
        // report the int 201.
        WebResourceResponse response = intercept(JavaOnlyMap.of("statusCode", 201.0, "statusText", "Created",
                "headers", JavaOnlyMap.of("X-Reply", "yes"), "mimeType", "text/plain", "encoding", "utf-8", "data", "hé"));

        // Equality with the whole map also shows the event has no other keys; hasGesture is not
        // sent.
        assertEquals(Map.of("method", "POST", "url", "https://app.test/api", "isForMainFrame", false, "isRedirect", true,
                "headers", Map.of("Accept", "text/html"), "lockIdentifier", event.getInt("lockIdentifier")), event.toHashMap());
        assertEquals(201, response.getStatusCode());
        assertEquals("Created", response.getReasonPhrase());
        assertEquals(Map.of("X-Reply", "yes"), response.getResponseHeaders());
        assertEquals("text/plain", response.getMimeType());
        assertEquals("utf-8", response.getEncoding());
        // é is one character but two UTF-8 bytes, 0xC3 and 0xA9, so "hé" becomes three bytes.
        assertArrayEquals(new byte[]{'h', (byte) 0xC3, (byte) 0xA9}, response.getData().readAllBytes());
    }

    @Test
    public void answerWithoutStatusOrHeadersOrWithMinusOne() throws Exception {
        WebResourceResponse plain = intercept(JavaOnlyMap.of("statusCode", null, "mimeType", "text/css", "encoding", "utf-8", "data", "a"));
        assertEquals("text/css", plain.getMimeType());
        assertEquals("utf-8", plain.getEncoding());
        assertArrayEquals(new byte[]{'a'}, plain.getData().readAllBytes());

        WebResourceResponse noHeaders = intercept(JavaOnlyMap.of("statusCode", 204, "statusText", "No Content"));
        assertEquals(204, noHeaders.getStatusCode());
        assertNull(noHeaders.getResponseHeaders());

        // statusCode -1 gives null, which tells the WebView to load the request itself.
        assertNull(intercept(JavaOnlyMap.of("statusCode", -1)));
    }

    @Test
    public void answerBeforeTheWaitIsTakenAtOnce() {
        answerAtOnce = true;
        long start = System.nanoTime();
        assertNull(intercept(JavaOnlyMap.of("statusCode", -1)));
        // The bound is 2_000_000_000 nanoseconds, or two seconds; it tells an answer taken at once
        // apart from one only noticed when the wait gives up.
        assertTrue("waited for an answer already given", System.nanoTime() - start < 2_000_000_000L);
    }

    @Test
    public void noAnswerLetsTheWebViewLoadItAndALateAnswerIsDropped() {
        // With no reply, null comes back only once the module's wait gives up.
        assertNull(intercept(null));

        // The late answer finds no entry, so it is logged and dropped, and it must not bring the
        // entry back.
        webViewModule.onInterceptRequestResponse(event.getInt("lockIdentifier"), JavaOnlyMap.of("statusCode", -1));
        assertNull(JWebViewModule.interceptRequestLock.getLock(event.getInt("lockIdentifier")));
    }
}
