/*
 * Registers a React Native WebView component named JWebView that extends the community
 * RNCWebViewManager with download, focus and request interception events. Its views are JWebView
 * instances whose focus changes and downloads are reported to JavaScript. JWebViewClient blocks
 * keys chosen by JKeyEventModule and lets JavaScript answer resource requests. For each request
 * the base client leaves unanswered, shouldInterceptRequest emits an interceptRequest event
 * carrying a lock id from JWebViewModule.interceptRequestLock. It then blocks the WebView's
 * loading thread until a reply stored under that id arrives or the timeout passes.
 */
package com.alberio;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.reactnativecommunity.webview.RNCWebViewManager;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@ReactModule(name = JWebViewManager.REACT_CLASS)
public class JWebViewManager extends RNCWebViewManager {

    protected static final String REACT_CLASS = "JWebView";
    protected static final String TAG = "JWebViewManager";
    // this timeout value is used when intercepting request in
    // JWebViewClient#shouldInterceptRequest, JS thread will get 2500ms
    // to respond the request intercepting request
    // or the WebView load request will be ignored.
    protected static final int INTERCEPT_REQUEST_RESPONSE_TIMEOUT = 2500;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
        // Returns JWebView, whose focus changes are sent to JavaScript.
        return new JWebView(reactContext);
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        RNCWebView view = (RNCWebView) super.createViewInstance(reactContext);
        // Each download start is reported as a downloadStart event addressed to this view's id.
        view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The URL is marked before the parse check, so it is recorded even when the
                // download is then aborted.
                view.setIgnoreErrFailedForThisURL(url);
                try {
                    // Parsing only validates the URL; an unparseable URI is logged and no event is
                    // sent.
                    Uri.parse(url);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Unsupported URI, aborting download", e);
                    return;
                }
                WritableMap event = Arguments.createMap();
                event.putString("url", url);
                event.putString("mimetype", mimetype);
                event.putString("filename", URLUtil.guessFileName(url, contentDisposition, mimetype));
                // Size is sent as a decimal string, e.g. 1048576 becomes "1048576".
                event.putString("size", Long.toString(contentLength));
                // Get cookie for DownloadManager
                try {
                    final URL theURL = new URL(url);
                    String hostOnlyUri = theURL.getProtocol() + "://" + theURL.getHost();
                    CookieManager cm = CookieManager.getInstance();
                    String cookie=cm.getCookie(hostOnlyUri);
                    event.putString("cookie", cookie);
                } catch (MalformedURLException ex) {
                    Log.w(TAG, "Error getting cookie for DownloadManager", ex);
                    event.putString("cookie", null);
                }
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "downloadStart", event);
            }
        });
        return view;
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
        // The base method is not called, so installing JWebViewClient is all this does.
        view.setWebViewClient(new JWebViewClient());
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Adds the JavaScript prop names for the three custom events to the base manager's map.
        Map<String, Object> export = super.getExportedCustomDirectEventTypeConstants();
        export.put("interceptRequest", MapBuilder.of("registrationName", "onInterceptRequest"));
        export.put("downloadStart", MapBuilder.of("registrationName", "onDownloadStart"));
        export.put("focusChanged", MapBuilder.of("registrationName", "onFocusChanged"));
        return export;
    }

    protected static class JWebView extends RNCWebViewManager.RNCWebView {

        private final ThemedReactContext reactContext;

        public JWebView(ThemedReactContext reactContext) {
            super(reactContext);
            this.reactContext = reactContext;
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            WritableMap map = Arguments.createMap();
            map.putBoolean("focused", focused);
            map.putInt("direction", direction);
            // The event is sent before the base class handles the focus change.
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "focusChanged", map);
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }

    }

    protected static class JWebViewClient extends RNCWebViewManager.RNCWebViewClient {

        @Override
        public boolean shouldOverrideKeyEvent(WebView wv, KeyEvent e) {
            // Returning true tells the WebView the app consumes the key, so blocked key codes
            // never reach the page; other keys keep the base behaviour.
            if (JKeyEventModule.getInstance().shouldBlockKey(e.getKeyCode())) {
                return true;
            } else {
                return super.shouldOverrideKeyEvent(wv, e);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // A response from the base client always wins; JavaScript is asked only when it
            // returns null.
            WebResourceResponse originalResp = super.shouldInterceptRequest(view, request);
            if (originalResp != null) {
                return originalResp;
            }

            WritableMap eventData = Arguments.createMap();
            eventData.putString("method", request.getMethod());
            eventData.putString("url", request.getUrl().toString());
            eventData.putBoolean("isForMainFrame", request.isForMainFrame());

            // isRedirect exists only from API 24 (N); on earlier versions it is sent as null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                eventData.putBoolean("isRedirect", request.isRedirect());
            } else {
                eventData.putNull("isRedirect");
            }
            WritableMap eventHeaders = Arguments.createMap();
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                eventHeaders.putString(header.getKey(), header.getValue());
            }

            eventData.putMap("headers", eventHeaders);

            // first is the id that JavaScript echoes back with its reply; second receives the
            // reply and also serves as the monitor waited on below.
            final Pair<Integer, AtomicReference<ReadableMap>> interceptRequestLockWithResponse = JWebViewModule.interceptRequestLock.getNewLock();
            try {
                eventData.putInt("lockIdentifier",  interceptRequestLockWithResponse.first);

                ((ReactContext) view.getContext()).getJSModule(RCTEventEmitter.class)
                        .receiveEvent(view.getId(), "interceptRequest", eventData);

                long currentTime = SystemClock.elapsedRealtime();  // need to use monotonic clock
                // The elapsed time check right after taking the timestamp can only exceed the
                // limit if acquiring this monitor itself took longer than 2500 ms.
                synchronized (interceptRequestLockWithResponse.second) {
                    // wait once for the response, at most INTERCEPT_REQUEST_RESPONSE_TIMEOUT
                    if (SystemClock.elapsedRealtime() - currentTime > INTERCEPT_REQUEST_RESPONSE_TIMEOUT) {
                        Log.w(TAG, "Did not receive response to interceptRequest in time, id=" + interceptRequestLockWithResponse.first);
                        return null;
                    }
                    // There is only one wait, and none when the reply came first, so any wakeup or
                    // the timeout falls through to the read below, where null means no reply.
                    if (interceptRequestLockWithResponse.second.get() == null) {
                        interceptRequestLockWithResponse.second.wait(INTERCEPT_REQUEST_RESPONSE_TIMEOUT);
                    }
                }
                ReadableMap data = interceptRequestLockWithResponse.second.get();
                if (data != null) {
                    // only reached if the response arrived before the timeout
                    JWebViewModule.interceptRequestLock.removeLock(interceptRequestLockWithResponse.first);
                    try {
                        // A null statusCode uses the short constructor with the WebView's default
                        // status, and -1 returns null so the WebView loads the request itself. Any
                        // other value builds a full response, e.g. 404 with statusText "Not
                        // Found". The full constructor rejects codes outside 100 to 299 and 400 to
                        // 599, and rejects an empty statusText.
                        if (data.isNull("statusCode")) {
                            // The body string is turned into bytes with the platform default
                            // charset; a missing data field gives a null stream.
                            return new WebResourceResponse(data.getString("mimeType"), data.getString("encoding"), data.getString("data") != null ? new ByteArrayInputStream(data.getString("data").getBytes()) : null);
                        } else if (data.getInt("statusCode") == -1) {
                            return null;
                        } else {
                            return new WebResourceResponse(data.getString("mimeType"), data.getString("encoding"), data.getInt("statusCode"), data.getString("statusText"), data.isNull("headers") ? null : (Map) data.getMap("headers").toHashMap(), data.getString("data") != null ? new ByteArrayInputStream(data.getString("data").getBytes()) : null);
                        }
                    } catch (Throwable err) {
                        Log.e(TAG, "interceptRequest ERROR DATA=" + data + ", ERROR=" + err);
                        // The error is rethrown after logging, and the finally block still removes
                        // the lock.
                        throw err;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged; control falls through to return null, so the
                // WebView loads the request normally.
                Log.e(TAG, "interceptRequest was interrupted while waiting for result.", e);
            } finally {
                // Runs on every exit path, so the lock is released on timeout too; when a reply
                // arrived, removeLock has already run once above.
                JWebViewModule.interceptRequestLock.removeLock(interceptRequestLockWithResponse.first);
            }
            return null;
        }

    }
}
