/*
 * Builds one JWebView with tag 7 through the package's view manager and records each event it
 * emits as tag, name and a plain map, so a whole list can be compared at once. Downloads go
 * through the shadow's DownloadListener and focus through direct onFocusChanged calls. Keys go
 * through the WebViewClient, with codes set on the JKeyEventModule taken from the same package.
 * The last test reads the manager's exported event names.
 */
package com.alberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.reactnativecommunity.webview.RNCWebViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 7, 8, 9 and 11: the JWebView view, made through the view manager from JReactPackage. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {

    /** What the JS event emitter received: view tag, event name and data, in order. */
    private final List<List<Object>> events = new ArrayList<>();
    private JKeyEventModule keyEvents;
    private JWebViewManager manager;
    private WebView view;

    @Before
    public void setUp() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // toHashMap turns the event into a plain map, so assertEquals compares contents rather
        // than map objects.
        context.registerJSModule(RCTEventEmitter.class, (tag, name, event) -> events.add(List.of(tag, name, event.toHashMap())));
        JReactPackage reactPackage = new JReactPackage();
        keyEvents = (JKeyEventModule) reactPackage.createNativeModules(context).get(3);
        manager = (JWebViewManager) reactPackage.createViewManagers(context).get(0);
        view = manager.createView(7, new ThemedReactContext(context, context));
    }

    @Test
    public void downloadSendsUrlMimetypeFilenameSizeAndCookie() {
        // The cookie is set for the download's host before the download starts, and the event must
        // carry it as session=42.
        CookieManager.getInstance().setCookie("https://files.app.test", "session=42");

        // The filename report.pdf matches both the URL's last segment and the Content-Disposition
        // value; the size 1234 arrives in the event as the string "1234".
        shadowOf(view).getDownloadListener().onDownloadStart("https://files.app.test/a/report.pdf", "agent",
                "attachment; filename=report.pdf", "application/pdf", 1234);

        assertEquals(List.of(List.of(7, "downloadStart", Map.of("url", "https://files.app.test/a/report.pdf",
                "mimetype", "application/pdf", "filename", "report.pdf", "size", "1234", "cookie", "session=42"))), events);
    }

    @Test
    public void gainingAndLosingFocusSendFocusChanged() {
        // Robolectric's WebView takes no focus itself, so the test makes the framework's focus calls.
        JWebViewManager.JWebView webView = (JWebViewManager.JWebView) view;
        webView.onFocusChanged(true, View.FOCUS_DOWN, null);
        // The direction codes pass through unchanged, one event per call in call order.
        webView.onFocusChanged(false, View.FOCUS_FORWARD, null);

        assertEquals(List.of(List.of(7, "focusChanged", Map.of("focused", true, "direction", View.FOCUS_DOWN)),
                List.of(7, "focusChanged", Map.of("focused", false, "direction", View.FOCUS_FORWARD))), events);
    }

    @Test
    public void keysNamedByJsAreKeptFromTheWebView() {
        WebViewClient client = shadowOf(view).getWebViewClient();

        // true from shouldOverrideKeyEvent keeps the key from the WebView; here BACK and MENU are
        // held back and A goes through.
        keyEvents.setBlockedKeyCodes(JavaOnlyArray.of(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU));
        assertTrue(client.shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(client.shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(client.shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        // A new call replaces the set rather than adding to it, so BACK is let through again.
        keyEvents.setBlockedKeyCodes(JavaOnlyArray.of(KeyEvent.KEYCODE_A));
        assertFalse(client.shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(client.shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void eventPropsAreExportedBesideTheParents() {
        Map<String, Object> export = manager.getExportedCustomDirectEventTypeConstants();

        assertEquals(MapBuilder.of("registrationName", "onInterceptRequest"), export.get("interceptRequest"));
        assertEquals(MapBuilder.of("registrationName", "onDownloadStart"), export.get("downloadStart"));
        assertEquals(MapBuilder.of("registrationName", "onFocusChanged"), export.get("focusChanged"));
        // The three events are added to RNCWebViewManager's own exports, not put in place of them.
        assertTrue(export.keySet().containsAll(new RNCWebViewManager().getExportedCustomDirectEventTypeConstants().keySet()));
    }
}
